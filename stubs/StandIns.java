/*
 * Stand-in servers for the hosts the app calls, which can't be had here (a stand-in, not the real
 * services). Run as a single source file by stubs/start.sh; every host name reaches it through
 * stubs/hosts. It serves:
 *  - the analytics tracker, HTTPS on 443 (certificate made by start.sh):
 *    GET  /sapi/v5/config/{appid}  the strategy in stubs/tracker/config/{appid}.json, 404 when none
 *    POST /sapi/v5/1/{appid}       the fid, after checking sign = md5(did + appid + "eas" + "1")
 *    GET  /egs                     the caller's region code from stubs/tracker/regions.txt
 *    POST /track/{app,v2,test}/{appKey}  V5 and V3 event batches: checked, and the events kept in
 *                                  stubs/run/received/v5-{appKey}.jsonl (one event a line) and
 *                                  v3-{appKey}.txt
 *  - NTP, UDP on 123, from this machine's clock;
 *  - the own-ad CDN (cdn.example), HTTP on 80: the files under stubs/cdn.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    static final Path STUBS = Path.of(System.getProperty("stubs.dir", "stubs"));
    static final Path RECEIVED = STUBS.resolve("run/received");
    static final Set<String> receivedHashes = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Files.createDirectories(RECEIVED);
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STUBS.resolve("run/tracker.p12").toFile())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer tracker = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        tracker.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tracker.createContext("/", StandIns::tracker);
        tracker.setExecutor(Executors.newFixedThreadPool(8));
        tracker.start();

        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        cdn.createContext("/", StandIns::cdn);
        cdn.setExecutor(Executors.newFixedThreadPool(4));
        cdn.start();

        DatagramSocket ntp = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        Thread ntpThread = new Thread(() -> ntp(ntp));
        ntpThread.start();
        System.out.println("stand-ins ready: tracker https 443, ntp udp 123, cdn http 80");
    }

    // ---- tracker ----

    static void tracker(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            String last = path.substring(path.lastIndexOf('/') + 1);
            int status;
            String answer = "";
            if (path.startsWith("/sapi/v5/config/")) {
                Path file = STUBS.resolve("tracker/config/" + last + ".json");
                status = safe(last) && Files.exists(file) ? 200 : 404;
                answer = status == 200 ? Files.readString(file) : "no config";
            } else if (path.startsWith("/sapi/v5/1/")) {
                String did = field(body, "did");
                String bid = field(body, "bid");
                if (did.isEmpty() || !md5(did + last + "eas" + "1").equals(field(body, "sign"))) {
                    status = 403;
                    answer = "bad sign";
                } else {
                    status = 200;
                    answer = "{\"fid\":\"" + md5("fid|" + last + "|" + did + "|" + bid).substring(0, 24)
                            + "\",\"appid\":\"" + last + "\"}";
                }
            } else if (path.equals("/egs")) {
                answer = region(ex.getRemoteAddress().getAddress().getHostAddress());
                status = answer.isEmpty() ? 404 : 200;
            } else if (path.startsWith("/track/") && safe(last)) {
                status = host.startsWith("e3log") ? receiveV3(last, body) : receiveV5(last, body);
                answer = status == 200 ? "ok" : "malformed batch";
            } else {
                status = 404;
            }
            System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + status);
            reply(ex, status, answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    /** [appKey6#enable#]seconds#count::ackedHash::batchHash#[event,...] */
    static synchronized int receiveV5(String appKey, String body) throws Exception {
        int a = body.indexOf("::");
        int b = a < 0 ? -1 : body.indexOf("::", a + 2);
        int c = b < 0 ? -1 : body.indexOf('#', b + 2);
        if (c < 0) return 400;
        String[] head = body.substring(0, a).split("#");
        if ((head.length != 2 && head.length != 4) || !head[head.length - 1].matches("\\d+")
                || !head[head.length - 2].matches("\\d+")) return 400;
        String hash = body.substring(b + 2, c);
        String data = body.substring(c + 1);
        List<String> events = splitArray(data);
        if (events == null || !md5(data).equals(hash)) return 400;
        if (receivedHashes.add(hash)) {
            Files.writeString(RECEIVED.resolve("v5-" + appKey + ".jsonl"),
                    events.isEmpty() ? "" : String.join("\n", events) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.println("V5 batch " + hash + " (try " + head[head.length - 1] + "): " + events.size() + " events");
        return 200;
    }

    /** seconds#hash#data */
    static synchronized int receiveV3(String appKey, String body) throws Exception {
        String[] parts = body.split("#", 3);
        if (parts.length != 3 || !parts[0].matches("\\d+") || !md5(parts[2]).equals(parts[1])) return 400;
        if (receivedHashes.add(parts[1])) {
            Files.writeString(RECEIVED.resolve("v3-" + appKey + ".txt"), parts[2] + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return 200;
    }

    /** The elements of a JSON array of objects, or null when the text is not one. */
    static List<String> splitArray(String text) {
        String t = text.trim();
        if (!t.startsWith("[") || !t.endsWith("]")) return null;
        List<String> out = new ArrayList<>();
        int depth = 0, start = 1;
        boolean inString = false;
        for (int i = 1; i < t.length() - 1; i++) {
            char ch = t.charAt(i);
            if (inString) {
                if (ch == '\\') i++;
                else if (ch == '"') inString = false;
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                if (--depth < 0) return null;
            } else if (ch == ',' && depth == 0) {
                out.add(t.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (depth != 0 || inString) return null;
        String tail = t.substring(start, t.length() - 1).trim();
        if (!tail.isEmpty() || !out.isEmpty()) out.add(tail);
        for (String e : out) {
            if (!e.startsWith("{") || !e.endsWith("}")) return null;
        }
        return out;
    }

    static String region(String address) throws Exception {
        for (String line : Files.readAllLines(STUBS.resolve("tracker/regions.txt"))) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length == 2 && !cols[0].startsWith("#") && address.startsWith(cols[0])) {
                return cols[1];
            }
        }
        return "";
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static boolean safe(String name) {
        return name.matches("[A-Za-z0-9_.-]+") && !name.contains("..");
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws Exception {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    // ---- CDN ----

    static void cdn(HttpExchange ex) {
        try {
            Path root = STUBS.resolve("cdn").toAbsolutePath().normalize();
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            System.out.println("GET cdn " + ex.getRequestURI().getPath() + " -> " + (found ? 200 : 404));
            reply(ex, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    // ---- NTP ----

    static void ntp(DatagramSocket socket) {
        byte[] buf = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // Any datagram is answered, with no check of its length or mode; an NTP server
                // replies only to client-mode requests.
                socket.receive(packet);
                long received = System.currentTimeMillis();
                // The reply always carries version 4 and leaves poll, precision, root delay, root
                // dispersion, reference ID and reference timestamp at zero. A real stratum-1 NTP
                // server echoes the request's version and fills those fields from its reference
                // clock.
                byte[] out = new byte[48];
                out[0] = 0x24; // LI 0, version 4, mode 4 (server)
                out[1] = 1;    // stratum 1
                System.arraycopy(buf, 40, out, 24, 8); // originate = the client's transmit
                writeTime(out, 32, received);
                writeTime(out, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(out, 48, packet.getSocketAddress()));
                System.out.println("NTP time sent to " + packet.getSocketAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void writeTime(byte[] data, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (seconds >> (24 - 8 * i));
            data[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
