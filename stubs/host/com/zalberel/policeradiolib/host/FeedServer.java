/*
 * Replacement for the two servers the app calls, which cannot be had here: the feed API
 * (api.radioreference.com) and the app's config and purchase-tracking server (scanner-app.example).
 * The hosts file stubs/hosts points those names at 127.0.0.1, where this server listens on port 80.
 * It answers feed XML from a feed data file (stubs/feeds.xml), the config from a properties file
 * (stubs/config.properties), and records the purchase tracking calls.
 */
package com.zalberel.policeradiolib.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {
    public static final Path FEEDS_FILE = Paths.get("stubs", "feeds.xml");
    public static final Path CONFIG_FILE = Paths.get("stubs", "config.properties");

    private static final Pattern FEED = Pattern.compile("<feed\\s.*?</feed>", Pattern.DOTALL);
    private static final Pattern LISTENERS = Pattern.compile("listeners=\"(\\d+)\"");

    private static FeedServer instance;

    private final HttpServer server;
    private volatile Path feedsFile = FEEDS_FILE;
    private volatile Path configFile = CONFIG_FILE;
    private final List<Map<String, String>> purchases = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * Starts the server on the first call; later calls return it with the default data files.
     */
    public static synchronized FeedServer start() throws IOException {
        if (instance == null) {
            instance = new FeedServer();
        }
        instance.feedsFile = FEEDS_FILE;
        instance.configFile = CONFIG_FILE;
        instance.purchases.clear();
        return instance;
    }

    private FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/audio/", this::feeds);
        server.createContext("/config", exchange -> respond(exchange, 200, Files.readAllBytes(configFile)));
        server.createContext("/purchase", exchange -> {
            purchases.add(query(exchange));
            respond(exchange, 200, new byte[0]);
        });
        server.start();
    }

    public void setFeedsFile(Path feedsFile) {
        this.feedsFile = feedsFile;
    }

    public void setConfigFile(Path configFile) {
        this.configFile = configFile;
    }

    /**
     * The query parameters (deviceId, version, item) of the purchase tracking calls, once there are
     * at least the given number of them or after five seconds.
     */
    public static List<Map<String, String>> waitForPurchases(int count) throws InterruptedException {
        for (int i = 0; i < 250 && instance.purchases.size() < count; i++) {
            Thread.sleep(20);
        }
        return new ArrayList<Map<String, String>>(instance.purchases);
    }

    private void feeds(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!"feeds".equals(query.get("a")) || !"xml".equals(query.get("type")) || query.get("key") == null) {
            respond(exchange, 400, new byte[0]);
            return;
        }
        List<String> feeds = new ArrayList<String>();
        Matcher matcher = FEED.matcher(new String(Files.readAllBytes(feedsFile), StandardCharsets.UTF_8));
        while (matcher.find()) {
            feeds.add(matcher.group());
        }
        if (query.get("top") != null) {
            feeds.sort((a, b) -> Integer.compare(listeners(b), listeners(a)));
            feeds = feeds.subList(0, Math.min(feeds.size(), Integer.parseInt(query.get("top"))));
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feeds>\n" + String.join("\n", feeds) + "\n</feeds>\n";
        respond(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int listeners(String feed) {
        Matcher matcher = LISTENERS.matcher(feed);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
