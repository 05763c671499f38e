/*
 * Exposes two HTTP endpoints at /blokworks/v1/transport/inference/results. POST accepts two files
 * and a JSON upload-path part, wraps them and relays them through StackBaseService to the remote
 * store. It logs the returned download URLs but answers the caller with only a 201 status and no
 * body. GET returns whatever TransportService.getInferenceResults builds, serialized as JSON. Each
 * handler also carries a ResourceMapping annotation that repeats its name, method and URI.
 */
package inc.sdt.blokworks.presentation;

import inc.sdt.blokworks.application.StackBaseService;
import inc.sdt.blokworks.application.TransportService;
import inc.sdt.blokworks.infrastructure.message.iam.ResourceMapping;
import inc.sdt.blokworks.infrastructure.microservice.data.AddInferenceResultsRequest;
import inc.sdt.blokworks.infrastructure.microservice.data.AddInferenceResultsResponse;
import inc.sdt.blokworks.presentation.data.GetInferenceResultsResponse;
import inc.sdt.blokworks.presentation.data.UploadPathResource;

import io.micrometer.observation.annotation.Observed;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Observed
@RestController
@RequestMapping("/blokworks/v1/transport")
public class TransportController {

  private final TransportService transportService;

  private final StackBaseService stackBaseService;

  private final Logger log;

  public TransportController(
      TransportService transportService,
      StackBaseService stackBaseService) {

    this.transportService = transportService;
    this.stackBaseService = stackBaseService;
    this.log = LoggerFactory.getLogger(this.getClass());
  }

  /**
   * The uri is written out in full as the class prefix plus the method path, so it has to be kept
   * in step whenever either mapping changes.
   */
  @ResourceMapping(
      name = "Add_Inference_Results",
      method = "POST",
      uri = "/blokworks/v1/transport/inference/results",
      description = "Inference 결과물 저장")
  @PostMapping("/inference/results")
  @ResponseStatus(HttpStatus.CREATED)
  public void addInferenceResults(@RequestPart("resultImage") MultipartFile resultImage,
                                  @RequestPart("resultJson") MultipartFile resultJson,
                                  @RequestPart("request") UploadPathResource request) throws IOException {

    this.log.info(
        "[addInferenceResults] resultImage={}, resultJson={}, {}",
        resultImage.getOriginalFilename(),
        resultJson.getOriginalFilename(),
        request);

    // Exceptions from reading the files, writing the JSON part or the remote call propagate out of
    // the handler, so 201 is sent only when the relay returns normally.
    AddInferenceResultsResponse addInferenceResultsResponse = this.stackBaseService.addInferenceResults(
        new AddInferenceResultsRequest(resultImage, resultJson, request));

    // The remote response is used only for this log line and is not returned to the caller.
    this.log.info("[addInferenceResults > uploaded url] {}", addInferenceResultsResponse);
  }

  @ResourceMapping(
      name = "Get_Inference_Results",
      method = "GET",
      uri = "/blokworks/v1/transport/inference/results",
      description = "Inference 결과물 조회")
  @GetMapping("/inference/results")
  public GetInferenceResultsResponse getInferenceResults() {

    this.log.debug("[getInferenceResults]");

    return this.transportService.getInferenceResults();
  }

}
