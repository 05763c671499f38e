package inc.sdt.blokworks.presentation.data;

/**
 * Body of a message on the uploaded-inference-result queue: where the result file was uploaded.
 */
public record UpdateInferenceResultRequest(UploadPathResource to) {

}
