/*
 * Stand-in for the backend account service, which can't be had here. It serves the customer and
 * billing documents found in data/customers/{rut}.json and data/billing/{rut}.json, the list of
 * those ruts, and records account updates posted for a rut it holds.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackendAccountService {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, JsonNode> customers;
    private final Map<String, JsonNode> billing;
    private final List<JsonNode> updates = Collections.synchronizedList(new ArrayList<>());

    public BackendAccountService(Path dataFolder) throws IOException {
        customers = readFolder(dataFolder.resolve("customers"));
        billing = readFolder(dataFolder.resolve("billing"));
    }

    private Map<String, JsonNode> readFolder(Path folder) throws IOException {
        Map<String, JsonNode> byRut = new TreeMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
            for (Path file : files) {
                byRut.put(file.getFileName().toString().replaceFirst("\\.json$", ""), mapper.readTree(file.toFile()));
            }
        }
        return byRut;
    }

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/customers/", exchange -> answerDocument(exchange, customers));
        server.createContext("/billing/", exchange -> answerDocument(exchange, billing));
        server.createContext("/ruts", exchange ->
                answer(exchange, 200, mapper.createObjectNode().set("accountNumbers", mapper.valueToTree(customers.keySet()))));
        server.createContext("/accounts", this::updateAccount);
        server.start();
        System.out.println("Backend account service up at http://localhost:" + port + " with ruts " + customers.keySet());
    }

    private void answerDocument(HttpExchange exchange, Map<String, JsonNode> documents) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode document = documents.get(path.substring(path.lastIndexOf('/') + 1));
        answer(exchange, document == null ? 404 : 200, document);
    }

    private void updateAccount(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null);
            return;
        }
        JsonNode update = mapper.readTree(exchange.getRequestBody());
        String rut = update.path("customerAccountId").asText();
        if (!customers.containsKey(rut)) {
            System.out.println("Account update refused, unknown rut " + rut + ": " + update);
            answer(exchange, 404, null);
            return;
        }
        updates.add(update);
        System.out.println("Account update " + updates.size() + " recorded for " + rut + ": " + update);
        answer(exchange, 200, update);
    }

    private void answer(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
