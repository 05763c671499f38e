/*
 * Holds the single download URL returned by the remote lookup.
 */
package inc.sdt.blokworks.infrastructure.microservice.data;

public record GetDownloadUrlResponse(String downloadUrl) {

}
