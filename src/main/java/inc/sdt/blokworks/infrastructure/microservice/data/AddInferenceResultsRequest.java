/*
 * Bundles the two uploaded result files with their upload-path metadata for the outbound multipart
 * call.
 */
package inc.sdt.blokworks.infrastructure.microservice.data;

import inc.sdt.blokworks.presentation.data.UploadPathResource;

import org.springframework.web.multipart.MultipartFile;

public record AddInferenceResultsRequest(
    MultipartFile resultImage, MultipartFile resultJson, UploadPathResource request) {

  @Override
  public String toString() {

    // Prints only the files' original names and dereferences both, so they must be non-null.
    return "AddInferenceResultsRequest{" +
        "resultImage=" + this.resultImage.getOriginalFilename() +
        ", resultJson=" + this.resultJson.getOriginalFilename() +
        ", request=" + this.request +
        '}';
  }
}
