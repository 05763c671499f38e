/*
 * Describes one inference output: its timestamp, a count, a float array of sizes, the result
 * filename and a histogram resource. toString expands the array, which the default record toString
 * would print as a reference.
 */
package inc.sdt.blokworks.infrastructure.nosql;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public record ResultResource(long timestamp, int count, float[] sizes,
                             String filename, HistogramPlotResource hist) {

  @Override
  public String toString() {

    return "ResultResource{" +
        "timestamp=" + this.timestamp +
        ", count=" + this.count +
        ", sizes=" + Arrays.toString(this.sizes) +
        ", filename='" + this.filename + '\'' +
        ", hist=" + this.hist +
        '}';
  }
}
