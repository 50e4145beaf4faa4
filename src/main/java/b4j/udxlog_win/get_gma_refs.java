/*
 * Keeps a local SQLite table, Berge in BergePos.db, in step with a remote reference server and
 * answers lookups from it. Most routines run as B4X resumable subs: each downloads text or JSON
 * with an httpjob, pauses on Wait For until the job's jobdone event arrives, and writes rows
 * through the single shared connection _sql_g_in, creating the file and table first when the file
 * is missing. The bulk loaders (_getdatendb, _cota_update, _lh_update, _mills_update) reset the
 * shared row counters, pass progress to servicemodul and report to the "Setup Page" through
 * GPX_Service_Fin. _refliste_2_db reports to a target the caller supplies, and _refinfo_abfragen
 * stores a missing reference through _singlereftodb, which itself awaits _getsingleref.
 * _process_globals has to run before any database routine, because it creates the SQL object all
 * of them open and close.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.SQL;
import anywheresoftware.b4j.objects.collections.JSONParser;

import b4j.example.cssutils;
import b4j.example.dateutils;

/**
 * Every member is static, so all routines share the same connection, counters and texts, and each
 * run overwrites whatever an earlier run left in them.
 */
public class get_gma_refs {
    public static get_gma_refs mostCurrent = new get_gma_refs();
    /**
     * Runtime context used by every Sleep, Wait For and CallSub call below; each public wrapper
     * passes it to the first resume of its state machine.
     */
    public static BA ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.get_gma_refs", null);
    public static Common __c;
    /**
     * Rows written in the current bulk load. It is set to 0 at the start of each run and raised by
     * one after every insert, and it is both the numerator of the progress percentage and the
     * final count shown once the loop ends.
     */
    public static long _gpx_count;
    /**
     * Rows written since the last progress update. Once it reaches 20 a new percentage is
     * computed, but it returns to 0 only when that percentage is actually passed on, so while the
     * rounded value stays the same the check repeats on every row.
     */
    public static long _gpx_count_tmp;
    /**
     * Last percentage passed to servicemodul._progdiagspin_value. A byte holds the values 0 to
     * 100, and a new value is sent only when it is larger than this one, so within a run the shown
     * figure only rises.
     */
    public static byte _gpx_procount;
    /**
     * One SQL object shared by every routine. It stays null until _process_globals creates it.
     * Each routine opens it on BergePos.db when it is not already open, and several close it at
     * the end, so whichever routine comes next has to reopen it.
     */
    public static SQL _sql_g_in;
    /**
     * Scratch field for the SQL text of the latest statement. It is set right before each
     * ExecNonQuery or ExecNonQuery2 call and is never read back for any other purpose.
     */
    public static String _query_gpx;
    /**
     * Text for the progress display during a bulk load, built from the localized txt_GPX_Save
     * pattern. A successful load sets it to "-".
     */
    public static String _gpx_prog_txt;
    /**
     * References to the program's other modules. They all start as null here and none is assigned
     * within this class.
     */
    public static cssutils _cssutils;
    public static dateutils _dateutils;
    public static main _main;
    public static servicemodul _servicemodul;
    public static dbutils _dbutils;
    public static service_zusatz_info _service_zusatz_info;
    public static comaputilities _comaputilities;
    public static dxcc_modul _dxcc_modul;
    public static eqsl_upload _eqsl_upload;
    public static gpx_modul _gpx_modul;
    public static gpx_service _gpx_service;
    public static karte _karte;
    public static loc_service _loc_service;
    public static logcheck _logcheck;
    public static merge_service _merge_service;
    public static setup _setup;
    public static starter _starter;
    public static b4xcollections _b4xcollections;
    public static b4xpages _b4xpages;
    public static httputils2service _httputils2service;
    public static xuiviewsutils _xuiviewsutils;

    static {
        ba.loadHtSubs(get_gma_refs.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "b4j.udxlog_win.get_gma_refs", ba);
        }
        // Each field gets its default here. The SQL object stays null until _process_globals
        // replaces it.
        __c = null;
        _gpx_count = 0L;
        _gpx_count_tmp = 0L;
        _gpx_procount = 0;
        _sql_g_in = null;
        _query_gpx = "";
        _gpx_prog_txt = "";
        _cssutils = null;
        _dateutils = null;
        _main = null;
        _servicemodul = null;
        _dbutils = null;
        _service_zusatz_info = null;
        _comaputilities = null;
        _dxcc_modul = null;
        _eqsl_upload = null;
        _gpx_modul = null;
        _gpx_service = null;
        _karte = null;
        _loc_service = null;
        _logcheck = null;
        _merge_service = null;
        _setup = null;
        _starter = null;
        _b4xcollections = null;
        _b4xpages = null;
        _httputils2service = null;
        _xuiviewsutils = null;
    }

    /**
     * Returns the class itself. Every httpjob below is initialized with it as its event target, so
     * the job's jobdone event is raised on this module, where the waiting resumable sub receives
     * it.
     */
    public static Class<?> getObject() {
        return get_gma_refs.class;
    }

    /**
     * Opens BergePos.db, creating it with the Berge table when the file is missing. It then logs
     * each first reference that is shared by more than one combined entry, and it closes the
     * connection. No rows are changed, and a call that completes returns an empty string.
     */
    public static String _cleandb() throws Exception {
        Common.LogImpl("0112066561", "Clean DB", 0);
        if (!File.Exists(starter._pfad_service, "BergePos.db")) {
            Common.LogImpl("0112066564", "Datei wird angelegt (BergePos.db)", 0);
            // InitializeSQLite with true creates the missing file. The table is created straight
            // away, so the query below has something to read.
            _sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
            // Berg holds the combined reference text joined by " ;", Cmt the name, Loc the locator
            // and Ele the height where one is stored. id is SQLite's row-id alias, and the INSERT
            // OR REPLACE statements below rely on that by passing NULL for a new row.
            _query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
            _sql_g_in.ExecNonQuery(_query_gpx);
        } else {
            Common.LogImpl("0112066569", "Datei wird ge\u00f6ffnet", 0);
            // The file exists, but another routine may have left the shared connection open. A
            // second initialization is skipped in that case.
            if (!_sql_g_in.IsInitialized()) {
                _sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
            }
        }
        // Lists the first references of combined entries that occur more than once
        SQL.ResultSetWrapper duplicates = new SQL.ResultSetWrapper();
        // For Berg "R1 ;W1", INSTR gives 4 and SUBSTR(Berg, 1, 3) is "R1 ", which TRIM turns into
        // "R1". If "R1 ;C1" is also stored, R1 counts 2 and is listed. The LIKE filter leaves out
        // rows without a semicolon, so a single-reference row never adds to a count.
        duplicates = _sql_g_in.ExecQuery("Select\n    TRIM(SUBSTR(Berg, 1, INSTR(Berg, ';') - 1)) AS Berg_ID,\n    COUNT(*) As Anzahl\nFROM \n    Berge\nWHERE \n    Berg LIKE '%;%'\nGROUP BY \n    Berg_ID\nHAVING \n    COUNT(*) > 1;");
        List ids = new List();
        ids.Initialize();
        while (duplicates.NextRow()) {
            ids.Add(duplicates.GetString("Berg_ID"));
        }
        // With no duplicates the list is empty, lastIndex is -1 and the loop logs nothing.
        int lastIndex = ids.getSize() - 1;
        for (int index = 0; index <= lastIndex; index++) {
            Common.LogImpl("0112066593",
                    "" + Common.SmartStringFormatter("", Integer.valueOf(index)) + ": "
                    + Common.SmartStringFormatter("", ids.Get(index)) + "", 0);
        }
        // All result rows have already been copied into ids. The connection is closed here, and
        // later routines reopen it in their own open step.
        _sql_g_in.Close();
        return "";
    }

    /**
     * Starts the download for the given table and returns at once with a wrapper the caller can
     * Wait For. The list is not returned through the wrapper. It goes to the Setup Page's
     * GetDatenDB_AR_List_Fin together with a success flag.
     */
    public static Common.ResumableSubWrapper _cota_lh_get_ar(String tabelle) throws Exception {
        ResumableSub_COTA_LH_Get_AR rsub = new ResumableSub_COTA_LH_Get_AR(null, tabelle);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Resumable state machine. resume runs states until it has to wait, stores the state to
     * continue from and returns, and the next resume picks up there. The fields below keep the
     * local values alive across those pauses.
     */
    public static class ResumableSub_COTA_LH_Get_AR extends BA.ResumableSub {
        get_gma_refs parent;
        String _tabelle;

        public ResumableSub_COTA_LH_Get_AR(get_gma_refs parent, String tabelle) {
            this.parent = parent;
            _tabelle = tabelle;
        }

        List _ar_list = null;
        httpjob _getrefsinfo = null;
        String _tempstring = "";
        String[] _tmparry = null;
        int _i = 0;
        /**
         * Step and last index for the loop over the split parts. With three parts limit17 is 2,
         * and _i takes the values 0, 1 and 2.
         */
        int step17;
        int limit17;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        Common.LogImpl("0111738881", "COTA_LH_Get_AR", 0);
                        _ar_list = new List();
                        _ar_list.Initialize();
                        // The loading text is passed to servicemodul before the download starts.
                        // Nothing else updates the display until the callback.
                        servicemodul._progdiagalt_change(main._loc._localize("txt_Load_from_DB"), main._setuppage._root);
                        _getrefsinfo = new httpjob();
                        // The job's event target is this module, so its jobdone event reaches the
                        // Wait For below.
                        _getrefsinfo._initialize(ba, "", get_gma_refs.getObject());
                        _getrefsinfo._download("https://refserver.example/api/Get_COTA_LH_AR.php?Tabelle="
                                + Common.SmartStringFormatter("", _tabelle) + "");
                        // Pauses here. When the job finishes, resume is called again with the job
                        // in result[0], and state 17 stores it before the success test in state 1.
                        Common.WaitFor("jobdone", ba, this, _getrefsinfo);
                        state = 17;
                        return;
                    case 1:
                        state = 16;
                        // On a failed download parsing is skipped and state 15 reports false with
                        // the list still empty, as it was created in state 0.
                        if (_getrefsinfo._success) {
                            state = 3;
                            continue;
                        }
                        state = 15;
                        continue;
                    case 3:
                        state = 4;
                        _tempstring = _getrefsinfo._getstring();
                        Common.LogImpl("0111738899",
                                "R\u00fcckmeldung: " + Common.SmartStringFormatter("", _tempstring) + "", 0);
                        Common.LogImpl("0111738900", BA.NumberToString(_tempstring.length()), 0);
                        // A fresh list replaces the one from state 0, so only lines from this
                        // reply end up in it.
                        _ar_list = new List();
                        _ar_list.Initialize();
                        // Splits the reply at every "<br>". For "A<br> B " the parts are "A" and "
                        // B ", stored trimmed as A and B. Empty or blank parts are dropped in
                        // state 7.
                        _tmparry = Regex.Split("<br>", _tempstring);
                        Common.LogImpl("0111738905", BA.NumberToString(_tmparry.length), 0);
                        continue;
                    case 4:
                        state = 13;
                        step17 = 1;
                        // limit17 is the last valid index. An array with no parts gives -1, and
                        // the loop test in state 18 fails at once.
                        limit17 = _tmparry.length - 1;
                        _i = 0;
                        state = 18;
                        continue;
                    case 6:
                        state = 7;
                        continue;
                    case 7:
                        state = 12;
                        // Blank parts, such as the one between two "<br>" in a row, are skipped,
                        // so they never reach the list.
                        if (!_tmparry[_i].trim().equals("")) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 12;
                        _ar_list.Add(_tmparry[_i].trim());
                        continue;
                    case 12:
                        state = 19;
                        continue;
                    case 13:
                        state = 16;
                        // The job is released before the callback on both outcomes, so the
                        // callback cannot reuse it.
                        _getrefsinfo._release();
                        // The Setup Page receives true and the collected lines through
                        // GetDatenDB_AR_List_Fin, and the sub then ends through states 16 and -1.
                        Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GetDatenDB_AR_List_Fin", true,
                                _ar_list);
                        continue;
                    case 15:
                        state = 16;
                        _getrefsinfo._release();
                        // Failure also goes to GetDatenDB_AR_List_Fin, with false and the still
                        // empty list, so the receiver has to check the flag before using the list.
                        Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GetDatenDB_AR_List_Fin", false,
                                _ar_list);
                        continue;
                    case 16:
                        state = -1;
                        continue;
                    case 17:
                        state = 1;
                        // result[0] is the finished httpjob handed over by the jobdone event. Its
                        // _success flag decides the branch in state 1.
                        _getrefsinfo = (httpjob) result[0];
                        continue;
                    case 18:
                        state = 13;
                        // The loop test covers both step signs. Because step17 is fixed at 1, it
                        // reduces to _i <= limit17.
                        if (step17 > 0 && _i <= limit17 || step17 < 0 && _i >= limit17) {
                            state = 6;
                        }
                        continue;
                    case 19:
                        state = 18;
                        // Moves to the next part and goes back to the loop test in state 18.
                        _i = 0 + _i + step17;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Empty body. The resumable subs receive jobdone themselves through their Common.WaitFor
     * calls, which resume them with the job as the result.
     */
    public static void _jobdone(httpjob job) throws Exception {}

    /**
     * Downloads the cota entries for the given dxcc and writes one Berge row per JSON item,
     * reporting progress through servicemodul. It ends by calling GPX_Service_Fin on the Setup
     * Page with true, or with false when the download fails or the reply is rejected.
     */
    public static Common.ResumableSubWrapper _cota_update(String dxcc) throws Exception {
        ResumableSub_COTA_Update rsub = new ResumableSub_COTA_Update(null, dxcc);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Joins ref, cota1 and cota2 in that order. Each of the three appends runs in its own catch
     * region, so an exception while appending one value is logged with the text built so far, and
     * the next value is still tried.
     */
    public static class ResumableSub_COTA_Update extends BA.ResumableSub {
        get_gma_refs parent;
        String _dxcc;

        public ResumableSub_COTA_Update(get_gma_refs parent, String dxcc) {
            this.parent = parent;
            _dxcc = dxcc;
        }

        String _tmperr = "";
        httpjob _getrefsinfo = null;
        String _tempstring = "";
        JSONParser _parser = null;
        List _jroot = null;
        /**
         * Number of JSON items and the divisor of the progress percentage. When it is 0 the loop
         * body never runs, so the division is never reached.
         */
        int _varcountresult = 0;
        Map _coljroot = null;
        String _ref = "";
        String _latitude = "";
        String _ref_name = "";
        String _locator = "";
        String _cota2 = "";
        String _longitude = "";
        String _cota1 = "";
        StringBuilderWrapper _sb = null;
        String _name = "";
        /**
         * Percentage of items stored, rounded to a whole number. It ranges from 0 to 100, which
         * fits in a byte.
         */
        byte _varprozent = 0;
        BA.IterableList group35;
        int index35;
        int groupLen35;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                // Catch handling for the state machine. When catchState is non-zero, an exception
                // makes resume jump to that state and records the exception, so
                // Common.LastException can report it there. When catchState is 0, the exception
                // leaves resume.
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                Common.LogImpl("0111935489", "GetDatenDB_COTA", 0);
                                _tmperr = "";
                                // Shows the loading text through servicemodul._progdiagalt.
                                // GetDatenDB uses _progdiagalt_change for the same text.
                                servicemodul._progdiagalt(main._loc._localize("txt_Load_from_DB"), main._setuppage._root);
                                continue;
                            case 1:
                                state = 12;
                                // A missing file is created together with an empty Berge table
                                // before any insert runs. An existing file goes through states 5
                                // to 8, which open it only when it is not already open.
                                if (!File.Exists(starter._pfad_service, "BergePos.db")) {
                                    state = 3;
                                    continue;
                                }
                                state = 5;
                                continue;
                            case 3:
                                state = 12;
                                Common.LogImpl("0111935497", "Datei wird angelegt (BergePos.db)", 0);
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                get_gma_refs._query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
                                get_gma_refs._sql_g_in.ExecNonQuery(get_gma_refs._query_gpx);
                                continue;
                            case 5:
                                state = 6;
                                Common.LogImpl("0111935502", "Datei wird ge\u00f6ffnet", 0);
                                continue;
                            case 6:
                                state = 11;
                                // Reuses a connection that is already open, for example one left
                                // open by another routine, instead of opening it a second time.
                                if (!get_gma_refs._sql_g_in.IsInitialized()) {
                                    state = 8;
                                }
                                continue;
                            case 8:
                                state = 11;
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                continue;
                            case 11:
                                state = 12;
                                continue;
                            case 12:
                                state = 13;
                                // Both row counters and the last shown percentage start again at 0 for this run.
                                get_gma_refs._gpx_count = 0L;
                                get_gma_refs._gpx_count_tmp = 0L;
                                get_gma_refs._gpx_procount = 0;
                                Common.LogImpl("0111935509",
                                        "Sub COTA, Rufe php auf:\nhttps://refserver.example/api/Get_COTA_LH.php?Tabelle=tv_cota&dxcc="
                                        + Common.SmartStringFormatter("", _dxcc) + "", 0);
                                _getrefsinfo = new httpjob();
                                _getrefsinfo._initialize(ba, "", get_gma_refs.getObject());
                                // The dxcc value is put into the query string exactly as given.
                                // Wait For resumes at state 89 with the finished job.
                                _getrefsinfo._download("https://refserver.example/api/Get_COTA_LH.php?Tabelle=tv_cota&dxcc="
                                        + Common.SmartStringFormatter("", _dxcc) + "");
                                Common.WaitFor("jobdone", ba, this, _getrefsinfo);
                                state = 89;
                                return;
                            case 13:
                                state = 88;
                                // A failed download goes to state 87, which releases the job and
                                // reports false, and no database row is written.
                                if (_getrefsinfo._success) {
                                    state = 15;
                                    continue;
                                }
                                state = 87;
                                continue;
                            case 15:
                                state = 16;
                                _tempstring = _getrefsinfo._getstring();
                                Common.LogImpl("0111935521",
                                        "R\u00fcckmeldung: " + Common.SmartStringFormatter("", _tempstring) + "", 0);
                                continue;
                            case 16:
                                state = 85;
                                // Replies of 20 characters or fewer, or replies that contain
                                // "failed", are treated as failure. An empty JSON array "[]"
                                // therefore reports false rather than storing zero rows.
                                if (_tempstring.length() > 20 && !_tempstring.contains("failed")) {
                                    state = 18;
                                    continue;
                                }
                                state = 84;
                                continue;
                            case 18:
                                state = 19;
                                Common.LogImpl("0111935524", "Query: sugcess 3", 0);
                                _parser = new JSONParser();
                                _parser.Initialize(_tempstring);
                                // The reply has to be a JSON array of objects. This parse runs
                                // with catchState 0, so a parse error leaves resume instead of
                                // reporting false.
                                _jroot = _parser.NextArray();
                                _varcountresult = _jroot.getSize();
                                Common.LogImpl("0111935532", "StarteSpinner", 0);
                                // The start text carries the number of items about to be written
                                // together with the txt_GPX_Save_COTA label. With 250 items, 250
                                // fills the pattern's first slot.
                                get_gma_refs._gpx_prog_txt = main._loc._localizeparams("txt_GPX_Save",
                                        Common.ArrayToList(new String[]{BA.NumberToString(_varcountresult),
                                        main._loc._localize("txt_GPX_Save_COTA")}));
                                // Progress starts at 0. Later values come only from states 70 to
                                // 73.
                                servicemodul._progdiagspin(get_gma_refs._gpx_prog_txt, 0L, main._setuppage._root);
                                Common.LogImpl("0111935535", "gestartet 3", 0);
                                Common.LogImpl("0111935536", get_gma_refs._gpx_prog_txt, 0);
                                // Sleep(0) hands control back once before the loop starts. Resume
                                // continues at state 90, which leads to state 19.
                                Common.Sleep(ba, this, 0);
                                state = 90;
                                return;
                            case 19:
                                state = 76;
                                _coljroot = new Map();
                                // The loop walks the parsed items by index. State 91 ends it when
                                // index35 reaches groupLen35, and state 92 advances the index.
                                group35 = _jroot;
                                index35 = 0;
                                groupLen35 = group35.getSize();
                                state = 91;
                                continue;
                            case 21:
                                state = 22;
                                // A JSON null or a missing key can come through as the text
                                // "null", so the append tests below reject that text as well as an
                                // empty one.
                                _ref = BA.ObjectToString(_coljroot.Get("ref"));
                                _latitude = BA.ObjectToString(_coljroot.Get("latitude"));
                                _ref_name = BA.ObjectToString(_coljroot.Get("name"));
                                _locator = BA.ObjectToString(_coljroot.Get("locator"));
                                _cota2 = BA.ObjectToString(_coljroot.Get("cota2"));
                                _longitude = BA.ObjectToString(_coljroot.Get("longitude"));
                                _cota1 = BA.ObjectToString(_coljroot.Get("cota1"));
                                // A fresh builder for each item. Because the text starts empty,
                                // the first value kept gets no separator in front of it.
                                _sb = new StringBuilderWrapper();
                                _sb.Initialize();
                                continue;
                            case 22:
                                state = 37;
                                // catchState 36 covers the ref append. On an exception, state 36
                                // logs it and execution goes on with cota1 at state 37.
                                catchState = 36;
                                state = 24;
                                continue;
                            case 24:
                                state = 25;
                                catchState = 36;
                                continue;
                            case 25:
                                state = 34;
                                // A value is appended only when it is non-empty, is not "null" in
                                // any letter case, and is not already in the text. The last test
                                // is a substring test, so a value that is part of one already
                                // appended is skipped as well.
                                if (!_ref.equals("") && !_ref.toLowerCase().equals("null")
                                        && !_sb.ToString().contains(_ref)) {
                                    state = 27;
                                }
                                continue;
                            case 27:
                                state = 28;
                                continue;
                            case 28:
                                state = 33;
                                // The separator goes in front of every value except the first. ref
                                // "R1" followed by cota1 "C1" gives "R1 ;C1".
                                if (_sb.getLength() > 0) {
                                    state = 30;
                                }
                                continue;
                            case 30:
                                state = 33;
                                _sb.Append(" ;");
                                continue;
                            case 33:
                                state = 34;
                                _sb.Append(_ref);
                                continue;
                            case 34:
                                state = 37;
                                continue;
                            case 36:
                                state = 37;
                                catchState = 0;
                                // Logs the exception together with the partial text. The item is
                                // still stored with whatever the builder holds.
                                Common.LogImpl("0111935559",
                                        "Error bei ref, " + _sb.ToString() + ", "
                                        + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 37:
                                state = 52;
                                catchState = 0;
                                // catchState is cleared after the ref region and then set to 51,
                                // the handler for cota1.
                                catchState = 51;
                                state = 39;
                                continue;
                            case 39:
                                state = 40;
                                catchState = 51;
                                continue;
                            case 40:
                                state = 49;
                                // Same rules as for ref. With ref "R1" and cota1 "R1" the second
                                // copy is skipped and the text stays "R1".
                                if (!_cota1.equals("") && !_cota1.toLowerCase().equals("null")
                                        && !_sb.ToString().contains(_cota1)) {
                                    state = 42;
                                }
                                continue;
                            case 42:
                                state = 43;
                                continue;
                            case 43:
                                state = 48;
                                if (_sb.getLength() > 0) {
                                    state = 45;
                                }
                                continue;
                            case 45:
                                state = 48;
                                _sb.Append(" ;");
                                continue;
                            case 48:
                                state = 49;
                                _sb.Append(_cota1);
                                continue;
                            case 49:
                                state = 52;
                                continue;
                            case 51:
                                state = 52;
                                catchState = 0;
                                Common.LogImpl("0111935568",
                                        "Error bei cota1, " + _sb.ToString() + ", "
                                        + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 52:
                                state = 67;
                                catchState = 0;
                                // Switches the catch region to cota2, whose handler is state 66.
                                catchState = 66;
                                state = 54;
                                continue;
                            case 54:
                                state = 55;
                                catchState = 66;
                                continue;
                            case 55:
                                state = 64;
                                // Same rules again. With "R1 ;C1" already built and cota2 "C2",
                                // the text becomes "R1 ;C1 ;C2".
                                if (!_cota2.equals("") && !_cota2.toLowerCase().equals("null")
                                        && !_sb.ToString().contains(_cota2)) {
                                    state = 57;
                                }
                                continue;
                            case 57:
                                state = 58;
                                continue;
                            case 58:
                                state = 63;
                                if (_sb.getLength() > 0) {
                                    state = 60;
                                }
                                continue;
                            case 60:
                                state = 63;
                                _sb.Append(" ;");
                                continue;
                            case 63:
                                state = 64;
                                _sb.Append(_cota2);
                                continue;
                            case 64:
                                state = 67;
                                continue;
                            case 66:
                                state = 67;
                                catchState = 0;
                                Common.LogImpl("0111935577",
                                        "Error bei cota2, " + _sb.ToString() + ", "
                                        + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 67:
                                state = 68;
                                // catchState returns to 0. An exception during the insert below is
                                // not caught here and leaves resume.
                                catchState = 0;
                                _name = _sb.ToString();
                                // The whole combined text identifies the row. The subquery finds
                                // the id of the row whose Berg matches it case-insensitively. With
                                // no match it yields NULL and SQLite assigns a new id, so the
                                // statement inserts. Otherwise it replaces that row with the new
                                // values.
                                get_gma_refs._query_gpx = "INSERT OR REPLACE INTO Berge (id, Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ((SELECT id FROM Berge WHERE UPPER(Berg)=?),?,?,?,?,?,?)";
                                get_gma_refs._sql_g_in.ExecNonQuery2(get_gma_refs._query_gpx,
                                        Common.ArrayToList(new Object[]{_name.toUpperCase(), _name, _latitude,
                                        _longitude, _ref_name, _locator, ""}));
                                // Sleep(0) after every insert hands control back briefly. State 93
                                // then counts the row before the progress check.
                                Common.Sleep(ba, this, 0);
                                state = 93;
                                return;
                            case 68:
                                state = 75;
                                // Progress is checked after every insert but computed only once 20
                                // rows have passed since the last update that was sent.
                                if (get_gma_refs._gpx_count_tmp >= 20L) {
                                    state = 70;
                                }
                                continue;
                            case 70:
                                state = 71;
                                // Example: 60 of 250 rows gives 60*100/250 = 24. The cast to byte
                                // is safe because the value never exceeds 100.
                                _varprozent = (byte) Common.Round2((double) (get_gma_refs._gpx_count * 100L)
                                        / _varcountresult, 0);
                                continue;
                            case 71:
                                state = 74;
                                // With 5000 items, 20 rows give 0.4, which rounds to 0 and is not
                                // above 0, so nothing is sent. At 30 rows the value is 0.6, which
                                // rounds to 1 and is sent.
                                if (_varprozent > get_gma_refs._gpx_procount) {
                                    state = 73;
                                }
                                continue;
                            case 73:
                                state = 74;
                                // Passes the new percentage to servicemodul. It is remembered in
                                // _gpx_procount so the same value is not sent twice.
                                servicemodul._progdiagspin_value(_varprozent, main._setuppage._root);
                                get_gma_refs._gpx_procount = _varprozent;
                                // Only here does the 20-row window start again. Resume continues
                                // at state 94 after a Sleep(0).
                                get_gma_refs._gpx_count_tmp = 0L;
                                Common.Sleep(ba, this, 0);
                                state = 94;
                                return;
                            case 74:
                                state = 75;
                                continue;
                            case 75:
                                state = 92;
                                continue;
                            case 76:
                                state = 77;
                                // After the loop the display text switches to the number of rows
                                // actually written, taken from _gpx_count rather than from the
                                // item count.
                                get_gma_refs._gpx_prog_txt = main._loc._localizeparams("txt_GPX_Save",
                                        Common.ArrayToList(new String[]{BA.NumberToString(get_gma_refs._gpx_count),
                                        main._loc._localize("txt_GPX_Save_COTA")}));
                                servicemodul._progdiagalt_change(get_gma_refs._gpx_prog_txt, main._setuppage._root);
                                continue;
                            case 77:
                                state = 82;
                                catchState = 81;
                                state = 79;
                                continue;
                            case 79:
                                state = 82;
                                catchState = 81;
                                // Writes starter._liste_gma as gma_locator.txt into
                                // starter._liste_gma_pos. A failure is only logged in state 81,
                                // and the load still reports success.
                                File.WriteMap(starter._liste_gma_pos, "gma_locator.txt", starter._liste_gma);
                                continue;
                            case 81:
                                state = 82;
                                catchState = 0;
                                Common.LogImpl("0111935613", "Save GMA_Locator.txt fehlgeschlagen", 0);
                                continue;
                            case 82:
                                state = 85;
                                catchState = 0;
                                // Waits 100 ms. State 95 then closes the database, resets the
                                // display text, releases the job and reports success.
                                Common.Sleep(ba, this, 100);
                                state = 95;
                                return;
                            case 84:
                                state = 85;
                                // The reply was rejected, so the job is released and the Setup
                                // Page receives false together with _tmperr.
                                _getrefsinfo._release();
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 85:
                                state = 88;
                                continue;
                            case 87:
                                state = 88;
                                _getrefsinfo._release();
                                // The download failed. This takes the same report path as a
                                // rejected reply.
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 88:
                                state = -1;
                                continue;
                            case 89:
                                state = 13;
                                // result[0] is the finished httpjob passed by the jobdone event.
                                _getrefsinfo = (httpjob) result[0];
                                continue;
                            case 90:
                                state = 19;
                                continue;
                            case 91:
                                state = 76;
                                // Each item is wrapped as a Map around the JSON object at index35.
                                // Past the end, control goes to state 76.
                                if (index35 < groupLen35) {
                                    state = 21;
                                    _coljroot = AbsObjectWrapper.ConvertToWrapper(new Map(),
                                            (Map.MyMap) group35.Get(index35));
                                }
                                continue;
                            case 92:
                                state = 91;
                                index35++;
                                continue;
                            case 93:
                                state = 68;
                                // Both counters rise once for each stored row, before the 20-row
                                // check in state 68.
                                get_gma_refs._gpx_count += 1L;
                                get_gma_refs._gpx_count_tmp += 1L;
                                continue;
                            case 94:
                                state = 74;
                                continue;
                            case 95:
                                state = 85;
                                // The connection is closed here, so the next routine reopens it in
                                // its own open step.
                                get_gma_refs._sql_g_in.Close();
                                get_gma_refs._gpx_prog_txt = "-";
                                _getrefsinfo._release();
                                // Success is reported with an empty message. After this the sub
                                // ends through states 85, 88 and -1.
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", true, "");
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    // No catch region is active, so the exception goes to the code that resumed
                    // this sub.
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    // Records the exception so the catch state can read it through
                    // Common.LastException.
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Downloads every entry that matches the reference as a JSON array and merges each item into
     * Berge. It reports to the Setup Page through GPX_Service_Fin like the other bulk loaders.
     */
    public static Common.ResumableSubWrapper _getdatendb(String referenz) throws Exception {
        ResumableSub_GetDatenDB rsub = new ResumableSub_GetDatenDB(null, referenz);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Each row's combined text starts with ref, followed by wff, gna, cota, wca, gca, wlota and
     * iota. The row is keyed on its first reference rather than on the whole text, so a row whose
     * extra references change is replaced rather than stored a second time.
     */
    public static class ResumableSub_GetDatenDB extends BA.ResumableSub {
        get_gma_refs parent;
        String _referenz;

        public ResumableSub_GetDatenDB(get_gma_refs parent, String referenz) {
            this.parent = parent;
            _referenz = referenz;
        }

        String _tmperr = "";
        httpjob _getrefsinfo = null;
        String _tempstring = "";
        JSONParser _parser = null;
        List _jroot = null;
        int _varcountresult = 0;
        Map _coljroot = null;
        String _gca = "";
        String _ref = "";
        String _wca = "";
        String _wlota = "";
        String _height = "";
        String _longitude = "";
        String _iota = "";
        String _ref_name = "";
        String _locator = "";
        String _latitude = "";
        String _gna = "";
        String _wff = "";
        String _cota = "";
        StringBuilderWrapper _sb = null;
        String _name = "";
        byte _varprozent = 0;
        BA.IterableList group40;
        int index40;
        int groupLen40;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                Common.LogImpl("0111804417", "GetDatenDB", 0);
                                _tmperr = "";
                                // Changes the text through servicemodul._progdiagalt_change. The
                                // other bulk loaders call _progdiagalt here.
                                servicemodul._progdiagalt_change(main._loc._localize("txt_Load_from_DB"), main._setuppage._root);
                                continue;
                            case 1:
                                state = 12;
                                if (!File.Exists(starter._pfad_service, "BergePos.db")) {
                                    state = 3;
                                    continue;
                                }
                                state = 5;
                                continue;
                            case 3:
                                state = 12;
                                Common.LogImpl("0111804427", "Datei wird angelegt (BergePos.db)", 0);
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                get_gma_refs._query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
                                get_gma_refs._sql_g_in.ExecNonQuery(get_gma_refs._query_gpx);
                                continue;
                            case 5:
                                state = 6;
                                Common.LogImpl("0111804432", "Datei wird ge\u00f6ffnet", 0);
                                continue;
                            case 6:
                                state = 11;
                                if (!get_gma_refs._sql_g_in.IsInitialized()) {
                                    state = 8;
                                }
                                continue;
                            case 8:
                                state = 11;
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                continue;
                            case 11:
                                state = 12;
                                continue;
                            case 12:
                                state = 13;
                                get_gma_refs._gpx_count = 0L;
                                get_gma_refs._gpx_count_tmp = 0L;
                                get_gma_refs._gpx_procount = 0;
                                Common.LogImpl("0111804440",
                                        "Sub GetDatenDB, Rufe Get_Sumits.php auf:\nhttps://refserver.example/api/Get_Sumits.php?Ref="
                                        + Common.SmartStringFormatter("", _referenz) + "", 0);
                                _getrefsinfo = new httpjob();
                                _getrefsinfo._initialize(ba, "", get_gma_refs.getObject());
                                // Downloads matches for the reference as given. Wait For resumes
                                // at state 107, which stores the job and logs.
                                _getrefsinfo._download("https://refserver.example/api/Get_Sumits.php?Ref="
                                        + Common.SmartStringFormatter("", _referenz) + "");
                                Common.LogImpl("0111804450", "Wait....", 0);
                                Common.WaitFor("jobdone", ba, this, _getrefsinfo);
                                state = 107;
                                return;
                            case 13:
                                state = 106;
                                // A failed download goes to state 105, which logs and reports
                                // false. State 106 then releases the job.
                                if (_getrefsinfo._success) {
                                    state = 15;
                                    continue;
                                }
                                state = 105;
                                continue;
                            case 15:
                                state = 16;
                                Common.LogImpl("0111804454", "und success", 0);
                                _tempstring = _getrefsinfo._getstring();
                                Common.LogImpl("0111804456",
                                        "R\u00fcckmeldung: " + Common.SmartStringFormatter("", _tempstring) + "", 0);
                                continue;
                            case 16:
                                state = 103;
                                // Same reply test as the other loaders: a reply of 20 characters
                                // or fewer, or one containing "failed", counts as failure.
                                if (_tempstring.length() > 20 && !_tempstring.contains("failed")) {
                                    state = 18;
                                    continue;
                                }
                                state = 102;
                                continue;
                            case 18:
                                state = 19;
                                Common.LogImpl("0111804459", "Query: sugcess 3", 0);
                                _parser = new JSONParser();
                                _parser.Initialize(_tempstring);
                                // The reply has to be a JSON array of objects. The parse runs with
                                // catchState 0, so a malformed reply leaves resume.
                                _jroot = _parser.NextArray();
                                _varcountresult = _jroot.getSize();
                                // The first display is switched off, and after a Sleep(0) state
                                // 108 starts the spinner with the item count.
                                servicemodul._progdiagalt_off();
                                Common.Sleep(ba, this, 0);
                                state = 108;
                                return;
                            case 19:
                                state = 94;
                                _coljroot = new Map();
                                group40 = _jroot;
                                index40 = 0;
                                groupLen40 = group40.getSize();
                                state = 110;
                                continue;
                            case 21:
                                state = 22;
                                _gca = BA.ObjectToString(_coljroot.Get("gca"));
                                _ref = BA.ObjectToString(_coljroot.Get("ref"));
                                _wca = BA.ObjectToString(_coljroot.Get("wca"));
                                _wlota = BA.ObjectToString(_coljroot.Get("wlota"));
                                _height = BA.ObjectToString(_coljroot.Get("height"));
                                _longitude = BA.ObjectToString(_coljroot.Get("longitude"));
                                _iota = BA.ObjectToString(_coljroot.Get("iota"));
                                _ref_name = BA.ObjectToString(_coljroot.Get("name"));
                                _locator = BA.ObjectToString(_coljroot.Get("locator"));
                                _latitude = BA.ObjectToString(_coljroot.Get("latitude"));
                                _gna = BA.ObjectToString(_coljroot.Get("gna"));
                                _wff = BA.ObjectToString(_coljroot.Get("wff"));
                                _cota = BA.ObjectToString(_coljroot.Get("cota"));
                                _sb = new StringBuilderWrapper();
                                _sb.Initialize();
                                // ref is always appended first, without any test, so the key
                                // expression in the INSERT extracts it. If ref is empty, the first
                                // value kept becomes the leading reference instead.
                                _sb.Append(_ref);
                                continue;
                            case 22:
                                state = 31;
                                // Only the exact lower-case text "null" is rejected here, and a
                                // value already contained in the text is skipped.
                                if (!_wff.equals("") && !_wff.equals("null") && !_sb.ToString().contains(_wff)) {
                                    state = 24;
                                }
                                continue;
                            case 24:
                                state = 25;
                                continue;
                            case 25:
                                state = 30;
                                if (_sb.getLength() > 0) {
                                    state = 27;
                                }
                                continue;
                            case 27:
                                state = 30;
                                // Example: ref "R1", wff "W1", cota "C1" and all other values
                                // empty give "R1 ;W1 ;C1".
                                _sb.Append(" ;");
                                continue;
                            case 30:
                                state = 31;
                                _sb.Append(_wff);
                                continue;
                            case 31:
                                state = 40;
                                // gna follows wff under the same three tests. An empty builder
                                // gets no leading separator.
                                if (!_gna.equals("") && !_gna.equals("null") && !_sb.ToString().contains(_gna)) {
                                    state = 33;
                                }
                                continue;
                            case 33:
                                state = 34;
                                continue;
                            case 34:
                                state = 39;
                                if (_sb.getLength() > 0) {
                                    state = 36;
                                }
                                continue;
                            case 36:
                                state = 39;
                                _sb.Append(" ;");
                                continue;
                            case 39:
                                state = 40;
                                _sb.Append(_gna);
                                continue;
                            case 40:
                                state = 49;
                                // cota comes third. If cota equals the ref, for example "R1", it
                                // is skipped as a duplicate.
                                if (!_cota.equals("") && !_cota.equals("null") && !_sb.ToString().contains(_cota)) {
                                    state = 42;
                                }
                                continue;
                            case 42:
                                state = 43;
                                continue;
                            case 43:
                                state = 48;
                                if (_sb.getLength() > 0) {
                                    state = 45;
                                }
                                continue;
                            case 45:
                                state = 48;
                                _sb.Append(" ;");
                                continue;
                            case 48:
                                state = 49;
                                _sb.Append(_cota);
                                continue;
                            case 49:
                                state = 58;
                                if (!_wca.equals("") && !_wca.equals("null") && !_sb.ToString().contains(_wca)) {
                                    state = 51;
                                }
                                continue;
                            case 51:
                                state = 52;
                                continue;
                            case 52:
                                state = 57;
                                if (_sb.getLength() > 0) {
                                    state = 54;
                                }
                                continue;
                            case 54:
                                state = 57;
                                _sb.Append(" ;");
                                continue;
                            case 57:
                                state = 58;
                                _sb.Append(_wca);
                                continue;
                            case 58:
                                state = 67;
                                if (!_gca.equals("") && !_gca.equals("null") && !_sb.ToString().contains(_gca)) {
                                    state = 60;
                                }
                                continue;
                            case 60:
                                state = 61;
                                continue;
                            case 61:
                                state = 66;
                                if (_sb.getLength() > 0) {
                                    state = 63;
                                }
                                continue;
                            case 63:
                                state = 66;
                                _sb.Append(" ;");
                                continue;
                            case 66:
                                state = 67;
                                _sb.Append(_gca);
                                continue;
                            case 67:
                                state = 76;
                                if (!_wlota.equals("") && !_wlota.equals("null") && !_sb.ToString().contains(_wlota)) {
                                    state = 69;
                                }
                                continue;
                            case 69:
                                state = 70;
                                continue;
                            case 70:
                                state = 75;
                                if (_sb.getLength() > 0) {
                                    state = 72;
                                }
                                continue;
                            case 72:
                                state = 75;
                                _sb.Append(" ;");
                                continue;
                            case 75:
                                state = 76;
                                _sb.Append(_wlota);
                                continue;
                            case 76:
                                state = 85;
                                if (!_iota.equals("") && !_iota.equals("null") && !_sb.ToString().contains(_iota)) {
                                    state = 78;
                                }
                                continue;
                            case 78:
                                state = 79;
                                continue;
                            case 79:
                                state = 84;
                                if (_sb.getLength() > 0) {
                                    state = 81;
                                }
                                continue;
                            case 81:
                                state = 84;
                                _sb.Append(" ;");
                                continue;
                            case 84:
                                state = 85;
                                _sb.Append(_iota);
                                continue;
                            case 85:
                                state = 86;
                                // _name, the full combined text, goes into Berg, while the key
                                // passed to the subquery is the bare ref.
                                _name = _sb.ToString();
                                // Matches an existing row by the first reference of its combined entry
                                get_gma_refs._query_gpx = "INSERT OR REPLACE INTO Berge (id, Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ((SELECT id FROM Berge WHERE UPPER(TRIM(SUBSTR(Berg, 1, INSTR(Berg || ';', ';') - 1))) = UPPER(?)), ?, ?, ?, ?, ?, ?)";
                                // For a stored Berg of A-1 with no semicolon, INSTR('A-1;', ';')
                                // is 4 and the SUBSTR length is 3, so the key is A-1 itself. The
                                // ';' appended inside INSTR stops an entry with a single reference
                                // from giving an empty key; TRIM drops the blank before the ' ;'
                                // that joins a combined entry, and both sides are upper-cased.
                                get_gma_refs._sql_g_in.ExecNonQuery2(get_gma_refs._query_gpx,
                                        Common.ArrayToList(new Object[]{_ref, _name, _latitude, _longitude, _ref_name,
                                        _locator, _height}));
                                // Sleep(0) after each insert. State 112 counts the row and state
                                // 86 checks progress.
                                Common.Sleep(ba, this, 0);
                                state = 112;
                                return;
                            case 86:
                                state = 93;
                                // Same 20-row window as in COTA_Update. The percentage is computed
                                // only after 20 rows have been stored since the last update.
                                if (get_gma_refs._gpx_count_tmp >= 20L) {
                                    state = 88;
                                }
                                continue;
                            case 88:
                                state = 89;
                                // Example: 40 of 80 rows gives 40*100/80 = 50, which is sent if it
                                // is above the last value sent.
                                _varprozent = (byte) Common.Round2((double) (get_gma_refs._gpx_count * 100L)
                                        / _varcountresult, 0);
                                continue;
                            case 89:
                                state = 92;
                                if (_varprozent > get_gma_refs._gpx_procount) {
                                    state = 91;
                                }
                                continue;
                            case 91:
                                state = 92;
                                // The new percentage is sent and remembered, and the window
                                // restarts. Resume continues at state 113 after a Sleep(0).
                                servicemodul._progdiagspin_value(_varprozent, main._setuppage._root);
                                get_gma_refs._gpx_procount = _varprozent;
                                get_gma_refs._gpx_count_tmp = 0L;
                                Common.Sleep(ba, this, 0);
                                state = 113;
                                return;
                            case 92:
                                state = 93;
                                continue;
                            case 93:
                                state = 111;
                                continue;
                            case 94:
                                state = 95;
                                get_gma_refs._gpx_prog_txt = main._loc._localizeparams("txt_GPX_Save",
                                        Common.ArrayToList(new String[]{BA.NumberToString(get_gma_refs._gpx_count),
                                        main._loc._localize("txt_GPX_Save_Summits")}));
                                // After the loop the display shows the number of rows written
                                // together with the txt_GPX_Save_Summits label.
                                servicemodul._progdiagalt_change(get_gma_refs._gpx_prog_txt, main._setuppage._root);
                                continue;
                            case 95:
                                state = 100;
                                catchState = 99;
                                state = 97;
                                continue;
                            case 97:
                                state = 100;
                                catchState = 99;
                                // Same locator file write as in the other loaders. A failure is
                                // only logged in state 99.
                                File.WriteMap(starter._liste_gma_pos, "gma_locator.txt", starter._liste_gma);
                                continue;
                            case 99:
                                state = 100;
                                catchState = 0;
                                Common.LogImpl("0111804619", "Save GMA_Locator.txt fehlgeschlagen", 0);
                                continue;
                            case 100:
                                state = 103;
                                catchState = 0;
                                Common.Sleep(ba, this, 100);
                                state = 114;
                                return;
                            case 102:
                                state = 103;
                                // The reply was rejected. False is reported first, and state 106
                                // releases the job afterwards.
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 103:
                                state = 106;
                                continue;
                            case 105:
                                state = 106;
                                // The download failed. It is logged and reported as false before
                                // state 106 releases the job.
                                Common.LogImpl("0111804634", "mist, Fehler", 0);
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 106:
                                state = -1;
                                // every path ends here: the download job is released
                                _getrefsinfo._release();
                                continue;
                            case 107:
                                state = 13;
                                // Stores the finished job from result[0] before the success test
                                // in state 13.
                                _getrefsinfo = (httpjob) result[0];
                                Common.LogImpl("0111804452", "Fin...", 0);
                                continue;
                            case 108:
                                state = 19;
                                Common.LogImpl("0111804469", "StarteSpinner", 0);
                                get_gma_refs._gpx_prog_txt = main._loc._localizeparams("txt_GPX_Save",
                                        Common.ArrayToList(new String[]{BA.NumberToString(_varcountresult),
                                        main._loc._localize("txt_GPX_Save_Summits")}));
                                // The spinner starts at 0 with the item count in its text. Values
                                // from state 91 then raise it.
                                servicemodul._progdiagspin(get_gma_refs._gpx_prog_txt, 0L, main._setuppage._root);
                                Common.LogImpl("0111804472", "gestartet 3", 0);
                                Common.LogImpl("0111804473", get_gma_refs._gpx_prog_txt, 0);
                                Common.Sleep(ba, this, 0);
                                state = 109;
                                return;
                            case 109:
                                state = 19;
                                continue;
                            case 110:
                                state = 94;
                                // Each item is wrapped as a Map. Past the last index, state 94
                                // shows the final count.
                                if (index40 < groupLen40) {
                                    state = 21;
                                    _coljroot = AbsObjectWrapper.ConvertToWrapper(new Map(),
                                            (Map.MyMap) group40.Get(index40));
                                }
                                continue;
                            case 111:
                                state = 110;
                                index40++;
                                continue;
                            case 112:
                                state = 86;
                                // Counts the stored row in both counters.
                                get_gma_refs._gpx_count += 1L;
                                get_gma_refs._gpx_count_tmp += 1L;
                                continue;
                            case 113:
                                state = 92;
                                continue;
                            case 114:
                                state = 103;
                                get_gma_refs._sql_g_in.Close();
                                get_gma_refs._gpx_prog_txt = "-";
                                // The database is closed and success is reported. The path then
                                // runs through states 103 and 106, where the job is released.
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", true, "");
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Fetches one reference as a JSON object and returns, through Wait For "complete", a Map with
     * Referenzen, lat, lon, Ref_Name, locator, ele and Success. When the fetch, the reply test or
     * the parse fails, the Map comes back with no Success key.
     */
    public static Common.ResumableSubWrapper _getsingleref(String reference) throws Exception {
        ResumableSub_GetSingleRef rsub = new ResumableSub_GetSingleRef(null, reference);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Opens no database. It only downloads, parses and fills the Map that SingleRefToDB stores.
     */
    public static class ResumableSub_GetSingleRef extends BA.ResumableSub {
        get_gma_refs parent;
        String _reference;

        public ResumableSub_GetSingleRef(get_gma_refs parent, String reference) {
            this.parent = parent;
            _reference = reference;
        }

        Map _retmap = null;
        httpjob _getrefinfo = null;
        String _tempstring = "";
        JSONParser _parser = null;
        Map _jroot = null;
        String _lat = "";
        String _lon = "";
        String _ele = "";
        String _ref = "";
        String _wca = "";
        String _wwff = "";
        String _wlota = "";
        String _iota = "";
        String _cota = "";
        String _ref_name = "";
        String _locator = "";
        StringBuilderWrapper _sb = null;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                Common.LogImpl("0111542273", "GetSingleRef f\u00fcr " + _reference, 0);
                                _retmap = new Map();
                                _retmap.Initialize();
                                _getrefinfo = new httpjob();
                                _getrefinfo._initialize(ba, "", get_gma_refs.getObject());
                                // The reference goes into the query string unchanged. Wait For
                                // resumes at state 45 with the job.
                                _getrefinfo._download("http://refserver.example/api/Get_Sumits.php?Ref="
                                        + Common.SmartStringFormatter("", _reference) + "");
                                Common.WaitFor("jobdone", ba, this, _getrefinfo);
                                state = 45;
                                return;
                            case 1:
                                state = 44;
                                // A failed download goes straight to state 44, which releases the
                                // job and returns the empty Map.
                                if (_getrefinfo._success) {
                                    state = 3;
                                }
                                continue;
                            case 3:
                                state = 4;
                                _tempstring = _getrefinfo._getstring();
                                Common.LogImpl("0111542287",
                                        "R\u00fcckmeldung: " + Common.SmartStringFormatter("", _tempstring) + "", 0);
                                continue;
                            case 4:
                                state = 43;
                                // Short replies, or replies containing "failed", also end at state
                                // 44 with the empty Map.
                                if (_tempstring.length() > 20 && !_tempstring.contains("failed")) {
                                    state = 6;
                                }
                                continue;
                            case 6:
                                state = 7;
                                continue;
                            case 7:
                                state = 42;
                                // Parsing and reading the fields run under catchState 41. A reply
                                // that is not a JSON object is logged there and the empty Map is
                                // returned.
                                catchState = 41;
                                state = 9;
                                continue;
                            case 9:
                                state = 10;
                                catchState = 41;
                                _parser = new JSONParser();
                                _parser.Initialize(_tempstring);
                                // Expects a single object rather than the array the bulk loaders
                                // read.
                                _jroot = _parser.NextObject();
                                _lat = BA.ObjectToString(_jroot.Get("latitude"));
                                _lon = BA.ObjectToString(_jroot.Get("longitude"));
                                _ele = BA.ObjectToString(_jroot.Get("height"));
                                _ref = BA.ObjectToString(_jroot.Get("ref"));
                                _wca = BA.ObjectToString(_jroot.Get("wca"));
                                _wwff = BA.ObjectToString(_jroot.Get("wwff"));
                                _wlota = BA.ObjectToString(_jroot.Get("wlota"));
                                _iota = BA.ObjectToString(_jroot.Get("iota"));
                                _cota = BA.ObjectToString(_jroot.Get("cota"));
                                _ref_name = BA.ObjectToString(_jroot.Get("name"));
                                _locator = BA.ObjectToString(_jroot.Get("locator"));
                                _sb = new StringBuilderWrapper();
                                _sb.Initialize();
                                // ref always starts the text. Each further value is added after "
                                // ;" whenever it is non-empty, with no "null" or duplicate test,
                                // in the order wwff, cota, wca, wlota, iota.
                                _sb.Append(_ref);
                                continue;
                            case 10:
                                state = 15;
                                // Only the empty string is skipped here. A value that came through
                                // as "null" would be appended.
                                if (!_wwff.equals("")) {
                                    state = 12;
                                }
                                continue;
                            case 12:
                                state = 15;
                                // ref "R1" with wwff "W1" gives "R1 ;W1". Because the separator is
                                // added without checking the length, an empty ref gives " ;W1".
                                _sb.Append(" ;").Append(_wwff);
                                continue;
                            case 15:
                                state = 16;
                                continue;
                            case 16:
                                state = 21;
                                if (!_cota.equals("")) {
                                    state = 18;
                                }
                                continue;
                            case 18:
                                state = 21;
                                _sb.Append(" ;").Append(_cota);
                                continue;
                            case 21:
                                state = 22;
                                continue;
                            case 22:
                                state = 27;
                                if (!_wca.equals("")) {
                                    state = 24;
                                }
                                continue;
                            case 24:
                                state = 27;
                                _sb.Append(" ;").Append(_wca);
                                continue;
                            case 27:
                                state = 28;
                                continue;
                            case 28:
                                state = 33;
                                if (!_wlota.equals("")) {
                                    state = 30;
                                }
                                continue;
                            case 30:
                                state = 33;
                                _sb.Append(" ;").Append(_wlota);
                                continue;
                            case 33:
                                state = 34;
                                continue;
                            case 34:
                                state = 39;
                                if (!_iota.equals("")) {
                                    state = 36;
                                }
                                continue;
                            case 36:
                                state = 39;
                                _sb.Append(" ;").Append(_iota);
                                continue;
                            case 39:
                                state = 42;
                                // These keys are read by SingleRefToDB under the same names, so
                                // changing any of them has to be matched there.
                                _retmap.Put("Referenzen", _sb.ToString());
                                _retmap.Put("lat", _lat);
                                _retmap.Put("lon", _lon);
                                _retmap.Put("Ref_Name", _ref_name);
                                _retmap.Put("locator", _locator);
                                _retmap.Put("ele", _ele);
                                // Success is put last, after the six value keys, so a Map with
                                // Success true always holds all of them.
                                _retmap.Put("Success", true);
                                continue;
                            case 41:
                                state = 42;
                                catchState = 0;
                                // The exception is logged in state 41 and the Map stays empty, so
                                // callers see failure through the missing Success key.
                                Common.LogImpl("0111542340", "Feler bei GetSingleRef", 0);
                                Common.LogImpl("0111542341", BA.ObjectToString(Common.LastException(ba)), 0);
                                continue;
                            case 42:
                                state = 43;
                                catchState = 0;
                                continue;
                            case 43:
                                state = 44;
                                continue;
                            case 44:
                                state = -1;
                                // Every path ends here. The job is released and the Map is
                                // returned, filled or empty.
                                _getrefinfo._release();
                                Common.ReturnFromResumableSub(this, _retmap);
                                return;
                            case 45:
                                state = 1;
                                _getrefinfo = (httpjob) result[0];
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Same flow as _cota_update for the lh table: download by dxcc, one row per JSON item keyed on
     * the full combined text, a progress update every 20 rows, and a success or failure report to
     * the Setup Page.
     */
    public static Common.ResumableSubWrapper _lh_update(String dxcc) throws Exception {
        ResumableSub_LH_Update rsub = new ResumableSub_LH_Update(null, dxcc);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Joins wlota, arlhs and illw in that order. There are no per-value catch regions, so an
     * exception while building the text leaves resume.
     */
    public static class ResumableSub_LH_Update extends BA.ResumableSub {
        get_gma_refs parent;
        String _dxcc;

        public ResumableSub_LH_Update(get_gma_refs parent, String dxcc) {
            this.parent = parent;
            _dxcc = dxcc;
        }

        String _tmperr = "";
        httpjob _getrefsinfo = null;
        String _tempstring = "";
        JSONParser _parser = null;
        List _jroot = null;
        int _varcountresult = 0;
        Map _coljroot = null;
        String _latitude = "";
        String _longitude = "";
        String _wlota = "";
        String _ref_name = "";
        String _arlhs = "";
        String _locator = "";
        String _illw = "";
        StringBuilderWrapper _sb = null;
        String _name = "";
        byte _varprozent = 0;
        BA.IterableList group35;
        int index35;
        int groupLen35;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                Common.LogImpl("0111869953", "GetDatenDB LH", 0);
                                _tmperr = "";
                                // Passes the loading text through servicemodul._progdiagalt before
                                // the database is opened.
                                servicemodul._progdiagalt(main._loc._localize("txt_Load_from_DB"), main._setuppage._root);
                                continue;
                            case 1:
                                state = 12;
                                if (!File.Exists(starter._pfad_service, "BergePos.db")) {
                                    state = 3;
                                    continue;
                                }
                                state = 5;
                                continue;
                            case 3:
                                state = 12;
                                Common.LogImpl("0111869961", "Datei wird angelegt (BergePos.db)", 0);
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                get_gma_refs._query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
                                get_gma_refs._sql_g_in.ExecNonQuery(get_gma_refs._query_gpx);
                                continue;
                            case 5:
                                state = 6;
                                Common.LogImpl("0111869966", "Datei wird ge\u00f6ffnet", 0);
                                continue;
                            case 6:
                                state = 11;
                                if (!get_gma_refs._sql_g_in.IsInitialized()) {
                                    state = 8;
                                }
                                continue;
                            case 8:
                                state = 11;
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                continue;
                            case 11:
                                state = 12;
                                continue;
                            case 12:
                                state = 13;
                                get_gma_refs._gpx_count = 0L;
                                get_gma_refs._gpx_count_tmp = 0L;
                                get_gma_refs._gpx_procount = 0;
                                Common.LogImpl("0111869974",
                                        "Sub LH_Update, Rufe php auf:\nhttps://refserver.example/api/Get_COTA_LH.php?Tabelle=lh&dxcc="
                                        + Common.SmartStringFormatter("", _dxcc) + "", 0);
                                _getrefsinfo = new httpjob();
                                _getrefsinfo._initialize(ba, "", get_gma_refs.getObject());
                                // The dxcc value is put into the query string unchanged. Wait For
                                // resumes at state 71.
                                _getrefsinfo._download("https://refserver.example/api/Get_COTA_LH.php?Tabelle=lh&dxcc="
                                        + Common.SmartStringFormatter("", _dxcc) + "");
                                Common.WaitFor("jobdone", ba, this, _getrefsinfo);
                                state = 71;
                                return;
                            case 13:
                                state = 70;
                                if (_getrefsinfo._success) {
                                    state = 15;
                                    continue;
                                }
                                state = 69;
                                continue;
                            case 15:
                                state = 16;
                                _tempstring = _getrefsinfo._getstring();
                                Common.LogImpl("0111869986",
                                        "R\u00fcckmeldung: " + Common.SmartStringFormatter("", _tempstring) + "", 0);
                                continue;
                            case 16:
                                state = 67;
                                // A reply of 20 characters or fewer, or one containing "failed",
                                // goes to state 66 and is reported as false.
                                if (_tempstring.length() > 20 && !_tempstring.contains("failed")) {
                                    state = 18;
                                    continue;
                                }
                                state = 66;
                                continue;
                            case 18:
                                state = 19;
                                Common.LogImpl("0111869989", "Query: sugcess 3", 0);
                                _parser = new JSONParser();
                                _parser.Initialize(_tempstring);
                                // The reply has to be a JSON array of objects. The item count
                                // becomes the divisor for progress.
                                _jroot = _parser.NextArray();
                                _varcountresult = _jroot.getSize();
                                Common.LogImpl("0111869997", "StarteSpinner", 0);
                                get_gma_refs._gpx_prog_txt = main._loc._localizeparams("txt_GPX_Save",
                                        Common.ArrayToList(new String[]{BA.NumberToString(_varcountresult),
                                        main._loc._localize("txt_GPX_Save_LH")}));
                                // Starts the spinner at 0 with the item count and the
                                // txt_GPX_Save_LH label.
                                servicemodul._progdiagspin(get_gma_refs._gpx_prog_txt, 0L, main._setuppage._root);
                                Common.LogImpl("0111870000", "gestartet 3", 0);
                                Common.LogImpl("0111870001", get_gma_refs._gpx_prog_txt, 0);
                                Common.Sleep(ba, this, 0);
                                state = 72;
                                return;
                            case 19:
                                state = 58;
                                _coljroot = new Map();
                                group35 = _jroot;
                                index35 = 0;
                                groupLen35 = group35.getSize();
                                state = 73;
                                continue;
                            case 21:
                                state = 22;
                                // These are the only fields read from each item. There is no ref
                                // value in this loader.
                                _latitude = BA.ObjectToString(_coljroot.Get("latitude"));
                                _longitude = BA.ObjectToString(_coljroot.Get("longitude"));
                                _wlota = BA.ObjectToString(_coljroot.Get("wlota"));
                                _ref_name = BA.ObjectToString(_coljroot.Get("name"));
                                _arlhs = BA.ObjectToString(_coljroot.Get("arlhs"));
                                _locator = BA.ObjectToString(_coljroot.Get("locator"));
                                _illw = BA.ObjectToString(_coljroot.Get("illw"));
                                // A fresh builder for each item, so the first value kept gets no
                                // separator.
                                _sb = new StringBuilderWrapper();
                                _sb.Initialize();
                                continue;
                            case 22:
                                state = 31;
                                // Example: wlota "L1" and arlhs "A1" with illw empty give "L1
                                // ;A1".
                                if (!_wlota.equals("") && !_wlota.equals("null") && !_sb.ToString().contains(_wlota)) {
                                    state = 24;
                                }
                                continue;
                            case 24:
                                state = 25;
                                continue;
                            case 25:
                                state = 30;
                                // The separator is added only when the builder already holds text,
                                // so wlota empty and arlhs "A1" give "A1".
                                if (_sb.getLength() > 0) {
                                    state = 27;
                                }
                                continue;
                            case 27:
                                state = 30;
                                _sb.Append(" ;");
                                continue;
                            case 30:
                                state = 31;
                                _sb.Append(_wlota);
                                continue;
                            case 31:
                                state = 40;
                                if (!_arlhs.equals("") && !_arlhs.equals("null") && !_sb.ToString().contains(_arlhs)) {
                                    state = 33;
                                }
                                continue;
                            case 33:
                                state = 34;
                                continue;
                            case 34:
                                state = 39;
                                if (_sb.getLength() > 0) {
                                    state = 36;
                                }
                                continue;
                            case 36:
                                state = 39;
                                _sb.Append(" ;");
                                continue;
                            case 39:
                                state = 40;
                                _sb.Append(_arlhs);
                                continue;
                            case 40:
                                state = 49;
                                if (!_illw.equals("") && !_illw.equals("null") && !_sb.ToString().contains(_illw)) {
                                    state = 42;
                                }
                                continue;
                            case 42:
                                state = 43;
                                continue;
                            case 43:
                                state = 48;
                                if (_sb.getLength() > 0) {
                                    state = 45;
                                }
                                continue;
                            case 45:
                                state = 48;
                                _sb.Append(" ;");
                                continue;
                            case 48:
                                state = 49;
                                _sb.Append(_illw);
                                continue;
                            case 49:
                                state = 50;
                                _name = _sb.ToString();
                                // Keyed on the whole combined text, upper-cased on both sides. An
                                // item whose set of values changes gives a different key and is
                                // inserted as a new row. Ele is stored empty.
                                get_gma_refs._query_gpx = "INSERT OR REPLACE INTO Berge (id, Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ((SELECT id FROM Berge WHERE UPPER(Berg)=?),?,?,?,?,?,?)";
                                get_gma_refs._sql_g_in.ExecNonQuery2(get_gma_refs._query_gpx,
                                        Common.ArrayToList(new Object[]{_name.toUpperCase(), _name, _latitude,
                                        _longitude, _ref_name, _locator, ""}));
                                Common.Sleep(ba, this, 0);
                                state = 75;
                                return;
                            case 50:
                                state = 57;
                                // Same 20-row progress window as the other loaders.
                                if (get_gma_refs._gpx_count_tmp >= 20L) {
                                    state = 52;
                                }
                                continue;
                            case 52:
                                state = 53;
                                // Example: 100 of 400 rows gives 25. The value is sent only if it
                                // is above _gpx_procount.
                                _varprozent = (byte) Common.Round2((double) (get_gma_refs._gpx_count * 100L)
                                        / _varcountresult, 0);
                                continue;
                            case 53:
                                state = 56;
                                if (_varprozent > get_gma_refs._gpx_procount) {
                                    state = 55;
                                }
                                continue;
                            case 55:
                                state = 56;
                                servicemodul._progdiagspin_value(_varprozent, main._setuppage._root);
                                get_gma_refs._gpx_procount = _varprozent;
                                get_gma_refs._gpx_count_tmp = 0L;
                                Common.Sleep(ba, this, 0);
                                state = 76;
                                return;
                            case 56:
                                state = 57;
                                continue;
                            case 57:
                                state = 74;
                                continue;
                            case 58:
                                state = 59;
                                get_gma_refs._gpx_prog_txt = main._loc._localizeparams("txt_GPX_Save",
                                        Common.ArrayToList(new String[]{BA.NumberToString(get_gma_refs._gpx_count),
                                        main._loc._localize("txt_GPX_Save_LH")}));
                                servicemodul._progdiagalt_change(get_gma_refs._gpx_prog_txt, main._setuppage._root);
                                continue;
                            case 59:
                                state = 64;
                                catchState = 63;
                                state = 61;
                                continue;
                            case 61:
                                state = 64;
                                catchState = 63;
                                // Writes the locator file as the other loaders do. A failure is
                                // only logged in state 63.
                                File.WriteMap(starter._liste_gma_pos, "gma_locator.txt", starter._liste_gma);
                                continue;
                            case 63:
                                state = 64;
                                catchState = 0;
                                Common.LogImpl("0111870066", "Save GMA_Locator.txt fehlgeschlagen", 0);
                                continue;
                            case 64:
                                state = 67;
                                catchState = 0;
                                Common.Sleep(ba, this, 100);
                                state = 77;
                                return;
                            case 66:
                                state = 67;
                                // Rejected reply: the job is released and false is reported.
                                _getrefsinfo._release();
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 67:
                                state = 70;
                                continue;
                            case 69:
                                state = 70;
                                _getrefsinfo._release();
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 70:
                                state = -1;
                                continue;
                            case 71:
                                state = 13;
                                _getrefsinfo = (httpjob) result[0];
                                continue;
                            case 72:
                                state = 19;
                                continue;
                            case 73:
                                state = 58;
                                if (index35 < groupLen35) {
                                    state = 21;
                                    _coljroot = AbsObjectWrapper.ConvertToWrapper(new Map(),
                                            (Map.MyMap) group35.Get(index35));
                                }
                                continue;
                            case 74:
                                state = 73;
                                index35++;
                                continue;
                            case 75:
                                state = 50;
                                get_gma_refs._gpx_count += 1L;
                                get_gma_refs._gpx_count_tmp += 1L;
                                continue;
                            case 76:
                                state = 56;
                                continue;
                            case 77:
                                state = 67;
                                // Closes the database, resets the display text, releases the job
                                // and reports success.
                                get_gma_refs._sql_g_in.Close();
                                get_gma_refs._gpx_prog_txt = "-";
                                _getrefsinfo._release();
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", true, "");
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Downloads mills entries for a dxcc that may carry a region after
     * starter._liste_gma_ar_trenner, stores one row per item as the other loaders do, and reports
     * to the Setup Page.
     */
    public static Common.ResumableSubWrapper _mills_update(String dxcc) throws Exception {
        ResumableSub_MILLS_Update rsub = new ResumableSub_MILLS_Update(null, dxcc);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Joins ref, wff and iota, each in its own catch region as in COTA_Update, and keys each row
     * on the whole upper-cased text.
     */
    public static class ResumableSub_MILLS_Update extends BA.ResumableSub {
        get_gma_refs parent;
        String _dxcc;

        public ResumableSub_MILLS_Update(get_gma_refs parent, String dxcc) {
            this.parent = parent;
            _dxcc = dxcc;
        }

        String _tmperr = "";
        String[] _tmpstr = null;
        httpjob _getrefsinfo = null;
        String _tempstring = "";
        JSONParser _parser = null;
        List _jroot = null;
        int _varcountresult = 0;
        Map _coljroot = null;
        String _iota = "";
        String _latitude = "";
        String _ref = "";
        String _wff = "";
        String _ref_name = "";
        String _locator = "";
        String _longitude = "";
        StringBuilderWrapper _sb = null;
        String _name = "";
        byte _varprozent = 0;
        BA.IterableList group41;
        int index41;
        int groupLen41;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                Common.LogImpl("0112001025", "GetDatenDB_MILLS", 0);
                                _tmperr = "";
                                servicemodul._progdiagalt(main._loc._localize("txt_Load_from_DB"), main._setuppage._root);
                                continue;
                            case 1:
                                state = 12;
                                if (!File.Exists(starter._pfad_service, "BergePos.db")) {
                                    state = 3;
                                    continue;
                                }
                                state = 5;
                                continue;
                            case 3:
                                state = 12;
                                Common.LogImpl("0112001033", "Datei wird angelegt (BergePos.db)", 0);
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                get_gma_refs._query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
                                get_gma_refs._sql_g_in.ExecNonQuery(get_gma_refs._query_gpx);
                                continue;
                            case 5:
                                state = 6;
                                Common.LogImpl("0112001038", "Datei wird ge\u00f6ffnet", 0);
                                continue;
                            case 6:
                                state = 11;
                                if (!get_gma_refs._sql_g_in.IsInitialized()) {
                                    state = 8;
                                }
                                continue;
                            case 8:
                                state = 11;
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                continue;
                            case 11:
                                state = 12;
                                continue;
                            case 12:
                                state = 13;
                                get_gma_refs._gpx_count = 0L;
                                get_gma_refs._gpx_count_tmp = 0L;
                                get_gma_refs._gpx_procount = 0;
                                // DXCC and region are joined by the configured separator
                                _tmpstr = Regex.Split(starter._liste_gma_ar_trenner, _dxcc);
                                // Regex.Split treats the separator as a regular expression. A dxcc
                                // without it yields one part.
                                Common.LogImpl("0112001048", BA.NumberToString(_tmpstr.length), 0);
                                _getrefsinfo = new httpjob();
                                // The job is created before the branch, so both download calls
                                // below use it. Only one of them runs.
                                _getrefsinfo._initialize(ba, "", get_gma_refs.getObject());
                                Common.LogImpl("0112001053", "Sub MILLS Update, Rufe php auf", 0);
                                continue;
                            case 13:
                                state = 18;
                                // With two or more parts, the first is sent as dxcc and the second
                                // as regio, and any further parts are not sent. With one part the
                                // original dxcc string is sent unchanged.
                                if (_tmpstr.length > 1) {
                                    state = 15;
                                    continue;
                                }
                                state = 17;
                                continue;
                            case 15:
                                state = 18;
                                _getrefsinfo._download("https://refserver.example/api/Get_MILLS.php?dxcc="
                                        + Common.SmartStringFormatter("", _tmpstr[0]) + "&regio="
                                        + Common.SmartStringFormatter("", _tmpstr[1]) + "");
                                continue;
                            case 17:
                                state = 18;
                                _getrefsinfo._download("https://refserver.example/api/Get_MILLS.php?dxcc="
                                        + Common.SmartStringFormatter("", _dxcc) + "");
                                continue;
                            case 18:
                                state = 19;
                                // One Wait For serves both branches. Resume continues at state 89
                                // with the job.
                                Common.WaitFor("jobdone", ba, this, _getrefsinfo);
                                state = 89;
                                return;
                            case 19:
                                state = 88;
                                if (_getrefsinfo._success) {
                                    state = 21;
                                    continue;
                                }
                                state = 87;
                                continue;
                            case 21:
                                state = 22;
                                _tempstring = _getrefsinfo._getstring();
                                Common.LogImpl("0112001066",
                                        "R\u00fcckmeldung: " + Common.SmartStringFormatter("", _tempstring) + "", 0);
                                continue;
                            case 22:
                                state = 85;
                                // Same reply test as the other loaders. A rejected reply goes to
                                // state 84 and reports false.
                                if (_tempstring.length() > 20 && !_tempstring.contains("failed")) {
                                    state = 24;
                                    continue;
                                }
                                state = 84;
                                continue;
                            case 24:
                                state = 25;
                                Common.LogImpl("0112001069", "Query: sugcess 3", 0);
                                _parser = new JSONParser();
                                _parser.Initialize(_tempstring);
                                // The reply has to be a JSON array of objects. The item count
                                // becomes the divisor for progress.
                                _jroot = _parser.NextArray();
                                _varcountresult = _jroot.getSize();
                                Common.LogImpl("0112001076", "StarteSpinner", 0);
                                get_gma_refs._gpx_prog_txt = main._loc._localizeparams("txt_GPX_Save",
                                        Common.ArrayToList(new String[]{BA.NumberToString(_varcountresult),
                                        main._loc._localize("txt_GPX_Save_MILLS")}));
                                servicemodul._progdiagspin(get_gma_refs._gpx_prog_txt, 0L, main._setuppage._root);
                                Common.LogImpl("0112001079", "gestartet 3", 0);
                                Common.LogImpl("0112001080", get_gma_refs._gpx_prog_txt, 0);
                                Common.Sleep(ba, this, 0);
                                state = 90;
                                return;
                            case 25:
                                state = 82;
                                _coljroot = new Map();
                                group41 = _jroot;
                                index41 = 0;
                                groupLen41 = group41.getSize();
                                state = 91;
                                continue;
                            case 27:
                                state = 28;
                                _iota = BA.ObjectToString(_coljroot.Get("iota"));
                                _latitude = BA.ObjectToString(_coljroot.Get("latitude"));
                                _ref = BA.ObjectToString(_coljroot.Get("ref"));
                                _wff = BA.ObjectToString(_coljroot.Get("wff"));
                                _ref_name = BA.ObjectToString(_coljroot.Get("name"));
                                _locator = BA.ObjectToString(_coljroot.Get("locator"));
                                _longitude = BA.ObjectToString(_coljroot.Get("longitude"));
                                _sb = new StringBuilderWrapper();
                                _sb.Initialize();
                                continue;
                            case 28:
                                state = 43;
                                // catchState 42 covers the ref append. An exception is logged and
                                // wff is tried next.
                                catchState = 42;
                                state = 30;
                                continue;
                            case 30:
                                state = 31;
                                catchState = 42;
                                continue;
                            case 31:
                                state = 40;
                                // A value is kept when it is non-empty, is not "null" in any
                                // letter case, and is not already in the text as a substring.
                                if (!_ref.equals("") && !_ref.toLowerCase().equals("null")
                                        && !_sb.ToString().contains(_ref)) {
                                    state = 33;
                                }
                                continue;
                            case 33:
                                state = 34;
                                continue;
                            case 34:
                                state = 39;
                                if (_sb.getLength() > 0) {
                                    state = 36;
                                }
                                continue;
                            case 36:
                                state = 39;
                                // With ref "R1" kept first, wff "W1" gives "R1 ;W1".
                                _sb.Append(" ;");
                                continue;
                            case 39:
                                state = 40;
                                _sb.Append(_ref);
                                continue;
                            case 40:
                                state = 43;
                                continue;
                            case 42:
                                state = 43;
                                catchState = 0;
                                Common.LogImpl("0112001119",
                                        "Error bei ref, " + _sb.ToString() + ", "
                                        + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 43:
                                state = 58;
                                catchState = 0;
                                // The catch region moves to wff, whose handler is state 57. Region
                                // 72 for iota follows.
                                catchState = 57;
                                state = 45;
                                continue;
                            case 45:
                                state = 46;
                                catchState = 57;
                                continue;
                            case 46:
                                state = 55;
                                if (!_wff.equals("") && !_wff.toLowerCase().equals("null")
                                        && !_sb.ToString().contains(_wff)) {
                                    state = 48;
                                }
                                continue;
                            case 48:
                                state = 49;
                                continue;
                            case 49:
                                state = 54;
                                if (_sb.getLength() > 0) {
                                    state = 51;
                                }
                                continue;
                            case 51:
                                state = 54;
                                _sb.Append(" ;");
                                continue;
                            case 54:
                                state = 55;
                                _sb.Append(_wff);
                                continue;
                            case 55:
                                state = 58;
                                continue;
                            case 57:
                                state = 58;
                                catchState = 0;
                                Common.LogImpl("0112001129",
                                        "Error bei wff, " + _sb.ToString() + ", "
                                        + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 58:
                                state = 73;
                                catchState = 0;
                                // Region for iota. An exception there is logged in state 72 and
                                // the item is still stored.
                                catchState = 72;
                                state = 60;
                                continue;
                            case 60:
                                state = 61;
                                catchState = 72;
                                continue;
                            case 61:
                                state = 70;
                                if (!_iota.equals("") && !_iota.toLowerCase().equals("null")
                                        && !_sb.ToString().contains(_iota)) {
                                    state = 63;
                                }
                                continue;
                            case 63:
                                state = 64;
                                continue;
                            case 64:
                                state = 69;
                                if (_sb.getLength() > 0) {
                                    state = 66;
                                }
                                continue;
                            case 66:
                                state = 69;
                                _sb.Append(" ;");
                                continue;
                            case 69:
                                state = 70;
                                _sb.Append(_iota);
                                continue;
                            case 70:
                                state = 73;
                                continue;
                            case 72:
                                state = 73;
                                catchState = 0;
                                Common.LogImpl("0112001138",
                                        "Error bei iota, " + _sb.ToString() + ", "
                                        + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 73:
                                state = 74;
                                // catchState is cleared, so an exception during the insert below
                                // leaves resume.
                                catchState = 0;
                                _name = _sb.ToString();
                                // Keyed on the whole combined text as in COTA_Update. Ele is
                                // stored empty.
                                get_gma_refs._query_gpx = "INSERT OR REPLACE INTO Berge (id, Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ((SELECT id FROM Berge WHERE UPPER(Berg)=?),?,?,?,?,?,?)";
                                get_gma_refs._sql_g_in.ExecNonQuery2(get_gma_refs._query_gpx,
                                        Common.ArrayToList(new Object[]{_name.toUpperCase(), _name, _latitude,
                                        _longitude, _ref_name, _locator, ""}));
                                Common.Sleep(ba, this, 0);
                                state = 93;
                                return;
                            case 74:
                                state = 81;
                                // Progress is computed only after 20 rows have been stored since
                                // the last update that was sent.
                                if (get_gma_refs._gpx_count_tmp >= 20L) {
                                    state = 76;
                                }
                                continue;
                            case 76:
                                state = 77;
                                // Example: 150 of 600 rows gives 25. It is sent only if it is
                                // above the last value sent.
                                _varprozent = (byte) Common.Round2((double) (get_gma_refs._gpx_count * 100L)
                                        / _varcountresult, 0);
                                continue;
                            case 77:
                                state = 80;
                                if (_varprozent > get_gma_refs._gpx_procount) {
                                    state = 79;
                                }
                                continue;
                            case 79:
                                state = 80;
                                servicemodul._progdiagspin_value(_varprozent, main._setuppage._root);
                                get_gma_refs._gpx_procount = _varprozent;
                                get_gma_refs._gpx_count_tmp = 0L;
                                Common.Sleep(ba, this, 0);
                                state = 94;
                                return;
                            case 80:
                                state = 81;
                                continue;
                            case 81:
                                state = 92;
                                continue;
                            case 82:
                                state = 85;
                                // After the loop a 100 ms pause follows. State 95 then closes the
                                // database and reports success.
                                Common.Sleep(ba, this, 100);
                                state = 95;
                                return;
                            case 84:
                                state = 85;
                                // The reply was rejected, so the Setup Page receives false
                                // together with _tmperr.
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 85:
                                state = 88;
                                continue;
                            case 87:
                                state = 88;
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", false,
                                        _tmperr);
                                continue;
                            case 88:
                                state = -1;
                                continue;
                            case 89:
                                state = 19;
                                _getrefsinfo = (httpjob) result[0];
                                continue;
                            case 90:
                                state = 25;
                                continue;
                            case 91:
                                state = 82;
                                if (index41 < groupLen41) {
                                    state = 27;
                                    _coljroot = AbsObjectWrapper.ConvertToWrapper(new Map(),
                                            (Map.MyMap) group41.Get(index41));
                                }
                                continue;
                            case 92:
                                state = 91;
                                index41++;
                                continue;
                            case 93:
                                state = 74;
                                get_gma_refs._gpx_count += 1L;
                                get_gma_refs._gpx_count_tmp += 1L;
                                continue;
                            case 94:
                                state = 80;
                                continue;
                            case 95:
                                state = 85;
                                // Closes the connection, sets the display text to "-" and reports
                                // success.
                                get_gma_refs._sql_g_in.Close();
                                get_gma_refs._gpx_prog_txt = "-";
                                Common.CallSubNew3(ba, b4xpages._getpage("Setup Page"), "GPX_Service_Fin", true, "");
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Resets the shared counters and texts and creates the SQL object that every database routine
     * uses. It has to run before any of them, since _sql_g_in is null until then.
     */
    public static String _process_globals() throws Exception {
        _gpx_count = 0L;
        _gpx_count_tmp = 0L;
        _gpx_procount = 0;
        // Only creates the object. Each routine opens it on BergePos.db itself.
        _sql_g_in = new SQL();
        _query_gpx = "";
        _gpx_prog_txt = "";
        return "";
    }

    /**
     * Looks up the stored row for a reference, fetching and storing it first when it is missing.
     * It returns, through Wait For "complete", the Map that dbutils._executemap builds from the
     * matching row.
     */
    public static Common.ResumableSubWrapper _refinfo_abfragen(String referenzen) throws Exception {
        ResumableSub_RefInfo_Abfragen rsub = new ResumableSub_RefInfo_Abfragen(null, referenzen);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(),
                rsub);
    }

    /**
     * Flow: open or create BergePos.db, reduce the input with servicemodul._ext_gma_ref, and test
     * for a row whose Berg contains the result. It then stores the reference through SingleRefToDB
     * if no row exists, or reads that row's ele otherwise. Finally it reopens the connection if
     * needed, reads the row as a Map and closes it.
     */
    public static class ResumableSub_RefInfo_Abfragen extends BA.ResumableSub {
        get_gma_refs parent;
        String _referenzen;

        public ResumableSub_RefInfo_Abfragen(get_gma_refs parent, String referenzen) {
            this.parent = parent;
            _referenzen = referenzen;
        }

        Map _mapreturn = null;
        String _tmpref = "";
        String _id = "";
        boolean _vorhanden = false;
        String _ele = "";

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                Common.LogImpl("0111673345", "RefInfo Abfragen", 0);
                                // Created uninitialized. It is replaced in state 30 by the Map
                                // from dbutils._executemap.
                                _mapreturn = new Map();
                                continue;
                            case 1:
                                state = 12;
                                if (!File.Exists(starter._pfad_service, "BergePos.db")) {
                                    state = 3;
                                    continue;
                                }
                                state = 5;
                                continue;
                            case 3:
                                state = 12;
                                Common.LogImpl("0111673349", "Datei wird angelegt (BergePos.db)", 0);
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                get_gma_refs._query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
                                get_gma_refs._sql_g_in.ExecNonQuery(get_gma_refs._query_gpx);
                                continue;
                            case 5:
                                state = 6;
                                Common.LogImpl("0111673354", "Datei wird ge\u00f6ffnet", 0);
                                continue;
                            case 6:
                                state = 11;
                                if (!get_gma_refs._sql_g_in.IsInitialized()) {
                                    state = 8;
                                }
                                continue;
                            case 8:
                                state = 11;
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                continue;
                            case 11:
                                state = 12;
                                continue;
                            case 12:
                                state = 13;
                                // The reduced reference is matched as a substring of Berg, so it
                                // finds a combined entry that holds it in any position: "%R1%"
                                // matches "X1 ;R1". A reference that is part of a longer one also
                                // matches, for example R1 in R10.
                                _tmpref = servicemodul._ext_gma_ref(_referenzen);
                                // This lookup runs with catchState 0, so a database error here
                                // leaves resume. Only the test below is inside a catch region.
                                _id = get_gma_refs._sql_g_in.ExecQuerySingleResult2("SELECT ID FROM Berge WHERE Berg LIKE ?",
                                        Common.ArrayToList(new Object[]{"%" + _tmpref + "%"}));
                                Common.LogImpl("0111673360", "ID: " + Common.SmartStringFormatter("", _id) + "", 0);
                                _vorhanden = false;
                                continue;
                            case 13:
                                state = 24;
                                catchState = 23;
                                state = 15;
                                continue;
                            case 15:
                                state = 16;
                                catchState = 23;
                                continue;
                            case 16:
                                state = 21;
                                // An id that is null or empty means no row, and both cases leave
                                // _vorhanden false.
                                if (_id != null && !_id.equals("")) {
                                    state = 18;
                                }
                                continue;
                            case 18:
                                state = 21;
                                _vorhanden = true;
                                continue;
                            case 21:
                                state = 24;
                                continue;
                            case 23:
                                state = 24;
                                catchState = 0;
                                // Logs the exception. _vorhanden stays false, so the reference is
                                // fetched and stored.
                                Common.LogImpl("0111673367", BA.ObjectToString(Common.LastException(ba)), 0);
                                continue;
                            case 24:
                                state = 25;
                                catchState = 0;
                                Common.LogImpl("0111673370",
                                        "vorhanden??" + BA.ObjectToString(Boolean.valueOf(_vorhanden)), 0);
                                continue;
                            case 25:
                                state = 30;
                                // When no row was found, the reference is fetched and stored.
                                // Otherwise the stored ele is read for the log.
                                if (Common.Not(_vorhanden)) {
                                    state = 27;
                                    continue;
                                }
                                state = 29;
                                continue;
                            case 27:
                                state = 30;
                                // Waits for SingleRefToDB, which fetches the reference from the
                                // server, stores it and closes the connection. Resume continues at
                                // state 31 with its Boolean result, which is false when the fetch
                                // had no Success.
                                Common.WaitFor("complete", ba, this, get_gma_refs._singlereftodb(_tmpref));
                                state = 31;
                                return;
                            case 29:
                                state = 30;
                                // Uses the same LIKE pattern as the id lookup, so it reads the
                                // first matching row's ele.
                                _ele = get_gma_refs._sql_g_in.ExecQuerySingleResult2("SELECT ele FROM Berge WHERE Berg LIKE ?",
                                        Common.ArrayToList(new Object[]{"%" + _tmpref + "%"}));
                                Common.LogImpl("0111673377", "Ele: " + Common.SmartStringFormatter("", _ele) + "",
                                        0);
                                continue;
                            case 30:
                                state = -1;
                                // The returned Map is built from the same LIKE pattern as the
                                // presence test. SingleRefToDB closes the database after a store.
                                if (!get_gma_refs._sql_g_in.IsInitialized()) get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                _mapreturn = dbutils._executemap(get_gma_refs._sql_g_in,
                                        "SELECT * FROM Berge WHERE Berg  LIKE ?",
                                        new String[]{"%" + _tmpref + "%"});
                                get_gma_refs._sql_g_in.Close();
                                Common.ReturnFromResumableSub(this, _mapreturn);
                                return;
                            case 31:
                                state = 30;
                                // The Boolean from SingleRefToDB is kept in _vorhanden. State 30
                                // then runs the same final query whichever branch was taken.
                                _vorhanden = (Boolean) result[0];
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Empty body. It pairs with the Wait For "complete" calls in this module, as _jobdone does
     * with "jobdone".
     */
    public static void _complete(boolean success) throws Exception {}

    /**
     * Fetches many references in one request and stores each returned item. When done, it calls
     * RefListe_2_db_Fin on target with true only if every item was stored without an exception.
     */
    public static Common.ResumableSubWrapper _refliste_2_db(Object target, List referenzen) throws Exception {
        ResumableSub_RefListe_2_db rsub = new ResumableSub_RefListe_2_db(null, target, referenzen);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(),
                rsub);
    }

    /**
     * Reports no progress, opens the database only after a reply that passes the test, and matches
     * existing rows by a LIKE on ref, with a 100 ms pause after each insert.
     */
    public static class ResumableSub_RefListe_2_db extends BA.ResumableSub {
        get_gma_refs parent;
        Object _target;
        List _referenzen;

        public ResumableSub_RefListe_2_db(get_gma_refs parent, Object target, List referenzen) {
            this.parent = parent;
            _target = target;
            _referenzen = referenzen;
        }

        Map _retmap = null;
        /**
         * The result sent to target. It becomes true only in state 65, after the loop has
         * finished.
         */
        boolean _erfolg = false;
        StringBuilderWrapper _sb = null;
        int _i = 0;
        httpjob _getrefinfo = null;
        String _tempstring = "";
        JSONParser _parser = null;
        List _jroot = null;
        Map _coljroot = null;
        String _lat = "";
        String _lon = "";
        String _ele = "";
        String _ref = "";
        String _wca = "";
        String _wwff = "";
        String _wlota = "";
        String _iota = "";
        String _cota = "";
        String _ref_name = "";
        String _locator = "";
        StringBuilderWrapper _sb2 = null;
        int step7;
        int limit7;
        BA.IterableList group32;
        int index32;
        int groupLen32;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                Common.LogImpl("0111476737", "RefListe_2_db", 0);
                                _retmap = new Map();
                                _retmap.Initialize();
                                _erfolg = false;
                                _sb = new StringBuilderWrapper();
                                _sb.Initialize();
                                continue;
                            case 1:
                                state = 10;
                                step7 = 1;
                                // An empty input list gives limit7 = -1, so nothing is joined and
                                // the request goes out with an empty Ref.
                                limit7 = _referenzen.getSize() - 1;
                                _i = 0;
                                state = 71;
                                continue;
                            case 3:
                                state = 4;
                                continue;
                            case 4:
                                state = 9;
                                // A comma goes between items, so ["R1", "R2", "R3"] becomes
                                // "R1,R2,R3".
                                if (_i > 0) {
                                    state = 6;
                                }
                                continue;
                            case 6:
                                state = 9;
                                _sb.Append(",");
                                continue;
                            case 9:
                                state = 72;
                                _sb.Append(BA.ObjectToString(_referenzen.Get(_i)));
                                continue;
                            case 10:
                                state = 11;
                                _getrefinfo = new httpjob();
                                _getrefinfo._initialize(ba, "", get_gma_refs.getObject());
                                // The joined list goes into one query string as built. Wait For
                                // resumes at state 73.
                                _getrefinfo._download("http://refserver.example/api/Get_Sumits_List.php?Ref="
                                        + Common.SmartStringFormatter("", _sb.ToString()) + "");
                                Common.WaitFor("jobdone", ba, this, _getrefinfo);
                                state = 73;
                                return;
                            case 11:
                                state = 70;
                                // A failed download goes to state 70 with _erfolg still false, and
                                // the database is not opened on that path.
                                if (_getrefinfo._success) {
                                    state = 13;
                                }
                                continue;
                            case 13:
                                state = 14;
                                _tempstring = _getrefinfo._getstring();
                                Common.LogImpl("0111476760",
                                        "R\u00fcckmeldung: " + Common.SmartStringFormatter("", _tempstring) + "", 0);
                                continue;
                            case 14:
                                state = 69;
                                // A short reply, or one containing "failed", also goes to state 70
                                // with _erfolg false.
                                if (_tempstring.length() > 20 && !_tempstring.contains("failed")) {
                                    state = 16;
                                }
                                continue;
                            case 16:
                                state = 17;
                                continue;
                            case 17:
                                state = 68;
                                // Opening the database, parsing and every insert run under
                                // catchState 67. Any exception there stops the loop, is logged,
                                // and leads to state 68, which closes the connection with _erfolg
                                // false.
                                catchState = 67;
                                state = 19;
                                continue;
                            case 19:
                                state = 20;
                                catchState = 67;
                                continue;
                            case 20:
                                state = 31;
                                // The usual open-or-create sequence, here inside the catch region,
                                // so an error while opening is also reported as false.
                                if (!File.Exists(starter._pfad_service, "BergePos.db")) {
                                    state = 22;
                                    continue;
                                }
                                state = 24;
                                continue;
                            case 22:
                                state = 31;
                                Common.LogImpl("0111476766", "Datei wird angelegt (BergePos.db)", 0);
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                get_gma_refs._query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
                                get_gma_refs._sql_g_in.ExecNonQuery(get_gma_refs._query_gpx);
                                continue;
                            case 24:
                                state = 25;
                                Common.LogImpl("0111476771", "Datei wird ge\u00f6ffnet", 0);
                                continue;
                            case 25:
                                state = 30;
                                if (!get_gma_refs._sql_g_in.IsInitialized()) {
                                    state = 27;
                                }
                                continue;
                            case 27:
                                state = 30;
                                get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                                continue;
                            case 30:
                                state = 31;
                                continue;
                            case 31:
                                state = 32;
                                _parser = new JSONParser();
                                _parser.Initialize(_tempstring);
                                // Expects a JSON array of objects, one per reference the server
                                // found.
                                _jroot = _parser.NextArray();
                                continue;
                            case 32:
                                state = 65;
                                _coljroot = new Map();
                                group32 = _jroot;
                                index32 = 0;
                                groupLen32 = group32.getSize();
                                state = 74;
                                continue;
                            case 34:
                                state = 35;
                                _lat = BA.ObjectToString(_coljroot.Get("latitude"));
                                _lon = BA.ObjectToString(_coljroot.Get("longitude"));
                                _ele = BA.ObjectToString(_coljroot.Get("height"));
                                _ref = BA.ObjectToString(_coljroot.Get("ref"));
                                _wca = BA.ObjectToString(_coljroot.Get("wca"));
                                _wwff = BA.ObjectToString(_coljroot.Get("wwff"));
                                _wlota = BA.ObjectToString(_coljroot.Get("wlota"));
                                _iota = BA.ObjectToString(_coljroot.Get("iota"));
                                _cota = BA.ObjectToString(_coljroot.Get("cota"));
                                _ref_name = BA.ObjectToString(_coljroot.Get("name"));
                                _locator = BA.ObjectToString(_coljroot.Get("locator"));
                                _sb2 = new StringBuilderWrapper();
                                _sb2.Initialize();
                                // The combined text is built as in GetSingleRef: ref first, then
                                // wwff, cota, wca, wlota and iota after " ;" whenever they are
                                // non-empty.
                                _sb2.Append(_ref);
                                continue;
                            case 35:
                                state = 40;
                                // There is no "null" or duplicate test here, only a check for the
                                // empty string.
                                if (!_wwff.equals("")) {
                                    state = 37;
                                }
                                continue;
                            case 37:
                                state = 40;
                                _sb2.Append(" ;").Append(_wwff);
                                continue;
                            case 40:
                                state = 41;
                                continue;
                            case 41:
                                state = 46;
                                if (!_cota.equals("")) {
                                    state = 43;
                                }
                                continue;
                            case 43:
                                state = 46;
                                _sb2.Append(" ;").Append(_cota);
                                continue;
                            case 46:
                                state = 47;
                                continue;
                            case 47:
                                state = 52;
                                if (!_wca.equals("")) {
                                    state = 49;
                                }
                                continue;
                            case 49:
                                state = 52;
                                _sb2.Append(" ;").Append(_wca);
                                continue;
                            case 52:
                                state = 53;
                                continue;
                            case 53:
                                state = 58;
                                if (!_wlota.equals("")) {
                                    state = 55;
                                }
                                continue;
                            case 55:
                                state = 58;
                                _sb2.Append(" ;").Append(_wlota);
                                continue;
                            case 58:
                                state = 59;
                                continue;
                            case 59:
                                state = 64;
                                if (!_iota.equals("")) {
                                    state = 61;
                                }
                                continue;
                            case 61:
                                state = 64;
                                _sb2.Append(" ;").Append(_iota);
                                continue;
                            case 64:
                                state = 75;
                                // The key pattern %REF% matches any row whose upper-cased Berg
                                // contains the upper-cased ref. If several rows match, SQLite's
                                // scalar subquery gives the id of the first one it finds. If none
                                // match, NULL makes it a new row.
                                get_gma_refs._query_gpx = "INSERT OR REPLACE INTO Berge (id, Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ((SELECT id FROM Berge WHERE UPPER(Berg) LIKE ?),?,?,?,?,?,?)";
                                get_gma_refs._sql_g_in.ExecNonQuery2(get_gma_refs._query_gpx,
                                        Common.ArrayToList(new Object[]{"%" + _ref.toUpperCase() + "%", _sb2.ToString(),
                                        _lat, _lon, _ref_name, _locator, _ele}));
                                // A 100 ms pause for each item, so storing 50 items takes at least
                                // 5 seconds.
                                Common.Sleep(ba, this, 100);
                                state = 76;
                                return;
                            case 65:
                                state = 68;
                                // Reached only when the loop ends without an exception.
                                _erfolg = true;
                                continue;
                            case 67:
                                state = 68;
                                catchState = 0;
                                // The exception is logged and _erfolg stays false, even if some
                                // rows were already stored.
                                Common.LogImpl("0111476827", "Feler bei RefListe_2_db", 0);
                                Common.LogImpl("0111476828", BA.ObjectToString(Common.LastException(ba)), 0);
                                continue;
                            case 68:
                                state = 69;
                                catchState = 0;
                                // Closes on both the success path and the catch path. Paths that
                                // never opened the database skip this state.
                                get_gma_refs._sql_g_in.Close();
                                continue;
                            case 69:
                                state = 70;
                                continue;
                            case 70:
                                state = -1;
                                // Every path ends here: the job is released and target is
                                // informed.
                                _getrefinfo._release();
                                // CallSubDelayed2 queues the call on target, so RefListe_2_db_Fin
                                // runs after this sub has moved on to state -1.
                                Common.CallSubDelayed2(ba, _target, "RefListe_2_db_Fin", _erfolg);
                                continue;
                            case 71:
                                state = 10;
                                // The loop test covers both step signs. Because step7 is 1, it
                                // reduces to _i <= limit7.
                                if (step7 > 0 && _i <= limit7 || step7 < 0 && _i >= limit7) {
                                    state = 3;
                                }
                                continue;
                            case 72:
                                state = 71;
                                _i = 0 + _i + step7;
                                continue;
                            case 73:
                                state = 11;
                                _getrefinfo = (httpjob) result[0];
                                continue;
                            case 74:
                                state = 65;
                                if (index32 < groupLen32) {
                                    state = 34;
                                    _coljroot = AbsObjectWrapper.ConvertToWrapper(new Map(),
                                            (Map.MyMap) group32.Get(index32));
                                }
                                continue;
                            case 75:
                                state = 74;
                                index32++;
                                continue;
                            case 76:
                                state = 75;
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Only writes a log line and returns an empty string.
     */
    public static String _service_create() throws Exception {
        Common.LogImpl("0111411201", "create Service Get_GMA_Refs", 0);
        return "";
    }

    /**
     * Fetches one reference through _getsingleref and, when the result has Success, stores it in
     * Berge and closes the connection. It returns true after storing and false when the fetch
     * failed.
     */
    public static Common.ResumableSubWrapper _singlereftodb(String reference) throws Exception {
        ResumableSub_SingleRefToDB rsub = new ResumableSub_SingleRefToDB(null, reference);
        rsub.resume(ba, null);
        return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * The database is opened only after a successful fetch. A failed fetch returns false without
     * touching it.
     */
    public static class ResumableSub_SingleRefToDB extends BA.ResumableSub {
        get_gma_refs parent;
        String _reference;

        public ResumableSub_SingleRefToDB(get_gma_refs parent, String reference) {
            this.parent = parent;
            _reference = reference;
        }

        Map _retm = null;
        String _varsuchref = "";

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        Common.LogImpl("0111607809", "SingleRefToDB f\u00fcr: " + _reference, 0);
                        // Waits for the Map from GetSingleRef. State 19 picks it up from
                        // result[0].
                        Common.WaitFor("complete", ba, this, get_gma_refs._getsingleref(_reference));
                        state = 19;
                        return;
                    case 1:
                        state = 18;
                        // GetDefault with false covers the empty Map that GetSingleRef returns on
                        // failure.
                        if (BA.ObjectToBoolean(_retm.GetDefault("Success", false))) {
                            state = 3;
                            continue;
                        }
                        state = 17;
                        continue;
                    case 3:
                        state = 4;
                        continue;
                    case 4:
                        state = 15;
                        // Same open-or-create sequence as in the other routines. An already open
                        // connection is reused.
                        if (!File.Exists(starter._pfad_service, "BergePos.db")) {
                            state = 6;
                            continue;
                        }
                        state = 8;
                        continue;
                    case 6:
                        state = 15;
                        Common.LogImpl("0111607818", "Datei wird angelegt (BergePos.db)", 0);
                        get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                        get_gma_refs._query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
                        get_gma_refs._sql_g_in.ExecNonQuery(get_gma_refs._query_gpx);
                        continue;
                    case 8:
                        state = 9;
                        Common.LogImpl("0111607823", "Datei wird ge\u00f6ffnet", 0);
                        continue;
                    case 9:
                        state = 14;
                        if (!get_gma_refs._sql_g_in.IsInitialized()) {
                            state = 11;
                        }
                        continue;
                    case 11:
                        state = 14;
                        get_gma_refs._sql_g_in.InitializeSQLite(starter._pfad_service, "BergePos.db", true);
                        continue;
                    case 14:
                        state = 15;
                        continue;
                    case 15:
                        state = 18;
                        _varsuchref = BA.ObjectToString(_retm.Get("Referenzen"));
                        // Keyed on the whole Referenzen text, upper-cased. A new text inserts a
                        // row, and a known one replaces it. Unlike RefListe_2_db, this is an exact
                        // match rather than a LIKE.
                        get_gma_refs._query_gpx = "INSERT OR REPLACE INTO Berge (id, Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ((SELECT id FROM Berge WHERE UPPER(Berg)=?),?,?,?,?,?,?)";
                        get_gma_refs._sql_g_in.ExecNonQuery2(get_gma_refs._query_gpx,
                                Common.ArrayToList(new Object[]{_varsuchref.toUpperCase(), _retm.Get("Referenzen"),
                                _retm.Get("lat"), _retm.Get("lon"), _retm.Get("Ref_Name"), _retm.Get("locator"),
                                _retm.Get("ele")}));
                        // A 100 ms pause after the insert. State 20 then closes the connection and
                        // returns true.
                        Common.Sleep(ba, this, 100);
                        state = 20;
                        return;
                    case 17:
                        state = 18;
                        // Returns false, and no database call happens on this path.
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 18:
                        state = -1;
                        continue;
                    case 19:
                        state = 1;
                        _retm = (Map) result[0];
                        continue;
                    case 20:
                        state = 18;
                        // The connection is closed here, which is why RefInfo_Abfragen reopens it
                        // before its final query.
                        get_gma_refs._sql_g_in.Close();
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    default:
                        continue;
                }
            }
        }
    }
}
