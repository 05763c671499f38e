package inc.sdt.blokworks.infrastructure.nosql;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

/**
 * Histogram of a result, x and y paired by index. Like ResultResource, the arrays are printed by
 * contents and NON_EMPTY leaves out null or empty arrays.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public record HistogramPlotResource(float[] x, float[] y) {

  @Override
  public String toString() {

    return "HistogramPlotResource{" +
        "x=" + Arrays.toString(this.x) +
        ", y=" + Arrays.toString(this.y) +
        '}';
  }
}
