/*
 * Consumes two RabbitMQ queues whose names come from configuration and hands each converted
 * message to TransportService. New inference results go to addInferenceResult, and messages about
 * uploaded results go to updateInferenceResult. Declaring the queues in the annotations makes the
 * broker create them at startup if they are absent.
 */
package inc.sdt.blokworks.presentation;

import inc.sdt.blokworks.application.TransportService;
import inc.sdt.blokworks.presentation.data.AddInferenceResultRequest;
import inc.sdt.blokworks.presentation.data.UpdateInferenceResultRequest;

import io.micrometer.observation.annotation.Observed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Observed
@Component
public class InferenceMessageListener {

  private final TransportService transportService;

  private final Logger log;

  public InferenceMessageListener(TransportService transportService) {

    this.transportService = transportService;
    this.log = LoggerFactory.getLogger(this.getClass());
  }

  /**
   * The message body is converted to AddInferenceResultRequest by the configured message converter
   * before this method runs.
   */
  @RabbitListener(queuesToDeclare = @Queue("${spring.rabbitmq.template.inference-result.queue}"))
  void addResult(AddInferenceResultRequest request) {

    this.log.info("[addResult] {}", request);

    this.transportService.addInferenceResult(request);
  }

  @RabbitListener(queuesToDeclare = @Queue("${spring.rabbitmq.template.uploaded-inference-result.queue}"))
  void updateResult(UpdateInferenceResultRequest request) {

    this.log.info("[updateResult] {}", request);

    this.transportService.updateInferenceResult(request);
  }
}
