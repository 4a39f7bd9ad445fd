// Stand-in for the Modrinth versions endpoint and a Discord webhook, which cannot be reached here: the
// JDK's HttpServer on 127.0.0.1. GET /v2/project/holaalerts/version answers the versions JSON file
// named on the command line; each JSON body POSTed to /webhook is printed and answered with 204.
// Run: java -cp stubs/target/classes standin.WebStandIn VERSIONS.json [PORT]
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WebStandIn {
    private final HttpServer server;
    private final BlockingQueue<String> webhookBodies = new LinkedBlockingQueue<>();

    public WebStandIn(int port, Path versionsFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Ignores query filters such as game_versions and sends no Content-Type, unlike Modrinth,
        // which filters versions and answers application/json.
        server.createContext("/v2/project/holaalerts/version", exchange -> {
            byte[] body = Files.readAllBytes(versionsFile);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/webhook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[webhook] " + body);
            webhookBodies.add(body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebStandIn web = new WebStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 8090, Path.of(args[0]));
        System.out.println("Listening on " + web.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next body POSTed to /webhook, waiting at most the given seconds; null if none came. */
    public String nextWebhookBody(long seconds) throws InterruptedException {
        return webhookBodies.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
