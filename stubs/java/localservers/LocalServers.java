/*
 * Start of the local servers that stand in for the app's backend (not reachable here): the HTTP
 * backend replacement (Backend: REST API, OAuth client token, file transfer, Translate and Cloud
 * Vision stand-ins) on 127.0.0.1:<httpPort>, and the signaling WebSocket server (SignalingServer)
 * on 127.0.0.1:<signalPort>. The XMPP server is Debian's prosody (stubs/prosody), started beside
 * this by scripts/servers.sh. Run: java -cp <class path> localservers.LocalServers
 * Settings: -Dlocalservers.httpPort (8080), signalPort (8089), xmppPort (5222), itemDir.
 */
package localservers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the HTTP and signaling servers, then handles each HTTP exchange on a cached thread pool:
 * serve builds a Request with parse and hands it to the Backend while holding the Backend's
 * monitor, so routes run one at a time, and any exception becomes a 500 from backend.error. parse
 * keeps non-empty path segments and merges query, urlencoded and multipart fields into params,
 * where repeated names gather in a list and param returns the first. Multipart parts with a file
 * name go to parts by field name, a later one replacing an earlier. An empty response body is sent
 * with length -1, so no body follows the headers.
 */
public class LocalServers {
    static final String HOST = "127.0.0.1";

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("localservers.httpPort", 8080);
        int signalPort = Integer.getInteger("localservers.signalPort", 8089);
        int xmppPort = Integer.getInteger("localservers.xmppPort", 5222);
        String itemDir = System.getProperty("localservers.itemDir", "src/main/res/raw");

        Backend backend = new Backend(HOST, httpPort, signalPort, xmppPort, itemDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 50);
        http.createContext("/", exchange -> serve(backend, exchange));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        SignalingServer signaling = new SignalingServer(new InetSocketAddress(HOST, signalPort));
        signaling.setProfiles(backend::profile);
        signaling.start();
        System.out.println("local servers ready: http " + HOST + ":" + httpPort + ", signaling " + HOST + ":" + signalPort
                + ", xmpp accounts on " + HOST + ":" + xmppPort);
    }

    /** One HTTP request as the backend sees it: path segments, query/form parameters, uploaded parts. */
    static class Request {
        String method, authorization;
        List<String> path = new ArrayList<>();
        Map<String, List<String>> params = new HashMap<>();
        Map<String, Part> parts = new HashMap<>();
        byte[] body;

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    static class Part {
        String fileName, contentType;
        byte[] data;
    }

    static class Response {
        int status;
        String contentType;
        byte[] body;
        String disposition;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static void serve(Backend backend, HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            synchronized (backend) {
                response = backend.route(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = backend.error(500, String.valueOf(e));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + response.status);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.disposition != null) {
            setExactHeader(exchange, "Content-Disposition", response.disposition);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /**
     * The app compares this header's name case-sensitively, but Headers.set would send it as
     * "Content-disposition"; so the name goes straight into the header map (this needs
     * --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED, which scripts/servers.sh passes).
     */
    @SuppressWarnings("unchecked")
    static void setExactHeader(HttpExchange exchange, String name, String value) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put(name, Collections.singletonList(value));
        } catch (Exception e) {
            System.out.println("header " + name + " sent in another case: " + e);
            exchange.getResponseHeaders().set(name, value);
        }
    }

    static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Empty segments are dropped, so ".../api//auth/x" and a trailing "/" reach the same route.
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (!segment.isEmpty()) request.path.add(segment);
        }
        if (exchange.getRequestURI().getRawQuery() != null) {
            form(exchange.getRequestURI().getRawQuery(), request.params);
        }
        request.body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(request.body, StandardCharsets.UTF_8), request.params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) multipart(request.body, m.group(1), request);
        }
        return request;
    }

    static void form(String text, Map<String, List<String>> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** multipart/form-data: parts with a file name go to parts, the others to params. */
    static void multipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headerEnd = indexOf(body, blank, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = find(headers, "[;\\s]name=\"([^\"]*)\"");
            String fileName = find(headers, "filename=\"([^\"]*)\"");
            if (name != null && fileName != null) {
                Part part = new Part();
                part.fileName = fileName;
                part.contentType = find(headers, "(?im)^Content-Type:\\s*(\\S+)");
                part.data = data;
                request.parts.put(name, part);
            } else if (name != null) {
                request.params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
