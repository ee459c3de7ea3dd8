/*
 * Stand-in for the ad server, on loopback. GET /config/UNIT answers the file UNIT.json of the
 * config folder it is given (404 for an unknown unit, 503 while the folder is missing); every
 * other request (tracking URLs, event reports) is answered 200. Each request is printed and kept
 * as "METHOD PATH BODY".
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServerStub {
    private final HttpServer server;
    private final File configFolder;
    private final List<String> requests = new ArrayList<>();

    public AdServerStub(int port, File configFolder) throws IOException {
        this.configFolder = configFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body);
        System.out.println("[ad server] " + request);
        synchronized (this) {
            requests.add(request);
        }
        int status = 200;
        byte[] answer = new byte[0];
        if (path.startsWith("/config/")) {
            File config = new File(configFolder, exchange.getRequestURI().getPath().substring(8) + ".json");
            if (!configFolder.isDirectory()) {
                status = 503;
            } else if (!config.isFile()) {
                status = 404;
            } else {
                answer = Files.readAllBytes(config.toPath());
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
