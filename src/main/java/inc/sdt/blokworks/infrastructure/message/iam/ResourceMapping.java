/*
 * Marks a controller method as an IAM resource; runtime retention lets
 * RegisterResourceMappingDelegate read its four values by reflection on context refresh.
 */
package inc.sdt.blokworks.infrastructure.message.iam;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceMapping {

    String name();

    String method();

    String uri();

    String description();
}
