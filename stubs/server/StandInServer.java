// Stand-in for the app server (app.sample-maker.example) and the ad server (ads.service.example),
// which can't be had here: see README. JDK only; run as `java stubs/server/StandInServer.java PORT`
// and point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Its answers are
// computed from the request and data.txt beside this file; ad images come from images/.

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    static final Path DIR = Paths.get(System.getProperty("stub.dir", "stubs/server"));
    static final List<String[]> DATA = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("data.txt"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                DATA.add(line.split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            switch (path) {
                case "/appCmd/checkUpgrad.ajax":
                    String[] newest = value("version").split("\\.");
                    int main = Integer.parseInt(field(body, "mainVersion"));
                    int sub = Integer.parseInt(field(body, "subVersion"));
                    boolean older = main < Integer.parseInt(newest[0])
                            || main == Integer.parseInt(newest[0]) && sub < Integer.parseInt(newest[1]);
                    send(exchange, 200, older ? "upgrade" : "latest");
                    break;
                case "/appCmd/appIconV2.ajax":
                    String iconVersion = value("iconVersion");
                    boolean behind = Integer.parseInt(field(body, "iconVersion")) < Integer.parseInt(iconVersion);
                    send(exchange, 200, "{\"iconVersion\":\"" + iconVersion + "\",\"iconDataList\":"
                            + list("icon", behind ? null : "") + "}");
                    break;
                case "/appCmd/getAppPushUserList.ajax":
                    send(exchange, 200, list("push", param(query, "appCode")));
                    break;
                case "/appCmd/adKeyword.ajax":
                    send(exchange, 200, list("ad", field(body, "keyword").trim()));
                    break;
                case "/appCmd/image":
                    Path image = DIR.resolve("images").resolve(param(query, "fileName")).normalize();
                    if (image.startsWith(DIR.resolve("images")) && Files.isRegularFile(image)) {
                        exchange.getResponseHeaders().set("Content-Type", "image/png");
                        send(exchange, 200, Files.readAllBytes(image));
                    } else {
                        send(exchange, 404, "no image");
                    }
                    break;
                case "/appCmd/appStartV2.ajax":
                case "/appCmd/history.ajax":
                case "/appCmd/speechLog.ajax":
                case "/appCmd/adTouchLog.ajax":
                    System.out.println(path + " " + body);
                    send(exchange, 200, "ok");
                    break;
                default:
                    send(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e));
        }
    }

    static String value(String kind) {
        for (String[] entry : DATA) {
            if (entry[0].equals(kind)) {
                return entry[1];
            }
        }
        throw new IllegalStateException("data.txt has no " + kind);
    }

    /** The JSON array of the entries of a kind whose key is the given one (any key for null). */
    static String list(String kind, String key) {
        List<String> items = new ArrayList<>();
        for (String[] entry : DATA) {
            if (entry[0].equals(kind) && (key == null || entry[1].equals(key))) {
                items.add(entry[2]);
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    /** A plain (string or number) field of the app's JSON request body. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + name);
        }
        if (m.group(1) == null) {
            return m.group(2);
        }
        StringBuilder text = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            text.append(c);
        }
        return text.toString();
    }

    static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
