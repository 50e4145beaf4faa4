/*
 * Collects the vomBerg and zumBerg values from one or more log databases and turns them into HTML
 * map pages grouped by band. The service start reads each log file through _getdaten and loads the
 * rows into a fresh temporary SQLite file. It fills missing coordinates from an attached Berge
 * table, hands names still without a position to get_gma_refs, then writes "Summits_Activated_"
 * and "Summits_Worked_" pages into _ordner. Static fields carry state between steps: _listedatein,
 * _filter and _nameadd are read here but not set, while _sumexport and _expfiles collect counts
 * and file names. One _sql_k object is reused, so each step opens and closes it in turn, and
 * _process_globals must run first because the static block leaves every collection null.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.SQL;

import b4j.example.cssutils;
import b4j.example.dateutils;

public class karte {
    public static karte mostCurrent = new karte();
    /**
     * Runtime context for this class: loadHtSubs and raiseEvent2 in the static block, and WaitFor,
     * Sleep and CallSubNew2 in the resumable sub, all run through it.
     */
    public static BA ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.karte",
            null);

	public static Common __c;
	public static JFX _fx;
	public static String _target;
	/**
	 * Folder that both HTML pages are written into; the file names come from _nameadd.
	 */
	public static String _ordner;
	/**
	 * Count of distinct non-empty zumBerg values in the temporary table; when it is 0, no worked
	 * page is written.
	 */
	public static int _berge_wrk;
	/**
	 * Count of distinct non-empty vomBerg values; besides gating the activated page, a value of
	 * exactly 1 also changes how the worked page is centred.
	 */
	public static int _berge_akt;
	/**
	 * Page buffers, re-initialized at state 39 before either page is built, so text from an
	 * earlier run is not carried over.
	 */
	public static StringBuilderWrapper _txt_out_wrk;
	public static StringBuilderWrapper _txt_out_akt;
	/**
	 * Its values are String[] pairs {folder, file name}, one per log database; the keys are never
	 * read here.
	 */
	public static Map _listedatein;
	public static File.TextWriterWrapper _writer;
	/**
	 * One connection object shared by _getdaten, _getposfromfile and the service, each of which
	 * re-initializes it against a different file and closes it when done.
	 */
	public static SQL _sql_k;
	/**
	 * Rows are String[3] {reference, Kommentar, Band}; in the two locator lists, index 0 holds the
	 * locator instead of a reference.
	 */
	public static List _l_vomberg;
	public static List _l_zumberg;
	public static List _l_loc_vomberg;
	public static List _l_loc_zumberg;
	/**
	 * Shared cursor that is reassigned for every query and closed before the next one is opened.
	 */
	public static SQL.ResultSetWrapper _cur;
	/**
	 * Raw SQL condition appended after " AND " in _getdaten's WHERE clause; an empty string adds
	 * nothing.
	 */
	public static String _filter;
	/**
	 * Suffix inserted between the fixed prefix and ".htm" in both output file names.
	 */
	public static String _nameadd;
	public static boolean _chklatlon;
	/**
	 * Ends up with "Akt" and "Wrk" counts only on the success path, because it is cleared at the
	 * start of every run.
	 */
	public static Map _sumexport;
	/**
	 * Names of the HTML files actually written in this run, without their folder.
	 */
	public static List _expfiles;
	public static cssutils _cssutils;
	public static dateutils _dateutils;
	public static main _main;
	public static servicemodul _servicemodul;
	public static dbutils _dbutils;
	public static service_zusatz_info _service_zusatz_info;
	public static comaputilities _comaputilities;
	public static dxcc_modul _dxcc_modul;
	public static eqsl_upload _eqsl_upload;
	public static get_gma_refs _get_gma_refs;
	public static gpx_modul _gpx_modul;
	public static gpx_service _gpx_service;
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
		// Registers this class's methods with ba so they can be reached by name, as CallSubNew2
		// and event delivery do.
		ba.loadHtSubs(karte.class);
		// SHELL and CREATE are raised only when ba is a ShellBA; otherwise the block just resets
		// the fields below.
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "b4j.udxlog_win.karte", ba);
		}
		// These resets leave every collection and the SQL object null, so calling Initialize on
		// them before _process_globals would throw a NullPointerException.
		__c = null;
		_fx = null;
		_target = "";
		_ordner = "";
		_berge_wrk = 0;
		_berge_akt = 0;
		_txt_out_wrk = null;
		_txt_out_akt = null;
		_listedatein = null;
		_writer = null;
		_sql_k = null;
		_l_vomberg = null;
		_l_zumberg = null;
		_l_loc_vomberg = null;
		_l_loc_zumberg = null;
		_cur = null;
		_filter = "";
		_nameadd = "";
		_chklatlon = false;
		_sumexport = null;
		_expfiles = null;
		_cssutils = null;
		_dateutils = null;
		_main = null;
		_servicemodul = null;
		_dbutils = null;
		_service_zusatz_info = null;
		_comaputilities = null;
		_dxcc_modul = null;
		_eqsl_upload = null;
		_get_gma_refs = null;
		_gpx_modul = null;
		_gpx_service = null;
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

	public static Class<?> getObject() {
		return karte.class;
	}

	/**
	 * Creates fresh, uninitialized wrappers for all state; the service later calls Initialize on
	 * some of them, such as _sumexport and _expfiles.
	 */
	public static String _process_globals() throws Exception {
		_fx = new JFX();
		_target = "";
		_ordner = "";
		_berge_wrk = 0;
		_berge_akt = 0;
		_txt_out_wrk = new StringBuilderWrapper();
		_txt_out_akt = new StringBuilderWrapper();
		_listedatein = new Map();
		_writer = new File.TextWriterWrapper();
		_sql_k = new SQL();
		_l_vomberg = new List();
		_l_zumberg = new List();
		_l_loc_vomberg = new List();
		_l_loc_zumberg = new List();
		_cur = new SQL.ResultSetWrapper();
		_filter = "";
		_nameadd = "";
		_chklatlon = false;
		_sumexport = new Map();
		_expfiles = new List();
		return "";
	}

	// Service start as a resumable state machine (Wait For / Sleep resume at the stored state).
	public static class ResumableSub_Service_Start extends BA.ResumableSub {
		public ResumableSub_Service_Start(karte parent) {
			this.parent=parent;
		}
		karte parent;
		Map _datemap = null;
		Map _m_vomberg = null;
		Map _m_zumberg = null;
		String[] _daten = null;
		int _z = 0;
		Map _m = null;
		Object _senderfilter = null;
		/**
		 * Stays false unless the batch insert reports success; on the missing-reference path,
		 * refliste_2_db_fin may overwrite it.
		 */
		boolean _success = false;
		String _sql_k_query = "";
		List _missinglist = null;
		List _baenderliste = null;
		int _b = 0;
		String _band = "";
		String _avglatvom = "";
		String _avglonvom = "";
		String _strtowrite = "";
		String _avglatzum = "";
		String _avglonzum = "";
		/**
		 * Each stepNN/limitNN pair holds the step and the last index of one for loop, kept as
		 * fields so the loop state survives a return from resume.
		 */
		int step29;
		int limit29;
		int step35;
		int limit35;
		int step41;
		int limit41;
		int step47;
		int limit47;
		int step84;
		int limit84;
		int step114;
		int limit114;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			// Each case stores the next state and breaks back into this loop; control leaves only
			// at a WaitFor or Sleep return, at state -1, or through a rethrown exception.
			while (true) {
				try {
					switch (state) {
					case -1:
						return;
					case 0:
					this.state = 1;
					Common.LogImpl("0113311745","========================================",0);
					Common.LogImpl("0113311746","Start Service Karte",0);
					_datemap = parent._servicemodul._datum_ymd(", ");
					// Clearing both collections here means a second run reports only its own
					// counts and files.
					parent._sumexport.Initialize();
					parent._expfiles.Initialize();
					// Both calls must come before InitializeSQLite on the temporary file, because
					// _getdaten opens and closes _sql_k on every log database.
					_m_vomberg = _getdaten("vomBerg");
					_m_zumberg = _getdaten("zumBerg");
					// _getdaten stores raw java.util.List objects in its map, so they are wrapped
					// again before Get and getSize are used.
					parent._l_vomberg = AbsObjectWrapper.ConvertToWrapper(new List(), ((java.util.List) (_m_vomberg.Get("Liste"))));
					parent._l_loc_vomberg = AbsObjectWrapper.ConvertToWrapper(new List(), ((java.util.List) (_m_vomberg.Get("Locator"))));
					parent._l_zumberg = AbsObjectWrapper.ConvertToWrapper(new List(), ((java.util.List) (_m_zumberg.Get("Liste"))));
					parent._l_loc_zumberg = AbsObjectWrapper.ConvertToWrapper(new List(), ((java.util.List) (_m_zumberg.Get("Locator"))));
					Common.LogImpl("0113311775","Ordner Temp: "+Common.SmartStringFormatter("",Common.File.getDirTemp())+"",0);
					// Deleting first guarantees the plain CREATE TABLE statements below meet an
					// empty file; otherwise a table left from the last run would make them fail.
					Common.File.Delete(Common.File.getDirTemp(),"KartenDB.db");
					parent._sql_k.InitializeSQLite(Common.File.getDirTemp(),"KartenDB.db",anywheresoftware.b4a.keywords.Common.True);
					// lat and lon are TEXT; reference rows are inserted with "" so that the later
					// UPDATE ... WHERE Lat = '' finds exactly those rows.
					parent._sql_k.ExecNonQuery("CREATE TABLE vomBergTable (id INTEGER PRIMARY KEY AUTOINCREMENT, vomBerg TEXT, lat TEXT, lon TEXT, Band TEXT)");
					parent._sql_k.ExecNonQuery("CREATE TABLE zumBergTable (id INTEGER PRIMARY KEY AUTOINCREMENT, zumBerg TEXT, lat TEXT, lon TEXT, Band TEXT)");
					Common.LogImpl("0113311783","vomBerg, Referenzen",0);
					 if (true) break;
				case 1:
					//for
					this.state = 4;
					step29 = 1;
					// The bound is inclusive: a list of 3 rows gives limit 2 and indexes 0 to 2,
					// while an empty list gives limit -1, so state 73 sees 0 > -1 and goes
					// straight to state 4.
					limit29 = parent._l_vomberg.getSize()-1;
					_z = 0 ;
					this.state = 73;
					if (true) break;
				case 3:
					this.state = 74;
					_daten = (String[])(parent._l_vomberg.Get(_z));
					Common.LogImpl("0113311786",""+Common.SmartStringFormatter("",_z)+": "+Common.SmartStringFormatter("",_daten[0])+"",0);
					// Only queued here; nothing reaches the table until ExecNonQueryBatch runs at
					// state 16.
					parent._sql_k.AddNonQueryToBatch("INSERT INTO vomBergTable (vomBerg, lat, lon, Band) VALUES (?,?,?,?)",Common.ArrayToList(new Object[]{_daten[0],"","",_daten[2]}));
					 if (true) break;
				case 4:
					this.state = 5;
					Common.LogImpl("0113311789","vomBerg, Locator",0);
					 if (true) break;
				case 5:
					//for
					this.state = 8;
					step35 = 1;
					limit35 = parent._l_loc_vomberg.getSize()-1;
					_z = 0 ;
					this.state = 75;
					if (true) break;
				case 7:
					this.state = 76;
					_daten = (String[])(parent._l_loc_vomberg.Get(_z));
					Common.LogImpl("0113311792",""+Common.SmartStringFormatter("",_z)+": "+Common.SmartStringFormatter("",_daten[0])+"",0);
					// Returns a map whose "b" and "l" entries are stored as lat and lon, so these
					// locator rows already carry a position.
					_m = parent._loc_service._loc2latlon(_daten[0]);
					parent._sql_k.AddNonQueryToBatch("INSERT INTO vomBergTable (vomBerg, lat, lon, Band) VALUES (?,?,?,?)",Common.ArrayToList(new Object[]{_daten[0],_m.Get("b"),_m.Get("l"),_daten[2]}));
					 if (true) break;
				case 8:
					this.state = 9;
					Common.LogImpl("0113311797","zumBerg, Referenzen",0);
					 if (true) break;
				case 9:
					//for
					this.state = 12;
					step41 = 1;
					limit41 = parent._l_zumberg.getSize()-1;
					_z = 0 ;
					this.state = 77;
					if (true) break;
				case 11:
					this.state = 78;
					_daten = (String[])(parent._l_zumberg.Get(_z));
					Common.LogImpl("0113311800",""+Common.SmartStringFormatter("",_z)+": "+Common.SmartStringFormatter("",_daten[0])+"",0);
					parent._sql_k.AddNonQueryToBatch("INSERT INTO zumBergTable (zumBerg, lat, lon, Band) VALUES (?,?,?,?)",Common.ArrayToList(new Object[]{_daten[0],"","",_daten[2]}));
					 if (true) break;
				case 12:
					this.state = 13;
					Common.LogImpl("0113311803","zumBerg, Locator",0);
					 if (true) break;
				case 13:
					//for
					this.state = 16;
					step47 = 1;
					limit47 = parent._l_loc_zumberg.getSize()-1;
					_z = 0 ;
					this.state = 79;
					if (true) break;
				case 15:
					this.state = 80;
					_daten = (String[])(parent._l_loc_zumberg.Get(_z));
					Common.LogImpl("0113311806",""+Common.SmartStringFormatter("",_z)+": "+Common.SmartStringFormatter("",_daten[0])+"",0);
					_m = parent._loc_service._loc2latlon(_daten[0]);
					parent._sql_k.AddNonQueryToBatch("INSERT INTO zumBergTable (zumBerg, lat, lon, Band) VALUES (?,?,?,?)",Common.ArrayToList(new Object[]{_daten[0],_m.Get("b"),_m.Get("l"),_daten[2]}));
					 if (true) break;
				case 16:
					this.state = 17;
					// All queued INSERTs run as one asynchronous job; WaitFor resumes this sub at
					// state 81 when the SQL_K completion event arrives from this same sender.
					_senderfilter = parent._sql_k.ExecNonQueryBatch(ba,"SQL_K");
					Common.WaitFor("sql_k_nonquerycomplete", ba, this, _senderfilter);
					this.state = 81;
					return;
				case 81:
					this.state = 17;
					// The completion event's single boolean argument arrives as result[0].
					_success = (Boolean) result[0];
					Common.LogImpl("0113311815","NonQuery: "+BA.ObjectToString(_success),0);
					 if (true) break;
				case 17:
					//if
					this.state = 72;
					// On failure, state 71 only logs and then jumps to 72, so no page is written
					// and _sumexport gets no counts.
					if (_success) { 
						this.state = 19;
					}else {
						this.state = 71;
					}if (true) break;
					
				case 19:
					this.state = 20;
					if (true) break;
					
				case 20:
					//try
					this.state = 31;
					// From here until state 31, an exception is caught by the handler at the end
					// of resume, which redirects to state 30 instead of rethrowing.
					this.catchState = 30;
					this.state = 22;
					if (true) break;
					
				case 22:
					this.state = 23;
					this.catchState = 30;
					if (true) break;
					
				case 23:
					//if
					this.state = 28;
					// The attached file is looked up in starter's _pfad_service folder; whichever
					// file is used, it is always attached under the alias db2.
					if (Common.File.Exists(parent._starter._pfad_service,"BergePos.db")==Common.False) { 
						this.state = 25;
					}else {
						this.state = 27;
					}if (true) break;
					
				case 25:
					this.state = 28;
					Common.LogImpl("0113311820","Copy BergePos SX",0);
					// The asset copy goes under its own name, BergePos_sx.db, so the existence
					// check above still looks for BergePos.db on the next run.
					Common.File.Copy(Common.File.getDirAssets(),"BergePos_sx.db",parent._starter._pfad_service,"BergePos_sx.db");
					parent._sql_k.ExecNonQuery("ATTACH DATABASE '"+Common.File.Combine(parent._starter._pfad_service,"BergePos_sx.db")+"' AS db2");
					 if (true) break;
				case 27:
					this.state = 28;
					Common.LogImpl("0113311824","BergePos Existiert",0);
					parent._sql_k.ExecNonQuery("ATTACH DATABASE '"+Common.File.Combine(parent._starter._pfad_service,"BergePos.db")+"' AS db2");
					 if (true) break;
				case 28:
					this.state = 31;
					 if (true) break;
					
				case 30:
					//catch
					this.state = 31;
					this.catchState = 0;
					Common.LogImpl("0113311828","Error Datenbank ATTACH",0);
					 if (true) break;
				case 31:
					this.state = 32;
					// Resetting catchState to 0 means that any exception from here on propagates
					// out of resume.
					this.catchState = 0;
					Common.LogImpl("0113311833","\u00dcbertrage vom Berg",0);
					// INSTR(Berg, vomBerg) > 0 matches when the stored reference occurs anywhere
					// inside Berg, and ORDER BY ID DESC LIMIT 1 takes the match with the highest
					// ID. Only the reference rows, stored with an empty Lat, are updated, so the
					// locator rows keep their position; a reference with no match gets NULL.
					_sql_k_query = "UPDATE vomBergTable\n\tSET \n\t\tLat = (SELECT Lat \n\t\t\t\tFROM db2.Berge\n\t\t\t\tWHERE INSTR(Berg, vomBerg) > 0 \n\t\t\t\tORDER BY ID DESC \n\t\t\t\tLIMIT 1),\n\t\tLon = (SELECT Lon \n\t\t\t\tFROM db2.Berge \n\t\t\t\tWHERE INSTR(Berg, vomBerg) > 0 \n\t\t\t\tORDER BY ID DESC \n\t\t\t\tLIMIT 1)\n\tWHERE Lat = ''";
					Common.LogImpl("0113311846",_sql_k_query,0);
					parent._sql_k.ExecNonQuery(_sql_k_query);
					// Pauses 100 ms, returning to the message loop, and resumes at state 82.
					Common.Sleep(ba,this,100);
					this.state = 82;
					return;
				case 82:
					this.state = 32;
					Common.LogImpl("0113311850","\u00dcbertrage zum Berg",0);
					// Same lookup as for vomBergTable, matching zumBerg against Berg.
					_sql_k_query = "UPDATE zumBergTable\n\tSET \n\t\tLat = (SELECT Lat \n\t\t\t\tFROM db2.Berge\n\t\t\t\tWHERE INSTR(Berg, zumBerg) > 0 \n\t\t\t\tORDER BY ID DESC \n\t\t\t\tLIMIT 1),\n\t\tLon = (SELECT Lon \n\t\t\t\tFROM db2.Berge \n\t\t\t\tWHERE INSTR(Berg, zumBerg) > 0 \n\t\t\t\tORDER BY ID DESC \n\t\t\t\tLIMIT 1)\n\tWHERE Lat = ''";
					Common.LogImpl("0113311863",_sql_k_query,0);
					parent._sql_k.ExecNonQuery(_sql_k_query);
					Common.LogImpl("0113311867","Abfrage Eintr\u00e4ge ohne Lat/Lon",0);
					// A name is listed only when both lat and lon are NULL or empty; GROUP BY
					// merges duplicates, so a name missing in both tables appears once.
					_sql_k_query = "SELECT Name\n\tFROM (\n\t    Select vomBerg As Name\n\t    FROM vomBergTable\n\t    WHERE (Lat Is Null Or Lat = '') AND (Lon IS NULL OR Lon = '')\n\tUNION ALL\n\t    Select zumBerg As Name\n\t    FROM zumBergTable\n\t    WHERE (Lat Is Null Or Lat = '') AND (Lon IS NULL OR Lon = '')\n\t)\n\tGROUP BY Name";
					_missinglist = new List();
					_missinglist.Initialize();
					parent._cur = parent._sql_k.ExecQuery(_sql_k_query);
					 if (true) break;
				case 32:
					//do while
					this.state = 35;
					// Cursor loops run as two states: 32 tests NextRow and 34 reads a row and
					// returns to 32 until no row is left.
					if (parent._cur.NextRow()) { 
						this.state = 34;
					}if (true) break;
					
				case 34:
					this.state = 32;
					_missinglist.Add(parent._cur.GetString2(0));
					Common.LogImpl("0113311884",parent._cur.GetString2(0),0);
					 if (true) break;
					
				case 35:
					this.state = 36;
					parent._cur.Close();
					Common.LogImpl("0113311887","Hohle Daten und lasse in DB Schreiben",0);
					// With no reference missing nothing is fetched and _success keeps its value.
					// Otherwise karte is passed as the target that will receive refliste_2_db_fin,
					// and its result overwrites _success, which is handed to ExportKarte_Fin.
					if (_missinglist.getSize()==0) { 
						this.state = 88;
						if (true) break;
					}
					parent._get_gma_refs._refliste_2_db(karte.getObject(),_missinglist);
					Common.LogImpl("0113311889","Warte auf Finish",0);
					Common.WaitFor("refliste_2_db_fin", ba, this, null);
					this.state = 83;
					return;
				case 83:
					this.state = 88;
					_success = (Boolean) result[0];
					Common.LogImpl("0113311891","Done",0);
					 if (true) break;
				case 88:
					this.state = 36;
					Common.LogImpl("0113311893","Abfrage B\u00e4nder",0);
					// Only bands containing the letter m are kept, and SQLite's LIKE ignores ASCII
					// case, so "20m" and "2M" both pass while a band without m gets no map layer;
					// UNION removes duplicates across the two tables.
					_sql_k_query = "SELECT DISTINCT Band FROM vomBergTable WHERE Band LIKE '%m%'\n\tUNION\n\tSelect DISTINCT Band FROM zumBergTable WHERE Band LIKE '%m%'";
					_baenderliste = new List();
					_baenderliste.Initialize();
					parent._cur = parent._sql_k.ExecQuery(_sql_k_query);
					 if (true) break;
				case 36:
					//do while
					this.state = 39;
					if (parent._cur.NextRow()) { 
						this.state = 38;
					}if (true) break;
					
				case 38:
					this.state = 36;
					_baenderliste.Add(parent._cur.GetString2(0));
					 if (true) break;
					
				case 39:
					this.state = 40;
					parent._cur.Close();
					parent._txt_out_akt.Initialize();
					parent._txt_out_wrk.Initialize();
					Common.LogImpl("0113311910","vom Berg....",0);
					Common.LogImpl("0113311911","Schreibe Aktivierte",0);
					// ExecQuerySingleResult returns text, so a count such as "3" is parsed through
					// Double to 3.0 and then cast to 3; locator rows also count, because their
					// locator sits in the vomBerg column.
					parent._berge_akt = (int)(Double.parseDouble(parent._sql_k.ExecQuerySingleResult("SELECT COUNT(DISTINCT vomBerg) FROM vomBergTable WHERE vomBerg <> '';")));
					Common.LogImpl("0113311914","Count Akt: "+Common.SmartStringFormatter("",parent._berge_akt)+"",0);
					 if (true) break;
				case 40:
					//if
					this.state = 51;
					// With no activated entries, the whole page build is skipped and execution
					// continues at state 51.
					if (parent._berge_akt>0) { 
						this.state = 42;
					}if (true) break;
					
				case 42:
					this.state = 43;
					// The page is the head template, then a bandData object literal, then the body
					// template appended at state 50.
					parent._txt_out_akt.Append(parent._starter._karte_html_leaflet_head).Append("\n").Append("\n");
					parent._txt_out_akt.Append("  const bandData = {");
					if (true) break;
					
				case 43:
					//for
					this.state = 50;
					step84 = 1;
					// Uses the same band list as the worked page, so both pages get one key per
					// band even where a band has no rows.
					limit84 = _baenderliste.getSize()-1;
					_b = 0 ;
					this.state = 84;
					if (true) break;
				case 45:
					this.state = 46;
					_band = BA.ObjectToString(_baenderliste.Get(_b));
					// Emits a key such as "20m": [ with the band escaped for a double-quoted
					// JavaScript string.
					parent._txt_out_akt.Append("\""+_jsstring(Common.SmartStringFormatter("",_band))+"\": [");
					// The band value itself is the LIKE pattern, so without wildcards it matches
					// its own text case-insensitively; GROUP BY vomBerg yields one marker per name
					// per band.
					parent._cur = parent._sql_k.ExecQuery2("SELECT vomBerg, lat, lon, Band FROM vomBergTable WHERE Band LIKE ? GROUP BY vomBerg",Common.ArrayToList(new Object[]{_band}));
					 if (true) break;
				case 46:
					//do while
					this.state = 49;
					if (parent._cur.NextRow()) { 
						this.state = 48;
					}if (true) break;
					
				case 48:
					this.state = 46;
					// lat and lon are written without quotes as JavaScript numbers; only the name
					// is quoted and escaped.
					parent._txt_out_akt.Append("{lat: "+Common.SmartStringFormatter("",parent._cur.GetString2(1))+", lon:"+Common.SmartStringFormatter("",parent._cur.GetString2(2))+" , name:\""+_jsstring(Common.SmartStringFormatter("",parent._cur.GetString2(0)))+"\"},");
					 if (true) break;
					
				case 49:
					this.state = 85;
					parent._cur.Close();
					// Each entry and each band array ends with a comma, which JavaScript array and
					// object literals accept.
					parent._txt_out_akt.Append("],").Append("\n");
					if (true) break;
					
				case 50:
					this.state = 51;
					parent._txt_out_akt.Append("  };");
					parent._txt_out_akt.Append(parent._starter._karte_html_leaflet);
					// avg() runs over every row of the table, including those whose band was
					// filtered out above: rows at 47.1 and 47.3 centre the map at 47.2.
					_avglatvom = parent._sql_k.ExecQuerySingleResult("SELECT avg(lat) FROM vomBergTable");
					_avglonvom = parent._sql_k.ExecQuerySingleResult("SELECT avg(lon) FROM vomBergTable");
					// String.replace is literal, so if the template does not contain exactly this
					// placeholder text, the page keeps the template's own centre.
					_strtowrite = parent._txt_out_akt.ToString().replace("const centralCoord = [50.0, 10.0];","const centralCoord = ["+Common.SmartStringFormatter("",_avglatvom)+", "+Common.SmartStringFormatter("",_avglonvom)+"];");
					// The two further replacements hide the lines checkbox heading and remove the
					// central marker statement from the page.
					_strtowrite = _strtowrite.replace("<h3><input Type=\"checkbox\" id=\"toggleLines\" checked> Linien anzeigen</h3>","<h3 style=\"display: none;\"><input Type=\"checkbox\" id=\"toggleLines\" > Linien anzeigen</h3>");
					_strtowrite = _strtowrite.replace("const centralMarker = L.marker(centralCoord, { icon: centralIcon }).addTo(map);","");
					Common.LogImpl("0113311943","Schreibe nach: "+Common.SmartStringFormatter("",parent._ordner)+"",0);
					// Opening with append False replaces any existing file of the same name.
					parent._writer.Initialize(Common.File.OpenOutput(parent._ordner,"Summits_Activated_"+Common.SmartStringFormatter("",parent._nameadd)+".htm",anywheresoftware.b4a.keywords.Common.False).getObject());
					parent._writer.Write(_strtowrite);
					parent._writer.Close();
					parent._expfiles.Add("Summits_Activated_"+Common.SmartStringFormatter("",parent._nameadd)+".htm");
					 if (true) break;
				case 51:
					this.state = 52;
					// Stored even when the count is 0, so success always leaves an "Akt" entry.
					parent._sumexport.Put("Akt",parent._berge_akt);
					Common.LogImpl("0113311953","Schreibe Gearbeitete",0);
					parent._berge_wrk = (int)(Double.parseDouble(parent._sql_k.ExecQuerySingleResult("SELECT COUNT(DISTINCT zumBerg) FROM zumBergTable WHERE zumBerg <> '';")));
					Common.LogImpl("0113311956","Count Work: "+Common.SmartStringFormatter("",parent._berge_wrk)+"",0);
					 if (true) break;
				case 52:
					//if
					this.state = 69;
					if (parent._berge_wrk>0) { 
						this.state = 54;
					}if (true) break;
					
				case 54:
					this.state = 55;
					parent._txt_out_wrk.Append(parent._starter._karte_html_leaflet_head).Append("\n").Append("\n");
					parent._txt_out_wrk.Append("  const bandData = {");
					if (true) break;
					
				case 55:
					//for
					this.state = 62;
					step114 = 1;
					limit114 = _baenderliste.getSize()-1;
					_b = 0 ;
					this.state = 86;
					if (true) break;
				case 57:
					this.state = 58;
					_band = BA.ObjectToString(_baenderliste.Get(_b));
					parent._txt_out_wrk.Append("\""+_jsstring(Common.SmartStringFormatter("",_band))+"\": [");
					parent._cur = parent._sql_k.ExecQuery2("SELECT zumBerg, lat, lon, Band FROM zumBergTable WHERE Band LIKE ? GROUP BY zumBerg",Common.ArrayToList(new Object[]{_band}));
					 if (true) break;
				case 58:
					//do while
					this.state = 61;
					if (parent._cur.NextRow()) { 
						this.state = 60;
					}if (true) break;
					
				case 60:
					this.state = 58;
					parent._txt_out_wrk.Append("{lat: "+Common.SmartStringFormatter("",parent._cur.GetString2(1))+", lon:"+Common.SmartStringFormatter("",parent._cur.GetString2(2))+" , name:\""+_jsstring(Common.SmartStringFormatter("",parent._cur.GetString2(0)))+"\"},");
					 if (true) break;
					
				case 61:
					this.state = 87;
					parent._cur.Close();
					parent._txt_out_wrk.Append("],").Append("\n");
					if (true) break;
					
				case 62:
					this.state = 63;
					parent._txt_out_wrk.Append("  };");
					parent._txt_out_wrk.Append(parent._starter._karte_html_leaflet);
					if (true) break;
					
				case 63:
					//if
					this.state = 68;
					// The choice depends on the activated count, not on _berge_wrk: with exactly
					// one activated entry, the worked page is centred on that entry's position.
					if (parent._berge_akt!=1) { 
						this.state = 65;
					}else {
						this.state = 67;
					}if (true) break;
					
				case 65:
					this.state = 68;
					_avglatzum = parent._sql_k.ExecQuerySingleResult("SELECT avg(lat) FROM zumBergTable");
					_avglonzum = parent._sql_k.ExecQuerySingleResult("SELECT avg(lon) FROM zumBergTable");
					_strtowrite = parent._txt_out_wrk.ToString().replace("const centralCoord = [50.0, 10.0];","const centralCoord = ["+Common.SmartStringFormatter("",_avglatzum)+", "+Common.SmartStringFormatter("",_avglonzum)+"];");
					_strtowrite = _strtowrite.replace("<h3><input Type=\"checkbox\" id=\"toggleLines\" checked> Linien anzeigen</h3>","<h3 style=\"display: none;\"><input Type=\"checkbox\" id=\"toggleLines\" > Linien anzeigen</h3>");
					_strtowrite = _strtowrite.replace("const centralMarker = L.marker(centralCoord, { icon: centralIcon }).addTo(map);","");
					 if (true) break;
				case 67:
					// exactly one activated summit: centre the map on its position
					this.state = 68;
					// With one distinct non-empty vomBerg, GROUP BY yields a single row, and its
					// lat and lon become the centre.
					_avglatzum = parent._sql_k.ExecQuerySingleResult("SELECT lat FROM vomBergTable WHERE vomBerg <>'' GROUP BY vomBerg");
					_avglonzum = parent._sql_k.ExecQuerySingleResult("SELECT lon FROM vomBergTable WHERE vomBerg <>'' GROUP BY vomBerg");
					// Only the centre is replaced on this path, so the lines heading and the
					// central marker statement stay in the page.
					_strtowrite = parent._txt_out_wrk.ToString().replace("const centralCoord = [50.0, 10.0];","const centralCoord = ["+Common.SmartStringFormatter("",_avglatzum)+", "+Common.SmartStringFormatter("",_avglonzum)+"];");
					 if (true) break;
				case 68:
					this.state = 69;
					Common.LogImpl("0113311993","Schreibe nach: "+Common.SmartStringFormatter("",parent._ordner)+"",0);
					parent._writer.Initialize(Common.File.OpenOutput(parent._ordner,"Summits_Worked_"+Common.SmartStringFormatter("",parent._nameadd)+".htm",anywheresoftware.b4a.keywords.Common.False).getObject());
					parent._writer.Write(_strtowrite);
					parent._writer.Close();
					parent._expfiles.Add("Summits_Worked_"+Common.SmartStringFormatter("",parent._nameadd)+".htm");
					 if (true) break;
				case 69:
					this.state = 72;
					parent._sumexport.Put("Wrk",parent._berge_wrk);
					Common.LogImpl("0113312006","Karte, Sucess True",0);
					 if (true) break;
				case 71:
					this.state = 72;
					Common.LogImpl("0113312008","Karte, Sucess False",0);
					 if (true) break;
				case 72:
					this.state = -1;
					// Both the success and failure paths end here, so the temporary database is
					// closed exactly once per run that reaches state 72.
					parent._sql_k.Close();
					// Reports the outcome by calling ExportKarte_Fin with _success on the page
					// that b4xpages returns for "Export Page".
					Common.CallSubNew2(ba,parent._b4xpages._getpage("Export Page"),"ExportKarte_Fin",_success);
					if (true) break;
					
				case 73:
					this.state = 4;
					// Loop test for the first for loop: state 3 runs the body, state 74 adds the
					// step and returns here, and once _z passes the limit, state 4 continues.
					if ((step29 > 0 && _z <= limit29) || (step29 < 0 && _z >= limit29)) this.state = 3;
					if (true) break;
				case 74:
					this.state = 73;
					_z = _z + step29 ;
					if (true) break;
				case 75:
					this.state = 8;
					if ((step35 > 0 && _z <= limit35) || (step35 < 0 && _z >= limit35)) this.state = 7;
					if (true) break;
				case 76:
					this.state = 75;
					_z = _z + step35 ;
					if (true) break;
				case 77:
					this.state = 12;
					if ((step41 > 0 && _z <= limit41) || (step41 < 0 && _z >= limit41)) this.state = 11;
					if (true) break;
				case 78:
					this.state = 77;
					_z = _z + step41 ;
					if (true) break;
				case 79:
					this.state = 16;
					if ((step47 > 0 && _z <= limit47) || (step47 < 0 && _z >= limit47)) this.state = 15;
					if (true) break;
				case 80:
					this.state = 79;
					_z = _z + step47 ;
					if (true) break;
				case 84:
					this.state = 50;
					if ((step84 > 0 && _b <= limit84) || (step84 < 0 && _b >= limit84)) this.state = 45;
					if (true) break;
				case 85:
					this.state = 84;
					_b = _b + step84 ;
					if (true) break;
				case 86:
					this.state = 62;
					if ((step114 > 0 && _b <= limit114) || (step114 < 0 && _b >= limit114)) this.state = 57;
					if (true) break;
				case 87:
					this.state = 86;
					_b = _b + step114 ;
					if (true) break;
				}
			} 
			catch (Exception e) {
				// When catchState is 0 the error leaves resume; otherwise it is recorded with
				// setLastException and the loop resumes at the catch state.
				if (catchState == 0) throw e;
				else {state = catchState; ba.setLastException(e);}
			}
		}
		}
	}
public static void  _service_start() throws Exception{
// parent is null, and each parent._x access reads a static field, which Java resolves by declared
// type without needing an instance; resume starts at state 0 with no result.
new ResumableSub_Service_Start(null).resume(ba, null);
}
/**
 * Empty body; the completion value reaches the waiting resumable sub as result[0] at state 81.
 */
public static void  _sql_k_nonquerycomplete(boolean _success) throws Exception{
}
/**
 * Escapes text for a double-quoted JavaScript string inside HTML: backslash, both quote marks, CR
 * and LF get backslash escapes, so a name such as X"Y becomes X\"Y; null gives "".
 */
private static String _jsstring(String _s) {
if (_s == null) return "";
StringBuilder _sb = new StringBuilder(_s.length());
for (char _c : _s.toCharArray()) {
switch (_c) {
case '\\': _sb.append("\\\\"); break;
case '"': _sb.append("\\\""); break;
case '\'': _sb.append("\\'"); break;
case '\n': _sb.append("\\n"); break;
case '\r': _sb.append("\\r"); break;
default:
if (_c < 0x20 || _c == '<' || _c == '>' || _c == '&' || _c == '\u2028' || _c == '\u2029') _sb.append(String.format("\\u%04x", (int) _c));
else _sb.append(_c);
}
}
return _sb.toString();
}
/**
 * Empty body; the value sent with this event is read as result[0] at state 83 of the resumable
 * sub.
 */
public static void  _refliste_2_db_fin(boolean _success) throws Exception{
}
/**
 * Expects "vomBerg" or "zumBerg", since _richtung is pasted into the SQL as a column name; returns
 * a map whose "Liste" holds reference rows and whose "Locator" holds locator rows, both built from
 * every file in _listedatein.
 */
public static Map  _getdaten(String _richtung) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m_back = null;
anywheresoftware.b4a.objects.collections.List _liste = null;
anywheresoftware.b4a.objects.collections.List _l_loc = null;
int _z = 0;
String _ref = "";
String _refkarte = "";
String[] _dats = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _txt = null;
String _master = "";
anywheresoftware.b4a.keywords.Common.LogImpl("0113377281","GetDaten",0);
_txt = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_liste = new anywheresoftware.b4a.objects.collections.List();
_l_loc = new anywheresoftware.b4a.objects.collections.List();
_m_back = new anywheresoftware.b4a.objects.collections.Map();
_txt.Initialize();
_liste.Initialize();
_l_loc.Initialize();
_m_back.Initialize();
// A row qualifies when the direction column is non-empty or the comment contains GRIDSQUARE:6> in
// any letter case.
_txt.Append("SELECT "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_richtung)+", Kommentar, Band FROM log WHERE ("+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_richtung)+"<>'' OR (Kommentar Is NOT Null AND UPPER(Kommentar) LIKE '%GRIDSQUARE:6>%'))");
if ((_filter).equals("") == false) { 
_txt.Append(" AND "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_filter)+" ");};
// Grouping by all three selected columns drops rows that repeat the same value, comment and band.
_txt.Append(" GROUP BY "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_richtung)+", Kommentar, Band");
anywheresoftware.b4a.keywords.Common.LogImpl("0113377298","Query: "+_txt.ToString(),0);
{
final int step30 = 1;
// Indexes 0 to size-1 of the map's values; an empty map runs no iteration and returns two empty
// lists.
final int limit30 = _listedatein.getSize()-1;
_z = 0 ;
for (;_z <= limit30 ;_z = _z + step30 ) {
// each entry holds folder and file name of a log database
_dats = (String[])(_listedatein.GetValueAt(_z));
anywheresoftware.b4a.keywords.Common.LogImpl("0113377302","Get Daten From: "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_dats[0])+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_dats[1])+"",0);
// Opens an existing file without creating it, and the connection is closed again at the end of
// each iteration.
_sql_k.InitializeSQLite(_dats[0],_dats[1],anywheresoftware.b4a.keywords.Common.False);
_cur = _sql_k.ExecQuery(_txt.ToString());
while (_cur.NextRow()) {
// A new array for each row, so rows already added to a list are not overwritten; _dats loses its
// folder/file pair here, which this iteration no longer needs.
_dats = new String[3];
java.util.Arrays.fill(_dats,"");
_ref = _cur.GetString2(0);
_dats[1] = _cur.GetString2(1);
_dats[2] = _cur.GetString2(2);
_refkarte = _servicemodul._ext_ref_f_karte(_ref);
if ((_refkarte).equals("") == false) { 
// Only extracted references are upper-cased; locators keep the case returned by servicemodul.
_dats[0] = _refkarte.toUpperCase();
anywheresoftware.b4a.keywords.Common.LogImpl("0113377315","Add Ref: "+_dats[0]+","+BA.ObjectToString(_dats),0);
_liste.Add(_dats);
 }else {
// no reference found: fall back to the locator
anywheresoftware.b4a.keywords.Common.LogImpl("0113377318","Bei "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_ref)+" keine Referenz extrahieren k\u00f6nnen",0);
_master = "";
// For vomBerg the own locator is read from the comment; for zumBerg the locator is derived from
// the raw value in the direction column, else it is the comment's GRIDSQUARE.
if ((_richtung).equals("vomBerg")) { 
_master = _servicemodul._getmylocator(_dats[1]);
anywheresoftware.b4a.keywords.Common.LogImpl("0113377322","Add Locator, von, "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_dats[1])+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_master)+"",0);
 }else if((_richtung).equals("zumBerg")) { 
_master = _servicemodul._getlocator(_ref);
if ((_master).equals("")) { 
_master = BA.ObjectToString(_servicemodul._trennadif(_dats[1]).GetDefault("gridsquare","")).trim();};
anywheresoftware.b4a.keywords.Common.LogImpl("0113377325","Add Locator, zum, "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_dats[1])+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_master)+"",0);
 };
// A row that yields neither a reference nor a locator is added to neither list.
if ((_master).equals("") == false) { 
_dats[0] = _master;
_l_loc.Add(_dats);};
 }
;
 }
;
_cur.Close();
_sql_k.Close();
 }
};
// Raw java.util.List objects are stored, which the service start wraps again with
// ConvertToWrapper.
_m_back.Put("Liste",_liste.getObject());
_m_back.Put("Locator",_l_loc.getObject());
anywheresoftware.b4a.keywords.Common.LogImpl("0113377341","Size: "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_liste.getSize())+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_l_loc.getSize())+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_m_back.getSize())+"",0);
return _m_back;
}
/**
 * Returns one String[] {"lat, lon", lat, lon} for every distinct log comment that carries both
 * mylat and mylon, scanning each file in _listedatein in turn.
 */
public static anywheresoftware.b4a.objects.collections.List  _getposfromfile() throws Exception{
anywheresoftware.b4a.objects.collections.List _l_return = null;
int _z = 0;
String _qry = "";
String[] _dats = null;
anywheresoftware.b4a.objects.collections.Map _meintrag = null;
anywheresoftware.b4a.keywords.Common.LogImpl("0113442817","GetPosFromFile",0);
_l_return = new anywheresoftware.b4a.objects.collections.List();
_l_return.Initialize();
{
final int step8 = 1;
final int limit8 = _listedatein.getSize()-1;
_z = 0 ;
for (;_z <= limit8 ;_z = _z + step8 ) {
_dats = (String[])(_listedatein.GetValueAt(_z));
_sql_k.InitializeSQLite(_dats[0],_dats[1],anywheresoftware.b4a.keywords.Common.False);
// Lower-casing makes the <mylat: match case-insensitive; GROUP BY Kommentar drops repeated
// comments before parsing.
_qry = "SELECT Kommentar FROM log WHERE LOWER(Kommentar) LIKE '%<mylat:%' GROUP BY Kommentar";
_cur = _sql_k.ExecQuery(_qry);
while (_cur.NextRow()) {
_meintrag = _servicemodul._trennadif(_cur.GetString2(0));
// A comment that mentions mylat but parses without both keys is skipped.
if (_meintrag.ContainsKey("mylat") && _meintrag.ContainsKey("mylon")) { 
// "lat, lon", lat, lon
String[] _mypos = new String[]{""+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_meintrag.Get("mylat"))+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_meintrag.Get("mylon"))+"",BA.ObjectToString(_meintrag.Get("mylat")),BA.ObjectToString(_meintrag.Get("mylon"))};
_l_return.Add(_mypos);
 };
 }
;
_cur.Close();
_sql_k.Close();
 }
};
return _l_return;
}
/**
 * _farbe selects the icon suffix: "gruen" 0, "rot" 1, "gelb" 2, "blau" 3, and anything else 4,
 * producing icon0 to icon4. Each item is {title, lat, lon, optional description}.
 */
public static String  _writemain(anywheresoftware.b4a.objects.collections.List _mainlist,String _farbe) throws Exception{
String _color = "";
String _text = "";
anywheresoftware.b4a.keywords.StringBuilderWrapper _result = null;
int _mx = 0;
String _pointname = "";
String[] _singleitem = null;
anywheresoftware.b4a.keywords.Common.LogImpl("0113508353","WriteMain",0);
switch (anywheresoftware.b4a.BA.switchObjectToInt(_farbe,"gruen","rot","gelb","blau")) {
case 0:
_color = BA.NumberToString(0);
 break;
case 1:
_color = BA.NumberToString(1);
 break;
case 2:
_color = BA.NumberToString(2);
 break;
case 3:
_color = BA.NumberToString(3);
 break;
default:
_color = BA.NumberToString(4);
 break;
}
;
// An empty list returns an empty string.
_result = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_result.Initialize();
{
final int step15 = 1;
final int limit15 = _mainlist.getSize()-1;
_mx = 0 ;
for (;_mx <= limit15 ;_mx = _mx + step15 ) {
// Items need at least indexes 0 to 2; a fourth element becomes the description, otherwise the
// description is "".
_singleitem = (String[])(_mainlist.Get(_mx));
_text = "";
if (_singleitem.length>=4) { 
_text = _singleitem[3];};
// Every item reuses the same variable names; JavaScript allows var redeclaration, and each feature
// is added to VectorLayer before the names are reassigned.
_pointname = "TestPoint1";
// The point is built as (lon, lat) from indexes 2 and 1 and transformed from PROJECTION_4326 to
// PROJECTION_MERC; title and description are escaped by _jsstring.
_result.Append("    var "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_pointname)+" = new OpenLayers.Geometry.Point("+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_singleitem[2])+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_singleitem[1])+").transform(PROJECTION_4326, PROJECTION_MERC);\n    var "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_pointname)+"_Attributes = {title: \""+_jsstring(anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_singleitem[0]))+"\", description: \""+_jsstring(anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_text))+"\"};\n\tvar "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_pointname)+"_Feature = new OpenLayers.Feature.Vector("+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_pointname)+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_pointname)+"_Attributes,icon"+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_color)+");\n    VectorLayer.addFeatures("+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_pointname)+"_Feature);").Append("\n");
_result.Append("\n");
 }
};
return _result.ToString();
}
}
