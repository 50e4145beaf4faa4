/*
 * Collects log files as String[]{folder, file} in _dateien and names them, or the main page's open
 * log, in a label. Before either export, _karte_setzen fills karte's static fields (file map,
 * folder, name suffix, filter), and each export stops when it returns False. The summit maps are
 * made by karte's service, which reports back through _exportkarte_fin. The positions map is
 * written right here. Open log and filter state are read from main._page_logview.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;

import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The export page: summit maps of the activated and worked summits, and the map of the own
 * positions, from the chosen logs (the open log by default) into a folder.
 */
public class exportpage extends B4AClass.ImplB4AClass {
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.exportpage", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // Both branches run _class_globals, which resets _dateien and all view wrappers.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", b4j.udxlog_win.exportpage.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

public Common __c = null;
public B4XViewWrapper _root = null;
public B4XViewWrapper.XUI _xui = null;
public JFX _fx = null;
public LabelWrapper _lbl_dateien = null;
public LabelWrapper _lbl_ergebnis = null;
/**
 * Output folder, filled with starter._pfad_service on creation; a blank entry falls back to it at
 * export.
 */
public B4XViewWrapper _txt_ordner = null;
public B4XViewWrapper _txt_nameadd = null;
/** The chosen log files as String[]{folder, file}; empty: the open log. */
public List _dateien = null;

public String  _class_globals() throws Exception{
_root = new B4XViewWrapper();
_xui = new B4XViewWrapper.XUI();
_fx = new JFX();
_lbl_dateien = new LabelWrapper();
_lbl_ergebnis = new LabelWrapper();
_txt_ordner = new B4XViewWrapper();
_txt_nameadd = new B4XViewWrapper();
_dateien = new List();
return "";
}
public Object  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
return this;
}
public String  _b4xpage_created(B4XViewWrapper _root1) throws Exception{
Form _form = null;
Common.LogImpl("0220000001","=== Export Page Created ===",0);
_root = _root1;
_root.LoadLayout("ExportPage",ba);
_form = b4xpages._getnativeparent(this);
_form.setTitle("UDXLog - Export");
_form.setIcon(_fx.LoadImage(File.getDirAssets(),"logo.png").getObject());
starter._setformfrommap(starter._windowposm,_form,b4xpages._getpageid(this));
// Starts empty, so the page first names the open log.
_dateien.Initialize();
((TextField) _txt_ordner.getObject()).setText(starter._pfad_service);
return "";
}
/**
 * Shows the chosen logs, or the open log when none is chosen.
 */
public String  _b4xpage_appear() throws Exception{
StringBuilderWrapper _sb = new StringBuilderWrapper();
_sb.Initialize();
// With nothing chosen, the open log is what _karte_setzen will use.
if (_dateien.getSize()==0) { 
_sb.Append("Offenes Log: "+File.Combine(main._page_logview._vartoopenphat,main._page_logview._vartoopenfile));
 };
for (int _i = 0; _i < _dateien.getSize(); _i++) {
if (_i>0) { 
_sb.Append("\n");};
_sb.Append(File.Combine(((String[]) _dateien.Get(_i))[0],((String[]) _dateien.Get(_i))[1]));
}
_lbl_dateien.setText(_sb.ToString());
return "";
}
public String  _b4xpage_disappear() throws Exception{
// Saves the window position under this page's id for starter._setformfrommap.
starter._formtomap_save(b4xpages._getnativeparent(this),b4xpages._getpageid(this));
return "";
}
public String  _btn_dateien_click() throws Exception{
FileChooser _fc = new FileChooser();
java.util.List<java.io.File> _files = null;
_fc.setTitle("Log-Dateien");
_fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("SQLite-Log","*.db","*.db3","*.sqlite"),new FileChooser.ExtensionFilter("Alle Dateien","*.*"));
_files = _fc.showOpenMultipleDialog(b4xpages._getnativeparent(this).getObject());
// Cancelling keeps the earlier choice.
if (_files == null) { 
return "";};
// A new choice replaces the list instead of adding to it.
_dateien.Initialize();
for (java.io.File _f : _files) {
_dateien.Add(new String[]{_f.getParent(),_f.getName()});
}
// The page stays shown, so its label is refreshed here.
_b4xpage_appear();
return "";
}
/**
 * Hands logs, folder, name suffix and (while the main window's filter is on) the filter to karte.
 * False when there is no log.
 */
public boolean  _karte_setzen() throws Exception{
String[] _d = null;
// Refilled on every export, so logs of an earlier export are not carried over.
karte._listedatein.Initialize();
for (int _i = 0; _i < _dateien.getSize(); _i++) {
_d = (String[]) _dateien.Get(_i);
// Keyed by full path, so a file chosen twice is handed over once.
karte._listedatein.Put(File.Combine(_d[0],_d[1]),_d);
}
// The open log counts only when nothing is chosen and its file name is set; a failed open clears
// that name.
if (_dateien.getSize()==0 && (main._page_logview._vartoopenfile).equals("") == false) { 
_d = new String[]{main._page_logview._vartoopenphat,main._page_logview._vartoopenfile};
karte._listedatein.Put(File.Combine(_d[0],_d[1]),_d);
 };
// This also covers the case of no choice and no open log.
if (karte._listedatein.getSize()==0) { 
_xui.MsgboxAsync(ba,"Bitte ein Log öffnen oder Log-Dateien wählen.","Export");
return Common.False;
 };
karte._ordner = ((TextField) _txt_ordner.getObject()).getText().trim();
if ((karte._ordner).equals("")) { 
karte._ordner = starter._pfad_service;};
karte._nameadd = ((TextField) _txt_nameadd.getObject()).getText().trim();
// Same rule as the main table: the filter applies only while the main page's switch is on.
karte._filter = main._page_logview._switch_filter._getvalue() ? starter._varfilter : "";
return Common.True;
}
/**
 * Summit maps of the activated and worked summits; ExportKarte_Fin reports.
 */
public String  _btn_karten_click() throws Exception{
if (Common.Not(_karte_setzen())) { 
return "";};
_lbl_ergebnis.setText("");
// The dialog stays open until karte reports through _exportkarte_fin, which closes it.
servicemodul._progdiagalt("Erstelle die Karten ...",_root);
karte._service_start();
return "";
}
public String  _exportkarte_fin(boolean _success) throws Exception{
StringBuilderWrapper _sb = new StringBuilderWrapper();
Common.LogImpl("0220000002","ExportKarte_Fin: "+BA.ObjectToString(_success),0);
servicemodul._progdiagalt_off();
_sb.Initialize();
_sb.Append(_success ? "Karten geschrieben nach "+karte._ordner+":" : "Fehler beim Erstellen der Karten.");
// The files in karte._expfiles are listed after either message.
for (int _i = 0; _i < karte._expfiles.getSize(); _i++) {
_sb.Append("\n").Append(BA.ObjectToString(karte._expfiles.Get(_i)));
}
// Missing counts show as 0, e.g. Aktiviert: 12, Gearbeitet: 30.
_sb.Append("\nAktiviert: "+Common.SmartStringFormatter("",karte._sumexport.GetDefault("Akt",0))+", Gearbeitet: "+Common.SmartStringFormatter("",karte._sumexport.GetDefault("Wrk",0)));
_lbl_ergebnis.setText(_sb.ToString());
return "";
}
/**
 * The own positions stored in the logs' comments as an OpenLayers map, Positions_<nameadd>.htm.
 */
public String  _btn_positionen_click() throws Exception{
List _pos = null;
File.TextWriterWrapper _tw = new File.TextWriterWrapper();
String _datei = "";
if (Common.Not(_karte_setzen())) { 
return "";};
// Example: suffix DL gives Positions_DL.htm, and an empty suffix gives Positions_.htm.
_datei = "Positions_"+karte._nameadd+".htm";
try { 
_pos = karte._getposfromfile();
// False opens the file for overwriting, not appending.
_tw.Initialize(File.OpenOutput(karte._ordner,_datei,Common.False).getObject());
// The page is the shared head, the markers of the positions with colour argument "rot", and the
// shared foot.
_tw.Write(starter._karte_ol_head+karte._writemain(_pos,"rot")+starter._karte_ol_foot);
_tw.Close();
_lbl_ergebnis.setText(_datei+" geschrieben nach "+karte._ordner+": "+BA.NumberToString(_pos.getSize())+" Positionen");
 } 
       catch (Exception e1) {
			// Any failure while reading the logs or writing the file ends here and is shown in the
			// result label.
			ba.setLastException(e1); 
Common.LogImpl("0220000003",BA.ObjectToString(Common.LastException(ba)),0);
_lbl_ergebnis.setText("Fehler: "+BA.ObjectToString(Common.LastException(ba)));
 };
return "";
}
}
