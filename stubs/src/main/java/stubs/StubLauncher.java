/*
 * Stand-in launcher for local runs, not part of the service: starts the real Apache Kafka broker
 * in-process on localhost:9092 and stays up until it is stopped.
 */
package stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class StubLauncher {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1).kafkaPorts(9092);
        kafka.afterPropertiesSet();
        System.out.println("Kafka broker up at " + kafka.getBrokersAsString());
        Thread.currentThread().join();
    }
}
