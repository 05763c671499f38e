/*
 * Registers Micrometer's ObservedAspect so that methods of beans annotated with @Observed are
 * wrapped in observations; proxyBeanMethods=false skips proxying this configuration class.
 */
package inc.sdt.blokworks.infrastructure.configuration;

import io.micrometer.observation.ObservationRegistry;
import io.micrometer.observation.aop.ObservedAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class ZipkinConfiguration {

    @Bean
    ObservedAspect observedAspect(ObservationRegistry observationRegistry) {
        return new ObservedAspect(observationRegistry);
    }
}
