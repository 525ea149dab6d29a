/*
 * Stand-in for the Pinly API, which this project does not hold: the two calls that the background
 * workers make, served with the JDK's own HTTP server on 127.0.0.1 from a tab-separated data file.
 *   GET /api/notifications?unread_only=1&since_id=N
 *   GET /api/venues/nearby?lat=..&lng=..&radius=..
 * Both need "Authorization: Bearer <token>" with the data file's token, else 401.
 * Run: java stubs/PinlyApiStub.java stubs/pinly-api.tsv 8089
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PinlyApiStub {
    private static final double EARTH_RADIUS_M = 6_371_008.8;

    private static String token;
    private static final List<String[]> notifications = new ArrayList<>();
    private static final List<String[]> venues = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "token": token = f[1]; break;
                case "notification": notifications.add(f); break;
                case "venue": venues.add(f); break;
                default: throw new IOException("Unknown record: " + f[0]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/api/notifications", exchange -> handle(exchange, PinlyApiStub::notifications));
        server.createContext("/api/venues/nearby", exchange -> handle(exchange, PinlyApiStub::nearbyVenues));
        server.start();
        System.out.println("Pinly API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    private static void handle(HttpExchange exchange, java.util.function.Function<Map<String, String>, String> answer)
            throws IOException {
        int status = 200;
        String body;
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "{\"error\":\"unauthorized\"}";
            } else {
                body = answer.apply(query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Items above since_id, only unread ones when unread_only is 1, in the data file's order. */
    private static String notifications(Map<String, String> query) {
        long sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
        boolean unreadOnly = "1".equals(query.get("unread_only"));
        List<String> items = new ArrayList<>();
        for (String[] n : notifications) {
            if (Long.parseLong(n[1]) <= sinceId || (unreadOnly && Boolean.parseBoolean(n[2]))) continue;
            items.add("{\"id\":" + n[1] + ",\"type\":" + quote(n[3]) + ",\"title\":" + quote(n[4])
                    + ",\"body\":" + quote(n[5]) + ",\"reference_type\":" + quote(n[6])
                    + ",\"reference_id\":" + n[7] + ",\"actor_user_id\":" + n[8] + "}");
        }
        return "{\"notifications\":[" + String.join(",", items) + "]}";
    }

    /** Venues within radius metres of lat/lng by great-circle distance, nearest first. */
    private static String nearbyVenues(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        double radius = Double.parseDouble(query.get("radius"));
        List<Near> near = new ArrayList<>();
        for (String[] v : venues) {
            double d = distance(lat, lng, Double.parseDouble(v[3]), Double.parseDouble(v[4]));
            if (d <= radius) near.add(new Near(v, d));
        }
        near.sort(Comparator.comparingDouble(Near::meters));
        List<String> items = new ArrayList<>();
        for (Near n : near) {
            items.add(String.format(Locale.US, "{\"id\":%s,\"name\":%s,\"distance_m\":%.1f}",
                    n.venue()[1], quote(n.venue()[2]), n.meters()));
        }
        return "{\"venues\":[" + String.join(",", items) + "]}";
    }

    private record Near(String[] venue, double meters) {}

    /** Haversine distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
