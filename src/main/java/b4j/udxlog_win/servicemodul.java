/*
 * Static helpers shared by all modules. One progress dialog at a time lives in _progstage,
 * _proglabel and _progbar: every progdiag call opens it when it is closed and otherwise reuses it,
 * and _progdiagalt_off drops it. The message and multi-choice dialogs are resumable subs that show
 * a Stage and wait for an event. _dialog_result raises that event exactly once with the stage as
 * sender, and the sub completes with its result. The date, ADIF, locator and reference helpers are
 * plain functions without state.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: the progress dialog, the message and multi-choice dialogs, dates, ADIF fields,
 * locators and references.
 */
public class servicemodul {
    public static servicemodul mostCurrent = new servicemodul();
    /**
     * Raises the dialogs' result events and runs their resumable subs.
     */
    public static BA ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.servicemodul", null);
    static {
        ba.loadHtSubs(servicemodul.class);
    }
    public static Common __c = null;
    /** Dialog results, as the B4X dialogs give them. */
    public static final int DIALOG_POSITIVE = -1;
    public static final int DIALOG_CANCEL = -3;
    public static final int DIALOG_NEGATIVE = -2;
    /** The progress dialog: a window with a text and a progress bar. */
    public static Stage _progstage = null;
    public static Label _proglabel = null;
    public static ProgressBar _progbar = null;
    public static starter _starter = null;
    public static loc_service _loc_service = null;

  public static Class<?> getObject() {
    return servicemodul.class;
  }

/**
 * Drops the references without closing a window that may still be showing.
 */
public static String  _process_globals() throws Exception{
_progstage = null;
_proglabel = null;
_progbar = null;
return "";
}
/**
 * The shown window of _root, null when there is none.
 */
public static Window  _ownerof(B4XViewWrapper _root) {
// Any failure, such as a view not yet in a scene, gives null, and so does a hidden window; the
// dialog then opens without an owner.
try { 
Window _w = ((Node) _root.getObject()).getScene().getWindow();
return _w.isShowing() ? _w : null;
 } 
       catch (Exception e1) {
return null;
 }
}
/**
 * A small dialog window above the window of _root.
 */
public static Stage  _newstage(String _title,B4XViewWrapper _root) {
Stage _st = new Stage();
_st.initStyle(StageStyle.UTILITY);
Window _owner = _ownerof(_root);
// The owner must be set before the stage is shown; with it, the dialog stays above that window.
if (_owner != null) { 
_st.initOwner(_owner);};
_st.setTitle(_title);
return _st;
}
/**
 * Opens the progress dialog with _text when it is closed (a running bar), else changes its text.
 */
public static String  _progdiag_open(String _text,B4XViewWrapper _root) throws Exception{
// Window, label and bar are built again only when no dialog is showing; otherwise only the text
// below changes, so all callers share one dialog.
if (_progstage == null || _progstage.isShowing() == false) { 
_proglabel = new Label(_text);
_proglabel.setWrapText(true);
_progbar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
_progbar.setMaxWidth(Double.MAX_VALUE);
VBox _box = new VBox(12, _proglabel, _progbar);
_box.setPadding(new Insets(16));
_progstage = _newstage("Bitte warten",_root);
_progstage.setScene(new Scene(_box, 380, 130));
_progstage.show();
 };
_proglabel.setText(_text);
return "";
}
/**
 * The progress dialog with _text and a running bar.
 */
public static String  _progdiagalt(String _text,B4XViewWrapper _root) throws Exception{
_progdiag_open(_text,_root);
// Sets the bar back to running even when an open dialog showed a percentage.
_progbar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
return "";
}
/**
 * Changes the text of the progress dialog; opens it when it is closed.
 */
public static String  _progdiagalt_change(String _text,B4XViewWrapper _root) throws Exception{
// Leaves the bar as it is.
_progdiag_open(_text,_root);
return "";
}
/**
 * Closes the progress dialog.
 */
public static String  _progdiagalt_off() throws Exception{
if (_progstage != null) { 
_progstage.close();};
// Set to null so that the next call builds a fresh window.
_progstage = null;
return "";
}
/**
 * The progress dialog with a bar at _value percent.
 */
public static String  _progdiagspin(String _text,long _value,B4XViewWrapper _root) throws Exception{
_progdiag_open(_text,_root);
// Percent to fraction, e.g. 45 becomes 0.45.
_progbar.setProgress(_value / 100.0);
return "";
}
/**
 * Sets the bar of the progress dialog to _value percent.
 */
public static String  _progdiagspin_value(int _value,B4XViewWrapper _root) throws Exception{
// Keeps the current text, or "" when the dialog was never opened.
_progdiag_open((_proglabel == null) ? "" : _proglabel.getText(),_root);
_progbar.setProgress(_value / 100.0);
return "";
}
/**
 * Ends a dialog once: closes it and raises _event with the result, which its Wait For takes.
 */
public static void  _dialog_result(Stage _st,String _event,Object _res) {
// setOnHidden calls this again when close() hides the stage. The user data marks the first call,
// so pressing OK raises only its own result and not the cancel of the hide. For that, the mark
// must be set before close.
if (_st.getUserData() != null) { 
return;};
_st.setUserData(Boolean.TRUE);
_st.close();
// The stage is the sender, which the Wait For of the dialog's sub is keyed to.
ba.raiseEvent(_st,_event,_res);
}
public static Button  _dialogbutton(Stage _st,String _event,String _text,Object _res) {
Button _b = new Button(_text);
_b.setOnAction(e -> _dialog_result(_st,_event,_res));
return _b;
}
/**
 * A message dialog: each item of _liste is a String[] {text, "-"}, shown as one line. The buttons
 * with a non-empty text are shown; it completes with DIALOG_POSITIVE, DIALOG_CANCEL or
 * DIALOG_NEGATIVE (Integer), closing the window counts as cancel. _icon is not used.
 */
public static Common.ResumableSubWrapper  _msgbox_html(List _liste,String _title,String _positive,String _cancel,String _negative,String _icon,B4XViewWrapper _root) throws Exception{
// Resume runs state 0 at once, up to the Wait For; the returned wrapper lets the caller wait for
// its completion.
ResumableSub_MsgBox_HTML rsub = new ResumableSub_MsgBox_HTML(null,_liste,_title,_positive,_cancel,_negative,_root);
rsub.resume(ba, null);
return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_MsgBox_HTML extends BA.ResumableSub {
public ResumableSub_MsgBox_HTML(servicemodul parent,List _liste,String _title,String _positive,String _cancel,String _negative,B4XViewWrapper _root) {
this.parent = parent;
this._liste = _liste;
this._title = _title;
this._positive = _positive;
this._cancel = _cancel;
this._negative = _negative;
this._root = _root;
}
servicemodul parent;
List _liste;
String _title;
String _positive;
String _cancel;
String _negative;
B4XViewWrapper _root;
Stage _st = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
_st = _newstage(_title,_root);
VBox _lines = new VBox(6);
_lines.setPadding(new Insets(12));
for (int _i = 0; _i < _liste.getSize(); _i++) {
// Only the text, item[0], is shown.
String[] _item = (String[]) _liste.Get(_i);
Label _l = new Label(_item[0]);
_l.setWrapText(true);
_l.setMaxWidth(440);
_lines.getChildren().add(_l);
}
HBox _buttons = new HBox(8);
_buttons.setAlignment(Pos.CENTER_RIGHT);
_buttons.setPadding(new Insets(8, 12, 12, 12));
// Buttons appear left to right as positive, negative, cancel. With all three texts empty, only
// closing the window ends the dialog, as cancel.
if (_positive.length() > 0) _buttons.getChildren().add(_dialogbutton(_st,"msgbox_html_result",_positive,DIALOG_POSITIVE));
if (_negative.length() > 0) _buttons.getChildren().add(_dialogbutton(_st,"msgbox_html_result",_negative,DIALOG_NEGATIVE));
if (_cancel.length() > 0) _buttons.getChildren().add(_dialogbutton(_st,"msgbox_html_result",_cancel,DIALOG_CANCEL));
final Stage _stf = _st;
// Hiding counts as cancel unless a button has already given the result.
_st.setOnHidden(e -> _dialog_result(_stf,"msgbox_html_result",DIALOG_CANCEL));
ScrollPane _sp = new ScrollPane(_lines);
_sp.setFitToWidth(true);
_st.setScene(new Scene(new VBox(_sp, _buttons), 480, 320));
_st.show();
// The outcome arrives in result[0] when resume is called again in state 1.
Common.WaitFor("msgbox_html_result", ba, this, _st);
this.state = 1;
return;
case 1:
this.state = -1;
// Completes with the Integer of the button, e.g. DIALOG_NEGATIVE, -2.
Common.ReturnFromResumableSub(this, result[0]);
return;
}
}
}
}
public static void  _msgbox_html_result(Object _res) throws Exception{
}
/**
 * Lets the user tick items of _items (those in _selected start ticked). OK completes with the
 * ticked items and refills _selected with them; cancel or closing completes with an
 * uninitialized List and leaves _selected as it was.
 */
public static Common.ResumableSubWrapper  _multilist_select(List _items,String _title,B4XViewWrapper _root,List _selected) throws Exception{
ResumableSub_MultiList_Select rsub = new ResumableSub_MultiList_Select(null,_items,_title,_root,_selected);
rsub.resume(ba, null);
return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_MultiList_Select extends BA.ResumableSub {
public ResumableSub_MultiList_Select(servicemodul parent,List _items,String _title,B4XViewWrapper _root,List _selected) {
this.parent = parent;
this._items = _items;
this._title = _title;
this._root = _root;
this._selected = _selected;
}
servicemodul parent;
List _items;
String _title;
B4XViewWrapper _root;
List _selected;
Stage _st = null;
java.util.List<CheckBox> _boxes = null;
List _chosen = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
// An uninitialized _selected is initialized here, so the caller's list is initialized afterwards
// even on cancel.
if (_selected.IsInitialized() == false) { 
_selected.Initialize();};
_st = _newstage(_title,_root);
_boxes = new java.util.ArrayList<CheckBox>();
VBox _lines = new VBox(6);
_lines.setPadding(new Insets(12));
for (int _i = 0; _i < _items.getSize(); _i++) {
CheckBox _c = new CheckBox(BA.ObjectToString(_items.Get(_i)));
// An item starts ticked when _selected holds an equal item.
_c.setSelected(_selected.IndexOf(_items.Get(_i)) >= 0);
_boxes.add(_c);
_lines.getChildren().add(_c);
}
HBox _buttons = new HBox(8);
_buttons.setAlignment(Pos.CENTER_RIGHT);
_buttons.setPadding(new Insets(8, 12, 12, 12));
_buttons.getChildren().add(_dialogbutton(_st,"multilist_select_result","OK",Boolean.TRUE));
_buttons.getChildren().add(_dialogbutton(_st,"multilist_select_result","Abbrechen",Boolean.FALSE));
final Stage _stf = _st;
// Closing the window acts as Abbrechen.
_st.setOnHidden(e -> _dialog_result(_stf,"multilist_select_result",Boolean.FALSE));
ScrollPane _sp = new ScrollPane(_lines);
_sp.setFitToWidth(true);
_st.setScene(new Scene(new VBox(_sp, _buttons), 300, 360));
_st.show();
Common.WaitFor("multilist_select_result", ba, this, _st);
this.state = 1;
return;
case 1:
this.state = -1;
// Initialized only on OK, so on cancel the caller gets an uninitialized List.
_chosen = new List();
if ((Boolean) result[0]) { 
_chosen.Initialize();
for (int _i = 0; _i < _boxes.size(); _i++) {
if (_boxes.get(_i).isSelected()) _chosen.Add(_items.Get(_i));
}
// Refilled in place, so the caller's reference to _selected sees the ticked items.
_selected.Clear();
_selected.AddAll(_chosen);
 };
Common.ReturnFromResumableSub(this, _chosen);
return;
}
}
}
}
public static void  _multilist_select_result(Object _ok) throws Exception{
}
/**
 * YYYYMMDD as display date (starter._vardatumtrenn, _vardatumposd/m/y), e.g. 15.01.2024.
 */
public static String  _datumformatieren(String _datum) throws Exception{
// Anything but an eight-character string, null included, comes back unchanged.
if (_datum == null || _datum.length() != 8) { 
return _datum;};
String[] _p = new String[3];
// The three positions must be 0, 1 and 2 in some order. Example: d 0, m 1, y 2 and separator "."
// turn yyyyMMdd into dd.MM.yyyy.
_p[starter._vardatumposy] = _datum.substring(0, 4);
_p[starter._vardatumposm] = _datum.substring(4, 6);
_p[starter._vardatumposd] = _datum.substring(6, 8);
return _p[0]+starter._vardatumtrenn+_p[1]+starter._vardatumtrenn+_p[2];
}
/**
 * Today: "y", "m", "d" (yyyy, MM, dd) and "datum", the three joined by _trenn.
 */
public static Map  _datum_ymd(String _trenn) throws Exception{
Map _m = new Map();
_m.Initialize();
// Taken in the system's default time zone, so the date follows the local clock.
java.time.LocalDate _d = java.time.Instant.ofEpochMilli(Common.DateTime.getNow()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
String _y = String.format("%04d", _d.getYear());
String _mo = String.format("%02d", _d.getMonthValue());
String _dd = String.format("%02d", _d.getDayOfMonth());
_m.Put("y",_y);
_m.Put("m",_mo);
_m.Put("d",_dd);
// An empty _trenn gives yyyyMMdd.
_m.Put("datum",_y+_trenn+_mo+_trenn+_dd);
return _m;
}
/**
 * The ADIF fields <name:length>value (or <name:length:type>value) of _text as a Map, names
 * lower-cased.
 */
public static Map  _trennadif(String _text) throws Exception{
Map _m = new Map();
_m.Initialize();
if (_text == null) { 
return _m;};
// Group 1 is the name and group 2 the length; an optional type after a second colon is skipped.
Matcher _mt = Pattern.compile("<([^<>:]+):(\\d+)(?::[^<>]*)?>").matcher(_text);
int _from = 0;
while (_mt.find(_from)) {
int _start = _mt.end();
// The value is the next length characters after the tag, cut at the end of the text. Example:
// "<MODE:3>SSB <BAND:3>20m" gives mode SSB and band 20m.
int _end = Math.min(_text.length(), _start + Integer.parseInt(_mt.group(2)));
_m.Put(_mt.group(1).trim().toLowerCase(),_text.substring(_start, _end));
// Searching on after the value keeps a '<' inside a value from being read as a tag; a repeated
// name keeps its last value.
_from = _end;
}
return _m;
}
/**
 * The own locator: the MY_GRIDSQUARE field of the comment, "" when there is none.
 */
public static String  _getmylocator(String _kommentar) throws Exception{
// Trimmed, and "" when the comment is null or has no such field.
return BA.ObjectToString(_trennadif(_kommentar).GetDefault("my_gridsquare","")).trim();
}
public static boolean  _islocator(String _value) throws Exception{
// Two field letters A to R, then optionally two digits, two subsquare letters A to X and two
// digits, in either case: 2, 4, 6 or 8 characters.
return Common.Regex.Matcher("^[A-Ra-r]{2}(\\d{2}([A-Xa-x]{2}(\\d{2})?)?)?$",_value).Find();
}
/**
 * _value itself when it is a Maidenhead locator (4, 6 or 8 characters), else the locator that
 * starter._liste_gma holds for that name, else "".
 */
public static String  _getlocator(String _value) throws Exception{
if (_value == null) { 
return "";};
String _v = _value.trim();
// At least four characters are needed, so a two-letter word is looked up as a name instead; an
// unknown name gives "".
if (_v.length() >= 4 && _islocator(_v)) { 
return _v;};
return BA.ObjectToString(starter._liste_gma.GetDefault(_v,""));
}
/**
 * The first reference in _value, such as DL/AM-001, DLFF-0001, DLM-NW-001 or DL-00042; ""
 * when there is none.
 */
public static String  _ext_ref_f_karte(String _value) throws Exception{
if (_value == null) { 
return "";};
// Up to five letters or digits come first, optionally followed by a slash with one to three
// characters or a dash with two letters. Then a dash and three to five digits not followed by
// another digit; the match is returned as written, not upper-cased. Example: "Aktiv auf DL/AM-001
// heute" gives DL/AM-001.
Matcher _mt = Pattern.compile("(?i)\\b[A-Z0-9]{1,5}(?:/[A-Z0-9]{1,3}|-[A-Z]{2})?-\\d{3,5}(?!\\d)").matcher(_value);
if (_mt.find()) { 
return _mt.group();};
return "";
}
/**
 * The reference to look up: the first reference in _text, else the whole text; trimmed and
 * upper-cased.
 */
public static String  _ext_gma_ref(String _text) throws Exception{
String _ref = _ext_ref_f_karte(_text);
if (_ref.equals("")) { 
// With no reference, the whole text is used, e.g. " jn57 " gives JN57.
_ref = (_text == null) ? "" : _text;};
return _ref.trim().toUpperCase();
}
/**
 * A readable text for an error message; _where names the place for the log.
 */
public static String  _http_err_check(String _message,String _where) throws Exception{
String _m = (_message == null) ? "" : _message;
String _l = _m.toLowerCase();
String _txt = _m;
// Checks lower-cased substrings in this order, and the first match wins. Unmatched messages come
// back unchanged, and null comes back as "". Every call is logged with _where.
if (_l.contains("unknownhost") || _l.contains("unresolved")) { 
_txt = "Server nicht gefunden, keine Internetverbindung?";
 }else if (_l.contains("timeout") || _l.contains("timed out")) { 
_txt = "Zeitüberschreitung, der Server antwortet nicht.";
 }else if (_l.contains("connection refused") || _l.contains("connectexception")) { 
_txt = "Verbindung zum Server abgelehnt.";
 }else if (_l.contains("filenotfound") || _l.contains("no such file")) { 
_txt = "Datei nicht gefunden: "+_m;
 }else if (_l.contains("access") && _l.contains("denied")) { 
_txt = "Zugriff verweigert: "+_m;
 };
Common.LogImpl("0110000001","Fehler ("+_where+"): "+_m,0);
return _txt;
}
}
