/*
 * Stand-in for the junk-number update server, which cannot be reached here: a small HTTP server
 * on 127.0.0.1 that serves what a run gives it (the data-info file, the database archive, or an
 * error status) under the path the app asks for, and records every request it gets.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {

    public static class Request {
        /** Path and query as the app sent them. */
        public String path;
        /** The ACCESSTOKEN header, or null. */
        public String accessToken;
    }

    public static class Answer {
        public int status;
        public byte[] body;
        public String contentType;
    }

    public final HttpServer server;
    public final Map<String, Answer> answers = new ConcurrentHashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to set as the app's update server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers requests for path (with its query, as the app sends it) with status and body. */
    public void serve(String path, int status, byte[] body, String contentType) {
        Answer answer = new Answer();
        answer.status = status;
        answer.body = body;
        answer.contentType = contentType;
        answers.put(path, answer);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
        request.accessToken = exchange.getRequestHeaders().getFirst("ACCESSTOKEN");
        requests.add(request);
        Answer answer = answers.get(request.path);
        byte[] body = answer != null ? answer.body : new byte[0];
        if (answer != null && answer.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        }
        exchange.sendResponseHeaders(answer != null ? answer.status : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
