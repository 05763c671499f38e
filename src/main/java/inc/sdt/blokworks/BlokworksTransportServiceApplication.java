/*
 * Boots the Spring Boot application, which scans this package and its subpackages for components
 * and configuration.
 */
package inc.sdt.blokworks;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BlokworksTransportServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(BlokworksTransportServiceApplication.class, args);
    }

}
