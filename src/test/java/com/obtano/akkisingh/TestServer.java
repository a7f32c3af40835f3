/*
 * Runs a JDK HttpServer on a free loopback port. Each request path is looked up first among texts
 * set by serve, then as a file under the served folder, and otherwise gets 404. Bodies of non-.mp3
 * paths have the fixed localhost:8931 address rewritten to base, so served pages point back at
 * this instance; .mp3 bytes go out unchanged. Tests hold it in try-with-resources so that close
 * stops it.
 */
package com.obtano.akkisingh;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves src/test/resources/served on 127.0.0.1 at a free port, with the address the files name
 * (http://localhost:8931) replaced by its own. It counts the requests of each path.
 */
final class TestServer implements AutoCloseable {
    private static final Path ROOT = Paths.get("src/test/resources/served");

    /**
     * Keyed by the URI path including its leading slash; for example, fetching url("a.mp3") adds 1
     * under "/a.mp3". The map is concurrent because the server thread writes while the test thread
     * reads.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;
    final String base;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // The leading slash is dropped so the path resolves relative to ROOT.
            Path file = ROOT.resolve(path.substring(1));
            byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes(StandardCharsets.UTF_8)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body != null && !path.endsWith(".mp3")) {
                body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:8931", base).getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer that no body follows, matching the empty 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /**
     * Serves this text at the path from now on.
     */
    void serve(String path, String body) {
        bodies.put(path, body);
    }

    String url(String path) {
        return base + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
