/*
 * Drives the program end to end as a user would, with TestSupport started once for the class and
 * each step passed to fx, whose value the tests read back. Helpers build SQLite log files, open
 * them in the main window, read the shown calls, find and close message boxes by title, and query
 * BergePos.db in the data folder. Results are checked through what the user sees: table rows,
 * labels, message box texts and the map files written. The tests share the program's state, so
 * leftover boxes are closed after every test and each test opens its own log.
 */
package b4j.udxlog_win;

import static b4j.udxlog_win.TestSupport.fx;
import static b4j.udxlog_win.TestSupport.waitUntil;
import static org.junit.Assert.*;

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
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The log filter, own summit lookup, summit maps, own positions and eQSL upload, started from the main window and the export page as a user does. */
public class LogJobsTest {
    @BeforeClass
    public static void up() throws Exception {
        TestSupport.start();
    }

    @After
    public void closeAlerts() throws Exception {
        // Closing every dialog after each test keeps a box left open by one test from being taken
        // as a result by the next test's alert lookup.
        fx(() -> alert(null));
    }

    static b4xmainpage mp() {
        return main._page_logview;
    }

    static tablogfilter filter() {
        return (tablogfilter) b4xpages._getpage("logfilter");
    }

    /** A log file in a new temp folder; a row is "Call|Datum|Zeit|Band|Mode|vomBerg|zumBerg|Kommentar|GMA_Upload|QSL_SND|QSL_RCV". */
    static Path makeLog(String name, String... rows) throws Exception {
        // Each log gets its own temp folder, so a test never opens or overwrites another test's
        // file.
        Path f = Files.createTempDirectory("udxlog-" + name).resolve(name + ".db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
            c.setAutoCommit(false);
            c.createStatement().executeUpdate("CREATE TABLE log (Call TEXT, Datum TEXT, Zeit TEXT, Band TEXT, Mode TEXT,"
                    + " vomBerg TEXT, zumBerg TEXT, Kommentar TEXT, GMA_Upload TEXT, QSL_SND TEXT, QSL_RCV TEXT)");
            PreparedStatement p = c.prepareStatement("INSERT INTO log VALUES (?,?,?,?,?,?,?,?,?,?,?)");
            for (String r : rows) {
                // split with limit -1 keeps empty trailing fields, and copyOf pads to 11 with
                // nulls that are written as empty text, so a five-field row leaves its last six
                // columns empty.
                String[] v = Arrays.copyOf(r.split("\\|", -1), 11);
                for (int i = 0; i < 11; i++) p.setString(i + 1, v[i] == null ? "" : v[i]);
                p.executeUpdate();
            }
            c.commit();
        }
        return f;
    }

    /** Switches the filter off (as the user unticks "Filter an") and opens the log in the main window. */
    static void openLog(Path f) throws Exception {
        fx(() -> {
            // Unticking first makes the opened log show all its rows, whatever filter an earlier
            // test left set.
            mp()._switch_filter._chk.setSelected(false);
            mp()._vartoopenphat = f.getParent().toString();
            mp()._vartoopenfile = f.getFileName().toString();
            return mp()._sql_open();
        });
    }

    /** The calls that the main window's table shows, sorted. */
    @SuppressWarnings("unchecked")
    static List<String> shown() throws Exception {
        return fx(() -> {
            List<String> r = new ArrayList<>();
            // row[0] is the call column; sorting makes the comparison independent of the table's
            // order.
            for (String[] row : ((TableView<String[]>) mp()._tv_log.getObject()).getItems()) r.add(row[0]);
            r.sort(null);
            return r;
        });
    }

    /** Lets the events that the program posted run. */
    static void drain() throws Exception {
        for (int i = 0; i < 12; i++) fx(() -> null);
    }

    /** Closes the message boxes with that title (all when null); the text of the last one, or null. */
    static String alert(String title) {
        String found = null;
        // Copied first because closing a stage removes it from Window.getWindows while the loop
        // runs.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            // Only showing windows whose root is a DialogPane count as message boxes; page windows
            // are left alone.
            if (!w.isShowing() || w.getScene() == null || !(w.getScene().getRoot() instanceof DialogPane)) continue;
            if (title != null && !title.equals(((Stage) w).getTitle())) continue;
            // Each match overwrites found, so with several boxes of that title all are closed and
            // the text of the last one in window order is returned.
            found = ((DialogPane) w.getScene().getRoot()).getContentText();
            ((Stage) w).close();
        }
        return found;
    }

    /** The eQSL accounts entered on the setup page and saved. */
    static void saveAccounts() throws Exception {
        fx(() -> {
            mp()._btn_setup_click();
            setuppage s = main._setuppage;
            s._settext(s._txt_eqsl_user_home, "DL1ABC");
            s._settext(s._txt_eqsl_pw_home, "secret");
            s._settext(s._txt_eqsl_user_port, "DL1ABC/P");
            s._settext(s._txt_eqsl_pw_port, "secret2");
            s._btn_speichern_click();
            // Saving opens a box titled Setup; it is closed before the page so that a later lookup
            // cannot take it.
            alert("Setup");
            b4xpages._closepage(s);
            return null;
        });
    }

    /** Presses "eQSL" on the main window and returns the summary that main.UploadToeQSL_Fin shows. */
    static String eqsl() throws Exception {
        fx(() -> mp()._btn_eqsl_click());
        String[] t = new String[1];
        // The one-element array carries the text out of the lambda; the wait ends once a box with
        // the upload title has been found and closed.
        waitUntil("eQSL summary", () -> (t[0] = alert("eQSL Upload")) != null);
        return t[0];
    }

    static Path data(String file) {
        return Paths.get(starter._pfad_service, file);
    }

    /** Berg|Lat|Lon|Cmt|Loc|Ele of the rows of the data folder's BergePos.db whose Berg starts with ref. */
    static List<String> berge(String ref) throws Exception {
        List<String> r = new ArrayList<>();
        // No BergePos.db yet means no rows; a database without the Berge table ends in the caught
        // SQLException, also with an empty list.
        if (!Files.exists(data("BergePos.db"))) return r;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("BergePos.db"));
             PreparedStatement p = c.prepareStatement("SELECT Berg, Lat, Lon, Cmt, Loc, Ele FROM Berge WHERE Berg LIKE ?")) {
            // A prefix match, so combined entries such as "OE/TI-100 ;OEFF-0123" are found by the
            // bare reference.
            p.setString(1, ref + "%");
            ResultSet rs = p.executeQuery();
            while (rs.next()) r.add(String.join("|", rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)));
        } catch (java.sql.SQLException none) {
            // no BergePos.db or no table Berge yet
        }
        return r;
    }

    /** Opens the export page, enters folder and name suffix, presses button (karten / positionen); the result text. */
    static String export(Path dir, String nameadd, boolean karten) throws Exception {
        fx(() -> {
            mp()._btn_export_click();
            exportpage e = main._exportpage;
            ((TextField) e._txt_ordner.getObject()).setText(dir.toString());
            ((TextField) e._txt_nameadd.getObject()).setText(nameadd);
            // Cleared before the click so the wait below ends on this export's text, not on the
            // text of an earlier export.
            e._lbl_ergebnis.setText("");
            return karten ? e._btn_karten_click() : e._btn_positionen_click();
        });
        String[] t = new String[1];
        waitUntil("export result", () -> !(t[0] = main._exportpage._lbl_ergebnis.getText()).isEmpty());
        fx(() -> b4xpages._closepage(main._exportpage));
        return t[0];
    }

    @Test
    public void filterChosenInDialogNarrowsTheLogView() throws Exception {
        openLog(makeLog("filter", "DA1AAA|20240110|0800|20m|CW", "DA2BBB|20240110|0810|40m|SSB",
                "DA3CCC|20240111|0900|20m|CW", "DA4DDD|20240111|0910|20m|FT8"));
        assertEquals(4, shown().size());
        fx(() -> mp()._btn_filter_click());
        fx(() -> filter()._btn_clearfilter_click());
        fx(() -> { filter()._spn_mode._cmbbox.getSelectionModel().select("CW"); return null; });
        // Selecting in the combo posts events; draining lets the filter page take the choice
        // before it is read back and applied.
        drain();
        assertEquals("CW", fx(() -> filter()._spn_mode._getselecteditem()));
        fx(() -> filter()._btn_anwenden_click());
        assertEquals(Arrays.asList("DA1AAA", "DA3CCC"), shown());
        // Applying a filter also turns the main window's filter switch on.
        assertTrue(fx(() -> mp()._switch_filter._getvalue()));

        fx(() -> filter()._btn_clearfilter_click());
        fx(() -> filter()._btn_anwenden_click());
        assertEquals("cleared filter", 4, shown().size());

        fx(() -> mp()._btn_filter_click()); // lists refilled for the cleared filter
        // The four rows have 20m three times and 40m once; each band appears once in the button
        // text.
        assertEquals("each band selected once", "20m, 40m", fx(() -> filter()._btn_band.getText()));
        fx(() -> { filter()._spn_mode._cmbbox.getSelectionModel().select("SSB"); return null; });
        drain();
        assertEquals("SSB", fx(() -> filter()._spn_mode._getselecteditem()));
        fx(() -> filter()._btn_anwenden_click());
        assertEquals(Arrays.asList("DA2BBB"), shown());
        fx(() -> { mp()._switch_filter._chk.setSelected(false); return null; });
        assertEquals("filter switched off", 4, shown().size());
        fx(() -> filter()._btn_cancel_click());
    }

    @Test
    public void ownSummitDownloadedWhenMissing() throws Exception {
        assertEquals("premise: not in BergePos.db", Arrays.asList(), berge("DL/AL-010"));
        // Entered in lower case; the expected label and database row carry the reference in upper
        // case.
        fx(() -> { ((TextField) mp()._txt_berg.getObject()).setText("dl/al-010"); mp()._btn_berg_click(); return null; });
        waitUntil("summit info", () -> !mp()._lbl_berginfo.getText().startsWith("Suche"));
        assertEquals("DL/AL-010: Großer Krottenkopf, JN57GH, 2656 m", fx(() -> mp()._lbl_berginfo.getText()));
        assertEquals("DL/AL-010", fx(() -> mp()._lbl_vomberg.getText()));
        // The summit, absent before, is now stored in BergePos.db with position, name, locator and
        // height.
        assertEquals(Arrays.asList("DL/AL-010|47.3667|10.3589|Großer Krottenkopf|JN57GH|2656"), berge("DL/AL-010"));

        fx(() -> { ((TextField) mp()._txt_berg.getObject()).setText("DL/AL-999"); mp()._btn_berg_click(); return null; });
        waitUntil("not found", () -> !mp()._lbl_berginfo.getText().startsWith("Suche"));
        assertEquals("DL/AL-999: nichts gefunden.", fx(() -> mp()._lbl_berginfo.getText()));
    }

    @Test
    public void summitMapsWithCountsAndMissingRefsFetched() throws Exception {
        // a summit the user loaded into BergePos.db that the server does not know
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("BergePos.db"))) {
            // IF NOT EXISTS lets this run whether or not BergePos.db and its table exist yet.
            c.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)");
            c.createStatement().executeUpdate("INSERT INTO Berge (Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ('ZK/WK-001','46.5','8.25','Testgipfel','JN46DM','1000')");
        }
        assertEquals("premise", Arrays.asList(), berge("OE/TI-100"));
        openLog(makeLog("maps", "DA1KA|20240501|0800|20m|CW|OE/TI-100|ZK/WK-001",
                "DA1KB|20240501|0810|40m|CW|OE/TI-100|", "DA1KC|20240502|0900|20m|SSB|ZK/AK-001|ZK/WK-002",
                "DA1KD|20240503|1000|20m|SSB||ZK/WK-003", "DA1KE|20240503|1010|40m|SSB||ZK/WK-001"));
        Path dir = Files.createTempDirectory("maps");
        String res = export(dir, "k11", true);
        assertTrue(res, res.startsWith("Karten geschrieben nach " + dir));
        // Activated counts distinct non-empty vomBerg refs (OE/TI-100 and ZK/AK-001, so 2); worked
        // counts distinct zumBerg refs (ZK/WK-001, -002 and -003, so 3), leaving out empty cells
        // and the repeated ZK/WK-001.
        assertTrue(res, res.endsWith("Aktiviert: 2, Gearbeitet: 3"));
        String akt = Files.readString(dir.resolve("Summits_Activated_k11.htm"));
        String wrk = Files.readString(dir.resolve("Summits_Worked_k11.htm"));
        assertTrue(akt.contains("name:\"OE/TI-100\"") && akt.contains("name:\"ZK/AK-001\"") && !akt.contains("ZK/WK-"));
        assertTrue("position from the user's BergePos.db", wrk.contains("{lat: 46.5, lon:8.25 , name:\"ZK/WK-001\"}"));
        assertTrue(wrk.contains("name:\"ZK/WK-003\"") && !wrk.contains("OE/TI-100"));
        // OE/TI-100 was fetched during the export and stored under a combined Berg entry.
        assertEquals(Arrays.asList("OE/TI-100 ;OEFF-0123|47.3450|11.0767|Hohe Munde|JN57NI|2662"), berge("OE/TI-100"));
        // the next maps place the fetched summit; with no reference missing they report success
        openLog(makeLog("maps2", "DA1KA|20240501|0800|20m|CW|OE/TI-100|ZK/WK-001"));
        res = export(dir, "k11", true);
        assertTrue(res, res.startsWith("Karten geschrieben nach " + dir));
        // The second map draws OE/TI-100 at the fetched position.
        assertTrue(Files.readString(dir.resolve("Summits_Activated_k11.htm")).contains("{lat: 47.3450, lon:11.0767 , name:\"OE/TI-100\"}"));
    }

    @Test
    public void ownPositionsMap() throws Exception {
        String a = "<MY_GRIDSQUARE:6>JN57LK <mylat:7>47.4211 <mylon:7>10.9853";
        // The first two rows share one position and the fourth comment holds none, so four rows
        // give two positions.
        openLog(makeLog("positions", "DA1PA|20240301|1000|20m|CW|||" + a, "DA1PB|20240301|1010|20m|CW|||" + a,
                "DA1PC|20240302|1000|40m|SSB|||<mylat:7>48.1000 <mylon:6>11.500", "DA1PD|20240303|1000|40m|SSB|||nix"));
        Path dir = Files.createTempDirectory("pos");
        String res = export(dir, "p12", false);
        assertEquals("Positions_p12.htm geschrieben nach " + dir + ": 2 Positionen", res);
        String htm = Files.readString(dir.resolve("Positions_p12.htm"));
        // The point takes longitude first, then latitude, while the title lists latitude first.
        assertTrue(htm.contains("new OpenLayers.Geometry.Point(10.9853, 47.4211)") && htm.contains("title: \"47.4211, 10.9853\""));
        assertTrue(htm.contains("new OpenLayers.Geometry.Point(11.500, 48.1000)"));
        // Splitting on the call leaves one piece more than there are calls, hence the minus one.
        assertEquals(2, htm.split("VectorLayer.addFeatures\\(").length - 1);
    }

    @Test
    public void eqslUploadHomeAndPortableThenDuplicates() throws Exception {
        saveAccounts();
        // the same QSO once from home and once portable: both are added only when each goes to its own account
        openLog(makeLog("eqsl", "DA1EA|20240601|0800|20m|CW", "DA1EB|20240601|0810|40m|SSB",
                "DA1EA|20240601|0800|20m|CW|ZK/SP-009"));
        String first = eqsl();
        assertTrue(first, first.contains("Add Success: 3\nDups: 0\nVerarbeitet: 3 von 3"));
        assertFalse(first, first.contains("Passwort"));
        String second = eqsl();
        // A second upload of the same log reports all three QSOs as duplicates.
        assertTrue(second, second.contains("Add Success: 0\nDups: 3\nVerarbeitet: 3 von 3"));
    }
}
