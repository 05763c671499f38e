/*
 * Stores one inference result in the MongoDB collection inference_result, keyed by its timestamp.
 * Each document holds its source file, a type string, the result details and an uploaded flag. The
 * only mutator method sets that flag to true, and the change lasts only if the caller saves the
 * document again afterwards.
 */
package inc.sdt.blokworks.infrastructure.nosql;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document("inference_result")
public class InferenceResultDocument {

  /**
   * The timestamp is the document id, so saving another result with the same timestamp replaces
   * the stored one.
   */
  @Id
  private long timestamp;

  private final FromResource from;

  private final String type;

  private final ResultResource result;

  private boolean uploaded;

  public InferenceResultDocument(
      long timestamp, FromResource from, String type, ResultResource result, boolean uploaded) {

    this.timestamp = timestamp;
    this.from = from;
    this.type = type;
    this.result = result;
    this.uploaded = uploaded;
  }

  public long getTimestamp() {

    return this.timestamp;
  }

  public FromResource getFrom() {

    return this.from;
  }

  public String getType() {

    return this.type;
  }

  public ResultResource getResult() {

    return this.result;
  }

  public boolean isUploaded() {

    return this.uploaded;
  }

  public void uploadResultFileSuccess() {

    this.uploaded = true;
  }

  @Override
  public String toString() {

    return "InferenceResultDocument{" +
        "timestamp=" + this.timestamp +
        ", from=" + this.from +
        ", type='" + this.type + '\'' +
        ", result=" + this.result +
        ", uploaded=" + this.uploaded +
        '}';
  }
}
