/*
 * Stand-in for the race server that the app talks to (the settings row's "server"). It is not the
 * real server: a small replacement on the JDK's HTTP server, bound to 127.0.0.1, for the tests.
 * It serves /cgi-bin/d3_validate/qrcheck_<validate_id>.cgi: the ID check against a file of
 * registered IDs, position points with distance, speeds and pace computed from each track, and
 * the run's zip upload.
 */
package raceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RaceServer {
    private final HttpServer http;
    private final Set<String> registered = new HashSet<>();
    private final Map<String, List<double[]>> tracks = new HashMap<>();
    /** Every position point received, as its query parameters, in arrival order. */
    public final List<Map<String, String>> points = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded zips by "<participant_id>_<uuid>". */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public RaceServer(int port, Path participants) throws IOException {
        for (String line : Files.readAllLines(participants)) {
            if (!line.isBlank()) {
                registered.add(line.trim().toLowerCase());
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/cgi-bin/d3_validate/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String reply;
        if (!exchange.getRequestURI().getPath().matches(".*/qrcheck_[^/]+\\.cgi")) {
            reply = "NOT FOUND";
        } else if ("checkid".equals(q.get("action"))) {
            String id = String.valueOf(q.get("participant_id")).toLowerCase();
            reply = id + ">>>>" + q.get("uuid") + ">>>>" + (registered.contains(id) ? "GREEN" : "RED");
        } else if ("upload".equals(q.get("action"))) {
            uploads.put(q.get("participant_id") + "_" + q.get("uuid"), exchange.getRequestBody().readAllBytes());
            reply = "UPLOADED";
        } else {
            points.add(q);
            reply = point(q);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Adds the point to its track and replies with the track's figures. */
    private synchronized String point(Map<String, String> q) {
        double lat, lon, time;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("long"));
            time = Double.parseDouble(q.get("epochtime"));
        } catch (RuntimeException e) {
            return "NO POINT";
        }
        String key = q.get("participant_id") + "_" + q.get("uuid");
        if ("start".equals(q.get("point_type")) || !tracks.containsKey(key)) {
            tracks.put(key, new ArrayList<>());
        }
        List<double[]> track = tracks.get(key);
        track.add(new double[]{lat, lon, time});

        double km = 0, legKm = 0, legHours = 0;
        for (int i = 1; i < track.size(); i++) {
            legKm = kilometres(track.get(i - 1), track.get(i));
            legHours = (track.get(i)[2] - track.get(i - 1)[2]) / 3600;
            km += legKm;
        }
        double hours = (time - track.get(0)[2]) / 3600;
        double average = hours > 0 ? km / hours : 0;
        double current = legHours > 0 ? legKm / legHours : 0;
        long paceSeconds = current > 0 ? Math.round(3600 / current) : 0;
        return "OK>>>>" + String.format(Locale.ROOT, "%.2f %d %.2f %.2f %d:%02d", km, track.size(), average, current,
                paceSeconds / 60, paceSeconds % 60) + ">>>>GREEN";
    }

    /** Great-circle distance between two [lat, lon] points, in km. */
    static double kilometres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
