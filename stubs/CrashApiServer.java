/*
 * Stand-in for the crash-reporting server, which cannot be had here. It serves the one endpoint
 * that the plug-in calls, POST /uploadSymbol, checks the signed requestDataSecret like the real
 * server must, and stores uploaded files on disk. JDK only:
 *
 *   java stubs/CrashApiServer.java <port> <storeDir> <appid>=<appKey> [<appid>=<appKey> ...]
 */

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
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashApiServer {

    private static final Map<String, String> appKeys = new HashMap<>();
    private static Path storeDir;

    public static void main(String[] args) throws IOException {
        storeDir = Paths.get(args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            appKeys.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/uploadSymbol", CrashApiServer::handle);
        server.start();
        System.out.println("crash api server listening on 127.0.0.1:" + args[0] + ", storing into " + storeDir);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> fields = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields, fileNames);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8").getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        byte[] secret = fields.get("requestDataSecret");
        Map<String, String> params = secret == null ? null : parseFlatJson(new String(secret, StandardCharsets.UTF_8));
        String appid = params == null ? null : params.get("appid");
        String crashType = params == null ? null : params.get("crashType");
        String stored = "-";
        int code;
        String message;
        if (params == null || appid == null || params.get("signKey") == null || params.get("appVersion") == null
                || params.get("platform") == null || crashType == null) {
            code = 10002;
            message = "params error";
        } else if (!crashType.equals("1") && !crashType.equals("2")) {
            code = 10002;
            message = "unknown crashType";
        } else if (!appKeys.containsKey(appid)
                || !md5Hex(appid + params.get("appVersion") + appKeys.get(appid)).equals(params.get("signKey"))) {
            code = 10003;
            message = "auth failed";
        } else if (fields.containsKey("file")) {
            Path target = storeDir.resolve(appid).resolve(params.get("appVersion")).resolve(crashType)
                    .resolve(Paths.get(fileNames.getOrDefault("file", "file")).getFileName().toString());
            try {
                Files.createDirectories(target.getParent());
                Files.write(target, fields.get("file"));
                stored = target.toString();
                code = 10000;
                message = "stored";
            } catch (IOException e) {
                code = 10001;
                message = "store failed: " + e.getMessage();
            }
        } else {
            code = 10000;
            message = "auth success";
        }
        System.out.println("appid=" + appid + " crashType=" + crashType + " stored=" + stored + " code=" + code);

        byte[] answer = ("{\"code\":" + code + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Splits a multipart/form-data body into its named parts; file parts also give their file name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> fields, Map<String, String> fileNames) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 2 > data.length || (data[partStart] == '-' && data[partStart + 1] == '-')) {
                return;
            }
            int next = indexOf(data, delimiter, partStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return;
            }
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            if (name != null) {
                fields.put(name, Arrays.copyOfRange(data, headersEnd + 4, next));
                String fileName = headerParam(headers, "filename");
                if (fileName != null) {
                    fileNames.put(name, fileName);
                }
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String param) {
        String marker = " " + param + "=\"";
        int from = headers.indexOf(marker);
        if (from < 0) {
            marker = ";" + param + "=\"";
            from = headers.indexOf(marker);
        }
        if (from < 0) {
            return null;
        }
        from += marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final String STRING = "\"(?:[^\"\\\\]|\\\\[\"\\\\/bfnrt]|\\\\u[0-9a-fA-F]{4})*\"";
    private static final Pattern PAIR = Pattern.compile("\\s*(" + STRING + ")\\s*:\\s*("
            + STRING + "|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null)\\s*");
    private static final Pattern OBJECT = Pattern.compile("\\s*\\{(?:" + PAIR + "(?:," + PAIR + ")*|\\s*)}\\s*");

    /**
     * Reads a JSON object whose values are strings, numbers, booleans or null into a map of their
     * text. Returns null for anything else.
     */
    private static Map<String, String> parseFlatJson(String json) {
        if (!OBJECT.matcher(json).matches()) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        Matcher pair = PAIR.matcher(json.substring(json.indexOf('{') + 1, json.lastIndexOf('}')));
        while (pair.find()) {
            String value = pair.group(2);
            result.put(unquote(pair.group(1)), value.startsWith("\"") ? unquote(value) : value);
        }
        return result;
    }

    private static String unquote(String literal) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < literal.length() - 1; i++) {
            char c = literal.charAt(i);
            if (c == '\\') {
                c = literal.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(literal.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
