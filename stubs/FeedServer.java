// Stand-in for the site's news feed: serves a JSON file of this machine, re-read at each request,
// with an ETag of its content and 304 when If-None-Match matches.
// Start: java stubs/FeedServer.java stubs/news.json 8089
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Flux d'articles de remplacement, servi sur cette machine. */
public class FeedServer {

    public static HttpServer start(Path file, int port) throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!Files.exists(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String etag;
            try {
                etag = "\"" + HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Path.of(args.length > 0 ? args[0] : "stubs/news.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/news.json");
    }
}
