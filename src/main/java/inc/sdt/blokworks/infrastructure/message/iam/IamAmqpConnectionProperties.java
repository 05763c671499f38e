/*
 * Immutable holder of the IAM broker's connection settings plus the exchange and routing key to
 * publish to, filled once through its single constructor and read only inside its package through
 * plain getters.
 */
package inc.sdt.blokworks.infrastructure.message.iam;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The IAM broker that RegisterResourceProducer publishes to, bound from iam.amqp.*.
 */
@ConfigurationProperties(prefix = "iam.amqp")
class IamAmqpConnectionProperties {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String exchange;
    private final String routingKey;

    IamAmqpConnectionProperties(String host, int port, String username, String password,
                                String exchange, String routingKey) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.exchange = exchange;
        this.routingKey = routingKey;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getExchange() {
        return exchange;
    }

    String getRoutingKey() {
        return routingKey;
    }

    /**
     * The password is left out, since the producer logs this object.
     */
    @Override
    public String toString() {
        // Strings are printed in quotes, so an unset host shows as host='null' and an empty one as
        // host=''.
        return "IamAmqpConnectionProperties{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", username='" + username + '\'' +
                ", exchange='" + exchange + '\'' +
                ", routingKey='" + routingKey + '\'' +
                '}';
    }
}
