// Stand-in for the reference server behind https://refserver.example/api/ (summits, COTA,
// lighthouses, mills), which can't be had here. It answers the calls of get_gma_refs from a small
// data file: /servers/refdata.json on the class path, or a file given at the start.
// Start: java -cp <classes>:<org.json jar> servers.RefServer PORT [DATAFILE]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

public class RefServer {
    /** The separator between dxcc and regio in the mills region list (starter._liste_gma_ar_trenner). */
    public static final String SEP = ";";
    static final String[] SINGLE = {"ref", "wwff", "cota", "wca", "wlota", "iota", "name", "locator", "latitude", "longitude", "height"};
    static final String[] PREFIX = {"ref", "wff", "gna", "cota", "wca", "gca", "wlota", "iota", "name", "locator", "latitude", "longitude", "height"};
    static final String[] COTA = {"ref", "cota1", "cota2", "name", "locator", "latitude", "longitude"};
    static final String[] LH = {"wlota", "arlhs", "illw", "name", "locator", "latitude", "longitude"};
    static final String[] MILLS = {"ref", "wff", "iota", "name", "locator", "latitude", "longitude"};

    public static void main(String[] args) throws Exception {
        HttpServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("RefServer on 127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one, see getAddress().getPort()); dataFile null: the class path data. */
    public static HttpServer start(int port, String dataFile) throws Exception {
        String text;
        if (dataFile != null) {
            text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = RefServer.class.getResourceAsStream("/servers/refdata.json")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        JSONObject data = new JSONObject(text);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/api/", ex -> {
            String answer;
            int code = 200;
            try {
                answer = answer(data, ex.getRequestURI().getPath().substring(5), query(ex));
            } catch (Exception e) {
                answer = "query failed";
            }
            if (answer == null) {
                code = 404;
                answer = "not found";
            }
            reply(ex, code, answer);
        });
        s.start();
        return s;
    }

    static String answer(JSONObject data, String file, Map<String, String> q) {
        String ref = q.get("Ref"), dxcc = q.get("dxcc"), tab = q.get("Tabelle");
        switch (file) {
            case "Get_Sumits.php": {
                if (ref == null) return "query failed";
                JSONArray all = data.getJSONArray("summits"), out = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject o = all.getJSONObject(i);
                    String r = o.optString("ref").toUpperCase();
                    if (r.equals(ref.toUpperCase())) return pick(o, SINGLE).toString();
                    if (r.startsWith(ref.toUpperCase())) out.put(pick(o, PREFIX));
                }
                return out.toString();
            }
            case "Get_Sumits_List.php": {
                if (ref == null) return "query failed";
                JSONArray all = data.getJSONArray("summits"), out = new JSONArray();
                for (String r : ref.split(","))
                    for (int i = 0; i < all.length(); i++)
                        if (all.getJSONObject(i).optString("ref").equalsIgnoreCase(r.trim())) out.put(pick(all.getJSONObject(i), SINGLE));
                return out.toString();
            }
            case "Get_COTA_LH.php":
                if (dxcc == null || !"tv_cota".equals(tab) && !"lh".equals(tab)) return "query failed";
                return filter(data.getJSONArray(tab), dxcc, null, tab.equals("lh") ? LH : COTA);
            case "Get_MILLS.php":
                if (dxcc == null) return "query failed";
                return filter(data.getJSONArray("mills"), dxcc, q.get("regio"), MILLS);
            case "Get_COTA_LH_AR.php": {
                if (!"tv_cota".equals(tab) && !"lh".equals(tab) && !"mills".equals(tab)) return "query failed";
                JSONArray all = data.getJSONArray(tab);
                TreeSet<String> ar = new TreeSet<>();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject o = all.getJSONObject(i);
                    ar.add(o.optString("dxcc") + (tab.equals("mills") ? SEP + o.optString("regio") : ""));
                }
                return String.join("<br>", ar);
            }
            default:
                return null;
        }
    }

    /** The entries of one dxcc (and regio, when given) as an array of the given fields. */
    static String filter(JSONArray all, String dxcc, String regio, String[] keys) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.optString("dxcc").equalsIgnoreCase(dxcc) && (regio == null || o.optString("regio").equalsIgnoreCase(regio)))
                out.put(pick(o, keys));
        }
        return out.toString();
    }

    /** The given fields of an entry as text, "" where it has none; "wff" is the entry's wwff where it has no wff. */
    static JSONObject pick(JSONObject o, String[] keys) {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, o.has(k) ? o.optString(k) : k.equals("wff") ? o.optString("wwff") : "");
        return r;
    }

    /** The query parameters; an empty value counts as missing. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                String v = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8);
                if (!v.isEmpty()) q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8), v);
            }
        return q;
    }

    static void reply(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text.startsWith("[") || text.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
