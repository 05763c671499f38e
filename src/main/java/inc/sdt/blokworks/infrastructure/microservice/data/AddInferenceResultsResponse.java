/*
 * Holds the three download URLs the remote service returns after an upload.
 */
package inc.sdt.blokworks.infrastructure.microservice.data;

public record AddInferenceResultsResponse(
    String originImageDownloadUrl,
    String resultImageDownloadUrl,
    String resultJsonDownloadUrl) {

}
