/*
 * Stand-in for the address search service, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 answering GET /getResult.php as the app's JSONParser reads it, from the addresses
 * in stubs/addresses.csv. stubs/hosts points addresses.example at it; its key store is the one
 * that the build makes (javax.net.ssl.keyStore). Tests and the start begin it with start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddressSearchStub {

    /** The query of each request received, in order. */
    public static final List<String> QUERIES = new CopyOnWriteArrayList<String>();

    private static HttpsServer server;

    /** Starts the server, once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("stubs/addresses.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                lines.add(line);
            }
        }
        final String[] columns = lines.get(0).split(",");
        final List<String[]> rows = new ArrayList<String[]>();
        for (String line : lines.subList(1, lines.size())) {
            rows.add(line.split(",", -1));
        }

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/getResult.php", exchange -> answer(exchange, columns, rows));
        server.start();
    }

    private static void answer(HttpExchange exchange, String[] columns, List<String[]> rows) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("search service stand-in: " + exchange.getRequestURI().getRawPath() + "?" + query);
        QUERIES.add(query);

        Map<String, String> parameters = new HashMap<String, String>();
        for (String parameter : (query == null ? "" : query).split("&")) {
            String[] pair = parameter.split("=", 2);
            parameters.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        String[] words = plain(parameters.getOrDefault("chaine_recherche", "")).trim().split("\\s+");
        boolean approx = "true".equals(parameters.get("approx"));

        byte[] body;
        try {
            JSONArray docs = new JSONArray();
            for (String[] row : rows) {
                JSONObject doc = new JSONObject();
                String text = "";
                for (int i = 0; i < columns.length; i++) {
                    if (row[i].isEmpty()) {
                        continue;
                    }
                    if (columns[i].equals("latitude") || columns[i].equals("longitude")) {
                        doc.put(columns[i], Double.parseDouble(row[i]));
                    } else {
                        doc.put(columns[i], row[i]);
                        text += " " + plain(row[i]);
                    }
                }
                int found = 0;
                for (String word : words) {
                    if (text.contains(word)) {
                        found++;
                    }
                }
                if (approx ? found > 0 : found == words.length) {
                    docs.put(doc);
                }
            }
            body = new JSONObject().put("response", new JSONObject().put("docs", docs)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Lower case, accents dropped. */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
