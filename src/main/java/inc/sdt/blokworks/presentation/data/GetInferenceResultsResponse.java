package inc.sdt.blokworks.presentation.data;

/**
 * Body of GET /blokworks/v1/transport/inference/results.
 */
public record GetInferenceResultsResponse(
    OriginImageResource originImage, LatestResultResource latestResult) {

}
