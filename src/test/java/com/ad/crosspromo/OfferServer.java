/*
 * Each server binds a free loopback port and replaces every "{base}" in its reply with its own
 * address, so the offer URLs point back at it. OFFERS is assembled from offer(), which fixes the
 * JSON layout the module reads. load runs the real start-up path through Framework.init and polls
 * the facade, awaitRequest polls the recorded paths, and close frees the port.
 */
package com.ad.crosspromo;

import com.eco.framework.Framework;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A loopback ad server for the tests: answers /offers with its reply, serves the stand-in
 * server's placeholder files under /files/, and records every request path.
 */
public class OfferServer implements Closeable {

    /** Two interstitials (one paused at weight 0), one banner and one video. */
    public static final String OFFERS = "{\"video\":[" + offer("video", 320, 480, 1, "video.png",
            ",\"videos\":[{\"video_type\":\"mp4\",\"bitrate\":100,\"w\":320,\"h\":480,\"video_url\":\"{base}/files/video.mp4\"}]")
            + "],\"banners\":[" + offer("banner", 320, 50, 1, "banner.png", ",\"r\":0")
            + "],\"interstitial\":[" + offer("paused", 480, 320, 0, "interstitial.png?paused", "")
            + "," + offer("interstitial", 480, 320, 2, "interstitial.png", "") + "]}";

    private final HttpServer server;
    private final String base;
    /**
     * Synchronised because the handler adds from server threads while tests read the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public OfferServer(String reply) throws IOException {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Only the last path segment picks the file, and getPath drops the query, so
            // "/files/interstitial.png?paused" serves interstitial.png.
            Path file = Paths.get("stubs/crosspromo-server", Paths.get(path).getFileName().toString());
            byte[] body = path.equals("/offers") ? reply.replace("{base}", base).getBytes(StandardCharsets.UTF_8)
                    : path.startsWith("/files/") && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // An empty /files/ answer becomes 404, e.g. missing.mp4; other paths such as
            // /click/video get 200 with no body, which -1 declares.
            exchange.sendResponseHeaders(path.startsWith("/files/") && body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * more is appended raw before the closing brace, so it must be empty or begin with a comma.
     */
    private static String offer(String name, int w, int h, int weight, String image, String more) {
        return "{\"w\":" + w + ",\"h\":" + h + ",\"weight\":" + weight + ",\"market_url\":\"market://" + name
                + "\",\"img\":\"{base}/files/" + image + "\",\"imp_stat\":\"{base}/imp/" + name
                + "\",\"click_stat\":\"{base}/click/" + name + "\"" + more + "}";
    }

    public String url() {
        // Tests that call CacheCrossPromo.load directly use this without going through Framework.
        return base + "/offers";
    }

    /**
     * As the app starts: the framework publishes an app json naming this server, and the module
     * loads the offers with the last resumed activity. Returns once one of each kind is chosen.
     */
    @SuppressWarnings("unchecked")
    public void load() throws InterruptedException {
        // Framework.init takes a generic array, which a raw Class[] fills unchecked; in a later
        // test the class is already initialised, but the published app json still starts a new
        // load.
        Framework.init("{\"crosspromo_url\":\"" + url() + "\"}", new Class[]{CacheCrossPromo.class});
        // 200 tries 50 ms apart allow about ten seconds.
        for (int i = 0; i < 200; i++) {
            if (com.ad.wrapper.CacheCrossPromo.hasCachedBanner() && com.ad.wrapper.CacheCrossPromo.hasCachedInterstitial()
                    && com.ad.wrapper.CacheCrossPromo.hasCachedVideo()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("offers never loaded");
    }

    public void awaitRequest(String path) throws InterruptedException {
        // The same ten-second budget as load.
        for (int i = 0; i < 200 && !requests.contains(path); i++) {
            Thread.sleep(50);
        }
        if (!requests.contains(path)) {
            throw new AssertionError(path + " never requested");
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
