/*
 * Stand-in for the two servers the app talks to, which can't be had here: the SMS server
 * (https://www.sms-server.example/online/XiSMSMobil*.php) and the update server
 * (https://updates.example/sync/AndroidGetVersionSms.php and the APK it links to).
 * One single-file program with no dependency beyond the JDK, HTTPS on one port for both names:
 *
 *     java stubs/SmsServerStub.java <data dir> <PKCS12 key store> <password> [port, 443]
 *
 * Its data are the tab-separated files in the data dir (see stubs/data), read anew on every request,
 * so a line added while it runs is served on a later call. Every JSON array it answers starts with a
 * header object at index 0, which the app skips. Reports of sent (delivered=0) and delivered
 * (delivered=1) messages are printed and appended to reports.tsv in the data dir.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SmsServerStub {
    static final String[] MESSAGE_COLUMNS = {"id", "id_asoc", "id_ap", "pos", "ap", "nume", "mesaj", "telefon_int"};
    static final String[] ASSOCIATION_COLUMNS = {"id_asoc", "nume"};
    static final String[] APARTMENT_COLUMNS = {"id_asoc", "id_ap", "pos", "ap", "nume"};
    static final String[] RESIDENT_COLUMNS = {"id_asoc", "id_ap", "pos", "ap", "nume", "telefon_int", "email"};

    static Path data;
    static final Set<String> registered = new HashSet<>();
    static final Set<String> handedOut = new HashSet<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", SmsServerStub::handle);
        server.start();
        System.out.println("SmsServerStub: serving " + data.toAbsolutePath() + " on port " + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/sync/")) {
                if (name.equals("AndroidGetVersionSms.php")) {
                    List<String[]> version = rows("version.tsv");
                    reply(exchange, 200, "[" + json(new String[]{"result", "version", "link"},
                            new String[]{"ok", version.get(0)[0], exchange.getRequestHeaders().getFirst("Host") + "/sync/" + version.get(0)[1]}) + "]");
                } else if (Files.isRegularFile(data.resolve(name))) {
                    reply(exchange, 200, Files.readAllBytes(data.resolve(name)));
                } else {
                    reply(exchange, 404, "");
                }
                return;
            }
            String imei = query.getOrDefault("imei", "");
            if (name.equals("XiSMSMobilInit.php")) {
                boolean refused = rows("refused.tsv").stream().anyMatch(row -> row[0].equals(imei));
                synchronized (registered) {
                    if (!refused) registered.add(imei);
                }
                System.out.println("Init " + query + (refused ? ": refused" : ": registered"));
                reply(exchange, 200, refused ? "telefon respins" : "ok");
                return;
            }
            synchronized (registered) {
                // a phone that has not registered gets no data
                if (!registered.contains(imei)) {
                    reply(exchange, 403, "");
                    return;
                }
            }
            switch (name) {
                case "XiSMSMobilGetMesaje.php":
                    List<String[]> messages = new ArrayList<>();
                    synchronized (handedOut) {
                        for (String[] row : rows("messages.tsv")) {
                            if (handedOut.add(row[0])) messages.add(row);
                        }
                    }
                    if (!messages.isEmpty()) System.out.println("GetMesaje: " + messages.size() + " message(s) handed out");
                    reply(exchange, 200, array(MESSAGE_COLUMNS, messages));
                    break;
                case "XiSMSMobilSetDelivered.php":
                    String report = query.get("id_mesaj") + "\t" + query.get("delivered") + "\t" + imei + "\n";
                    synchronized (handedOut) {
                        Files.writeString(data.resolve("reports.tsv"), report, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    System.out.println("SetDelivered: message " + query.get("id_mesaj") + ("1".equals(query.get("delivered")) ? " delivered" : " sent"));
                    reply(exchange, 200, "ok");
                    break;
                case "XiSMSMobilGetLogAsoc.php":
                case "XiSMSMobilGetAgendaAsoc.php":
                    reply(exchange, 200, array(ASSOCIATION_COLUMNS, rows("associations.tsv")));
                    break;
                case "XiSMSMobilGetAgendaSumar.php":
                    reply(exchange, 200, array(APARTMENT_COLUMNS, rows("apartments.tsv")));
                    break;
                case "XiSMSMobilGetAgenda.php":
                    reply(exchange, 200, array(RESIDENT_COLUMNS, rows("residents.tsv")));
                    break;
                default:
                    reply(exchange, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "");
        }
    }

    /** The lines of a data file split at tabs, without blank lines and # comments. */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        Path path = data.resolve(file);
        if (!Files.exists(path)) return rows;
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    static String array(String[] columns, List<String[]> rows) {
        StringBuilder out = new StringBuilder("[" + json(new String[]{"result", "count"}, new String[]{"ok", String.valueOf(rows.size())}));
        for (String[] row : rows) out.append(",").append(json(columns, row));
        return out.append("]").toString();
    }

    static String json(String[] keys, String[] values) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keys.length; i++) {
            String value = i < values.length ? values[i] : "";
            out.append(i == 0 ? "" : ",").append('"').append(keys[i]).append("\":\"");
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
        return out.append("}").toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
