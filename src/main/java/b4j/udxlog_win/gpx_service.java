/*
 * Fetches or reads a GPX file, turns its waypoints into rows of the SQLite table Berge and into a
 * name-to-locator map, and then reports the outcome to a page. _service_start picks the path from
 * _dowhat: "Download" hands _gpx_target_neu to get_gma_refs, and "Parse" parses
 * _parsfile_pfad/_parsfile_datei. StartDownload fetches _gpx_target into a temp file and then
 * calls the same parser. All steps share static state: the SQL handle _sql_g_in, the counters, and
 * _gpx_prog_txt, which a one-second timer copies into the progress dialog. _process_globals must
 * run before _service_create and before any parse, because it creates the timer and SQL objects
 * the others use.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.SQL;

import b4j.example.cssutils;
import b4j.example.dateutils;

//Service
public class gpx_service{

	public static gpx_service mostCurrent = new gpx_service();
    /**
     * Event names given as strings below ("timer_dl", "SQL", "jobdone") are resolved through this
     * BA against the subs registered on the next line.
     */
    public static BA ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.gpx_service", null);
    static {
        ba.loadHtSubs(gpx_service.class);
        // inside the shell the module announces itself and raises its create event
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "b4j.udxlog_win.gpx_service", ba);
        }
    }
    public static Common __c = null;
    /**
     * Created in _process_globals and set to 1000 ms in _service_create, but it only ticks after
     * _starttimer enables it.
     */
    public static Timer _timer_dl = null;
    public static String _parsfile_pfad = "";
    public static String _parsfile_datei = "";
    /**
     * Only "Download" and "Parse" lead anywhere in _service_start; any other value makes the start
     * do nothing.
     */
    public static String _dowhat = "";
    public static long _gpx_count = 0L;
    /**
     * Counts rows since the last progress update and is reset every 10 rows; _gpx_count keeps the
     * running total.
     */
    public static long _gpx_count_tmp = 0L;
    /**
     * One shared connection: ParseGPXFile opens or creates it and closes it only at the end of a
     * successful parse.
     */
    public static SQL _sql_g_in = null;
    public static String _query_gpx = "";
    public static String _gpx_target = "";
    public static String _gpx_target_neu = "";
    /**
     * Progress text read by _timer_dl_tick; when empty the tick shows "Download File", and it is
     * set to "-" after a finished parse.
     */
    public static String _gpx_prog_txt = "";
    /**
     * Last text sent to the dialog, so a tick repeats no update.
     */
    public static String _msg_txt_old = "";
    public static cssutils _cssutils = null;
    public static dateutils _dateutils = null;
    public static main _main = null;
    public static servicemodul _servicemodul = null;
    public static dbutils _dbutils = null;
    public static service_zusatz_info _service_zusatz_info = null;
    public static comaputilities _comaputilities = null;
    public static dxcc_modul _dxcc_modul = null;
    public static eqsl_upload _eqsl_upload = null;
    public static get_gma_refs _get_gma_refs = null;
    public static gpx_modul _gpx_modul = null;
    public static karte _karte = null;
    public static loc_service _loc_service = null;
    public static logcheck _logcheck = null;
    public static merge_service _merge_service = null;
    public static setup _setup = null;
    public static starter _starter = null;
    public static b4xcollections _b4xcollections = null;
    public static b4xpages _b4xpages = null;
    public static httputils2service _httputils2service = null;
    public static xuiviewsutils _xuiviewsutils = null;
  public static Class<?> getObject() {
    return gpx_service.class;
  }

/**
 * Stopping the timer freezes the dialog text at its last value.
 */
public static String  _endtimer() throws Exception{
_timer_dl.setEnabled(__c.False);
return "";
}
/**
 * Downloads nothing itself: it shows the connect text and passes _gpx_target_neu on to
 * get_gma_refs._getdatendb.
 */
public static String  _get_data_from_db() throws Exception{
__c.LogImpl("0113115137","Get Data from DB",0);
_servicemodul._progdiagalt_change(_main._loc._localize("txt_connect_DB"),_main._setuppage._root);
_get_gma_refs._getdatendb(_gpx_target_neu);
return "";
}
public static void  _parsegpxfile(String _gpx_pfad,String _gpx_file) throws Exception{
// resume runs synchronously up to the first WaitFor or Sleep, then control returns to the caller
// and the rest continues when that event fires.
ResumableSub_ParseGPXFile rsub = new ResumableSub_ParseGPXFile(null,_gpx_pfad,_gpx_file);
rsub.resume(ba, null);
}
/**
 * Each case is one step of ParseGPXFile; state picks the next step and catchState picks the case
 * that handles an exception in a try block.
 */
public static class ResumableSub_ParseGPXFile extends BA.ResumableSub {
public ResumableSub_ParseGPXFile(b4j.udxlog_win.gpx_service parent,String _gpx_pfad,String _gpx_file) {
this.parent = parent;
this._gpx_pfad = _gpx_pfad;
this._gpx_file = _gpx_file;
}
b4j.udxlog_win.gpx_service parent;
String _gpx_pfad;
String _gpx_file;
String _tmperr = "";
long _varmesstime = 0L;
xml2map _xm = null;
boolean _fehler = false;
anywheresoftware.b4a.objects.collections.Map _parseddata = null;
String _lon = "";
String _lat = "";
String _name = "";
String _cmt = "";
String _ele = "";
anywheresoftware.b4a.objects.collections.Map _gpx = null;
anywheresoftware.b4a.objects.collections.List _wpt = null;
anywheresoftware.b4a.objects.collections.Map _colwpt = null;
anywheresoftware.b4a.objects.collections.Map _attributes = null;
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _matcher1 = null;
String _loc = "";
anywheresoftware.b4a.objects.collections.Map _loc_m = null;
long _varmesstimediff = 0L;
long _varmessende = 0L;
Object _senderfilter = null;
boolean _success = false;
anywheresoftware.b4a.BA.IterableList group15;
int index15;
int groupLen15;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
__c.LogImpl("0113180673","GPX Service ParseGPXFile",0);
_tmperr = "";
_servicemodul._progdiagalt_change(_main._loc._localize("txt_GPX_Verarbeite"),_main._setuppage._root);
if (true) break;

case 1:
//if
this.state = 12;
// A missing BergePos.db is created together with an empty Berge table; an existing file is only
// opened if the handle is not already open.
if (__c.Not(__c.File.Exists(_starter._pfad_service,"BergePos.db"))) { 
this.state = 3;
}else {
this.state = 5;
}if (true) break;

case 3:
this.state = 12;
__c.LogImpl("0113180681","Datei wird angelegt (BergePos.db)",0);
_sql_g_in.InitializeSQLite(_starter._pfad_service,"BergePos.db",__c.True);
_query_gpx = "CREATE TABLE Berge (id INTEGER PRIMARY KEY, Berg TEXT, Lat TEXT, Lon TEXT, Cmt TEXT, Loc Text, Ele Text)";
_sql_g_in.ExecNonQuery(_query_gpx);
 if (true) break;

case 5:
this.state = 6;
__c.LogImpl("0113180686","Datei wird geöffnet",0);
 if (true) break;

case 6:
//if
this.state = 11;
if (_sql_g_in.IsInitialized()==__c.False) { 
this.state = 8;
}if (true) break;

case 8:
this.state = 11;
_sql_g_in.InitializeSQLite(_starter._pfad_service,"BergePos.db",__c.True);
 if (true) break;

case 11:
this.state = 12;
;
 if (true) break;

case 12:
this.state = 13;
// The counters restart for every parse, so the first progress text appears after row 10 of this
// file.
_gpx_count = 0;
_gpx_count_tmp = 0;
_varmesstime = __c.DateTime.getNow();
__c.LogImpl("0113180694","StartTime: "+BA.NumberToString(_varmesstime),0);
_xm = new xml2map();
_xm._initialize(ba);
_fehler = __c.False;
 if (true) break;

case 13:
//try
this.state = 18;
this.catchState = 17;
this.state = 15;
if (true) break;

case 15:
this.state = 18;
this.catchState = 17;
// The whole file is read into nested maps; any exception sends control to case 17 through
// catchState.
_parseddata = _xm._parse2(__c.File.OpenInput(_gpx_pfad,_gpx_file));
_fehler = __c.False;
 if (true) break;

case 17:
this.state = 18;
this.catchState = 0;
_fehler = __c.True;
__c.LogImpl("0113180706","Fehler bei Parsing",0);
// The exception text is kept so that case 60 can pass it to the page as the error.
_tmperr = BA.ObjectToString(__c.LastException(ba));
__c.LogImpl("0113180708",_tmperr,0);
 if (true) break;

case 18:
//if
this.state = 61;
this.catchState = 0;
if (_fehler==__c.False) { 
this.state = 20;
}else {
this.state = 60;
}if (true) break;

case 20:
this.state = 21;
__c.LogImpl("0113180712","Parsen Finish",0);
_lon = "";
_lat = "";
_name = "";
_cmt = "";
_ele = "";
// catchState is 0 from here on, so a file without a "gpx" root or a "wpt" list makes the exception
// leave resume.
_gpx = anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (Map.MyMap)(_parseddata.Get("gpx")));
_wpt = anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_gpx.Get("wpt")));
 if (true) break;

case 21:
//for
this.state = 52;
_colwpt = new anywheresoftware.b4a.objects.collections.Map();
group15 = _wpt;
index15 = 0;
groupLen15 = group15.getSize();
this.state = 62;
if (true) break;

case 23:
this.state = 24;
// lon and lat come from the waypoint's XML attributes, while name, cmt and ele are child elements.
_attributes = anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (Map.MyMap)(_colwpt.Get("Attributes")));
_lon = BA.ObjectToString(_attributes.Get("lon"));
_lat = BA.ObjectToString(_attributes.Get("lat"));
_name = BA.ObjectToString(_colwpt.Get("name"));
_cmt = BA.ObjectToString(_colwpt.Get("cmt"));
_ele = BA.ObjectToString(_colwpt.Get("ele"));
_loc = "";
// a Maidenhead locator (e.g. AB12CD) inside the comment
_matcher1 = __c.Regex.Matcher("[A-Z]{2}\\d{2}[A-Z]{2}",_cmt);
 if (true) break;

case 24:
//do
this.state = 27;
// The loop keeps the last match, so a comment holding two locators stores the second one.
if (_matcher1.Find()==__c.True) { 
this.state = 26;
}if (true) break;

case 26:
this.state = 24;
_loc = _matcher1.getMatch();
 if (true) break;

case 27:
//if
this.state = 30;
if (_loc.equals("")) { 
this.state = 29;
}if (true) break;

case 29:
this.state = 30;
// Runs only when the comment has no locator; parseDouble throws on an empty or non-numeric
// lat/lon, and with catchState 0 that ends the parse.
_loc_m = _loc_service._latlon2loc(Double.parseDouble(_lat),Double.parseDouble(_lon));
_loc = BA.ObjectToString(_loc_m.Get("norm"));
 if (true) break;

case 30:
//if
this.state = 35;
if (_loc.equals("")==__c.False) { 
this.state = 32;
}if (true) break;

case 32:
this.state = 35;
// Keyed by waypoint name, so a name that occurs twice keeps the locator of its later entry.
_starter._liste_gma.Put(_name,_loc);
 if (true) break;

case 35:
this.state = 36;
;
if (true) break;

case 36:
//try
this.state = 47;
this.catchState = 46;
this.state = 38;
if (true) break;

case 38:
this.state = 39;
this.catchState = 46;
if (true) break;

case 39:
//if
this.state = 44;
// Elevations of 1 or less are stored as empty: "0" gives "", while "1.5" is kept; a non-number
// such as "" throws and is handled by case 46.
if (Double.parseDouble(_ele)<=1) { 
this.state = 41;
}if (true) break;

case 41:
this.state = 44;
_ele = "";
 if (true) break;

case 44:
this.state = 47;
;
 if (true) break;

case 46:
this.state = 47;
this.catchState = 0;
// A bad elevation does not drop the row: it is logged and the row is still inserted with an empty
// Ele.
__c.LogImpl("0113180752","Fehler Höhe bei Datensatz #"+BA.NumberToString(_gpx_count),0);
__c.LogImpl("0113180753",_name+", "+_lat+", "+_lon+", "+_cmt.replace(_loc,"")+", "+_loc,0);
_ele = "";
 if (true) break;

case 47:
this.state = 48;
this.catchState = 0;
;
// The subselect gives the id of an existing row whose upper-cased name matches, so INSERT OR
// REPLACE overwrites that row; when nothing matches the id is NULL and SQLite assigns a new rowid.
_query_gpx = "INSERT OR REPLACE INTO Berge (id, Berg, Lat, Lon, Cmt, Loc, Ele) VALUES ((SELECT id FROM Berge WHERE UPPER(Berg)=?),?,?,?,?,?,?)";
// The parameter list supplies the upper-cased name for the subselect first. Cmt is stored with the
// locator text removed, and nothing runs until ExecNonQueryBatch after the loop.
_sql_g_in.AddNonQueryToBatch(_query_gpx,__c.ArrayToList(new Object[]{_name.toUpperCase(),_name,_lat,_lon,_cmt.replace(_loc,""),_loc,_ele}));
_gpx_count = _gpx_count+1;
_gpx_count_tmp = _gpx_count_tmp+1;
if (true) break;

case 48:
//if
this.state = 51;
// At 10 rows the text becomes "Lade Summit # 10" and the counter goes back to 0, so the text
// changes every tenth row.
if (_gpx_count_tmp>=10) { 
this.state = 50;
}if (true) break;

case 50:
this.state = 51;
_gpx_prog_txt = "Lade Summit # "+BA.NumberToString(_gpx_count);
_gpx_count_tmp = 0;
__c.LogImpl("0113180766",_gpx_prog_txt,0);
 if (true) break;

case 51:
this.state = 63;
;
 if (true) break;

case 52:
this.state = 53;
;
// Both values are milliseconds; the difference is the time spent since the parse started.
_varmesstimediff = __c.DateTime.getNow()-_varmesstime;
_varmessende = __c.DateTime.getNow();
__c.LogImpl("0113180777","EndTime: "+BA.NumberToString(_varmessende),0);
__c.LogImpl("0113180778","DiffTime: "+BA.NumberToString(_varmesstimediff),0);
_gpx_prog_txt = _main._loc._localizeparams("txt_GPX_Save",__c.ArrayToList(new Object[]{BA.NumberToString(_gpx_count),_main._loc._localize("txt_GPX_Save_Summits")}));
// The batch runs asynchronously; WaitFor resumes this sub at case 64 when "sql_nonquerycomplete"
// fires for this sender, with the success flag in result[0].
_senderfilter = _sql_g_in.ExecNonQueryBatch(ba,"SQL");
__c.WaitFor("sql_nonquerycomplete",ba,this,_senderfilter);
this.state = 64;
return;
case 64:
this.state = 53;
// The flag is only logged, and the flow continues the same way whether it is true or false.
_success = (Boolean) result[0];
;
__c.LogImpl("0113180785","NonQuery: "+BA.ObjectToString(_success),0);
if (true) break;

case 53:
//try
this.state = 58;
this.catchState = 57;
this.state = 55;
if (true) break;

case 55:
this.state = 58;
this.catchState = 57;
// Saving the locator map is wrapped in its own try, so a write failure is logged and the parse
// still finishes normally.
__c.File.WriteMap(_starter._liste_gma_pos,"gma_locator.txt",_starter._liste_gma);
 if (true) break;

case 57:
this.state = 58;
this.catchState = 0;
__c.LogImpl("0113180791","Save GMA_Locator.txt fehlgeschlagen",0);
__c.LogImpl("0113180792",_servicemodul._http_err_check(__c.LastException(ba).getMessage(),"GPX_Save_GMA_Locator"),0);
 if (true) break;

case 58:
this.state = 61;
this.catchState = 0;
;
// A 100 ms pause that yields before the connection is closed.
__c.Sleep(ba,this,100);
this.state = 65;
return;
case 65:
this.state = 61;
;
_sql_g_in.Close();
_gpx_prog_txt = "-";
_varmesstimediff = __c.DateTime.getNow()-_varmesstime;
_varmessende = __c.DateTime.getNow();
__c.LogImpl("0113180803","EndTime_2: "+BA.NumberToString(_varmessende),0);
__c.LogImpl("0113180804","DiffTime_2: "+BA.NumberToString(_varmesstimediff),0);
// Success is reported to the Setup page with an empty error text.
__c.CallSubNew3(ba,_b4xpages._getpage("Setup Page"),"GPX_Service_Fin",__c.True,"");
 if (true) break;

case 60:
this.state = 61;
;
// Reached only when parsing the XML failed; the page gets false and the saved exception text.
__c.CallSubNew3(ba,_b4xpages._getpage("Setup Page"),"GPX_Service_Fin",__c.False,_tmperr);
 if (true) break;

case 61:
this.state = -1;
;
if (true) break;

case 62:
//for
this.state = 52;
// The list size was read once in case 21; each pass wraps the next waypoint map and runs cases 23
// to 51, then case 63 advances the index.
if (index15 < groupLen15) {
this.state = 23;
_colwpt = anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (Map.MyMap)(group15.Get(index15)));}
if (true) break;

case 63:
this.state = 62;
index15++;
if (true) break;
            }
        }
        catch (Exception e0) {
            // With no active try the exception leaves resume; otherwise it is stored as
            // LastException and execution jumps to the catch case.
            if (catchState == 0)
                throw e0;
            else {
                state = catchState;
                ba.setLastException(e0);
            }
        }
    }
}
}
/**
 * Named target of the WaitFor in ParseGPXFile; the result goes to the waiting sub, so the body is
 * empty.
 */
public static void  _sql_nonquerycomplete(boolean _success) throws Exception{
}
public static String  _process_globals() throws Exception{
_timer_dl = new anywheresoftware.b4a.objects.Timer();
_parsfile_pfad = "";
_parsfile_datei = "";
_dowhat = "";
_gpx_count = 0;
_gpx_count_tmp = 0;
_sql_g_in = new anywheresoftware.b4j.objects.SQL();
_query_gpx = "";
_gpx_target = "";
_gpx_target_neu = "";
_gpx_prog_txt = "";
_msg_txt_old = "";
return "";
}
public static String  _service_create() throws Exception{
_timer_dl.Initialize(ba,"timer_dl",1000);
return "";
}
public static String  _service_start() throws Exception{
__c.LogImpl("0112787457","GPX Service Start",0);
// "Download" maps to 0 and "Parse" to 1; any other value gives -1, which matches no case.
switch (BA.switchObjectToInt(_dowhat,"Download","Parse")) {
case 0: {
_get_data_from_db();
 break; }
case 1: {
// Shows the dialog first, so the text changes made during parsing have a dialog to update.
_servicemodul._progdiagalt("Parse File",_main._setuppage._root);
_parsegpxfile(_parsfile_pfad,_parsfile_datei);
 break; }
}
;
return "";
}
public static void  _startdownload() throws Exception{
ResumableSub_StartDownload rsub = new ResumableSub_StartDownload(null);
rsub.resume(ba, null);
}
public static class ResumableSub_StartDownload extends BA.ResumableSub {
public ResumableSub_StartDownload(b4j.udxlog_win.gpx_service parent) {
this.parent = parent;
}
b4j.udxlog_win.gpx_service parent;
httpjob _h_dl_gpx = null;
anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _instr = null;
anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out = null;
String _sreturn = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
__c.LogImpl("0113049601","GPX Service StartDL",0);
__c.LogImpl("0113049602",_gpx_target,0);
_gpx_prog_txt = "Download File";
// StartTimer runs right away here; its empty result is handed over as the sub name
__c.CallSubDelayed(ba,gpx_service.getObject(),_starttimer());
_servicemodul._progdiagalt_change("Download File",_main._setuppage._root);
_h_dl_gpx = new httpjob();
// The job raises its events to this module, which is what the "jobdone" wait listens for.
_h_dl_gpx._initialize(ba,"",gpx_service.getObject());
_h_dl_gpx._download(_gpx_target);
// Resumes at case 10 once this job finishes; result[0] is the finished job.
__c.WaitFor("jobdone",ba,this,_h_dl_gpx);
this.state = 10;
return;
case 10:
this.state = 1;
_h_dl_gpx = (httpjob) result[0];
;
if (true) break;

case 1:
//if
this.state = 4;
if (_h_dl_gpx._success==__c.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
// one retry, over plain http
_h_dl_gpx._release();
_h_dl_gpx._initialize(ba,"",gpx_service.getObject());
_h_dl_gpx._download(_gpx_target.replace("https","http"));
__c.WaitFor("jobdone",ba,this,_h_dl_gpx);
this.state = 11;
return;
case 11:
this.state = 4;
_h_dl_gpx = (httpjob) result[0];
;
 if (true) break;

case 4:
//if
this.state = 9;
if (_h_dl_gpx._success) { 
this.state = 6;
}else {
this.state = 8;
}if (true) break;

case 6:
this.state = 9;
__c.LogImpl("0113049629","DL Success!",0);
_instr = _h_dl_gpx._getinputstream();
// With append false the previous temp file is overwritten.
_out = __c.File.OpenOutput(__c.File.getDirTemp(),"DownloadGPXFile.gpx",__c.False);
__c.File.Copy2(_instr.getObject(),_out.getObject());
_out.Close();
_instr.Close();
_h_dl_gpx._release();
// Sleep(0) yields once before the parse starts on the file just written.
__c.Sleep(ba,this,0);
this.state = 12;
return;
case 12:
this.state = 9;
;
__c.LogImpl("0113049635","Stream/Copy Fin",0);
_parsegpxfile(__c.File.getDirTemp(),"DownloadGPXFile.gpx");
 if (true) break;

case 8:
this.state = 9;
_sreturn = _h_dl_gpx._errormessage;
__c.LogImpl("0113049640","GPX Service Error: "+_sreturn,0);
_h_dl_gpx._release();
_endtimer();
// Download failure goes to the main module, while parse results go to the Setup page.
__c.CallSubNew3(ba,main.getObject(),"GPX_Service_Fin",__c.False,_sreturn);
 if (true) break;

case 9:
this.state = -1;
;
if (true) break;
            }
        }
    }
}
public static void  _jobdone(httpjob _job) throws Exception{
}
public static String  _starttimer() throws Exception{
// Once enabled, the timer calls _timer_dl_tick every second until _endtimer turns it off.
_timer_dl.setEnabled(__c.True);
return "";
}
public static String  _timer_dl_tick() throws Exception{
String _tmp_txt = "";
String _msg = "";
_tmp_txt = "";
_msg = "";
try {
// An empty progress text means the download is still running, so the generic text is shown.
if (_gpx_prog_txt.length()<1) { 
_msg = "Download File";
 }else {
_msg = _gpx_prog_txt;
 };
 } 
       catch (Exception e17) {
			// Any exception is logged and leaves _msg empty, and that empty text is still compared
			// and can be sent below.
			ba.setLastException(e17);
_tmp_txt = BA.ObjectToString(__c.LastException(ba));
__c.LogImpl("0112853005",_tmp_txt,0);
 };
// only push the text to the dialog when it changed
if ((_msg).equals(_msg_txt_old) == false) { 
_servicemodul._progdiagalt_change(_msg,_main._setuppage._root);
_msg_txt_old = _msg;
 };
return "";
}
}
