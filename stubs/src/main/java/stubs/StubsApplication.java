package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Stand-in for MongoDB: mongo-java-server with its in-memory backend, bound on localhost at
 * mongodb.port. Also starts the stackbase (StackbaseStub) and IAM (IamStub) stand-ins.
 */
@SpringBootApplication
public class StubsApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }

    @Bean(destroyMethod = "shutdownNow")
    MongoServer mongoServer(@Value("${mongodb.port}") int port) {
        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        mongoServer.bind("localhost", port);
        return mongoServer;
    }
}
