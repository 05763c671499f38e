package inc.sdt.blokworks.presentation.data;

import inc.sdt.blokworks.infrastructure.nosql.FromResource;
import inc.sdt.blokworks.infrastructure.nosql.ResultResource;

/**
 * Body of a message on the inference-result queue, bound by JSON field name.
 */
public record AddInferenceResultRequest(
    long timestamp, FromResource from, String type, ResultResource result) {

}
