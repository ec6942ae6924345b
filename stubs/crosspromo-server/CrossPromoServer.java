// Stand-in for the cross-promo ad server, which is not available: a small loopback HTTP server.
// It answers a POST to /offers with offers.json from its folder ("{base}" becomes its own address),
// serves the files beside it under /files/, and logs the impression (/imp/) and click (/click/)
// pings it receives. Not part of the build. Run from the project root:
//   java stubs/crosspromo-server/CrossPromoServer.java [port] [folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CrossPromoServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/crosspromo-server");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        server.createContext("/offers", exchange -> {
            String offers = new String(Files.readAllBytes(folder.resolve("offers.json")), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " /offers");
            reply(exchange, 200, offers.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            Path file = folder.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            System.out.println("file " + file.getFileName());
            if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/imp/", exchange -> {
            System.out.println("impression " + exchange.getRequestURI().getPath().substring(5));
            reply(exchange, 200, new byte[0]);
        });
        server.createContext("/click/", exchange -> {
            System.out.println("click " + exchange.getRequestURI().getPath().substring(7));
            reply(exchange, 200, new byte[0]);
        });
        server.start();
        System.out.println("Cross-promo server at " + base + "/offers");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().close();
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
