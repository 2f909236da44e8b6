// Stand-in for Carbon, the content server the app reads its pages, articles and settings from:
// serves the JSON documents of a folder by URL path for any host (the app reaches it as its HTTP
// proxy), records POSTed poll votes and answers them, and 404s anything else.
package com.quarotor.branded.carbon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarbonServer {
    public static final String POLL_PATH = "/rest/carbon/api/poll/votenow";

    /** The bodies of the poll votes received, in order. */
    public final List<String> votes = new CopyOnWriteArrayList<>();

    private final File folder;
    private final HttpServer server;

    private CarbonServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves folder on the loopback address; port 0 picks a free port (see getPort). */
    public static CarbonServer start(String folder, int port) throws IOException {
        return new CarbonServer(new File(folder), port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "/" -> index.json, "/news/foo/" -> news/foo.json; the query is ignored. */
    File fileFor(String path) {
        String name = path.replaceAll("^/+|/+$", "");
        return new File(folder, (name.isEmpty() ? "index" : name) + ".json");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;

        if (exchange.getRequestMethod().equals("POST") && path.equals(POLL_PATH)) {
            String vote = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            votes.add(vote);
            String answer = vote.contains("\"answer_id\"") ? "{\"message\":\"Thank you for voting!\"}" : "{\"failed\":1,\"message\":\"No answer was given.\"}";
            body = answer.getBytes(StandardCharsets.UTF_8);
        } else if (!path.contains("..") && fileFor(path).isFile()) {
            body = Files.readAllBytes(fileFor(path).toPath());
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
