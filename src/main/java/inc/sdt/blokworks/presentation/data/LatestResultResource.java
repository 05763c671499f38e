/*
 * Latest result section of the GET response, with its size-ratio points.
 */
package inc.sdt.blokworks.presentation.data;

import java.util.List;

public record LatestResultResource(
    String downloadUrl, long timestamp, List<ParticleSizeRatioResource> particleSizeRatio) {

}
