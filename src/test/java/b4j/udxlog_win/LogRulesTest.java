/*
 * Drives the log filter dialog, the eQSL reply parser and uploader, and the summit map export
 * inside the running application, and checks what each produces: the SQL text of the filter with
 * the calls it leaves shown, the counters an eQSL reply adds, how an upload is split into requests
 * per account, and which names land in the two map pages. UI calls are wrapped in fx, and drain is
 * called before results are read. The static helpers for opening logs, reaching the pages and
 * starting jobs come from LogJobsTest. Within the filter test, every choice stays in force until
 * reset clears it, so the conditions pile up.
 */
package b4j.udxlog_win;

import static b4j.udxlog_win.LogJobsTest.*;
import static b4j.udxlog_win.TestSupport.fx;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules behind the log jobs: the filter SQL, the eQSL reply and chunks, the map split and fallback. */
public class LogRulesTest {
    @BeforeClass
    public static void up() throws Exception {
        // Every test below needs the application this call brings up; the other test classes call
        // it as well.
        TestSupport.start();
    }

    @After
    public void closeAlerts() throws Exception {
        // Runs after each test, whatever its outcome, so the next test starts from the state
        // alert(null) leaves.
        fx(() -> alert(null));
    }

    static void choose(b4xcombobox c, String item) throws Exception {
        // The pick goes to the inner JavaFX combo box, as a user's click would, and not through
        // the wrapper's own setter.
        fx(() -> { c._cmbbox.getSelectionModel().select(item); return null; });
        drain();
        // Reads the choice back through the wrapper so a wrong entry fails here and not later in
        // the filter check.
        assertEquals(item, fx(c::_getselecteditem));
    }

    /** Presses Anwenden (the main window runs the filter, so broken SQL fails) and checks the filter and the shown calls. */
    static void apply(String part, String... calls) throws Exception {
        fx(() -> filter()._btn_anwenden_click());
        // The whole filter is the assert message, so a failure shows the full SQL; contains is
        // used because the other conditions share the string.
        assertTrue(starter._varfilter, starter._varfilter.contains(part));
        // The shown calls must match in count and order, so an extra or missing row fails just
        // like a wrong one.
        assertEquals(starter._varfilter, Arrays.asList(calls), shown());
    }

    /** "Filter löschen", then the filter opened again from the main window (its lists refilled). */
    static void reset() throws Exception {
        fx(() -> filter()._btn_clearfilter_click());
        // Reopening from the main window refills the dialog's lists, so later choices find all
        // values of the log again.
        fx(() -> mp()._btn_filter_click());
    }

    /** Ticks exactly those bands in the band dialog and presses OK. */
    static void bands(String... chosen) throws Exception {
        fx(() -> { filter()._btn_band_click(); return null; });
        fx(() -> {
            // Works on a copy, since pressing OK closes the dialog and changes Window.getWindows()
            // while it is being iterated.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (!w.isShowing() || !"Bänder".equals(((Stage) w).getTitle())) continue;
                VBox root = (VBox) w.getScene().getRoot();
                // Relies on the dialog layout: a ScrollPane of check boxes first, then an HBox
                // whose first button is OK. Every box is set, so bands not listed end up unticked.
                for (Object n : ((VBox) ((ScrollPane) root.getChildren().get(0)).getContent()).getChildren())
                    ((CheckBox) n).setSelected(Arrays.asList(chosen).contains(((CheckBox) n).getText()));
                ((Button) ((HBox) root.getChildren().get(1)).getChildren().get(0)).fire();
            }
            return null;
        });
        drain();
    }

    @Test
    public void filterSqlFromTheChoices() throws Exception {
        // Five QSOs chosen so that each step keeps a different subset; going by the assertions,
        // the sixth and seventh fields fill vomBerg and zumBerg, the ninth GMA_Upload and the
        // tenth QSL_SND.
        openLog(makeLog("rules-filter",
                "DL1ABC|20240115|0800|20m|CW|ZK/FA-001|ZK/FA-002|||Y|Y",
                "DL1ABCD|20240115|0810|40m|SSB|ZK/FA-001|||1E|N",
                "DL2XY|20240120|0900|20m|CW||ZK/FA-003||12|Y",
                "OE5AB|20240201|1000|40m|CW",
                "DL3ZZ|20240201|1100|20m|SSB|ZK/FA-001|ZK/FA-002||3E|R"));
        fx(() -> mp()._btn_filter_click());
        tablogfilter f = filter();
        reset();
        // call: a prefix
        choose(f._spn_call, "DL1ABC");
        // A prefix match, so DL1ABCD is kept alongside DL1ABC.
        apply("Call LIKE 'DL1ABC%'", "DL1ABC", "DL1ABCD");
        // wildcard, empty, not empty
        reset();
        choose(f._spn_vomberg, "*");
        // "*" becomes LIKE '%', which also keeps OE5AB with its empty vomBerg, so all five rows
        // show.
        apply("vomBerg LIKE '%'", "DL1ABC", "DL1ABCD", "DL2XY", "DL3ZZ", "OE5AB");
        choose(f._spn_vomberg, "(leer)");
        // The new choice replaces the wildcard: only DL2XY and OE5AB have no sixth field.
        apply("vomBerg ='' ", "DL2XY", "OE5AB");
        choose(f._spn_zumberg, "(nicht leer)");
        // The zumBerg condition is ANDed with the empty vomBerg: of DL2XY and OE5AB, only DL2XY
        // has a zumBerg.
        apply("zumBerg <>'' ", "DL2XY");
        // bands of the band selection
        reset();
        bands("40m");
        // One band gives a bracket with a trailing space; both 40m rows are kept.
        apply("(Band='40m' )", "DL1ABCD", "OE5AB");
        bands("20m", "40m");
        // Several bands are ORed inside the bracket, and here that keeps every row.
        apply("(Band='20m' OR Band='40m')", "DL1ABC", "DL1ABCD", "DL2XY", "DL3ZZ", "OE5AB");
        // dates: = , then >= with <=
        reset();
        choose(f._spn_datum, "15.01.2024");
        // The date is chosen as dd.mm.yyyy but compared as yyyymmdd in the column.
        apply("Datum='20240115'", "DL1ABC", "DL1ABCD");
        choose(f._spn_flt_von, ">=");
        // Choosing >= for the start switches the end comparator to <= without any further choice.
        assertEquals("<=", fx(f._spn_flt_bis::_getselecteditem));
        choose(f._spn_bisdatum, "20.01.2024");
        // The bounds are inclusive: 15.01 to 20.01 keeps the three January rows and drops the two
        // from February.
        apply("Datum>='20240115'  AND Datum<='20240120'", "DL1ABC", "DL1ABCD", "DL2XY");
        // an end date alone, with all bands selected
        reset();
        choose(f._spn_bisdatum, "20.01.2024");
        // An end date with no start date becomes an equality, not an upper bound.
        apply("Datum='20240120'", "DL2XY");
        // summit to summit, then grouped
        reset();
        choose(f._spn_bzb_filter, "Berg zu Berg");
        // Only rows with both summits set: DL1ABC and DL3ZZ.
        apply("(vomberg <>'' AND zumBerg <>'' ", "DL1ABC", "DL3ZZ");
        choose(f._spn_bzb_filter, "Berg zu Berg, gruppiert");
        fx(() -> filter()._btn_anwenden_click());
        // Grouping adds a GROUP BY, and both rows have the same pair ZK/FA-001 to ZK/FA-002, so
        // one row is left.
        assertTrue(starter._varfilter.endsWith(" GROUP by vomBerg,zumBerg "));
        assertEquals(1, shown().size());
        // GMA upload: empty, not empty, ending in E
        reset();
        choose(f._spn_gma_upload, "leer");
        // Empty GMA_Upload: DL1ABC and OE5AB.
        apply(" AND  GMA_Upload = ''", "DL1ABC", "OE5AB");
        choose(f._spn_gma_upload, "nicht leer");
        apply("GMA_Upload <> ''", "DL1ABCD", "DL2XY", "DL3ZZ");
        choose(f._spn_gma_upload, "endet auf E");
        // '%_E' needs at least one character before the E: 1E and 3E match, 12 does not.
        apply("GMA_Upload LIKE '%_E'", "DL1ABCD", "DL3ZZ");
        // QSL sent, alone and together with another condition
        reset();
        choose(f._spn_flt_qsl_send, "Y;gesendet");
        apply(" AND  QSL_SND LIKE '%Y%'", "DL1ABC", "DL2XY");
        // Replaces the Y choice; the mode is chosen before Anwenden, so both conditions go into
        // one filter.
        choose(f._spn_flt_qsl_send, "R;angefordert");
        choose(f._spn_mode, "SSB");
        // DL3ZZ is the only SSB row marked R, and the QSL condition stays at the very end, after
        // the mode.
        apply("(Mode='SSB' ", "DL3ZZ");
        assertTrue(starter._varfilter, starter._varfilter.endsWith(" AND  QSL_SND LIKE '%R%'"));
        reset();
        fx(() -> filter()._btn_cancel_click());
    }

    @Test
    public void eqslReplyCountsAndLoginError() throws Exception {
        int[] d = fx(() -> {
            // The counters are static and the upload test adds to them, so only the change across
            // these two calls is checked.
            int s = eqsl_upload._successcounter, du = eqsl_upload._dupcounter;
            // Two Duplicate lines and a result of 3 out of 5 records should give a true return, 3
            // successes and 2 dups.
            boolean ok = eqsl_upload._parsehtml("<HTML><BODY>\nBad record: Duplicate<BR>\nBad record: Duplicate<br>\n"
                    + "Result: 3 out of 5 records added<BR>\n</BODY></HTML>\n");
            // A login error should return false and add nothing; since the deltas cover both
            // calls, 3 and 2 also show that.
            boolean bad = eqsl_upload._parsehtml("<HTML><BODY>\nError: No match on eQSL_User/eQSL_Pswd<BR>\n</BODY></HTML>\n");
            return new int[]{ok ? 1 : 0, bad ? 1 : 0, eqsl_upload._successcounter - s, eqsl_upload._dupcounter - du};
        });
        assertArrayEquals(new int[]{1, 0, 3, 2}, d);
    }

    @Test
    public void eqslUploadInChunksOf200() throws Exception {
        saveAccounts();
        String[] rows = new String[453];
        for (int i = 0; i < 450; i++) rows[i] = String.format("DR9C%03d|20240701|%04d|20m|CW", i, i);
        // 450 QSOs without a summit, then 3 with their own summit in the sixth field; the expected
        // accounts show those three go out under the /P call.
        for (int i = 0; i < 3; i++) rows[450 + i] = String.format("DR8P%03d|20240701|1200|40m|SSB|ZK/SP-001", i);
        openLog(makeLog("rules-chunks", rows));
        // a pass-through between the program and the eQSL stand-in that notes account and records of each upload
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        int eqslPort = TestSupport.eqslServer.getAddress().getPort();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sits between the program and the eQSL server of the tests: it records the account and
        // record count of each request, then forwards it unchanged so the program gets the real
        // reply.
        proxy.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // ISO-8859-1 maps every byte to one character, so multipart bytes decode without
            // error.
            String s = new String(body, StandardCharsets.ISO_8859_1);
            Matcher u = Pattern.compile("name=\"EQSL_USER\"\r\n\r\n([^\r]*)").matcher(s);
            // split with -1 keeps the trailing part, so the count equals the number of <EOR>
            // marks; a request without <EOH> is tagged.
            got.add((u.find() ? u.group(1) : "?") + " " + (s.split("<EOR>", -1).length - 1) + (s.contains("<EOH>") ? "" : " no header"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + eqslPort + ex.getRequestURI()).openConnection();
            c.setDoOutput(true);
            // The original Content-Type carries the multipart boundary, which the server needs in
            // order to read the body.
            c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
            c.getOutputStream().write(body);
            byte[] r = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(200, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        proxy.start();
        String old = System.getProperty("httpjob.redirect");
        String sum;
        try {
            System.setProperty("httpjob.redirect", old.replaceAll("www.eqsl.cc=127.0.0.1:\\d+", "www.eqsl.cc=127.0.0.1:" + proxy.getAddress().getPort()));
            sum = eqsl();
        } finally {
            System.setProperty("httpjob.redirect", old);
            proxy.stop(0);
        }
        // 450 records go in chunks of 200, 200 and 50, then the 3 portable ones in a request of
        // their own, in that order.
        assertEquals(Arrays.asList("DL1ABC 200", "DL1ABC 200", "DL1ABC 50", "DL1ABC/P 3"), got);
        assertTrue(sum, sum.contains("Add Success: 453\nDups: 0\nVerarbeitet: 453 von 453"));
    }

    @Test
    public void mapSplitsActivatedAndWorkedWithLocatorFallback() throws Exception {
        // DA2KD has a non-reference as its own summit and a locator as the worked value; DA2KE has
        // only a GRIDSQUARE field.
        openLog(makeLog("rules-karte", "DA2KA|20240401|1000|20m|CW|ZK/SP-001|ZK/SP-002",
                "DA2KB|20240401|1010|40m|CW|ZK/SP-001|", "DA2KC|20240402|1000|20m|SSB||ZK/SP-003",
                "DA2KD|20240403|1000|20m|SSB|Hütte|JN58TD|<MY_GRIDSQUARE:6>JN57LK",
                "DA2KE|20240404|1000|20m|SSB|||<GRIDSQUARE:6>JO62QM"));
        Path dir = Files.createTempDirectory("split");
        // the reference server can't be reached: the missing references stay missing and the failure is reported
        String old = System.getProperty("httpjob.redirect"), res;
        try {
            // The reference host is sent to a local port with nothing listening, so looking up the
            // ZK/SP references fails.
            System.setProperty("httpjob.redirect", old.replaceAll("refserver.example=127.0.0.1:\\d+", "refserver.example=127.0.0.1:9"));
            res = export(dir, "s", true);
        } finally {
            System.setProperty("httpjob.redirect", old);
        }
        assertTrue(res, res.startsWith("Fehler beim Erstellen der Karten."));
        // Despite the error, both pages are written: 2 activated and 4 worked places.
        assertTrue(res, res.endsWith("Aktiviert: 2, Gearbeitet: 4"));
        String akt = Files.readString(dir.resolve("Summits_Activated_s.htm"));
        String wrk = Files.readString(dir.resolve("Summits_Worked_s.htm"));
        // ZK/SP-001 shows once although two QSOs activated it; the Hütte entry is replaced by its
        // MY_GRIDSQUARE.
        assertEquals(Arrays.asList("JN57LK", "ZK/SP-001"), names(akt));
        assertEquals(Arrays.asList("JN58TD", "JO62QM", "ZK/SP-002", "ZK/SP-003"), names(wrk));
        // locators are placed at once, from the own MY_GRIDSQUARE (activated), the worked value itself or its GRIDSQUARE
        assertTrue(akt, akt.matches("(?s).*\\{lat: 47\\.4\\d*, lon:10\\.9\\d* , name:\"JN57LK\"}.*"));
        // JN58TD: lon 10 + 19·5′ + 2.5′ ≈ 11.625, lat 48 + 3·2.5′ + 1.25′ ≈ 48.146.
        assertTrue(wrk, wrk.matches("(?s).*\\{lat: 48\\.1\\d*, lon:11\\.6\\d* , name:\"JN58TD\"}.*"));
    }

    static List<String> names(String htm) {
        List<String> r = new ArrayList<>();
        Matcher m = Pattern.compile("name:\"([^\"]*)\"").matcher(htm);
        while (m.find()) if (!r.contains(m.group(1))) r.add(m.group(1));
        // A null comparator sorts by natural String order.
        r.sort(null);
        return r;
    }
}
