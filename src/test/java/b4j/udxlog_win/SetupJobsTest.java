/*
 * Starts the setup page's summit data jobs the way its buttons do, waits for the message box the
 * job ends with, then reads BergePos.db over SQLite JDBC to check the stored rows. takeAlert
 * answers message boxes, and fin polls it until the final one shows; clearing them before and
 * after each test keeps a leftover "Fertig." from ending the next wait too early. Table jobs need
 * regionen first, which chooses the table and fills the region list, then laden. The database and
 * locator file paths come from starter fields the running application sets.
 */
package b4j.udxlog_win;

import static b4j.udxlog_win.TestSupport.fx;
import static b4j.udxlog_win.TestSupport.waitUntil;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.stage.Window;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The summit data jobs (region download, GPX file and URL, COTA, lighthouses, mills, DB check) through the setup page, as a user starts them. */
public class SetupJobsTest {
    @BeforeClass
    public static void up() throws Exception {
        TestSupport.start();
    }

    static setuppage page() {
        return (setuppage) b4xpages._getpage("Setup Page");
    }

    @Before
    @After
    public void clearAlerts() throws Exception {
        fx(() -> takeAlert());
    }

    /** Answers (OK) the message boxes whose text starts with one of prefixes (any when none given); the last text, or null. */
    static String takeAlert(String... prefixes) {
        String found = null;
        for (Window w : new ArrayList<>(Window.getWindows())) {
            // Only open windows whose scene root is a DialogPane count as message boxes.
            if (!w.isShowing() || w.getScene() == null || !(w.getScene().getRoot() instanceof DialogPane)) continue;
            DialogPane dp = (DialogPane) w.getScene().getRoot();
            // A box with no content text counts as "", so it matches only when no prefix is given.
            String t = dp.getContentText() == null ? "" : dp.getContentText();
            if (prefixes.length > 0 && Arrays.stream(prefixes).noneMatch(t::startsWith)) continue;
            ((Button) dp.lookupButton(ButtonType.OK)).fire();
            // Every matching box is answered; the text of the last one is returned.
            found = t;
        }
        return found;
    }

    /** Waits for the page's GPX_Service_Fin (its message box) and returns the message. */
    static String fin() throws Exception {
        // An array cell, because the lambda can't assign a local variable.
        String[] t = new String[1];
        // Ends on success or on either failure text; callers compare the returned text to
        // "Fertig.".
        waitUntil("GPX_Service_Fin", () -> (t[0] = takeAlert("Fertig.", "Fehlgeschlagen", "GPX-Download fehlgeschlagen")) != null);
        return t[0];
    }

    static Path db() {
        return Paths.get(starter._pfad_service, "BergePos.db");
    }

    /** Rows of Berge whose Berg is LIKE pattern, as "Berg|Cmt|Loc|Ele", sorted. */
    static List<String> rows(String like) throws Exception {
        List<String> r = new ArrayList<>();
        // Berg is a LIKE pattern bound as a parameter, so % and _ in it act as wildcards.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db());
             PreparedStatement p = c.prepareStatement("SELECT Berg, Cmt, Loc, Ele FROM Berge WHERE Berg LIKE ? ORDER BY Berg")) {
            p.setString(1, like);
            ResultSet rs = p.executeQuery();
            while (rs.next())
                r.add(rs.getString(1) + "|" + (rs.getString(2) == null ? "" : rs.getString(2).trim()) + "|" + rs.getString(3) + "|" + rs.getString(4));
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    static ListView<String> list() {
        return (ListView<String>) page()._lv_regionen.getObject();
    }

    /** Chooses table index (0 COTA, 1 lighthouses, 2 mills), clicks "Regionen" and waits for the list. */
    static List<String> regionen(int table) throws Exception {
        fx(() -> {
            // The table must be chosen before the click, since the list is built for the chosen
            // table.
            page()._cmb_tabelle._setselectedindex(table);
            return page()._btn_regionen_click();
        });
        // Ends as soon as the list has any item.
        waitUntil("region list", () -> !list().getItems().isEmpty());
        return fx(() -> new ArrayList<>(list().getItems()));
    }

    /** Chooses entry in the region list and clicks "Laden"; asserts the update ends well. */
    static void laden(String entry) throws Exception {
        fx(() -> {
            assertTrue(entry + " in " + list().getItems(), list().getItems().contains(entry));
            list().getSelectionModel().select(entry);
            // Selects the entry itself, so it must be one the list shows; the assert above checks
            // that first.
            return page()._btn_laden_click();
        });
        assertEquals("Fertig.", fin());
    }

    static String gpx(String... wpts) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\">\n");
        // The values go in groups of five: lat, lon, name, cmt, ele. Another length would overrun
        // the array, and the values go in without XML escaping.
        for (int i = 0; i < wpts.length; i += 5)
            sb.append("<wpt lat=\"").append(wpts[i]).append("\" lon=\"").append(wpts[i + 1]).append("\"><name>").append(wpts[i + 2])
                    .append("</name><cmt>").append(wpts[i + 3]).append("</cmt><ele>").append(wpts[i + 4]).append("</ele></wpt>\n");
        return sb.append("</gpx>\n").toString();
    }

    @Test
    public void regionSummitsIntoBergePos() throws Exception {
        fx(() -> {
            page()._settext(page()._txt_region, "DL/AM");
            return page()._btn_gipfelladen_click();
        });
        assertEquals("Fertig.", fin());
        List<String> r = rows("DL/AM-%");
        // containsAll, so the region may bring further summits; the references of a summit are
        // joined with " ;" in Berg.
        assertTrue(r.toString(), r.containsAll(Arrays.asList(
                "DL/AM-001 ;DLFF-0089|Zugspitze|JN57LK|2962",
                "DL/AM-002|Hochwanner|JN57KJ|2744",
                "DL/AM-010 ;DLFF-0090 ;DL-00042 ;DL-01042|Hoher Ifen|JN47UI|2230")));
    }

    @Test
    public void gpxFileIntoBergePosAndLocatorList() throws Exception {
        Path dir = Files.createTempDirectory("gpxfile");
        // The first comment ends in a locator, the second has none, and the third point lies south
        // and west.
        Files.writeString(dir.resolve("gipfel.gpx"), gpx(
                "47.6", "11.7", "ZJ/TG-001", "Testgipfel Eins JN58TD", "1234",
                "47.4211", "10.9853", "ZJ/TG-002", "Testgipfel Zwei", "0.5",
                "-34.6", "-58.4", "ZJ/TG-003", "Sued West", "100"));
        // what the page's file chooser does with the chosen file (btn_GPXDatei_Click)
        fx(() -> {
            // Path, file and "Parse" must be set before the service starts.
            gpx_service._parsfile_pfad = dir.toString();
            gpx_service._parsfile_datei = "gipfel.gpx";
            gpx_service._dowhat = "Parse";
            return gpx_service._service_start();
        });
        assertEquals("Fertig.", fin());
        // The locator at the end of the comment moves to Loc. Without one, it is worked out from
        // the coordinates: -34.6, -58.4 gives fields G and F, squares 0 and 5, subsquares T and J,
        // so GF05TJ. An elevation of 0.5 ends up empty.
        assertEquals(Arrays.asList("ZJ/TG-001|Testgipfel Eins|JN58TD|1234", "ZJ/TG-002|Testgipfel Zwei|JN57LK|",
                "ZJ/TG-003|Sued West|GF05TJ|100"), rows("ZJ/TG-%"));
        Properties p = new Properties();
        // The locator list is read as key=value pairs, in UTF-8.
        try (Reader in = Files.newBufferedReader(Paths.get(starter._liste_gma_pos, "gma_locator.txt"), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        assertEquals("JN58TD", p.getProperty("ZJ/TG-001"));
        assertEquals("JN57LK", p.getProperty("ZJ/TG-002"));
        assertEquals("GF05TJ", p.getProperty("ZJ/TG-003"));
    }

    @Test
    public void gpxFromUrlDownloadedAndImported() throws Exception {
        byte[] body = gpx("48.1", "11.5", "ZJ/TU-001", "Url Gipfel JN58SC", "600",
                "48.2", "11.6", "ZJ/TU-002", "Url Gipfel Zwei", "700").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the job gets the full URL with that port.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/files/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        try {
            fx(() -> {
                page()._settext(page()._txt_gpx_url, "http://127.0.0.1:" + s.getAddress().getPort() + "/files/summits.gpx");
                return page()._btn_gpxladen_click();
            });
            assertEquals("Fertig.", fin());
        } finally {
            // Stopped even when the wait fails, so the port doesn't stay open.
            s.stop(0);
        }
        // The second point has no locator in its comment, so 48.2, 11.6 gives JN58TE.
        assertEquals(Arrays.asList("ZJ/TU-001|Url Gipfel|JN58SC|600", "ZJ/TU-002|Url Gipfel Zwei|JN58TE|700"), rows("ZJ/TU-%"));
    }

    @Test
    public void regionListOfTable() throws Exception {
        // Mill regions are listed as DXCC;region.
        assertEquals(Arrays.asList("DL;NI", "DL;NW", "PA;NH"), regionen(2));
    }

    @Test
    public void cotaUpdate() throws Exception {
        regionen(0);
        laden("OE");
        assertEquals(Arrays.asList("OE-00010 ;OECA-TI-010|Schloss Ambras|JN57RG|"), rows("OE-00010%"));
    }

    @Test
    public void lighthouseUpdate() throws Exception {
        regionen(1);
        laden("OZ");
        assertEquals(Arrays.asList("1213 ;DEN-005 ;DK0005|Rubjerg Knude Fyr|JO57EJ|"), rows("1213 ;%"));
    }

    @Test
    public void millsUpdateOfDxccAndRegion() throws Exception {
        regionen(2);
        laden("DL;NI");
        assertEquals(Arrays.asList("DLM-NI-004 ;DLFF-0210|Mühle Wachendorf|JO42HX|"), rows("DLM-NI-%"));
        // Loading DL;NI must not bring in mills of other regions.
        assertEquals("only the chosen region", Arrays.asList(), rows("DLM-NW-%"));
    }

    @Test
    public void checkReportsDuplicateCombinedEntry() throws Exception {
        fx(() -> page()._btn_dbpruefen_click()); // makes BergePos.db when there is none
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db())) {
            // Two combined entries share ZJ/DB-001 with different second references; ZJ/DB-002
            // appears once.
            c.createStatement().executeUpdate("INSERT INTO Berge (Berg, Lat, Lon, Cmt, Loc, Ele) VALUES"
                    + " ('ZJ/DB-001 ;ZJFF-0001','1','1','a','',''), ('ZJ/DB-001 ;ZJFF-0002','1','1','b','',''),"
                    + " ('ZJ/DB-002 ;ZJFF-0003','1','1','c','','')");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        try {
            // The check reports to standard output, so that is captured with autoflush in UTF-8.
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            fx(() -> page()._btn_dbpruefen_click());
        } finally {
            // Output is restored and the rows removed even on failure, so other tests don't find
            // them.
            System.setOut(old);
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db())) {
                c.createStatement().executeUpdate("DELETE FROM Berge WHERE Berg LIKE 'ZJ/DB-%'");
            }
        }
        String log = buf.toString(StandardCharsets.UTF_8);
        // A line of a number, a colon and ZJ/DB-001, then a line break; (?s) lets the dots run
        // across lines.
        assertTrue(log, log.matches("(?s).*\\d+: ZJ/DB-001\\R.*"));
        assertFalse(log, log.contains("ZJ/DB-002"));
    }
}
