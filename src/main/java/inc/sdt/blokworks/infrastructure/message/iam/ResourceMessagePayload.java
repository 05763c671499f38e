/*
 * Registration message body, serialized to JSON by RegisterResourceProducer.
 */
package inc.sdt.blokworks.infrastructure.message.iam;

public record ResourceMessagePayload(
        String name,
        String method,
        String uri,
        String applicationName,
        String description
) {
}
