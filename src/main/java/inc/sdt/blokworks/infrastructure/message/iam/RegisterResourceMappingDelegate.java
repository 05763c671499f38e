/*
 * On each context refresh, finds every Spring MVC handler method carrying @ResourceMapping. For
 * each one it builds a ResourceMessagePayload and hands it to RegisterResourceProducer, which
 * publishes it to the IAM exchange. Each payload combines the annotation's four values with this
 * application's name taken from spring.application.name.
 */
package inc.sdt.blokworks.infrastructure.message.iam;

import io.micrometer.observation.annotation.Observed;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Created only when iam.enabled is exactly true; RegisterResourceProducer has the same condition,
 * so its dependency exists whenever this bean does.
 */
@Observed
@ConditionalOnProperty(prefix = "iam", name = "enabled", havingValue = "true")
@Component
class RegisterResourceMappingDelegate {

    private final String applicationName;
    private final RegisterResourceProducer registerResourceProducer;
    private final Logger log = LoggerFactory.getLogger(RegisterResourceMappingDelegate.class);

    RegisterResourceMappingDelegate(
            @Value("${spring.application.name}") String applicationName,
            RegisterResourceProducer registerResourceProducer) {
        log.info("[Constructor] applicationName={}", applicationName);
        this.registerResourceProducer = registerResourceProducer;
        this.applicationName = applicationName;
    }

    /**
     * ContextRefreshedEvent fires on every refresh, so each refresh publishes all registrations
     * again.
     */
    @EventListener
    public void handleContextRefreshedEvent(ContextRefreshedEvent event) {
        log.info("[handleContextRefreshedEvent] event = {}", event);

        ApplicationContext context = event.getApplicationContext();
        // Looks up Spring MVC's handler mapping by its bean name; getBean throws if no such bean
        // exists.
        final RequestMappingHandlerMapping requestMappingHandlerMapping = context.getBean(
                "requestMappingHandlerMapping",
                RequestMappingHandlerMapping.class);
        // Only the handler methods are used, and an annotation counts only when it is declared
        // directly on the method.
        Map<RequestMappingInfo, HandlerMethod> map = requestMappingHandlerMapping.getHandlerMethods();
        // Publish a registration message for every handler annotated with @ResourceMapping
        map.values().stream()
                .filter(
                        val -> Objects.nonNull(val.getMethod().getDeclaredAnnotation(ResourceMapping.class)))
                .map(val -> val.getMethod().getDeclaredAnnotation(ResourceMapping.class))
                .map(annotation -> new ResourceMessagePayload(
                        annotation.name(),
                        annotation.method(),
                        annotation.uri(),
                        applicationName,
                        annotation.description()))
                .forEach(registerResourceProducer);
    }
}
