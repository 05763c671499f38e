/*
 * Exposes a RestTemplate bean built from Spring Boot's RestTemplateBuilder, so it picks up the
 * builder's auto-configured converters and customizers.
 */
package inc.sdt.blokworks.infrastructure.configuration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class CommonConfiguration {

    @Bean
    RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
