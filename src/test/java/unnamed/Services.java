package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The remote services the program calls, answered on 127.0.0.2 (src/test/resources/hosts points
 * their names there) by what each test gives.
 */
final class Services {
    /**
     * Bound on port 80 during class initialization; if the bind fails, the IllegalStateException
     * makes the whole class unusable for this JVM.
     */
    static final HttpServer HTTP = start();
    /** The OCR service's https, with a certificate for cloud.ocrsdk.com made for this run. */
    static final HttpServer HTTPS = startHttps();
    /** "path?query" of every request, in order. */
    static final List<String> requests = new Vector<String>();
    /** The headers of each request, in the same order. */
    static final List<com.sun.net.httpserver.Headers> headers = new Vector<com.sun.net.httpserver.Headers>();

    /**
     * The query passed in is the raw, still-encoded query and is null when the URL has none; the
     * body is the full request body read up front.
     */
    interface Reply {
        /** A String or byte[] is a 200 answer, an Integer an error status. */
        Object answer(String query, byte[] body) throws IOException;
    }

    /**
     * A backlog of 0 lets the system pick its default queue length.
     */
    private static HttpServer start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpServer startHttps() {
        try {
            // The key store lives in the per-JVM temporary home, so each run gets a freshly
            // generated key pair; keytool runs as a child process and its output goes to this
            // JVM's console.
            File keys = new File(Phone.HOME, "server.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "ocr",
                    "-keyalg", "RSA", "-dname", "CN=cloud.ocrsdk.com", "-ext", "SAN=dns:cloud.ocrsdk.com")
                    .inheritIO().start();
            // The store file is read on the next lines, so keytool has to finish first.
            keytool.waitFor();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new FileInputStream(keys), "changeit".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, "changeit".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same store is used for trust, so the certificate generated here is accepted by
            // clients that use this context.
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            // Every HttpsURLConnection created afterwards in this JVM uses this context by
            // default, and so trusts the generated certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same reply answers on both servers, so the result does not depend on whether a URL uses
     * http or https.
     */
    static void on(String path, Reply reply) {
        on(HTTP, path, reply);
        on(HTTPS, path, reply);
    }

    private static void on(HttpServer server, String path, Reply reply) {
        try {
            // removeContext throws IllegalArgumentException when nothing is registered for the
            // path, which is the normal case on the first registration.
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not answered yet
        }
        server.createContext(path, exchange -> {
            // getRawQuery returns null when there is no query, so such a request is logged as, for
            // example, "/translator/put.php?null".
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + "?" + query);
            headers.add(exchange.getRequestHeaders());
            Object answer = reply.answer(query, read(exchange.getRequestBody()));
            // An Integer means an empty body, a String is sent as UTF-8 bytes, and anything else
            // is cast to byte[].
            byte[] bytes = answer instanceof Integer ? new byte[0]
                    : answer instanceof String ? ((String) answer).getBytes("UTF-8") : (byte[]) answer;
            // A length of -1 tells HttpServer that no body follows, so a reply of 400 or "" gets
            // just a status line: 400 or 200.
            exchange.sendResponseHeaders(answer instanceof Integer ? (Integer) answer : 200,
                    bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * Reads until end of stream in 4096-byte chunks and returns every byte, or an empty array when
     * the stream is empty.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Returns the URL-decoded value of the first name= pair, or null when there is none; for
     * example "text=Hello+world" with name "text" gives "Hello world". The whole prefix "name=" is
     * matched, so "qq=1" does not match "q".
     */
    static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /**
     * Matches by prefix, so "/translate_a" collects both /translate_a/t and /translate_a/ex. The
     * result is an unmodifiable snapshot, so requests arriving later do not change it.
     */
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
