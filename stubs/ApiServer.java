package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's API server, which can't be had here. It takes track events, beacon booth
 * updates and file uploads on 127.0.0.1 and answers from what it received and from its data file
 * (booths.tsv: major, minor, store id, notification title and text, tab-separated).
 * Run: java stubs/ApiServer.java [port] [data file]
 */
public class ApiServer {
    public final List<String> trackEvents = new ArrayList<>();
    public final Map<String, String> deviceBooths = new LinkedHashMap<>();
    private final List<String[]> booths = new ArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/booths.tsv");
        System.out.println("API server stand-in on http://127.0.0.1:" + api.port());
    }

    public static ApiServer start(int port, String dataFile) throws IOException {
        return new ApiServer(port, dataFile);
    }

    private ApiServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                booths.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/track_event", this::trackEvent);
        server.createContext("/beacon_booth", this::beaconBooth);
        server.createContext("/upload", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // Records the event's fields with the auth token and device id headers, and answers with the record.
    private synchronized void trackEvent(HttpExchange exchange) throws IOException {
        Map<String, Object> event = new LinkedHashMap<>(form(exchange));
        event.put("X-AUTH-TOKEN", exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
        event.put("X-DEVICE-UDID", exchange.getRequestHeaders().getFirst("X-DEVICE-UDID"));
        String record = json(event);
        trackEvents.add(record);
        answer(exchange, 200, record);
    }

    // Records the device's booth and answers with the major's store and the booth's notification.
    private synchronized void beaconBooth(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange);
        String major = params.get("major");
        String minor = params.get("minor");
        if (major == null || minor == null) {
            answer(exchange, 400, "{\"error\": \"major and minor are required\"}");
            return;
        }
        deviceBooths.put(exchange.getRequestHeaders().getFirst("X-DEVICE-UDID"), major + "-" + minor);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("storeId", null);
        result.put("notification", null);
        for (String[] booth : booths) {
            if (booth[0].equals(major)) {
                if (result.get("storeId") == null) {
                    result.put("storeId", booth[2]);
                }
                if (booth[1].equals(minor)) {
                    Map<String, Object> notification = new LinkedHashMap<>();
                    notification.put("title", booth[3]);
                    notification.put("text", booth[4]);
                    result.put("notification", notification);
                }
            }
        }
        answer(exchange, 200, json(result));
    }

    // Answers with the multipart file it received: field, file name, content type, byte count, headers.
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            answer(exchange, 400, "{\"error\": \"multipart POST expected\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Object> received = new LinkedHashMap<>();
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(part);
            if (end < 0 || !name.find() || name.group(2) == null) {
                continue;
            }
            Matcher contentType = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(part.substring(0, end));
            received.put("field", name.group(1));
            received.put("fileName", name.group(2));
            received.put("contentType", contentType.find() ? contentType.group(1) : null);
            received.put("bytes", part.length() - end - 4 - (part.endsWith("\r\n") ? 2 : 0));
        }
        if (received.isEmpty()) {
            answer(exchange, 400, "{\"error\": \"no file part\"}");
            return;
        }
        Map<String, Object> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((key, values) -> headers.put(key, String.join(", ", values)));
        received.put("headers", headers);
        answer(exchange, 200, json(received));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? ", " : "").append(json(entry.getKey())).append(": ").append(json(entry.getValue()));
            }
            return out.append("}").toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append("\"").toString();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
