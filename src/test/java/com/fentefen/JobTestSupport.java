/*
 * Base class of the integration tests. A static block starts a JDK HttpServer fake once per JVM
 * and publishes its port through a system property, so every subclass context reaches the same
 * fake. Tests drive the application through WebTestClient or by sending on its input channels. The
 * next and take helpers then read the queues of the test binder's MessageCollector and check each
 * message's Kafka key. POSTED gathers every update body the fake receives; it is static and
 * shared, so it is cleared before each test.
 */
package com.fentefen;

import static org.assertj.core.api.Assertions.assertThat;

import com.fentefen.channel.BillingAccountChannel;
import com.fentefen.channel.CustomerAccountChannel;
import com.fentefen.channel.ServiceAccountChannel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.test.binder.MessageCollector;
import org.springframework.http.MediaType;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Runs the application with the test binder in place of Kafka and a local HTTP server in place of
 * the backend account service. The backend serves the stubs/ sample documents of RUT, answers 404
 * for any other rut, and drops the connection for an update of DOWN_RUT.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class JobTestSupport {

    /**
     * The only rut the fake has documents for; customer and billing paths for any other rut get
     * 404.
     */
    protected static final String RUT = "11111111-1";
    /**
     * An update for this rut has its connection closed before any status is sent, so the caller
     * gets no HTTP response at all.
     */
    protected static final String DOWN_RUT = "00000000-0";
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    /** Bodies posted to the backend's account update. */
    protected static final BlockingQueue<JsonNode> POSTED = new LinkedBlockingQueue<>();

    static {
        try {
            // Port 0 lets the OS pick a free port, so parallel JVMs or a running stub launcher on
            // a fixed port don't collide.
            HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            backend.createContext("/", JobTestSupport::backend);
            backend.start();
            // Set as a system property in the static initializer, so it is in place once the class
            // is initialized and stays for the whole JVM.
            System.setProperty("backend.service.hostname", "http://localhost:" + backend.getAddress().getPort());
        } catch (IOException e) {
            // A static initializer can't throw a checked exception, so the IOException is wrapped;
            // the class then fails to initialize and every subclass errors.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected WebTestClient webClient;

    /**
     * Holds one queue per output channel, filled with the messages the test binder captured in
     * place of sending them to Kafka.
     */
    @Autowired
    protected MessageCollector messageCollector;

    @Autowired
    protected CustomerAccountChannel customerAccountChannel;

    @Autowired
    protected BillingAccountChannel billingAccountChannel;

    @Autowired
    protected ServiceAccountChannel serviceAccountChannel;

    @Before
    public void clearPosted() {
        // POSTED outlives each test instance, so a body left by an earlier test would otherwise be
        // polled as this test's update.
        POSTED.clear();
    }

    /**
     * Dispatches on the path alone and ignores the HTTP method, so any request to /accounts is
     * parsed as an update.
     */
    private static void backend(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/accounts")) {
            // The \A delimiter makes the whole body one token; an empty body makes next() throw
            // NoSuchElementException.
            JsonNode update = MAPPER.readTree(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            if (DOWN_RUT.equals(update.path("customerAccountId").asText())) {
                exchange.close();
                return;
            }
            // Recorded before the status is chosen, so an update for an unknown rut is still in
            // POSTED even though it is answered 404.
            POSTED.add(update);
            // Echoes the update for RUT; any other rut, such as 22222222-2, leaves body null and
            // gets 404.
            body = RUT.equals(update.path("customerAccountId").asText()) ? update.toString() : null;
        } else if (path.equals("/ruts")) {
            body = "{\"accountNumbers\":[\"" + RUT + "\"]}";
        } else if (path.equals("/customers/" + RUT) || path.equals("/billing/" + RUT)) {
            // Takes the first path segment as the sample folder: for /billing/11111111-1,
            // indexOf('/', 1) is 8, giving "billing".
            body = sample(path.substring(1, path.indexOf('/', 1))).toString();
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpServer there is no body, which is what a 404 sends; a 200
        // declares the exact byte count.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        // Closing the response body stream finishes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected WebTestClient.ResponseSpec post(String uri, JsonNode body) {
        return webClient.post().uri(uri).contentType(MediaType.APPLICATION_JSON).syncBody(body.toString()).exchange();
    }

    /** The stubs/ sample document of RUT in the given folder (customers or billing). */
    protected static ObjectNode sample(String folder) {
        try {
            // The path is relative to the working directory, so these tests find the samples only
            // when run from the project root, e.g. stubs/data/billing/11111111-1.json.
            return (ObjectNode) MAPPER.readTree(Files.readAllBytes(Paths.get("stubs/data", folder, RUT + ".json")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next message sent on the channel, waiting for it a few seconds. */
    protected Message<?> next(MessageChannel channel) throws InterruptedException {
        // Waits up to 5 seconds; a null result fails the assertion with the channel's name.
        Message<?> message = messageCollector.forChannel(channel).poll(5, TimeUnit.SECONDS);
        assertThat(message).as("a message on " + channel).isNotNull();
        return message;
    }

    /** The payload of the next message on the channel, which must carry the given Kafka key. */
    protected JsonNode take(MessageChannel channel, String key) throws Exception {
        Message<?> message = next(channel);
        assertThat(message.getHeaders().get(KafkaHeaders.MESSAGE_KEY)).isEqualTo(key);
        // The payload's text form is parsed as JSON.
        return MAPPER.readTree(message.getPayload().toString());
    }

    /** What the rut list starts for RUT: its customer account, two billing and two service accounts. */
    protected void assertRutPublished() throws Exception {
        assertThat(take(customerAccountChannel.publish(), "synchronizeCustomerAccount").path("id").asText()).isEqualTo(RUT);
        // Each channel has its own queue, so alternating billing and service takes sets no order
        // between the two channels; it needs two messages on each.
        for (int i = 0; i < 2; i++) {
            assertThat(take(billingAccountChannel.publish(), "synchronizeBillingAccount").path("customerAccountId").asText()).isEqualTo(RUT);
            assertThat(take(serviceAccountChannel.publish(), "synchronizeServiceAccount").path("customerAccountId").asText()).isEqualTo(RUT);
        }
    }
}
