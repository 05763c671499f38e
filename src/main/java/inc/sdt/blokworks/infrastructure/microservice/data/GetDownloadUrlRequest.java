/*
 * Carries the bucket, path and filename sent as query parameters for a download-URL lookup.
 */
package inc.sdt.blokworks.infrastructure.microservice.data;

public record GetDownloadUrlRequest(String bucket, String path, String filename) {

}
