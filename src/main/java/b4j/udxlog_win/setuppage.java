/*
 * Runs the setup page: on creation it fills the account fields and the layout box from starter's
 * settings fields and restores the window position, and on disappearing it stores that position
 * again. Saving copies the trimmed fields back into starter and writes the settings file. The
 * summit buttons only set fields of gpx_service or call get_gma_refs; the results come back
 * through _getdatendb_ar_list_fin and _gpx_service_fin, which close the progress dialog and
 * report. _artabelle links the region steps: the region button sets it, and the update button
 * dispatches on it.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;

import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The setup page: the eQSL accounts and the small layout (kept in the settings), and the summit
 * data of BergePos.db: regions, GPX files and URLs, COTA / lighthouse / mills regions, the check.
 */
public class setuppage extends B4AClass.ImplB4AClass {
    /**
     * Filled from the first instance's BA and then handed to every later instance, so the sub
     * lookup table is built only once per class.
     */
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.setuppage", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // In shell mode the globals are set by calling _class_globals reflectively; otherwise the
        // same sub is raised as the class_globals event.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", b4j.udxlog_win.setuppage.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

/** The tables of the region choice, in the order of cmb_Tabelle's items (COTA, lighthouses, mills). */
public static final String[] _tabellen = new String[]{"tv_cota","lh","mills"};
public Common __c = null;
public B4XViewWrapper _root = null;
public B4XViewWrapper.XUI _xui = null;
public JFX _fx = null;
public B4XViewWrapper _txt_eqsl_user_home = null;
public B4XViewWrapper _txt_eqsl_pw_home = null;
public B4XViewWrapper _txt_eqsl_user_port = null;
public B4XViewWrapper _txt_eqsl_pw_port = null;
public CheckboxWrapper _chk_smalllayout = null;
public B4XViewWrapper _txt_region = null;
public B4XViewWrapper _txt_gpx_url = null;
public b4xcombobox _cmb_tabelle = null;
public B4XViewWrapper _lv_regionen = null;
/** The table whose regions the list shows. */
public String _artabelle = "";

public String  _class_globals() throws Exception{
_root = new B4XViewWrapper();
_xui = new B4XViewWrapper.XUI();
_fx = new JFX();
_txt_eqsl_user_home = new B4XViewWrapper();
_txt_eqsl_pw_home = new B4XViewWrapper();
_txt_eqsl_user_port = new B4XViewWrapper();
_txt_eqsl_pw_port = new B4XViewWrapper();
_chk_smalllayout = new CheckboxWrapper();
_txt_region = new B4XViewWrapper();
_txt_gpx_url = new B4XViewWrapper();
_cmb_tabelle = new b4xcombobox();
_lv_regionen = new B4XViewWrapper();
_artabelle = "";
return "";
}
public Object  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return this;
}
public String  _b4xpage_created(B4XViewWrapper _root1) throws Exception{
Form _form = null;
Common.LogImpl("0210000001","=== Setup Page Created ===",0);
_root = _root1;
_root.LoadLayout("SetupPage",ba);
_form = b4xpages._getnativeparent(this);
_form.setTitle("UDXLog - Setup");
_form.setIcon(_fx.LoadImage(File.getDirAssets(),"logo.png").getObject());
// Restores the place and size that _b4xpage_disappear stored under this page id; with no entry the
// layout's own size stays.
starter._setformfrommap(starter._windowposm,_form,b4xpages._getpageid(this));
_settext(_txt_eqsl_user_home,starter._eqsl_user_home);
_settext(_txt_eqsl_pw_home,starter._eqsl_pw_home);
_settext(_txt_eqsl_user_port,starter._eqsl_user_port);
_settext(_txt_eqsl_pw_port,starter._eqsl_pw_port);
// Only the exact text "1" ticks the box; "0" or any other value leaves it unticked.
_chk_smalllayout.setChecked((starter._setup_smalllayout).equals("1"));
// Index 0 preselects tv_cota, so the region button works without the user choosing a table first.
_cmb_tabelle._setselectedindex(0);
return "";
}
public String  _b4xpage_disappear() throws Exception{
starter._formtomap_save(b4xpages._getnativeparent(this),b4xpages._getpageid(this));
return "";
}
/**
 * Trims, so a field holding only spaces counts as empty in the button checks and is saved without
 * the spaces.
 */
public String  _gettext(B4XViewWrapper _txt) throws Exception{
return ((TextField) _txt.getObject()).getText().trim();
}
public String  _settext(B4XViewWrapper _txt,String _text) throws Exception{
((TextField) _txt.getObject()).setText(_text);
return "";
}
/**
 * Keeps the accounts and the layout choice in the settings (the layout counts from the next
 * opening of the log filter).
 */
public String  _btn_speichern_click() throws Exception{
starter._eqsl_user_home = _gettext(_txt_eqsl_user_home);
starter._eqsl_pw_home = _gettext(_txt_eqsl_pw_home);
starter._eqsl_user_port = _gettext(_txt_eqsl_user_port);
starter._eqsl_pw_port = _gettext(_txt_eqsl_pw_port);
starter._setup_smalllayout = _chk_smalllayout.getChecked() ? "1" : "0";
// The main page keeps its own copy of the flag, so it is updated here as well as in starter.
b4xpages._mainpage()._setup_smalllayout = starter._setup_smalllayout;
// Runs after all five fields are set, because _settings_save builds the whole file from starter's
// fields.
starter._settings_save();
_xui.MsgboxAsync(ba,"Einstellungen gespeichert.","Setup");
return "";
}
/**
 * Downloads the summits of the region into BergePos.db.
 */
public String  _btn_gipfelladen_click() throws Exception{
if ((_gettext(_txt_region)).equals("")) { 
_xui.MsgboxAsync(ba,"Bitte eine Region eingeben.","Setup");
return "";
 };
// Target and mode are assigned before _service_start so they are in place when the service starts;
// the mode text separates this download from the parse of _btn_gpxdatei_click.
gpx_service._gpx_target_neu = _gettext(_txt_region);
gpx_service._dowhat = "Download";
gpx_service._service_start();
return "";
}
/**
 * Imports a GPX file of summits.
 */
public String  _btn_gpxdatei_click() throws Exception{
FileChooser _fc = new FileChooser();
java.io.File _f = null;
_fc.setTitle("GPX-Datei");
_fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("GPX","*.gpx"),new FileChooser.ExtensionFilter("Alle Dateien","*.*"));
_f = _fc.showOpenDialog(b4xpages._getnativeparent(this).getObject());
// showOpenDialog returns null when the user cancels, and then nothing is imported.
if (_f == null) { 
return "";};
// The file is handed over as folder and name, so a file x.gpx in folder D goes in as D and x.gpx.
gpx_service._parsfile_pfad = _f.getParent();
gpx_service._parsfile_datei = _f.getName();
gpx_service._dowhat = "Parse";
gpx_service._service_start();
return "";
}
/**
 * Downloads a GPX file from the URL, then imports it.
 */
public String  _btn_gpxladen_click() throws Exception{
if ((_gettext(_txt_gpx_url)).equals("")) { 
_xui.MsgboxAsync(ba,"Bitte eine URL eingeben.","Setup");
return "";
 };
gpx_service._gpx_target = _gettext(_txt_gpx_url);
gpx_service._startdownload();
return "";
}
/**
 * Loads the region list of the chosen table; GetDatenDB_AR_List_Fin shows it.
 */
public String  _btn_regionen_click() throws Exception{
if (_cmb_tabelle._getselectedindex()<0) { 
_xui.MsgboxAsync(ba,"Bitte eine Tabelle wählen.","Setup");
return "";
 };
// The index picks the table name from _tabellen, so the combo items must stay in the array's
// order; the name is kept because the reply handler and the update button both need it later.
_artabelle = _tabellen[_cmb_tabelle._getselectedindex()];
((ListView<?>) _lv_regionen.getObject()).getItems().clear();
get_gma_refs._cota_lh_get_ar(_artabelle);
return "";
}
@SuppressWarnings("unchecked")
public String  _getdatendb_ar_list_fin(boolean _success,List _liste) throws Exception{
java.util.ArrayList<String> _items = new java.util.ArrayList<>();
Common.LogImpl("0210000002","Regionen ("+_artabelle+"): "+BA.ObjectToString(_success)+", "+BA.NumberToString(_liste.getSize()),0);
servicemodul._progdiagalt_off();
// Every entry is turned into a string, so the list shows whatever arrived even when _success is
// false; an empty list leaves the view empty.
for (int _i = 0; _i < _liste.getSize(); _i++) {
_items.add(BA.ObjectToString(_liste.Get(_i)));
}
((ListView<String>) _lv_regionen.getObject()).getItems().setAll(_items);
if (Common.Not(_success)) { 
_xui.MsgboxAsync(ba,"Die Regionen konnten nicht geladen werden.","Setup");};
return "";
}
/**
 * Updates the chosen region of the table whose regions the list shows (for mills the entry is
 * dxcc, optionally with the region after starter._liste_gma_ar_trenner; MILLS_Update splits it).
 */
public String  _btn_laden_click() throws Exception{
Object _sel = ((ListView<?>) _lv_regionen.getObject()).getSelectionModel().getSelectedItem();
if (_sel == null) { 
_xui.MsgboxAsync(ba,"Bitte eine Region wählen.","Setup");
return "";
 };
// Dispatches on _artabelle, the table the list was loaded from, not on the combo's present choice,
// so changing the combo after loading cannot send a region to another table's update; with
// _artabelle still empty no case matches and nothing runs.
switch (BA.switchObjectToInt(_artabelle,"tv_cota","lh","mills")) {
case 0: {
get_gma_refs._cota_update(BA.ObjectToString(_sel));
 break; }
case 1: {
get_gma_refs._lh_update(BA.ObjectToString(_sel));
 break; }
case 2: {
get_gma_refs._mills_update(BA.ObjectToString(_sel));
 break; }
}
;
return "";
}
/**
 * Checks BergePos.db for duplicate combined entries; they are logged.
 */
public String  _btn_dbpruefen_click() throws Exception{
get_gma_refs._cleandb();
_xui.MsgboxAsync(ba,"BergePos.db geprüft, doppelte Einträge stehen im Log.","Setup");
return "";
}
/**
 * The end of a summit download, GPX import or region update.
 */
public String  _gpx_service_fin(boolean _success,String _text) throws Exception{
Common.LogImpl("0210000003","GPX_Service_Fin: "+BA.ObjectToString(_success)+", "+_text,0);
// The download timer would reopen the dialog with its next text.
gpx_service._endtimer();
servicemodul._progdiagalt_off();
if (_success) { 
_xui.MsgboxAsync(ba,"Fertig.","Setup");
 }else {
// The reason follows on its own line only when there is one; a null or empty text gives just
// Fehlgeschlagen.
_xui.MsgboxAsync(ba,"Fehlgeschlagen."+((_text == null || (_text).equals("")) ? "" : "\n"+_text),"Setup");
 };
return "";
}
}
