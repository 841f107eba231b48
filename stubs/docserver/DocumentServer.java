// Stand-in for the document server that a document's server.tmp names. POST /tm.php answers the
// current time in the app's format; POST /getthefile.php always refuses, as a licence server's
// stand-in must. Start: java stubs/docserver/DocumentServer.java PORT (it listens on localhost).
package docserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringJoiner;

public class DocumentServer {

    /** The app's format: each character's code, joined by WD860123. */
    public static String encode(String text) {
        StringJoiner joined = new StringJoiner("WD860123");
        text.chars().forEach(c -> joined.add(String.valueOf(c)));
        return joined.toString();
    }

    /** Serves on the loopback port given (0: a free one); the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/tm.php", exchange ->
                answer(exchange, encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))));
        server.createContext("/getthefile.php", exchange ->
                answer(exchange, "Error: this server grants no access to documents"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("document server on http://localhost:" + server.getAddress().getPort());
    }
}
