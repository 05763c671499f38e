/*
 * Download URL of the image the latest result came from.
 */
package inc.sdt.blokworks.presentation.data;

public record OriginImageResource(String downloadUrl) {

}
