/*
 * Names a source file by bucket and filename, omitting empty fields from JSON.
 */
package inc.sdt.blokworks.infrastructure.nosql;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public record FromResource(String bucket, String filename) {
}
