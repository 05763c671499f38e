package inc.sdt.blokworks.presentation.data;

/**
 * A stored file's place in stackbase.
 */
public record UploadPathResource(String bucket, String path, String filename) {

}
