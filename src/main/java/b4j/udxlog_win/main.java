/*
 * main launches mainapp, whose start calls _appstart with the main window. _appstart readies every
 * module in _init_modules before _create_pages builds the pages. The pages are kept in static
 * fields that other modules read; the export page, for example, reads _page_logview. The remaining
 * subs are callbacks that update or close the shared progress dialog and report the results of
 * services.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;

/**
 * The start of the program: readies the modules, then makes the pages. main(String[]) starts the
 * JavaFX application mainapp, whose start calls _appstart with the main window.
 */
public class main {
    public static main mostCurrent = new main();
    public static BA ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.main", null);
    static {
        ba.loadHtSubs(main.class);
    }
    public static Common __c = null;
    public static B4XViewWrapper.XUI _xui = null;
    public static localizator _loc = null;
    public static b4xmainpage _page_logview = null;
    public static setuppage _setuppage = null;
    public static exportpage _exportpage = null;
    public static starter _starter = null;
    public static servicemodul _servicemodul = null;

  public static Class<?> getObject() {
    return main.class;
  }

public static void main(String[] args) {
javafx.application.Application.launch(mainapp.class, args);
}
public static String  _process_globals() throws Exception{
_xui = new B4XViewWrapper.XUI();
_loc = new localizator();
return "";
}
/**
 * Called by mainapp.start with the main window.
 */
public static String  _appstart(Form _mainform) throws Exception{
_init_modules();
_create_pages(_mainform);
return "";
}
/**
 * The globals of every module, the service creates, the start service, and the texts.
 */
public static String  _init_modules() throws Exception{
// Every module's globals run before any create, and starter starts only after the creates.
_process_globals();
starter._process_globals();
servicemodul._process_globals();
loc_service._process_globals();
get_gma_refs._process_globals();
gpx_service._process_globals();
karte._process_globals();
eqsl_upload._process_globals();
starter._service_create();
get_gma_refs._service_create();
gpx_service._service_create();
starter._service_start();
// The texts are loaded before any page exists, since a page uses _loc, as the eQSL upload does.
_loc._initialize(ba,Common.File.getDirAssets(),"texts.txt");
Common.LogImpl("0100000101","Module bereit",0);
return "";
}
/**
 * The main page on _mainform, the setup page (created now: the downloads show their progress
 * over its root), the export page and the log filter.
 */
public static String  _create_pages(Form _mainform) throws Exception{
tablogfilter _logfilter = null;
// Stored before b4xpages starts it, because the export page reads it from here.
_page_logview = new b4xmainpage();
_page_logview._initialize(ba);
b4xpages._start(_mainform,_page_logview);
_setuppage = new setuppage();
_setuppage._initialize(ba);
b4xpages._addpageandcreate("Setup Page",_setuppage);
_exportpage = new exportpage();
_exportpage._initialize(ba);
// Only added, not created; the ids here must match those that b4xmainpage shows and closes.
b4xpages._addpage("Export Page",_exportpage);
_logfilter = new tablogfilter();
_logfilter._initialize(ba);
b4xpages._addpage("logfilter",_logfilter);
return "";
}
/**
 * The eQSL summary: its <BR> marks become line breaks.
 */
public static String  _uploadtoeqsl_fin(String _text) throws Exception{
// Case-insensitive and taking the whitespace around each mark, e.g. "3 accepted <br> 1 rejected"
// gives two lines.
String _t = _text.replaceAll("(?i)\\s*<br>\\s*","\n").trim();
Common.LogImpl("0100000102","eQSL: "+_t,0);
_xui.MsgboxAsync(ba,_t,"eQSL Upload");
return "";
}
/**
 * Passes the text to the progress dialog.
 */
public static String  _progdiagalt_change(String _text) throws Exception{
// No root is passed, so a newly opened dialog has no owner window.
servicemodul._progdiagalt_change(_text,null);
return "";
}
/**
 * Closes the progress dialog and shows the outcome of the GPX download.
 */
public static String  _gpx_service_fin(boolean _success,String _text) throws Exception{
servicemodul._progdiagalt_off();
if (_success) { 
_xui.MsgboxAsync(ba,"GPX-Datei geladen.","GPX");
 }else {
// The raw message is turned into a readable text and logged under GPX_Service_Fin.
_xui.MsgboxAsync(ba,"GPX-Download fehlgeschlagen:\n"+servicemodul._http_err_check(_text,"GPX_Service_Fin"),"GPX");
 };
return "";
}
}
