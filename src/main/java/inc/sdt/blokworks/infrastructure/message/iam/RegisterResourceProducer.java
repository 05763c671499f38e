/*
 * Publishes resource registration payloads to a RabbitMQ exchange and routing key taken from
 * IamAmqpConnectionProperties. It uses its own connection factory and RabbitTemplate, built in the
 * constructor. Each accepted payload is turned into a JSON message with fixed properties and sent.
 * It implements Consumer so RegisterResourceMappingDelegate can pass it straight to forEach.
 */
package inc.sdt.blokworks.infrastructure.message.iam;

import io.micrometer.observation.annotation.Observed;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Observed
@ConditionalOnProperty(prefix = "iam", name = "enabled", havingValue = "true")
@EnableConfigurationProperties(IamAmqpConnectionProperties.class)
@Component
class RegisterResourceProducer implements Consumer<ResourceMessagePayload> {

    private final RabbitTemplate rabbitTemplate;
    private final MessageConverter messageConverter;
    private final MessageProperties messageProperties;
    private final String exchange;
    private final String routingKey;
    private final Logger log = LoggerFactory.getLogger(RegisterResourceProducer.class);

    RegisterResourceProducer(IamAmqpConnectionProperties connectionProperties) {
        log.info("[Constructor] connectionProperties={}", connectionProperties);

        // A dedicated connection factory built from the IAM properties, so these messages go to
        // that broker rather than to any auto-configured one.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        connectionFactory.setHost(connectionProperties.getHost());
        connectionFactory.setPort(connectionProperties.getPort());
        connectionFactory.setUsername(connectionProperties.getUsername());
        connectionFactory.setPassword(connectionProperties.getPassword());
        this.messageConverter = new Jackson2JsonMessageConverter();

        this.rabbitTemplate = new RabbitTemplate(connectionFactory);
        this.rabbitTemplate.setMessageConverter(messageConverter);

        this.exchange = connectionProperties.getExchange();
        this.routingKey = connectionProperties.getRoutingKey();

        this.messageProperties = new MessageProperties();
        this.messageProperties.setContentType("application/json");
        // One MessageProperties instance is reused for every message, each carrying the JSON
        // content type and a Command header of CREATE.
        this.messageProperties.setHeader("Command", "CREATE");
    }

    @Override
    public void accept(ResourceMessagePayload payload) {
        log.info("[accept] payload={}", payload);

        // The record's five components become JSON fields of the message body.
        Message message = messageConverter.toMessage(payload, messageProperties);
        // A send failure throws out of accept, which stops the forEach in
        // RegisterResourceMappingDelegate before later payloads are sent.
        rabbitTemplate.send(exchange, routingKey, message);
    }
}
