// Stand-in for the geo-verification server, which can't be had here: a small working server for
// tries and the library's example, not the real service. It checks each call's HMAC header and
// answers "update" calls from the position they carry. Started with the JDK alone:
//   java stubs/geoverify-server/GeoverifyServer.java PORT SECRET REFRESH_SECONDS LAT_MIN LAT_MAX LON_MIN LON_MAX
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GeoverifyServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            System.err.println("usage: GeoverifyServer PORT SECRET REFRESH_SECONDS LAT_MIN LAT_MAX LON_MIN LON_MAX");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String secret = args[1];
        double refresh = Double.parseDouble(args[2]);
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            box[i] = Double.parseDouble(args[3 + i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = field(body, "id");
            if (!hmac(secret, body).equals(exchange.getRequestHeaders().getFirst("HMAC"))) {
                reply(exchange, 401, "{\"error\":\"missing or wrong HMAC header\"}", "rejected: bad HMAC");
            } else if (!"update".equals(field(body, "method"))) {
                reply(exchange, 200, "{\"jsonrpc\":\"2.0\",\"id\":" + id
                        + ",\"error\":{\"code\":-32601,\"message\":\"Method not found\"}}", "error: no such method");
            } else {
                double lat = Double.parseDouble(field(body, "latitude"));
                double lon = Double.parseDouble(field(body, "longitude"));
                String decision = lat >= box[0] && lat <= box[1] && lon >= box[2] && lon <= box[3] ? "allowed" : "denied";
                reply(exchange, 200, "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":{\"decision\":\"" + decision
                        + "\",\"refresh\":" + refresh + "}}",
                        "session " + field(body, "sessionid") + " at " + lat + "," + lon + ": " + decision + ", refresh " + refresh + " s");
            }
        });
        server.start();
        System.out.println("geo-verification stand-in on http://127.0.0.1:" + port + "/");
    }

    /** A string or number value of a key in the call's JSON; the library's calls are flat enough. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"([^\"]*)\"|([-+0-9.eE]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String hmac(String secret, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(body.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json, String line) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + status + " " + line);
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
