package stubs;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

/**
 * Stand-in for IAM: declares the exchange and a queue bound with the routing key that the service
 * publishes its resource registrations to, and logs each registration with its Command header.
 */
@Component
class IamStub {

    private final Logger log = LoggerFactory.getLogger(IamStub.class);

    @RabbitListener(bindings = @QueueBinding(
            value = @Queue(value = "iam-registrations", durable = "false", autoDelete = "true"),
            exchange = @Exchange(value = "${iam.exchange}", type = "topic"),
            key = "${iam.routing-key}"))
    void register(Message message) {
        log.info("[register] Command={} {}",
                message.getMessageProperties().<String>getHeader("Command"),
                new String(message.getBody(), StandardCharsets.UTF_8));
    }
}
