/*
 * Holds one SQLite log connection in _sql_lv and shows its log table in a TableView whose rows are
 * String arrays in the column order of _logspalten. _b4xpage_created must build the columns first.
 * Opening a file through _btn_logopen_click stores its folder and name in _vartoopenphat and
 * _vartoopenfile. _sql_open then reopens the connection, and _filter_on_off queries and refills
 * the rows, the same path the filter switch takes. Other pages read those two fields and the
 * switch. The eQSL upload works from whatever rows the table currently holds, and the summit
 * lookup runs as a resumable sub that waits for get_gma_refs.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.SQL;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The main window: the open log as a table (all rows, or those of the log filter), today's date,
 * the own summit, and the ways to the filter, eQSL upload, setup and export.
 */
public class b4xmainpage extends B4AClass.ImplB4AClass {
    /**
     * Loaded by reflection on the first initialization only, then shared by every instance.
     */
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.b4xmainpage", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // Both branches run _class_globals, so each call of _initialize replaces every field with
        // a fresh object, _sql_lv and the view wrappers included; main._create_pages calls it
        // once, before handing the page to b4xpages.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", b4j.udxlog_win.b4xmainpage.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

/** The columns of table log that the table shows, in this order (eQSL reads 0 to 5). */
public static final String[] _logspalten = new String[]{"Call","Datum","Zeit","Band","Mode","vomBerg","zumBerg","GMA_Upload","QSL_SND","QSL_RCV","Kommentar"};
public Common __c = null;
public B4XViewWrapper _root = null;
public B4XViewWrapper.XUI _xui = null;
public JFX _fx = null;
public String _setup_smalllayout = "";
public LabelWrapper _lbl_datum = null;
public LabelWrapper _lbl_vomberg = null;
public LabelWrapper _lbl_berginfo = null;
public LabelWrapper _lbl_logdatei = null;
public B4XViewWrapper _txt_berg = null;
/**
 * A TableView of String[] rows, with one entry per element of _logspalten.
 */
public B4XViewWrapper _tv_log = null;
public b4xswitch _switch_filter = null;
/**
 * Not initialized until a log opens; the methods that need the log check IsInitialized first.
 */
public SQL _sql_lv = null;
public String _vartoopenphat = "";
/**
 * Set back to "" when opening fails; the export page then treats no log as open.
 */
public String _vartoopenfile = "";

public String  _class_globals() throws Exception{
_root = new B4XViewWrapper();
_xui = new B4XViewWrapper.XUI();
_fx = new JFX();
_setup_smalllayout = "0";
_lbl_datum = new LabelWrapper();
_lbl_vomberg = new LabelWrapper();
_lbl_berginfo = new LabelWrapper();
_lbl_logdatei = new LabelWrapper();
_txt_berg = new B4XViewWrapper();
_tv_log = new B4XViewWrapper();
_switch_filter = new b4xswitch();
_sql_lv = new SQL();
_vartoopenphat = "";
_vartoopenfile = "";
return "";
}
public Object  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return this;
}
/**
 * Loads the layout, sets title, icon and the saved window position, shows today's date and makes
 * one table column per entry of _logspalten.
 */
@SuppressWarnings("unchecked")
public String  _b4xpage_created(B4XViewWrapper _root1) throws Exception{
Form _form = null;
TableView<String[]> _tv = null;
Common.LogImpl("0200000001","=== MainPage Created ===",0);
_root = _root1;
_root.LoadLayout("MainPage",ba);
_form = b4xpages._getnativeparent(this);
_form.setTitle("UDXLog");
_form.setIcon(_fx.LoadImage(File.getDirAssets(),"logo.png").getObject());
// Restores the position that _b4xpage_disappear saved under this page's id.
starter._setformfrommap(starter._windowposm,_form,b4xpages._getpageid(this));
_setup_smalllayout = starter._setup_smalllayout;
// _datum_ymd("") gives the unseparated yyyyMMdd form that _datumformatieren rearranges.
_lbl_datum.setText(servicemodul._datumformatieren(BA.ObjectToString(servicemodul._datum_ymd("").Get("datum"))));
_lbl_vomberg.setText("");
_tv = (TableView<String[]>) _tv_log.getObject();
for (int _i = 0; _i < _logspalten.length; _i++) {
// Each cell lambda needs its own fixed column index; the loop variable cannot be captured.
final int _idx = _i;
TableColumn<String[], String> _col = new TableColumn<>(_logspalten[_i]);
_col.setCellValueFactory(_c -> new ReadOnlyStringWrapper(_c.getValue()[_idx]));
_tv.getColumns().add(_col);
}
return "";
}
/**
 * Closing the main window saves its position and closes the other pages, which ends the program.
 */
public String  _b4xpage_disappear() throws Exception{
// The position is saved while the window is still at hand; the three page ids must match those
// given in main._create_pages.
starter._formtomap_save(b4xpages._getnativeparent(this),b4xpages._getpageid(this));
b4xpages._closepage(b4xpages._getpage("logfilter"));
b4xpages._closepage(b4xpages._getpage("Setup Page"));
b4xpages._closepage(b4xpages._getpage("Export Page"));
return "";
}
/**
 * Opens _vartoopenfile in _vartoopenphat (an existing SQLite log) and fills the table.
 */
public String  _sql_open() throws Exception{
Common.LogImpl("0200000002","Öffne Log: "+File.Combine(_vartoopenphat,_vartoopenfile),0);
if (_sql_lv.IsInitialized()) { 
_sql_lv.Close();};
// False keeps a missing file from being created as an empty database, so a wrong path fails here.
_sql_lv.InitializeSQLite(_vartoopenphat,_vartoopenfile,Common.False);
// A file without a table log throws from the query there, which _btn_logopen_click catches.
_filter_on_off(_switch_filter._getvalue());
return "";
}
/**
 * Shows the rows of log that match starter._varfilter (a condition without WHERE, possibly ending
 * in GROUP BY) while _on, all rows otherwise.
 */
@SuppressWarnings("unchecked")
public String  _filter_on_off(boolean _on) throws Exception{
StringBuilder _sb = new StringBuilder();
SQL.ResultSetWrapper _rs = null;
java.util.ArrayList<String[]> _rows = new java.util.ArrayList<>();
String[] _row = null;
Common.LogImpl("0200000003","Filter an: "+BA.ObjectToString(_on),0);
_switch_filter._setvalue(_on);
// Without an open log only the switch changes, and the table keeps its rows.
if (Common.Not(_sql_lv.IsInitialized())) { 
return "";};
// Naming the columns makes result column i match _logspalten[i] and the table column of that
// index.
_sb.append("SELECT ").append(String.join(", ",_logspalten)).append(" FROM log");
// The filter goes in as written, and an empty one shows all rows even while the switch is on.
// Example: Band='20m' gives SELECT Call, Datum, ... FROM log WHERE Band='20m' ORDER BY Datum DESC,
// Zeit DESC.
if (_on && (starter._varfilter).equals("") == false) { 
_sb.append(" WHERE ").append(starter._varfilter);};
// Comes after the filter, so a filter ending in GROUP BY is followed by this newest-first order.
_sb.append(" ORDER BY Datum DESC, Zeit DESC");
Common.LogImpl("0200000004","Log query: "+_sb.toString(),0);
_rs = _sql_lv.ExecQuery(_sb.toString());
while (_rs.NextRow()) {
_row = new String[_logspalten.length];
for (int _i = 0; _i < _row.length; _i++) {
// NULL becomes "", so readers such as the eQSL upload never meet null.
_row[_i] = _rs.GetString2(_i) == null ? "" : _rs.GetString2(_i);
}
_rows.add(_row);
}
_rs.Close();
((TableView<String[]>) _tv_log.getObject()).getItems().setAll(_rows);
_lbl_logdatei.setText(File.Combine(_vartoopenphat,_vartoopenfile)+" ("+BA.NumberToString(_rows.size())+" QSOs)");
return "";
}
public String  _switch_filter_valuechanged(boolean _value) throws Exception{
_filter_on_off(_value);
return "";
}
public String  _btn_logopen_click() throws Exception{
FileChooser _fc = new FileChooser();
java.io.File _f = null;
_fc.setTitle("Log öffnen");
_fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("SQLite-Log","*.db","*.db3","*.sqlite"),new FileChooser.ExtensionFilter("Alle Dateien","*.*"));
if ((_vartoopenphat).equals("") == false && new java.io.File(_vartoopenphat).isDirectory()) { 
_fc.setInitialDirectory(new java.io.File(_vartoopenphat));};
_f = _fc.showOpenDialog(b4xpages._getnativeparent(this).getObject());
// Cancelling leaves the current log and table untouched.
if (_f == null) { 
return "";};
_vartoopenphat = _f.getParent();
_vartoopenfile = _f.getName();
// A file that is no log (no table log) is closed again and reported.
try { 
_sql_open();
 } 
       catch (Exception e1) {
			ba.setLastException(e1); 
Common.LogImpl("0200000005",BA.ObjectToString(Common.LastException(ba)),0);
// The table keeps its previous rows, since the failed query never replaced them.
_sql_lv.Close();
// The folder stays and serves as the next starting folder of the dialog.
_vartoopenfile = "";
_xui.MsgboxAsync(ba,"Das Log kann nicht geöffnet werden:\n"+_f.toString(),"Log öffnen");
 };
return "";
}
/**
 * Shows the log filter and fills its choices from the open log.
 */
public String  _btn_filter_click() throws Exception{
if (Common.Not(_sql_lv.IsInitialized())) { 
_xui.MsgboxAsync(ba,"Bitte zuerst ein Log öffnen.","Filter");
return "";
 };
// Shown before its choices are filled; main._create_pages only adds this page without creating it.
b4xpages._showpage("logfilter");
((tablogfilter) b4xpages._getpage("logfilter"))._logfiltereinstellen();
return "";
}
public String  _btn_setup_click() throws Exception{
b4xpages._showpage("Setup Page");
return "";
}
public String  _btn_export_click() throws Exception{
b4xpages._showpage("Export Page");
return "";
}
/**
 * Looks up the own summit (downloading it when BergePos.db lacks it) and shows it with its name,
 * locator and height.
 */
public void  _btn_berg_click() throws Exception{
ResumableSub_btn_Berg_Click rsub = new ResumableSub_btn_Berg_Click(this);
rsub.resume(ba, null);
}
/**
 * State 0 reads the reference and starts the lookup, and state 1 shows its result; _ref and _m are
 * fields so they survive between the two calls of resume.
 */
public static class ResumableSub_btn_Berg_Click extends BA.ResumableSub {
public ResumableSub_btn_Berg_Click(b4j.udxlog_win.b4xmainpage parent) {
this.parent = parent;
}
b4j.udxlog_win.b4xmainpage parent;
String _ref = "";
Map _m = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

            case 0:
this.state = -1;
_ref = ((TextField) parent._txt_berg.getObject()).getText().trim().toUpperCase();
if ((_ref).equals("")) { 
parent._lbl_berginfo.setText("Bitte eine Referenz eingeben.");
return;
 };
parent._lbl_berginfo.setText("Suche "+_ref+" ...");
// Waits for the complete event of the lookup and returns; state 1 must be set before returning,
// since resume is called again with the lookup's Map in result[0].
Common.WaitFor("complete", ba, this, get_gma_refs._refinfo_abfragen(_ref));
this.state = 1;
return;
case 1:
this.state = -1;
_m = (Map) result[0];
// A null, uninitialized or empty map counts as not found; _lbl_vomberg changes only on success, so
// a previous summit stays shown.
if (_m != null && _m.IsInitialized() && _m.getSize() > 0) { 
parent._lbl_vomberg.setText(_ref);
parent._lbl_berginfo.setText(BA.ObjectToString(_m.Get("berg"))+": "+BA.ObjectToString(_m.Get("cmt"))+", "+BA.ObjectToString(_m.Get("loc"))+", "+BA.ObjectToString(_m.Get("ele"))+" m");
 }else {
parent._lbl_berginfo.setText(_ref+": nichts gefunden.");
 };
break;
}
}
}
}
/**
 * The ADIF field <name:length>value.
 */
public String  _adiffeld(String _name,String _value) throws Exception{
// The length counts the characters of _value, and the trailing space separates fields. Example:
// BAND and 20m give "<BAND:3>20m ".
return "<"+_name+":"+BA.NumberToString(_value.length())+">"+_value+" ";
}
/**
 * Uploads the QSOs that the table shows to eQSL: those without own summit to the home account,
 * the others to the portable one. main.UploadToeQSL_Fin shows the summary.
 */
@SuppressWarnings("unchecked")
public String  _btn_eqsl_click() throws Exception{
String _rec = "";
// Reinitialized on every click, so records of an earlier upload never go out again.
eqsl_upload._adif_header.Initialize();
eqsl_upload._adif_header.Add("UDXLog eQSL Upload");
eqsl_upload._adif_header.Add("<ADIF_VER:5>3.1.0");
eqsl_upload._adif_header.Add("<EOH>");
eqsl_upload._liste_home.Initialize();
eqsl_upload._liste_port.Initialize();
// Reads the table, not the database: while the filter is on, only the shown rows are uploaded.
for (String[] _r : ((TableView<String[]>) _tv_log.getObject()).getItems()) {
_rec = _adiffeld("CALL",_r[0])+_adiffeld("QSO_DATE",_r[1])+_adiffeld("TIME_ON",_r[2])+_adiffeld("BAND",_r[3])+_adiffeld("MODE",_r[4])+"<EOR>";
// Index 5 is vomBerg: a row with a blank own summit goes to the home account, and a row with
// DL/AM-001 goes to the portable list.
if ((_r[5].trim()).equals("")) { 
eqsl_upload._liste_home.Add(_rec);
 }else {
eqsl_upload._liste_port.Add(_rec);
 };
}
Common.LogImpl("0200000006","eQSL: Home "+BA.NumberToString(eqsl_upload._liste_home.getSize())+", Port "+BA.NumberToString(eqsl_upload._liste_port.getSize()),0);
// Account 1 is home and account 2 is portable, matching the two lists.
eqsl_upload._eqsl_user_1 = starter._eqsl_user_home;
eqsl_upload._eqsl_pw_1 = starter._eqsl_pw_home;
eqsl_upload._eqsl_user_2 = starter._eqsl_user_port;
eqsl_upload._eqsl_pw_2 = starter._eqsl_pw_port;
servicemodul._progdiagalt(main._loc._localize("txt_UpFile_eQSL"),_root);
eqsl_upload._eqsl_service_start();
return "";
}
}
