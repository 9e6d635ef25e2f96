package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

/**
 * The remote services the program calls, answered on 127.0.0.2 (src/test/resources/hosts points
 * their names there) by what each test gives.
 */
final class Services {
    static final HttpServer HTTP = start();
    /** "path?query" of every request, in order. */
    static final List<String> requests = new Vector<String>();

    interface Reply {
        /** A String or byte[] is a 200 answer, an Integer an error status. */
        Object answer(String query, byte[] body) throws IOException;
    }

    private static HttpServer start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void on(String path, Reply reply) {
        try {
            HTTP.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not answered yet
        }
        HTTP.createContext(path, exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + "?" + query);
            Object answer = reply.answer(query, read(exchange.getRequestBody()));
            byte[] bytes = answer instanceof Integer ? new byte[0]
                    : answer instanceof String ? ((String) answer).getBytes("UTF-8") : (byte[]) answer;
            exchange.sendResponseHeaders(answer instanceof Integer ? (Integer) answer : 200,
                    bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    static List<String> requests(String path) {
        List<String> found = new Vector<String>();
        for (String request : requests) {
            if (request.startsWith(path)) {
                found.add(request);
            }
        }
        return Collections.unmodifiableList(found);
    }
}
