/*
 * Answers the two Open-Meteo calls the app makes, place search and current weather, from a
 * loopback HTTP server that reads two local TSV tables once at start.
 */
package de.zalnevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN fuer den Wetterdienst Open-Meteo, den diese Maschinen nicht erreichen: ein kleiner
 * HTTP-Server auf 127.0.0.1 mit den beiden Aufrufen, die die App macht.
 * <ul>
 * <li>{@code /v1/search?name=..&count=..}: Orte aus {@code stubs/orte.tsv}, deren Name mit dem
 *     gesuchten beginnt, hoechstens {@code count}; ohne Treffer ein leeres {@code results}.</li>
 * <li>{@code /v1/forecast?latitude=..&longitude=..&current=temperature_2m,weather_code,is_day}: die
 *     aktuelle Messung der naechsten Station aus {@code stubs/stationen.tsv}.</li>
 * </ul>
 * Start von Hand: {@code java stubs/de/zalnevex/stubs/Wetterdienst.java [port]} im Projektordner.
 */
public final class Wetterdienst {

    private final HttpServer server;
    private final List<String[]> orte;
    private final List<String[]> stationen;

    private Wetterdienst(int port) throws IOException {
        orte = lesen(Paths.get("stubs", "orte.tsv"));
        stationen = lesen(Paths.get("stubs", "stationen.tsv"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/search", x -> antworten(x, suchen(parameter(x))));
        server.createContext("/v1/forecast", x -> antworten(x, vorhersage(parameter(x))));
        server.start();
    }

    /** Startet den Dienst; Port 0 waehlt einen freien. */
    public static Wetterdienst starten(int port) throws IOException {
        return new Wetterdienst(port);
    }

    /** Basisadresse, etwa {@code http://127.0.0.1:8765}. */
    public String adresse() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stoppen() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Wetterdienst w = starten(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Wetterdienst laeuft auf " + w.adresse());
    }

    private static List<String[]> lesen(Path datei) throws IOException {
        List<String[]> zeilen = new ArrayList<>();
        for (String z : Files.readAllLines(datei, StandardCharsets.UTF_8)) {
            if (!z.isEmpty() && !z.startsWith("#")) zeilen.add(z.split("\t"));
        }
        return zeilen;
    }

    private static Map<String, String> parameter(HttpExchange x) {
        Map<String, String> p = new HashMap<>();
        String q = x.getRequestURI().getRawQuery();
        if (q == null) return p;
        for (String teil : q.split("&")) {
            int gleich = teil.indexOf('=');
            if (gleich > 0) p.put(teil.substring(0, gleich),
                    URLDecoder.decode(teil.substring(gleich + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private String suchen(Map<String, String> p) {
        String name = p.getOrDefault("name", "").toLowerCase(Locale.GERMANY);
        int anzahl = Integer.parseInt(p.getOrDefault("count", "10"));
        StringBuilder json = new StringBuilder("{\"results\":[");
        int n = 0;
        for (String[] o : orte) {
            if (n == anzahl || !o[0].toLowerCase(Locale.GERMANY).startsWith(name)) continue;
            if (n++ > 0) json.append(',');
            json.append(String.format(Locale.US,
                    "{\"name\":\"%s\",\"admin1\":\"%s\",\"country\":\"%s\",\"latitude\":%s,\"longitude\":%s}",
                    o[0], o[1], o[2], o[3], o[4]));
        }
        return json.append("]}").toString();
    }

    /**
     * Unlike Open-Meteo, which computes values from weather-model grid data and returns only the
     * variables named in the current parameter, this stub ignores current and always sends the
     * same three fields, copied from the table row nearest to the given coordinates.
     */
    private String vorhersage(Map<String, String> p) {
        double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
        String[] naechste = null;
        double best = Double.MAX_VALUE;
        for (String[] s : stationen) {
            double d = Math.hypot(Double.parseDouble(s[1]) - lat,
                    (Double.parseDouble(s[2]) - lon) * Math.cos(Math.toRadians(lat)));
            if (d < best) {
                best = d;
                naechste = s;
            }
        }
        return String.format(Locale.US, "{\"latitude\":%s,\"longitude\":%s,\"current\":"
                + "{\"temperature_2m\":%s,\"weather_code\":%s,\"is_day\":%s}}",
                naechste[1], naechste[2], naechste[3], naechste[4], naechste[5]);
    }

    private static void antworten(HttpExchange x, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
