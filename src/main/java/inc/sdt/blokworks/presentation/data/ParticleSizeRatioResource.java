/*
 * One histogram point, x and y taken at the same index.
 */
package inc.sdt.blokworks.presentation.data;

public record ParticleSizeRatioResource(float x, float y) {

}
