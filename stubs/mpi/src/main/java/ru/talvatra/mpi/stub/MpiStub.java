/*
 * Stand-in for the MPI (patient index) service, which can't be had here. A small HTTP server on
 * localhost: a POST of an MpiRequest JSON answers the JSON array of MpiResponse that getSingle finds
 * by mpi or enp among the persons of a JSON data file (stubs/mpi/persons.json).
 * Settings: -Dmpi.port (8091), -Dmpi.data (stubs/mpi/persons.json).
 */
package ru.talvatra.mpi.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.talvatra.mpi.dto.MpiRequest;
import ru.talvatra.mpi.dto.MpiResponse;
import ru.talvatra.mpi.service.IMpiService;

public class MpiStub implements IMpiService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<MpiResponse> persons;

    public MpiStub(final List<MpiResponse> persons) {
        this.persons = persons;
    }

    @Override
    public List<List<MpiResponse>> getArray(final List<MpiRequest> requests) {
        return requests.stream().map(this::getSingle).collect(Collectors.toList());
    }

    @Override
    public List<MpiResponse> getSingle(final MpiRequest request) {
        if (!request.hasNewOms()) {
            return List.of();
        }
        return persons.stream()
                .filter(p -> Objects.equals(p.getMpi(), request.getMpi()) || Objects.equals(p.getEnp(), request.getEnp()))
                .collect(Collectors.toList());
    }

    /**
     * Starts the server on localhost; port 0 takes a free one.
     */
    public static HttpServer start(final int port, final Path data) throws IOException {
        final MpiStub service = new MpiStub(Arrays.asList(MAPPER.readValue(Files.readAllBytes(data), MpiResponse[].class)));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> service.handle(exchange));
        server.start();
        return server;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = MAPPER.writeValueAsBytes(new MpiResponse(new UnsupportedOperationException("POST only")));
            } else {
                body = MAPPER.writeValueAsBytes(getSingle(MAPPER.readValue(exchange.getRequestBody(), MpiRequest.class)));
            }
        } catch (IOException e) {
            status = 400;
            body = MAPPER.writeValueAsBytes(new MpiResponse(e));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.getInteger("mpi.port", 8091),
                                        Path.of(System.getProperty("mpi.data", "stubs/mpi/persons.json")));
        System.out.println("MPI stand-in listens on http://localhost:" + server.getAddress().getPort());
    }
}
