/*
 * Stand-in launcher for local runs, not part of the service. It starts the real Apache Kafka
 * broker in-process on localhost:9092, and a small replacement of the backend account service on
 * localhost:8081 (see BackendAccountService), then stays up until it is stopped.
 */
package stubs;

import java.nio.file.Paths;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class StubLauncher {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1).kafkaPorts(9092);
        kafka.afterPropertiesSet();
        System.out.println("Kafka broker up at " + kafka.getBrokersAsString());
        new BackendAccountService(Paths.get(args.length > 0 ? args[0] : "stubs/data")).start(8081);
        Thread.currentThread().join();
    }
}
