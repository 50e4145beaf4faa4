// Stand-in for the eQSL upload at https://www.eQSL.cc/qslcard/ImportADIF.cfm, which can't be had
// here. It takes the multipart POST of eqsl_upload (EQSL_USER, EQSL_PSWD, the ADIF file in the part
// Filename), checks the account against those given at its start, keeps the records per account in
// memory and answers with the lines that eqsl_upload._parsehtml reads.
// Start: java -cp <classes> servers.EqslServer PORT USER:PASSWORD...
package servers;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EqslServer {
    static final Pattern FIELD = Pattern.compile("<(\\w+):(\\d+)(?::\\w+)?>");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        String[] acc = new String[args.length - 1];
        System.arraycopy(args, 1, acc, 0, acc.length);
        HttpServer s = start(Integer.parseInt(args[0]), acc);
        System.out.println("EqslServer on 127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one, see getAddress().getPort()) with accounts "user:password". */
    public static HttpServer start(int port, String... accounts) throws Exception {
        Map<String, String> pw = new HashMap<>();
        for (String a : accounts) {
            int i = a.indexOf(':');
            pw.put(a.substring(0, i).toUpperCase(), a.substring(i + 1));
        }
        Map<String, Set<String>> kept = new HashMap<>();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/qslcard/ImportADIF.cfm", ex -> {
            Map<String, String> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            String user = parts.getOrDefault("EQSL_USER", "").toUpperCase();
            StringBuilder sb = new StringBuilder("<HTML><BODY>\n");
            if (!pw.containsKey(user) || !pw.get(user).equals(parts.get("EQSL_PSWD"))) {
                sb.append("Error: No match on eQSL_User/eQSL_Pswd<BR>\n");
            } else {
                Set<String> seen = kept.computeIfAbsent(user, k -> new HashSet<>());
                String adif = parts.getOrDefault("Filename", "");
                String[] eoh = adif.split("(?i)<EOH>", 2);
                int all = 0, added = 0;
                for (String rec : eoh[eoh.length - 1].split("(?i)<EOR>")) {
                    if (rec.trim().isEmpty()) continue;
                    all++;
                    if (seen.add(key(rec))) added++;
                    else sb.append("Bad record: Duplicate<BR>\n");
                }
                sb.append("Result: ").append(added).append(" out of ").append(all).append(" records added<BR>\n");
            }
            byte[] b = sb.append("</BODY></HTML>\n").toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }

    /** CALL, QSO_DATE, TIME_ON, BAND and MODE of an ADIF record (fields <NAME:len>value, any case). */
    static String key(String rec) {
        Map<String, String> f = new HashMap<>();
        Matcher m = FIELD.matcher(rec);
        while (m.find()) {
            int end = Math.min(rec.length(), m.end() + Integer.parseInt(m.group(2)));
            f.put(m.group(1).toUpperCase(), rec.substring(m.end(), end).trim().toUpperCase());
        }
        return f.get("CALL") + "|" + f.get("QSO_DATE") + "|" + f.get("TIME_ON") + "|" + f.get("BAND") + "|" + f.get("MODE");
    }

    /** The parts of a multipart/form-data body by their names, as UTF-8 text. */
    static Map<String, String> parts(String type, byte[] body) {
        Map<String, String> r = new HashMap<>();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return r;
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String p : all.split(Pattern.quote("--" + boundary))) {
            int h = p.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(h < 0 ? "" : p.substring(0, h));
            if (!m.find()) continue;
            String v = p.substring(h + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            r.put(m.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return r;
    }
}
