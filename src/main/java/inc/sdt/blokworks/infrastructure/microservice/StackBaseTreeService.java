/*
 * Relays inference-result uploads and download-URL lookups to a remote HTTP service whose base
 * address comes from the stackbase.host property. Each operation appends a fixed path to that
 * base, calls the shared RestTemplate and deserializes the JSON reply into a response record.
 * Before an upload, the private helper builds a three-part multipart body. It reads both files
 * fully into memory as byte-array parts that keep their original filenames, and serializes the
 * upload-path metadata to JSON with the injected ObjectMapper. Nothing is kept between calls
 * beyond the injected collaborators.
 */
package inc.sdt.blokworks.infrastructure.microservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.sdt.blokworks.application.StackBaseService;
import inc.sdt.blokworks.infrastructure.microservice.data.AddInferenceResultsRequest;
import inc.sdt.blokworks.infrastructure.microservice.data.AddInferenceResultsResponse;
import inc.sdt.blokworks.infrastructure.microservice.data.GetDownloadUrlRequest;
import inc.sdt.blokworks.infrastructure.microservice.data.GetDownloadUrlResponse;

import io.micrometer.observation.annotation.Observed;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

@Observed
@Service
public class StackBaseTreeService implements StackBaseService {

  /**
   * Base URL that every request path is appended to, so any path it already holds comes before
   * "/v1/...".
   */
  private final String endpoint;

  private final RestTemplate restTemplate;

  private final ObjectMapper objectMapper;

  private final Logger log;

  public StackBaseTreeService(
      @Value("${stackbase.host}") String endpoint,
      RestTemplate restTemplate,
      ObjectMapper objectMapper) {

    this.endpoint = endpoint;
    this.restTemplate = restTemplate;
    this.objectMapper = objectMapper;
    this.log = LoggerFactory.getLogger(this.getClass());
  }

  @Override
  public AddInferenceResultsResponse addInferenceResults(
      AddInferenceResultsRequest request) throws IOException {

    // Logs through the request's toString, which prints file names rather than file bytes.
    this.log.info("[addInferenceResults] {}", request);

    // 요청 Header 생성
    HttpHeaders headers = new HttpHeaders();
    // Marks the outer body as multipart so the MultiValueMap below is written as separate parts
    // rather than as a form-encoded string.
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    // 요청 URL 생성
    var url = UriComponentsBuilder.fromUriString(this.endpoint)
        .path("/v1/inference/results")
        .build().toUriString();

    // 요청 결과 전달
    return this.restTemplate.postForObject(
        url,
        new HttpEntity<>(this.makeAddInferenceResultsRequest(request), headers),
        AddInferenceResultsResponse.class);
  }

  /**
   * For bucket "b", path "p" and filename "f.png" the built URL is the endpoint followed by
   * "/v1/contents/download-url?bucket=b&path=p&filename=f.png".
   */
  @Override
  public GetDownloadUrlResponse getDownloadUrl(GetDownloadUrlRequest request) {

    this.log.debug("[getDownloadUrl] {}", request);

    // 요청 URL 생성
    var url = UriComponentsBuilder.fromUriString(this.endpoint)
        .path("/v1/contents/download-url")
        .queryParam("bucket", request.bucket())
        .queryParam("path", request.path())
        .queryParam("filename", request.filename())
        .build().toUriString();

    // 요청 결과 전달
    return this.restTemplate.getForObject(
        url,
        GetDownloadUrlResponse.class);
  }

  /**
   * Multipart 형식의 'Add Inference Results' 요청 생성
   *
   * @param request 'Add Inference Result' 요청 데이터
   * @return Multipart 형식의 request body
   * @throws IOException 변환 오류 발생 시, 예외 반환
   */
  private MultiValueMap<String, Object> makeAddInferenceResultsRequest(
      AddInferenceResultsRequest request) throws IOException {

    // result 요청 생성
    MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();

    // 이미지 데이터 생성
    MultipartFile resultImage = request.resultImage();
    // Both files are dereferenced below for their names and bytes, so neither may be null.
    MultipartFile resultJson = request.resultJson();

    // Result Image Header 생성
    HttpHeaders resultImageHeader = new HttpHeaders();
    resultImageHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
    // The filename in Content-Disposition makes the receiver treat this part as a file upload, and
    // the part name matches the key used in the map.
    resultImageHeader.setContentDisposition(
        ContentDisposition.formData()
            .name("resultImage")
            .filename(resultImage.getOriginalFilename())
            .build()
    );

    // Result Image 등록
    ByteArrayResource resultImageResource = new ByteArrayResource(resultImage.getBytes());
    HttpEntity<ByteArrayResource> resultImagePart = new HttpEntity<>(
        resultImageResource,
        resultImageHeader);
    // set replaces any earlier value for the key, so each part name appears exactly once.
    parts.set("resultImage", resultImagePart);

    // Result Json Header 생성
    HttpHeaders resultJsonHeader = new HttpHeaders();
    resultJsonHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
    resultJsonHeader.setContentDisposition(
        ContentDisposition.formData()
            .name("resultJson")
            .filename(resultJson.getOriginalFilename())
            .build()
    );

    // Result Json 등록
    ByteArrayResource resultJsonResource = new ByteArrayResource(resultJson.getBytes());
    HttpEntity<ByteArrayResource> resultJsonPart = new HttpEntity<>(
        resultJsonResource,
        resultJsonHeader);
    parts.set("resultJson", resultJsonPart);

    // Request Header 생성
    HttpHeaders requestHeader = new HttpHeaders();
    requestHeader.setContentType(MediaType.APPLICATION_JSON);

    // Request 등록
    HttpEntity<String> jsonBody = new HttpEntity<>(
        this.objectMapper.writeValueAsString(request.request()),
        requestHeader);
    // The metadata travels as a JSON string under its own application/json header, so the receiver
    // can bind it as an object.
    parts.set("request", jsonBody);

    // Parts keep insertion order: resultImage, resultJson, request.
    return parts;
  }
}
