/*
 * Registers a Jackson JSON message converter bean, which Spring Boot's RabbitMQ auto-configuration
 * uses to serialize AMQP messages as JSON.
 */
package inc.sdt.blokworks.infrastructure.configuration;

import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class RabbitMQConfiguration {

    @Bean
    Jackson2JsonMessageConverter converter() {
        return new Jackson2JsonMessageConverter();
    }

}
