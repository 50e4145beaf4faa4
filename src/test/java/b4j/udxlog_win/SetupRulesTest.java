/*
 * Checks the rules underneath the setup jobs: how region and COTA loads join references into one
 * Berg entry, how loc_service converts between coordinates and Maidenhead locators in both
 * directions, and the text helpers of servicemodul for dates, references, ADIF fields and
 * locators. The loc_service and servicemodul methods are called directly; the region loads and the
 * changes to starter._liste_gma go through fx, and the load steps reuse SetupJobsTest's helpers.
 */
package b4j.udxlog_win;

import static b4j.udxlog_win.SetupJobsTest.fin;
import static b4j.udxlog_win.SetupJobsTest.laden;
import static b4j.udxlog_win.SetupJobsTest.regionen;
import static b4j.udxlog_win.SetupJobsTest.rows;
import static b4j.udxlog_win.TestSupport.fx;
import static org.junit.Assert.*;

import anywheresoftware.b4a.objects.collections.Map;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the setup jobs rest on: combined entries, locators, dates, references, ADIF fields. */
public class SetupRulesTest {
    @BeforeClass
    public static void up() throws Exception {
        TestSupport.start();
    }

    @Test
    public void combinedEntriesSkipEmptyRefsAndARerunReplaces() throws Exception {
        // Clears leftover boxes so fin doesn't take an earlier "Fertig.".
        fx(() -> SetupJobsTest.takeAlert());
        // Both loads run twice; the exact row lists below show that a second run replaces rows
        // instead of adding copies.
        for (int run = 0; run < 2; run++) {
            fx(() -> {
                setuppage page = SetupJobsTest.page();
                page._settext(page._txt_region, "EA8/TF");
                return page._btn_gipfelladen_click();
            });
            assertEquals("Fertig.", fin());
            regionen(0);
            laden("DL");
        }
        // COTA: ref, cota1, cota2
        assertEquals(Arrays.asList("DL-00042 ;DCA-BY-001|Burg Falkenstein|JN57DN|",
                "DL-00043 ;DCA-BW-007 ;WCA-DL-00043|Burg Hohenzollern|JN48HI|"), rows("DL-0004_ ;%"));
        // ref, then wff, gna, cota, wca, gca, wlota, iota: the empty ones left out, " ;" between
        assertEquals(Arrays.asList("EA8/TF-001 ;EAFF-0101 ;0741 ;AF-004|Pico del Teide|IL18QG|3715"), rows("EA8/TF-%"));
    }

    @Test
    public void maidenheadBothWays() throws Exception {
        assertEquals("JN57LK", loc_service._latlon2loc(47.4211, 10.9853).Get("norm"));
        assertEquals("GF05TJ", loc_service._latlon2loc(-34.6, -58.4).Get("norm"));
        // A latitude outside -90 to 90 yields an empty locator.
        assertEquals("", loc_service._latlon2loc(-91, 0).Get("norm"));
        for (Object[] c : new Object[][]{{"JN57LK", 47.4211, 10.9853}, {"gf05tj", -34.6, -58.4}}) {
            Map m = loc_service._loc2latlon((String) c[0]);
            double b = ((Number) m.Get("b")).doubleValue(), l = ((Number) m.Get("l")).doubleValue();
            // Tolerances of half a subsquare: 2.5′ of latitude is 1/24°, 5′ of longitude is 1/12°.
            assertEquals(c[0] + " lat", (double) c[1], b, 1.0 / 48);
            assertEquals(c[0] + " lon", (double) c[2], l, 1.0 / 24);
            // Lowercase input works, and converting the returned centre gives the same locator
            // again in uppercase.
            assertEquals(c[0] + " is the centre", c[0].toString().toUpperCase(), loc_service._latlon2loc(b, l).Get("norm"));
        }
        // A four-character locator gives the centre of its 1°×2° square: JN57 starts at 47 N and
        // 10 E, so 47.5 and 11.0.
        assertEquals(47.5, ((Number) loc_service._loc2latlon("JN57").Get("b")).doubleValue(), 1e-9);
        assertEquals(11.0, ((Number) loc_service._loc2latlon("JN57").Get("l")).doubleValue(), 1e-9);
        // Field letters past R make the locator invalid, and the result is an empty map.
        assertEquals(0, loc_service._loc2latlon("XZ99").getSize());
    }

    @Test
    public void servicemodulTextRules() throws Exception {
        assertEquals("15.01.2024", servicemodul._datumformatieren("20240115"));
        // Only eight digits are reformatted; seven come back unchanged.
        assertEquals("2024011", servicemodul._datumformatieren("2024011"));

        assertEquals("DL/AM-001", servicemodul._ext_ref_f_karte("Zugspitze DL/AM-001 ;DLFF-0089"));
        // The first reference in the text wins, whatever its kind.
        assertEquals("DLFF-0001", servicemodul._ext_ref_f_karte("WWFF DLFF-0001, Gipfel DL/AM-002"));
        assertEquals("DLM-NW-001", servicemodul._ext_ref_f_karte("Mühle DLM-NW-001"));
        assertEquals("", servicemodul._ext_ref_f_karte("kein Gipfel, JN57LK"));
        assertEquals("DL/AM-010", servicemodul._ext_gma_ref(" von dl/am-010 aus"));
        // Without a reference, the trimmed text comes back in uppercase.
        assertEquals("HOHER IFEN", servicemodul._ext_gma_ref(" Hoher Ifen "));

        // Keys come back lowercase, and a value is cut to its length: Name:3 keeps "Han". The :D
        // type part is dropped from the key.
        Map f = servicemodul._trennadif("<CALL:5>DL1AB <QSO_DATE:8:D>20240115<Name:3>Hansi<MY_GRIDSQUARE:6>JN57LK");
        assertEquals("DL1AB", f.Get("call"));
        assertEquals("20240115", f.Get("qso_date"));
        assertEquals("Han", f.Get("name"));
        assertEquals("JN57LK", f.Get("my_gridsquare"));
        assertEquals(4, f.getSize());

        assertEquals("JN57LK", servicemodul._getlocator(" JN57LK "));
        // A four-character locator comes back as given, in lowercase.
        assertEquals("jn57", servicemodul._getlocator("jn57"));
        fx(() -> starter._liste_gma.Put("ZJ/RL-001", "JO62QM"));
        try {
            assertEquals("JO62QM", servicemodul._getlocator("ZJ/RL-001"));
        } finally {
            // Removed even if the assert fails, so the list stays as the other tests expect it.
            fx(() -> starter._liste_gma.Remove("ZJ/RL-001"));
        }
        assertEquals("", servicemodul._getlocator("ZJ/RL-002"));
    }
}
