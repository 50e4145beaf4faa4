/*
 * Builds a log filter page: combo boxes are filled with the distinct values of columns in the SQL
 * table "log", and gen_Filter turns their selections into a condition string stored in the shared
 * starter._varfilter. Every fill first calls gen_Filter, so each list is narrowed by all current
 * selections, and most selection-change handlers refill all lists through fill_Spinner_Norm. The
 * selections are also kept in the map _filtersi, and a text snapshot is kept in _mapfilter while a
 * date change is handled. B4XPage_Created must run before the other subs, because it initializes
 * the maps and the items of the two comparison combos.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.SQL;

import b4j.example.cssutils;
import b4j.example.dateutils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Page class: the sub-name table is shared by all instances, while the combos, maps and window
 * minimum size belong to each instance.
 */
public class tablogfilter extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Cache of sub name to Method. The first instance fills it and later instances reuse it, so
     * the class is scanned only once.
     */
    public static HashMap<String, Method> htSubs;
    /**
     * Creates the FxBA only on the first call for this instance, attaches the shared sub table,
     * then runs class_globals so that every field holds a fresh wrapper.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.tablogfilter", this);
            // The static table is filled only once and then copied into each new FxBA.
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // In shell mode class_globals is called through reflection; otherwise it is raised as an
        // event through the BA.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", b4j.udxlog_win.tablogfilter.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

public Common __c = null;
public B4XViewWrapper _root = null;
public B4XViewWrapper.XUI _xui = null;
public JFX _fx = null;
public b4xcombobox _spn_vomberg = null;
public b4xcombobox _spn_zumberg = null;
public ButtonWrapper _btn_band = null;
/**
 * All distinct Band values, rebuilt by fill_Liste on each fill_Spinner_Norm; offered to the
 * multi-select dialog.
 */
public List _btn_band_liste = null;
/**
 * Bands chosen for the filter. gen_Filter joins them with ";" to build the Band condition, and
 * LogFilterEinstellen resets them to the full band list.
 */
public List _btn_band_liste_select = null;
public b4xcombobox _spn_mode = null;
public b4xcombobox _spn_flt_von = null;
public b4xcombobox _spn_flt_bis = null;
public ButtonWrapper _btn_ed_today = null;
public ButtonWrapper _btn_ed_actberg = null;
public LabelWrapper _lbl_bzb_filter = null;
public ButtonWrapper _btn_bzb_filter_hlp = null;
public LabelWrapper _lbl_ed_gma_upload = null;
public ButtonWrapper _btn_gma_upload_hlp = null;
public LabelWrapper _lbl_ed_qsl_send = null;
public CheckboxWrapper _chk_flt_qsl_rcvd = null;
public ButtonWrapper _btn_anwenden = null;
/**
 * Read by fill_Spinner_Filter: a key "ed_<field>" or "m_<field>" makes it keep the current
 * selection even when the value is not among the column's distinct values.
 */
public Map _spn_merker = null;
/**
 * Selections read by gen_Filter mode 0, keyed vomBerg, zumBerg, Call, Datum, BisDatum, Mode, Band,
 * flt_von, flt_bis and, as selected indexes, BzB, GMA_UP and QSL_Send. gen_Filter re-initializes
 * it on each call.
 */
public Map _filtersi = null;
/**
 * Localized texts for the "empty" and "not empty" choices, loaded in LogFilterEinstellen.
 * gen_Filter maps them to ='' and <>'' conditions.
 */
public String _vartxtleer = "";
public String _vartxtnichtleer = "";
public ButtonWrapper _btn_cancel = null;
public b4xcombobox _spn_datum = null;
public b4xcombobox _spn_bisdatum = null;
public b4xcombobox _spn_call = null;
public b4xcombobox _spn_bzb_filter = null;
public b4xcombobox _spn_gma_upload = null;
public b4xcombobox _spn_flt_qsl_send = null;
public ButtonWrapper.RadioButtonWrapper _rb_sortdate_1 = null;
public ButtonWrapper.RadioButtonWrapper _rb_sortdate_2 = null;
/**
 * Snapshot of the selected texts taken by WarnCangeDate before a date change, restored by
 * resetSpinner and then cleared.
 */
public Map _mapfilter = null;
public ButtonWrapper _btn_clearfilter = null;
/**
 * Minimum window height and width for the loaded layout, set in B4XPage_Created and enforced in
 * B4XPage_Resize.
 */
public int _h = 0;
public int _w = 0;
public cssutils _cssutils = null;
public dateutils _dateutils = null;
public main _main = null;
public servicemodul _servicemodul = null;
public dbutils _dbutils = null;
public service_zusatz_info _service_zusatz_info = null;
public comaputilities _comaputilities = null;
public dxcc_modul _dxcc_modul = null;
public eqsl_upload _eqsl_upload = null;
public get_gma_refs _get_gma_refs = null;
public gpx_modul _gpx_modul = null;
public gpx_service _gpx_service = null;
public karte _karte = null;
public loc_service _loc_service = null;
public logcheck _logcheck = null;
public merge_service _merge_service = null;
public setup _setup = null;
public starter _starter = null;
public b4xcollections _b4xcollections = null;
public b4xpages _b4xpages = null;
public httputils2service _httputils2service = null;
public xuiviewsutils _xuiviewsutils = null;

/**
 * Rebuilds the combo's item list with the wildcard and the empty and not-empty choices added, then
 * selects the previous item again by its text. Example: items ["", "A", "B"] with "B" selected
 * become ["", "A", "B", "*", empty text, not-empty text], and index 2 is selected again.
 */
public String  _addspinnerdefault(b4xcombobox _combo) throws Exception{
String _selitem = "";
anywheresoftware.b4a.objects.collections.List _items = null;
anywheresoftware.b4a.keywords.Common.LogImpl("028704769","addSpinnerDefault",0);
_items = new anywheresoftware.b4a.objects.collections.List();
_items.Initialize();
// The selected text is read before the items are replaced, because _setitems discards the old
// selection.
if (_combo._getsize()>0 && _combo._getselectedindex()>=0) { 
_selitem = _combo._getselecteditem();
 };
{
// The existing items are copied in their order, so the blank entry that fill_Spinner_Filter puts
// at index 0 stays at index 0.
final int step7 = 1;
final int limit7 = _combo._getsize()-1;
int _idx = 0;
for (;_idx <= limit7 ;_idx = _idx + step7 ) {
_items.Add(_combo._getitem(_idx));
 }
};
// append the wildcard and the empty / not-empty choices once
if (_items.IndexOf("*")<0) { 
_items.Add("*");};
if (_items.IndexOf(_vartxtleer)<0) { 
_items.Add(_vartxtleer);};
if (_items.IndexOf(_vartxtnichtleer)<0) { 
_items.Add(_vartxtnichtleer);};
_combo._setitems(_items);
// A failure while selecting again is logged and kept in LastException instead of being thrown, so
// the fill sequence in fill_Spinner_Norm goes on.
try { 
_combo._setselectedindex(_combo._indexof(_selitem));
 } 
       catch (Exception e20) {
			ba.setLastException(e20); 
anywheresoftware.b4a.keywords.Common.LogImpl("028704797",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
return "";
}
public String  _b4xpage_appear() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("030343169","Page: "+b4xpages._getpageid(this)+" Appear",0);
return "";
}
public String  _b4xpage_background() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("030474241","Page: "+b4xpages._getpageid(this)+" Background",0);
return "";
}
/**
 * Runs when the page is asked to close: it saves the window position under the page id and
 * completes with True, which lets B4XPages close the page.
 */
public Common.ResumableSubWrapper  _b4xpage_closerequest() throws Exception{
ResumableSub_B4XPage_CloseRequest rsub = new ResumableSub_B4XPage_CloseRequest(this);
rsub.resume(ba, null);
return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
/**
 * State machine for the close request. State 0 does all the work in one pass and finishes with
 * True.
 */
public static class ResumableSub_B4XPage_CloseRequest extends BA.ResumableSub {
public ResumableSub_B4XPage_CloseRequest(b4j.udxlog_win.tablogfilter parent) {
this.parent = parent;
}
b4j.udxlog_win.tablogfilter parent;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, null);
return;

            case 0:
this.state = -1;
anywheresoftware.b4a.keywords.Common.LogImpl("030605313","Page: "+b4xpages._getpageid(parent)+" CloseRequest",0);
// The window geometry is saved before the page closes, so setFormFromMap can restore it on the
// next creation.
starter._formtomap_save(b4xpages._getnativeparent(parent),b4xpages._getpageid(parent));
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, true);
return;

            default:
continue;
            }
        }
        
    }
}
/**
 * Loads the small or normal layout, applies the saved window geometry, enlarges the window up to
 * the layout minimum, and initializes the maps and the items of the comparison combos.
 */
public String  _b4xpage_created(anywheresoftware.b4a.objects.B4XViewWrapper _root1) throws Exception{
Form _form = null;
boolean _resize = false;
anywheresoftware.b4a.keywords.Common.LogImpl("028508161","=== TabLogFilter Created ===",0);
_root = _root1;
_form = b4xpages._getnativeparent(this);
_form.setIcon(_fx.LoadImage(File.getDirAssets(),"logo.png").getObject());
// The small layout is chosen only when the main page setting equals the text "1"; otherwise the
// normal layout is used. Each layout has its own minimum size.
if ((b4xpages._mainpage()._setup_smalllayout).equals(BA.NumberToString(1))) { 
_w = 520;
_h = 590;
_root.LoadLayout("LogFilter_small",ba);
 }else {
_w = 550;
_h = 670;
_root.LoadLayout("LogFilter",ba);
 };
// The saved geometry is applied first, and then the minimum checks below enlarge a saved window
// that is too small. Example: a saved width of 480 with the normal layout becomes 550.
starter._setformfrommap(starter._windowposm,_form,"logfilter");
anywheresoftware.b4a.keywords.Common.LogImpl("028508181","Setze auf.... "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_w)+", "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_h)+"",0);
_resize = anywheresoftware.b4a.keywords.Common.False;
if (_form.getWindowWidth()<_w) { 
_form.setWindowWidth(_w);
_resize = anywheresoftware.b4a.keywords.Common.True;
 };
if (_form.getWindowHeight()<_h) { 
_form.setWindowHeight(_h);
_resize = anywheresoftware.b4a.keywords.Common.True;
 };
// When the window was enlarged, the resize logic runs and the root view is set to the new window
// size, so the layout matches the window.
if (_resize) { 
_b4xpage_resize((int) (_form.getWindowWidth()),(int) (_form.getWindowHeight()));
_root.setWidth(_form.getWindowWidth());
_root.setHeight(_form.getWindowHeight());
 };
// The maps and the band selection list are initialized here. gen_Filter and LogFilterEinstellen
// read them, so those subs need this sub to run first.
_spn_merker.Initialize();
_filtersi.Initialize();
// Index 0 of both comparison combos is "=". Other subs rely on that: clearing the filter selects
// index 0 of flt_von, and gen_Filter treats "no selection" as "=".
_spn_flt_von._setitems(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"=",">="}));
_spn_flt_bis._setitems(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"=","<="}));
_btn_band_liste_select.Initialize();
anywheresoftware.b4a.keywords.Common.LogImpl("028508208","=== TabLogFilter Created finish ===",0);
return "";
}
public String  _b4xpage_disappear() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("030539777","Page: "+b4xpages._getpageid(this)+" Disappear",0);
starter._formtomap_save(b4xpages._getnativeparent(this),b4xpages._getpageid(this));
return "";
}
public String  _b4xpage_foreground() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("030408705","Page: "+b4xpages._getpageid(this)+" Foreground",0);
return "";
}
/**
 * Only enlarges the window again. Example: a requested width of 400 with _w = 550 sets the window
 * width to 550, while larger sizes are left as they are.
 */
public String  _b4xpage_resize(int _width,int _height) throws Exception{
Form _form = null;
anywheresoftware.b4a.keywords.Common.LogImpl("030670849","=> Resize Export: "+BA.NumberToString(_width)+", "+BA.NumberToString(_height),0);
_form = b4xpages._getnativeparent(this);
if (_height<_h) { 
_form.setWindowHeight(_h);};
if (_width<_w) { 
_form.setWindowWidth(_w);};
return "";
}
/**
 * Builds the filter string from the current selections before the log view switches its filter on,
 * so the log view applies the new conditions.
 */
public String  _btn_anwenden_click() throws Exception{
_gen_filter((byte)(0));
main._page_logview._switch_filter._setvalue(anywheresoftware.b4a.keywords.Common.True);
main._page_logview._filter_on_off(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Lets the user pick bands in a multi-select dialog, then shows the result as comma-joined text on
 * the button and builds the filter again.
 */
public void  _btn_band_click() throws Exception{
ResumableSub_btn_Band_Click rsub = new ResumableSub_btn_Band_Click(this);
rsub.resume(ba, null);
}
/**
 * States: 0 opens the dialog and suspends; 15 receives the result; 1 checks it; 4, 16, 6, 7, 9, 12
 * and 17 loop over the chosen bands; 14 sets the button text and calls gen_Filter.
 */
public static class ResumableSub_btn_Band_Click extends BA.ResumableSub {
public ResumableSub_btn_Band_Click(b4j.udxlog_win.tablogfilter parent) {
this.parent = parent;
}
b4j.udxlog_win.tablogfilter parent;
anywheresoftware.b4a.objects.collections.List _list_bandsel = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
int _i = 0;
int step8;
int limit8;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

            case 0:
this.state = 1;
anywheresoftware.b4a.keywords.Common.LogImpl("028901377","btn_Band_Click",0);
// Suspends until multilist_select completes, passing all bands and the current selection list; the
// chosen list arrives as result[0] in state 15.
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, servicemodul._multilist_select(parent._btn_band_liste,"Bänder",parent._root,parent._btn_band_liste_select));
this.state = 15;
return;
case 15:
this.state = 1;
_list_bandsel = (anywheresoftware.b4a.objects.collections.List) result[0];
anywheresoftware.b4a.keywords.Common.LogImpl("028901381","Fertig",0);
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
 if (true) break;

case 1:
this.state = 14;
// If the returned list is not initialized, the loop is skipped and the button text becomes the
// still empty builder text.
if (_list_bandsel.IsInitialized()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
anywheresoftware.b4a.keywords.Common.LogImpl("028901387",BA.NumberToString(_list_bandsel.getSize()),0);
 if (true) break;

case 4:
this.state = 13;
step8 = 1;
limit8 = _list_bandsel.getSize()-1;
_i = 0 ;
this.state = 16;
if (true) break;

case 16:
this.state = 13;
// Loop test for i from 0 to size-1 with step 1. An empty list goes straight to state 13.
if ((step8 > 0 && _i <= limit8) || (step8 < 0 && _i >= limit8)) this.state = 6;
if (true) break;

case 17:
this.state = 16;
_i = _i + step8 ;
if (true) break;

case 6:
this.state = 7;
anywheresoftware.b4a.keywords.Common.LogImpl("028901390",""+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_i)+": "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_list_bandsel.Get(_i))+"",0);
 if (true) break;

case 7:
this.state = 12;
// A separator is added before every item except the first. Example: ["20m", "40m"] gives "20m,
// 40m".
if (_i>0) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
_sb.Append(", ");
 if (true) break;

case 12:
this.state = 17;
_sb.Append(BA.ObjectToString(_list_bandsel.Get(_i)));
 if (true) break;

case 13:
this.state = 14;
 if (true) break;

case 14:
this.state = -1;
// gen_Filter reads the bands from _btn_band_liste_select, not from the list returned by the
// dialog.
parent._btn_band.setText(_sb.ToString());
parent._gen_filter((byte)(0));
if (true) break;
}
}
}
}
public void  _complete(anywheresoftware.b4a.objects.collections.List _list_multi) throws Exception{
}
public void  _btn_bzb_filter_hlp_click() throws Exception{
ResumableSub_btn_BzB_Filter_Hlp_Click rsub = new ResumableSub_btn_BzB_Filter_Hlp_Click(this);
rsub.resume(ba, null);
}
public static class ResumableSub_btn_BzB_Filter_Hlp_Click extends BA.ResumableSub {
public ResumableSub_btn_BzB_Filter_Hlp_Click(b4j.udxlog_win.tablogfilter parent) {
this.parent = parent;
}
b4j.udxlog_win.tablogfilter parent;
anywheresoftware.b4a.objects.collections.List _liste = null;
int _complete = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

            case 0:
this.state = -1;
_liste = new anywheresoftware.b4a.objects.collections.List();
_liste.Initialize();
// Each row is a two-element array of a localized text and "-", the form passed to msgbox_html.
_liste.Add(new String[]{main._loc._localize("txt_BzB_hlp_1"),"-"});
_liste.Add(new String[]{main._loc._localize("txt_BzB_hlp_2"),"-"});
_liste.Add(new String[]{main._loc._localize("txt_BzB_hlp_3"),"-"});
_liste.Add(new String[]{main._loc._localize("txt_BzB_hlp_4"),"-"});
// Shows the help as an HTML message box with one "o.K." button over the page root and suspends
// until it is closed.
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, servicemodul._msgbox_html(_liste,main._loc._localize("txt_BzB_lbl")+" "+main._loc._localize("txt_menue_4"),"o.K.","","","",parent._root));
this.state = 1;
return;
case 1:
this.state = -1;
_complete = (Integer) result[0];
if (true) break;
}
}
}
}
public String  _btn_cancel_click() throws Exception{
b4xpages._closepage(this);
return "";
}
/**
 * Clears the selection of every combo, sets the start comparison back to "=", and builds the
 * filter from the now empty selections.
 */
public String  _btn_clearfilter_click() throws Exception{
_killspinner();
_spn_datum._setselectedindex(-1);
_spn_bisdatum._setselectedindex(-1);
_spn_flt_bis._setselectedindex(-1);
// Index 0 of flt_von is "=", while flt_bis is left without a selection, which gen_Filter also
// reads as "=".
_spn_flt_von._setselectedindex(0);
_gen_filter((byte)(0));
return "";
}
public String  _btn_ed_actberg_click() throws Exception{
// Selects the entry whose text matches the main page label. A text that is not in the list gives
// index -1, which clears the selection.
_spn_vomberg._setselectedindex(_spn_vomberg._indexof(b4xpages._mainpage()._lbl_vomberg.getText()));
return "";
}
public String  _btn_ed_today_click() throws Exception{
// Selects the entry matching the main page's date label; a text not in the list gives index -1,
// which clears the selection.
_spn_datum._setselectedindex(_spn_datum._indexof(b4xpages._mainpage()._lbl_datum.getText()));
return "";
}
public String  _btn_gma_upload_hlp_click() throws Exception{
_xui.MsgboxAsync(ba,anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",main._loc._localize("txt_Exp_GMA_hlp"))+"\n"+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",main._loc._localize("txt_Exp_GMA_hlp_1"))+"\n"+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",main._loc._localize("txt_Exp_GMA_hlp_2"))+"\n"+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",main._loc._localize("txt_Exp_GMA_hlp_3"))+"\n",main._loc._localize("txt_menue_4"));
return "";
}
/**
 * Creates new, uninitialized wrappers for every field. The collections still need Initialize,
 * which B4XPage_Created and the fill subs call.
 */
public String  _class_globals() throws Exception{
_root = new anywheresoftware.b4a.objects.B4XViewWrapper();
_xui = new anywheresoftware.b4a.objects.B4XViewWrapper.XUI();
_fx = new anywheresoftware.b4j.objects.JFX();
_spn_vomberg = new b4xcombobox();
_spn_zumberg = new b4xcombobox();
_btn_band = new anywheresoftware.b4j.objects.ButtonWrapper();
_btn_band_liste = new anywheresoftware.b4a.objects.collections.List();
_btn_band_liste_select = new anywheresoftware.b4a.objects.collections.List();
_spn_mode = new b4xcombobox();
_spn_flt_von = new b4xcombobox();
_spn_flt_bis = new b4xcombobox();
_btn_ed_today = new anywheresoftware.b4j.objects.ButtonWrapper();
_btn_ed_actberg = new anywheresoftware.b4j.objects.ButtonWrapper();
_lbl_bzb_filter = new anywheresoftware.b4j.objects.LabelWrapper();
_btn_bzb_filter_hlp = new anywheresoftware.b4j.objects.ButtonWrapper();
_lbl_ed_gma_upload = new anywheresoftware.b4j.objects.LabelWrapper();
_btn_gma_upload_hlp = new anywheresoftware.b4j.objects.ButtonWrapper();
_lbl_ed_qsl_send = new anywheresoftware.b4j.objects.LabelWrapper();
_chk_flt_qsl_rcvd = new anywheresoftware.b4j.objects.CheckboxWrapper();
_btn_anwenden = new anywheresoftware.b4j.objects.ButtonWrapper();
_spn_merker = new anywheresoftware.b4a.objects.collections.Map();
_filtersi = new anywheresoftware.b4a.objects.collections.Map();
_vartxtleer = "";
_vartxtnichtleer = "";
_btn_cancel = new anywheresoftware.b4j.objects.ButtonWrapper();
_spn_datum = new b4xcombobox();
_spn_bisdatum = new b4xcombobox();
_spn_call = new b4xcombobox();
_spn_bzb_filter = new b4xcombobox();
_spn_gma_upload = new b4xcombobox();
_spn_flt_qsl_send = new b4xcombobox();
_rb_sortdate_1 = new anywheresoftware.b4j.objects.ButtonWrapper.RadioButtonWrapper();
_rb_sortdate_2 = new anywheresoftware.b4j.objects.ButtonWrapper.RadioButtonWrapper();
_mapfilter = new anywheresoftware.b4a.objects.collections.Map();
_btn_clearfilter = new anywheresoftware.b4j.objects.ButtonWrapper();
_h = 0;
_w = 0;
return "";
}
/**
 * Collects the distinct values of a column into the given list under the current filter, then
 * shows them comma-joined on the band button. Example: field "Band" with the filter "(Call LIKE
 * 'DL%' )" runs "SELECT DISTINCT Band FROM log WHERE (Call LIKE 'DL%' ) COLLATE NOCASE ORDER By
 * UPPER(Band) asc".
 */
public String  _fill_liste(SQL _sql_lv,anywheresoftware.b4a.objects.collections.List _field_liste,String _field,String _filter,boolean _toupper) throws Exception{
SQL.ResultSetWrapper _rsu = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb_band = null;
int _j = 0;
anywheresoftware.b4a.keywords.Common.LogImpl("028835841","------------------------",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028835842","fill_Liste",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028835843","Spinner (Feld): "+_field,0);
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
// The filter is rebuilt from the current selections before the query, so the query uses
// starter._varfilter and not the _filter argument.
_gen_filter((byte)(0));
if (_toupper) { 
_sb.Append("SELECT DISTINCT UPPER("+_field+") FROM log");
 }else {
_sb.Append("SELECT DISTINCT "+_field+" FROM log");
 };
// Date queries carry no WHERE, so the date lists show every date in the log whatever the other
// selections are.
if ((starter._varfilter).equals("") == false && (_field).equals("Datum") == false) { 
_sb.Append(" WHERE "+starter._varfilter+" COLLATE NOCASE");
 };
_sb.Append(" ORDER By UPPER("+_field);
// Only dates follow the sort radio buttons (ascending for the first, descending otherwise); all
// other fields are sorted ascending by their upper-case text.
if ((_field).equals("Datum")) { 
if (_rb_sortdate_1.getSelected()) { 
_sb.Append(") asc");
 }else {
_sb.Append(") desc");
 };
 }else {
_sb.Append(") asc");
 };
anywheresoftware.b4a.keywords.Common.LogImpl("028835868","fill_Liste query: "+_sb.ToString(),0);
_rsu = _sql_lv.ExecQuery(_sb.ToString());
while (_rsu.NextRow()) {
// Rows whose value is one blank or empty are skipped, so no empty entry comes from the data.
if ((_rsu.GetString2(0)).equals(" ") || (_rsu.GetString2(0)).equals("")) { 
if (true) continue;
 };
// Eight-character dates are stored compactly and are shown through datumFormatieren. gen_Filter
// splits the shown form at the date separator to get the compact form back.
if (_rsu.GetString2(0).length()==8 && (_field).equals("Datum")) { 
_field_liste.Add(servicemodul._datumformatieren(_rsu.GetString2(0)));
 }else {
_field_liste.Add(_rsu.GetString2(0));
 };
 }
;
_rsu.Close();
// The button text is built from the whole list, so with bands added by earlier calls the text
// shows all of them.
_sb_band = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb_band.Initialize();
if (_field_liste.IsInitialized()) { 
anywheresoftware.b4a.keywords.Common.LogImpl("028835892",BA.NumberToString(_field_liste.getSize()),0);
{
final int step14 = 1;
final int limit14 = _field_liste.getSize()-1;
_j = 0 ;
for (;_j <= limit14 ;_j = _j + step14 ) {
anywheresoftware.b4a.keywords.Common.LogImpl("028835895",""+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_j)+": "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_field_liste.Get(_j))+"",0);
if (_j>0) { 
_sb_band.Append(", ");
 };
_sb_band.Append(BA.ObjectToString(_field_liste.Get(_j)));
 }
};
 };
_btn_band.setText(_sb_band.ToString());
return "";
}
/**
 * Refills one combo with the distinct values of a column under the current filter, adds a blank
 * entry at index 0, and selects the previous text again. If that text is not in the new list, the
 * selection becomes -1.
 */
public String  _fill_spinner_filter(SQL _sql_lv,b4xcombobox _combo,String _field,String _filter,boolean _toupper) throws Exception{
SQL.ResultSetWrapper _rsu = null;
boolean _behalten = false;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
String _selitem = "";
anywheresoftware.b4a.objects.collections.List _field_liste = null;
anywheresoftware.b4a.keywords.Common.LogImpl("028770305","------------------------",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028770306","fill_Spinner_Filter",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028770307","Spinner (Feld): "+_field,0);
anywheresoftware.b4a.keywords.Common.LogImpl("028770308","Selected Index: "+BA.NumberToString(_combo._getselectedindex()),0);
_selitem = "";
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_behalten = false;
// Patterns, the wildcard and the empty or not-empty choices are not values of the column, so they
// are remembered and appended again after the query. Example: "DL*" selected in the Call combo
// gives ["", values..., "DL*"], and "DL*" stays selected.
if (_combo._getsize()>0 && _combo._getselectedindex()>=0) { 
_selitem = _combo._getselecteditem();
if (_combo._getselecteditem().contains("%") || _combo._getselecteditem().contains("*") || _combo._getselecteditem().equals(_vartxtleer) || _combo._getselecteditem().equals(_vartxtnichtleer)) {
_behalten = anywheresoftware.b4a.keywords.Common.True;
 };
 };
anywheresoftware.b4a.keywords.Common.LogImpl("028770320","selItem: "+_selitem,0);
// Any "ed_" or "m_" key for the field in _spn_merker also keeps the current text. Fields other
// than these four are kept only by the pattern check above.
switch (BA.switchObjectToInt(_field,"vomBerg","zumBerg","Call","Band")) {
case 0: {
if (_spn_merker.ContainsKey("ed_vomBerg")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
if (_spn_merker.ContainsKey("m_vomBerg")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
 break; }
case 1: {
if (_spn_merker.ContainsKey("ed_zumBerg")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
if (_spn_merker.ContainsKey("m_zumBerg")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
 break; }
case 2: {
if (_spn_merker.ContainsKey("ed_Call")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
if (_spn_merker.ContainsKey("m_Call")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
 break; }
case 3: {
if (_spn_merker.ContainsKey("ed_Band")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
if (_spn_merker.ContainsKey("m_Band")) { 
_behalten = anywheresoftware.b4a.keywords.Common.True;};
 break; }
}
;
_sb.Initialize();
_gen_filter((byte)(0));
if (_toupper) { 
_sb.Append("SELECT DISTINCT UPPER("+_field+") FROM log");
 }else {
_sb.Append("SELECT DISTINCT "+_field+" FROM log");
 };
// As in fill_Liste, date lists ignore the filter, and the other fields are restricted by it.
if ((starter._varfilter).equals("") == false && (_field).equals("Datum") == false) { 
_sb.Append(" WHERE "+starter._varfilter+" COLLATE NOCASE");
 };
_sb.Append(" ORDER By UPPER("+_field);
if ((_field).equals("Datum")) { 
if (_rb_sortdate_1.getSelected()) { 
_sb.Append(") asc");
 }else {
_sb.Append(") desc");
 };
 }else {
_sb.Append(") asc");
 };
anywheresoftware.b4a.keywords.Common.LogImpl("028770365","fill_Spinner query: "+_sb.ToString(),0);
_field_liste = new anywheresoftware.b4a.objects.collections.List();
_field_liste.Initialize();
// The blank entry at index 0 lets a selection mean "no filter". LogFilterEinstellen and
// WarnCangeDate count only indexes above 0 as real selections for these combos.
_field_liste.Add("");
_rsu = _sql_lv.ExecQuery(_sb.ToString());
while (_rsu.NextRow()) {
if ((_rsu.GetString2(0)).equals(" ") || (_rsu.GetString2(0)).equals("")) { 
if (true) continue;
 };
if (_rsu.GetString2(0).length()==8 && (_field).equals("Datum")) { 
_field_liste.Add(servicemodul._datumformatieren(_rsu.GetString2(0)));
 }else {
_field_liste.Add(_rsu.GetString2(0));
 };
 }
;
_rsu.Close();
// The kept text is appended after the query results, so it comes last in the list.
if (_behalten) { 
_field_liste.Add(_selitem);
 };
_combo._setitems(_field_liste);
// A failed selection is logged instead of thrown, so the remaining combos in fill_Spinner_Norm are
// still filled.
try { 
_combo._setselectedindex(_combo._indexof(_selitem));
 } 
       catch (Exception e58) {
			ba.setLastException(e58); 
anywheresoftware.b4a.keywords.Common.LogImpl("028770392",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
return "";
}
/**
 * Refills every list in a fixed order: vomBerg, zumBerg, Call, both date combos, Mode, then the
 * band list. Each fill calls gen_Filter first, so a later list is narrowed by selections that
 * earlier fills have just restored.
 */
public String  _fill_spinner_norm() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("028639233","Fill_Spinner_Norm",0);
// The log view's database is opened here only when it is closed and both its path and file name
// are set; otherwise the queries below run on the handle as it is.
if (anywheresoftware.b4a.keywords.Common.Not(main._page_logview._sql_lv.IsInitialized())) {
if ((main._page_logview._vartoopenphat).equals("") == false) { 
if ((main._page_logview._vartoopenfile).equals("") == false) { 
main._page_logview._sql_open();};
 };
 };
// Only vomBerg, zumBerg and Mode get the wildcard and empty choices through addSpinnerDefault.
// Call is filled in upper case and has no such choices.
_fill_spinner_filter(main._page_logview._sql_lv,_spn_vomberg,"vomBerg",starter._varfilter,anywheresoftware.b4a.keywords.Common.False);
_addspinnerdefault(_spn_vomberg);
_fill_spinner_filter(main._page_logview._sql_lv,_spn_zumberg,"zumBerg",starter._varfilter,anywheresoftware.b4a.keywords.Common.False);
_addspinnerdefault(_spn_zumberg);
_fill_spinner_filter(main._page_logview._sql_lv,_spn_call,"Call",starter._varfilter,anywheresoftware.b4a.keywords.Common.True);
_fill_spinner_filter(main._page_logview._sql_lv,_spn_datum,"Datum",starter._varfilter,anywheresoftware.b4a.keywords.Common.False);
_fill_spinner_filter(main._page_logview._sql_lv,_spn_bisdatum,"Datum",starter._varfilter,anywheresoftware.b4a.keywords.Common.False);
_fill_spinner_filter(main._page_logview._sql_lv,_spn_mode,"Mode",starter._varfilter,anywheresoftware.b4a.keywords.Common.False);
_addspinnerdefault(_spn_mode);
// The band list is emptied before fill_Liste, so each refill shows only bands that match the
// current filter.
_btn_band_liste.Initialize();
anywheresoftware.b4a.keywords.Common.LogImpl("028639251","btn_Band_Liste 1 länge: "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_btn_band_liste.getSize())+"",0);
_fill_liste(main._page_logview._sql_lv,_btn_band_liste,"Band",starter._varfilter,anywheresoftware.b4a.keywords.Common.False);
anywheresoftware.b4a.keywords.Common.LogImpl("028639253","btn_Band_Liste 2 länge: "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",_btn_band_liste.getSize())+"",0);
return "";
}
/**
 * Reads all selections into _filtersi and builds one condition string in starter._varfilter. The
 * order is: mountain or Call conditions, Mode, Band, the dates, then GMA upload, QSL sent, QSL
 * received, and an optional GROUP BY. Only mode 0 fills the selection keys, and every call in this
 * class passes 0.
 */
public String  _gen_filter(byte _modus) throws Exception{
String _t = "";
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb_band = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sub = null;
String[] _su = null;
String _key = "";
boolean _fieldbelegt = false;
anywheresoftware.b4a.keywords.Common.LogImpl("028966913","gen_Filter "+BA.NumberToString(_modus),0);
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_key = "";
_filtersi.Initialize();
_sb.Initialize();
// The shared filter is cleared here and is assigned again only at the end, after the whole string
// is built.
starter._varfilter = "";
_t = "";
_fieldbelegt = anywheresoftware.b4a.keywords.Common.False;
// Each combo is probed in its own try: if reading the selected item fails, only that combo's
// selection is cleared and the others are still read.
try { 
anywheresoftware.b4a.keywords.Common.LogImpl("028966932",BA.NumberToString(_spn_vomberg._getselectedindex()),0);
anywheresoftware.b4a.keywords.Common.LogImpl("028966933",_spn_vomberg._getselecteditem(),0);
_t = _spn_vomberg._getselecteditem();
 } 
       catch (Exception e28) {
			ba.setLastException(e28); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966936","Fehler, vomBerg",0);
_spn_vomberg._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_zumberg._getselecteditem();
 } 
       catch (Exception e32) {
			ba.setLastException(e32); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966940","Fehler, zumBerg",0);
_spn_zumberg._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_datum._getselecteditem();
 } 
       catch (Exception e37) {
			ba.setLastException(e37); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966941","Fehler, Datum",0);
_spn_datum._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_bisdatum._getselecteditem();
 } 
       catch (Exception e41) {
			ba.setLastException(e41); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966942","Fehler, bisDatum",0);
_spn_bisdatum._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_mode._getselecteditem();
 } 
       catch (Exception e46) {
			ba.setLastException(e46); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966943","Fehler, Mode",0);
_spn_mode._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_flt_von._getselecteditem();
 } 
       catch (Exception e51) {
			ba.setLastException(e51); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966944","Fehler, flt_von",0);
_spn_flt_von._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_flt_bis._getselecteditem();
 } 
       catch (Exception e56) {
			ba.setLastException(e56); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966945","Fehler, flt_bis",0);
_spn_flt_bis._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_bzb_filter._getselecteditem();
 } 
       catch (Exception e61) {
			ba.setLastException(e61); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966946","Fehler, spn_BzB_Filter",0);
_spn_bzb_filter._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_gma_upload._getselecteditem();
 } 
       catch (Exception e66) {
			ba.setLastException(e66); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966947","Fehler, spn_GMA_Upload",0);
_spn_gma_upload._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_t = _spn_flt_qsl_send._getselecteditem();
 } 
       catch (Exception e71) {
			ba.setLastException(e71); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966948","Fehler, spn_flt_QSL_Send",0);
_spn_flt_qsl_send._setselectedindex(-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
anywheresoftware.b4a.keywords.Common.LogImpl("028966949",_t,0);
// A preset of -1 means that no "both mountains set" group is forced unless mode 0 reads a real
// index below.
_filtersi.Put("BzB",-1);
switch (BA.switchObjectToInt(_modus,(byte) (0),(byte) (1))) {
case 0: {
try { 
_filtersi.Put("vomBerg",_spn_vomberg._getselecteditem());
 } 
       catch (Exception e80) {
			ba.setLastException(e80); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966959","Fehler Put vomBerg",0);
_filtersi.Put("vomBerg","");
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_filtersi.Put("zumBerg",_spn_zumberg._getselecteditem());
 } 
       catch (Exception e86) {
			ba.setLastException(e86); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966963","Fehler Put zumBerg",0);
_filtersi.Put("zumBerg","");
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_filtersi.Put("Call",_spn_call._getselecteditem());
 } 
       catch (Exception e91) {
			ba.setLastException(e91); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966964","Fehler Put Call",0);
_filtersi.Put("Call","");
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_filtersi.Put("Datum",_spn_datum._getselecteditem());
 } 
       catch (Exception e96) {
			ba.setLastException(e96); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966965","Fehler Put Datum",0);
_filtersi.Put("Datum","");
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_filtersi.Put("BisDatum",_spn_bisdatum._getselecteditem());
 } 
       catch (Exception e101) {
			ba.setLastException(e101); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966966","Fehler Put BisDatum",0);
_filtersi.Put("BisDatum","");
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_filtersi.Put("Mode",_spn_mode._getselecteditem());
 } 
       catch (Exception e106) {
			ba.setLastException(e106); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966967","Fehler Put Mode",0);
_filtersi.Put("Mode","");
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_sb_band = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb_band.Initialize();
{
final int step110 = 1;
final int limit110 = _btn_band_liste_select.getSize()-1;
int _j = 0 ;
for (;_j <= limit110 ;_j = _j + step110 ) {
if (_j>0) { 
_sb_band.Append(";");};
_sb_band.Append(BA.ObjectToString(_btn_band_liste_select.Get(_j)));
 }
};
_filtersi.Put("Band",_sb_band.ToString());
 } 
       catch (Exception e116) {
			ba.setLastException(e116); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966977","Fehler Put Band",0);
_filtersi.Put("Band","");
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
// With nothing selected, the comparison operators default to "=".
if (_spn_flt_von._getselectedindex()<0) { 
_filtersi.Put("flt_von","=");
 }else {
_filtersi.Put("flt_von",_spn_flt_von._getselecteditem());
 };
if (_spn_flt_bis._getselectedindex()<0) { 
_filtersi.Put("flt_bis","=");
 }else {
_filtersi.Put("flt_bis",_spn_flt_bis._getselecteditem());
 };
// BzB, GMA_UP and QSL_Send are stored as selected indexes, not texts, and -1 means no selection.
try { 
_filtersi.Put("BzB",_spn_bzb_filter._getselectedindex());
 } 
       catch (Exception e128) {
			ba.setLastException(e128); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966987","Fehler Put spn_BzB_Filter",0);
_filtersi.Put("BzB",-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_filtersi.Put("GMA_UP",_spn_gma_upload._getselectedindex());
 } 
       catch (Exception e133) {
			ba.setLastException(e133); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966988","Fehler Put spn_GMA_Upload",0);
_filtersi.Put("GMA_UP",-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
try { 
_filtersi.Put("QSL_Send",_spn_flt_qsl_send._getselectedindex());
 } 
       catch (Exception e138) {
			ba.setLastException(e138); 
anywheresoftware.b4a.keywords.Common.LogImpl("028966989","Fehler Put spn_flt_QSL_Send",0);
_filtersi.Put("QSL_Send",-1);
_fieldbelegt = anywheresoftware.b4a.keywords.Common.True;
 };
 break; }
}
;
anywheresoftware.b4a.keywords.Common.LogImpl("028967006","FilterSI....",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028967007",BA.ObjectToString(_filtersi),0);
// Keys 1 to 3 are vomBerg, zumBerg and Call. The first condition added opens a "(" group, and
// later ones are joined with " AND ".
_t = "";
{
final int step150 = 1;
final int limit150 = 3;
int _i = 1 ;
for (;_i <= limit150 ;_i = _i + step150 ) {
// A BzB index above 0 opens the group with "both mountains set" and jumps to Call. Example: BzB 1
// and Call "DL*" give "(vomberg <>'' AND zumBerg <>''  AND Call LIKE 'DL%' ".
if (BA.ObjectToNumber(_filtersi.Get("BzB"))>0) { 
_sb.Append("(").Append("vomberg <>'' AND zumBerg <>'' ");
_i = 3;
 };
switch (_i) {
case 1: {
_key = "vomBerg";
 break; }
case 2: {
_key = "zumBerg";
 break; }
case 3: {
_key = "Call";
 break; }
}
;
// A blank selection adds nothing. The wildcard matches everything, and the empty or not-empty
// choices test for ='' or <>''.
if ((_filtersi.Get(_key)).equals("") == false) { 
switch (BA.switchObjectToInt(_filtersi.Get(_key),"*",_vartxtleer,_vartxtnichtleer)) {
case 0: {
_t = _key+" LIKE '%' ";
 break; }
case 1: {
_t = _key+" ='' ";
 break; }
case 2: {
_t = _key+" <>'' ";
 break; }
default: {
// Single quotes are doubled for SQL. Example: O'X becomes O''X.
_t = BA.ObjectToString(_filtersi.Get(_key)).replace("'","''");
// A "*" becomes "%", and a trailing "%" makes it a prefix match; a "%%" that results is reduced to
// one. Example: "DL*1" gives "Call LIKE 'DL%1%' ", and "DL1" without "*" gives "Call LIKE 'DL1%'
// ".
if (_t.contains("*")) { 
_t = (_key+" LIKE '"+_t.replace("*","%")+"%' ").replace("%%","%");
 }else {
_t = _key+" LIKE '"+_t+"%' ";
 };
 break; }
}
;
if ((_t).equals("") == false) { 
if (_sb.getLength()>0) { 
_sb.Append(" AND ");
 }else {
_sb.Append("(");
 };
_sb.Append(_t);
 };
 };
 }
};
// Mode is matched exactly, not by prefix. Example: "CW" gives "Mode='CW' ".
if ((_filtersi.Get("Mode")).equals("") == false) { 
switch (BA.switchObjectToInt(_filtersi.Get("Mode"),"*",_vartxtleer,_vartxtnichtleer)) {
case 0: {
_t = "Mode LIKE '%' ";
 break; }
case 1: {
_t = "Mode ='' ";
 break; }
case 2: {
_t = "Mode <>'' ";
 break; }
default: {
_t = "Mode='"+BA.ObjectToString(_filtersi.Get("Mode")).replace("'","''")+"' ";
 break; }
}
;
if ((_t).equals("") == false) { 
if (_sb.getLength()>0) { 
_sb.Append(" AND ");
 }else {
_sb.Append("(");
 };
_sb.Append(_t);
 };
 };
anywheresoftware.b4a.keywords.Common.LogImpl("028967074","Band",0);
// Example: "20m;40m" gives "(Band='20m' OR Band='40m')". A single "20m" gives "Band='20m' ", and
// "all" in any case, or "*", gives "Band LIKE '%' ".
if ((_filtersi.Get("Band")).equals("") == false) { 
_t = BA.ObjectToString(_filtersi.Get("Band"));
if (_t.contains(";")) { 
_su = Regex.Split(";",_t);
_sub = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sub.Initialize();
{
final int step169 = 1;
final int limit169 = _su.length-1;
int _k = 0 ;
for (;_k <= limit169 ;_k = _k + step169 ) {
_sub.Append("Band='").Append(_su[_k].replace("'","''")).Append("'");
if (_k<_su.length-1) { 
_sub.Append(" OR ");};
 }
};
_t = "("+_sub.ToString()+")";
 }else if((_t.toLowerCase().trim()).equals("all") == false && (_t).equals("*") == false) { 
_t = "Band='"+_t.replace("'","''")+"' ";
 }else {
_t = "Band LIKE '%' ";
 };
if ((_t).equals("") == false) { 
if (_sb.getLength()>0) { 
_sb.Append(" AND ");
 }else {
_sb.Append("(");
 };
// The ")" closes the group opened by the first condition. A start or end date removes it again to
// join the group.
_sb.Append(_t).Append(")");
 };
 };
_su = new String[0];
Arrays.fill(_su,"");
if ((_filtersi.Get("Datum")).equals("") == false) { 
// The separator is escaped, so a regex character such as "." is split on literally.
_su = Regex.Split("\\"+starter._vardatumtrenn,BA.ObjectToString(_filtersi.Get("Datum")));
// The parts are put back into year, month, day order using the configured positions. Example:
// separator ".", day 0, month 1, year 2 turns "DD.MM.YYYY" into "YYYYMMDD", compared as
// "Datum>='YYYYMMDD' " when flt_von is ">=".
_t = _su[starter._vardatumposy]+_su[starter._vardatumposm]+_su[starter._vardatumposd];
if (_sb.getLength()>0) { 
// reopen the group closed by the band condition so the date joins it
if (_sb.ToString().endsWith(")")) { 
_sb.Remove(_sb.getLength()-1,_sb.getLength());};
_sb.Append(" AND ");
 }else {
_sb.Append("(");
 };
_sb.Append("Datum"+BA.ObjectToString(_filtersi.Get("flt_von"))+"'"+_t+"' ");
 };
if ((_filtersi.Get("BisDatum")).equals("") == false) { 
_su = Regex.Split("\\"+starter._vardatumtrenn,BA.ObjectToString(_filtersi.Get("BisDatum")));
_t = _su[starter._vardatumposy]+_su[starter._vardatumposm]+_su[starter._vardatumposd];
if (_sb.getLength()>0) { 
// as for the start date: the group closed by the band condition is reopened
if (_sb.ToString().endsWith(")")) { 
_sb.Remove(_sb.getLength()-1,_sb.getLength());};
_sb.Append(" AND ");
 }else {
_sb.Append("(");
 };
_sb.Append("Datum"+BA.ObjectToString(_filtersi.Get("flt_bis"))+"'"+_t+"' ");
 };
// A group still open after the last condition is closed here. Example: only Call "DL*" gives
// "(Call LIKE 'DL%' )".
if (_sb.ToString().endsWith(")")==anywheresoftware.b4a.keywords.Common.False && _sb.ToString().length()>0) { 
_sb.Append(")");};
try { 
if ((_filtersi.Get("GMA_UP")).equals("") == false) { 
// " AND " is added only when an upload index above 0 will add a condition. Index 0 and -1 add
// nothing.
if (_sb.getLength()>0 && 0<BA.ObjectToNumber(_filtersi.GetDefault("GMA_UP",-1))) {
_sb.Append(" AND ");};
// Index 1 gives an empty upload field, 2 a non-empty one, and 3 a value that ends in "E" after at
// least one other character, because "_" in LIKE matches any one character.
switch (BA.switchObjectToInt(_filtersi.GetDefault("GMA_UP",-1),1,2,3)) {
case 0: {
_sb.Append(" GMA_Upload = ''");
 break; }
case 1: {
_sb.Append(" GMA_Upload <> ''");
 break; }
case 2: {
_sb.Append(" GMA_Upload LIKE '%_E'");
 break; }
}
;
 };
 } 
       catch (Exception e198) {
			ba.setLastException(e198); 
anywheresoftware.b4a.keywords.Common.LogImpl("028967155","Fehler bei FilterSI.GET, GMA_UP",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028967156",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
try { 
// " AND " depends on an index above 0, while the condition below depends only on the text before
// the first ";".
if (_sb.getLength()>0 && 0<BA.ObjectToNumber(_filtersi.GetDefault("QSL_Send",-1))) {
_sb.Append(" AND ");};
// Only the part before the first ";" is used, trimmed and upper-cased. Example: "x; y" gives "
// QSL_SND LIKE '%X%'".
_su = Regex.Split(";",_spn_flt_qsl_send._getselecteditem());
if (_su.length<0) { 
_su[0] = "";};
if (_su[0].trim().length()>0) { 
_sb.Append(" QSL_SND LIKE '%"+_su[0].trim().toUpperCase().replace("'","''")+"%'");};
 } 
       catch (Exception e212) {
			ba.setLastException(e212); 
anywheresoftware.b4a.keywords.Common.LogImpl("028967170","Fehler bei FilterSI.GET, QSL SEND",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028967171",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
try { 
anywheresoftware.b4a.keywords.Common.LogImpl("028967175","FLT QSL Rcvd: "+BA.ObjectToString(_chk_flt_qsl_rcvd.getChecked()),0);
// The received check joins only an existing condition; with no other condition, ticking the box
// adds nothing.
if (_sb.getLength()>0 && _chk_flt_qsl_rcvd.getChecked()==anywheresoftware.b4a.keywords.Common.True) { 
_sb.Append(" AND QSL_RCV <>''");};
 } 
       catch (Exception e218) {
			ba.setLastException(e218); 
anywheresoftware.b4a.keywords.Common.LogImpl("028967180","Fehler bei FilterSI.GET, QSL RCVD",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028967181",BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)),0);
 };
// BzB index 2 adds a GROUP BY clause, so the string then holds more than a plain condition
// wherever it is placed after WHERE.
if (2==BA.ObjectToNumber(_filtersi.Get("BzB"))) { 
_sb.Append(" GROUP by vomBerg,zumBerg ");
 };
starter._varfilter = _sb.ToString();
anywheresoftware.b4a.keywords.Common.LogImpl("028967191","Filter:",0);
anywheresoftware.b4a.keywords.Common.LogImpl("028967192",starter._varfilter,0);
return "";
}
public Object  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
return this;
}
/**
 * Clears seven combos. The date and comparison combos and the band selection are left as they are.
 */
public String  _killspinner() throws Exception{
_spn_call._setselectedindex(-1);
_spn_vomberg._setselectedindex(-1);
_spn_zumberg._setselectedindex(-1);
_spn_mode._setselectedindex(-1);
_spn_bzb_filter._setselectedindex(-1);
_spn_gma_upload._setselectedindex(-1);
_spn_flt_qsl_send._setselectedindex(-1);
return "";
}
/**
 * Loads the localized empty and not-empty texts before any fill, because the fills and
 * addSpinnerDefault compare selections with them. It then refills the lists, selects again the
 * texts from _filtersi, and selects all bands. _filtersi at this point holds what the last
 * gen_Filter call inside fill_Spinner_Norm read from the combos.
 */
public String  _logfiltereinstellen() throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.keywords.Common.LogImpl("028573697","LogFilterEinstellen",0);
_vartxtleer = main._loc._localize("txt_leer");
_vartxtnichtleer = main._loc._localize("txt_nicht_leer");
_fill_spinner_norm();
// A text is restored only at an index above 0. The blank entry at 0 and a text that is not found
// (-1) both clear the selection.
if (_spn_vomberg._indexof(BA.ObjectToString(_filtersi.Get("vomBerg")))>0) { 
_spn_vomberg._setselectedindex(_spn_vomberg._indexof(BA.ObjectToString(_filtersi.Get("vomBerg"))));
 }else {
_spn_vomberg._setselectedindex(-1);
 };
if (_spn_zumberg._indexof(BA.ObjectToString(_filtersi.Get("zumBerg")))>0) { 
_spn_zumberg._setselectedindex(_spn_zumberg._indexof(BA.ObjectToString(_filtersi.Get("zumBerg"))));
 }else {
_spn_zumberg._setselectedindex(-1);
 };
if (_spn_call._indexof(BA.ObjectToString(_filtersi.Get("Call")))>0) { 
_spn_call._setselectedindex(_spn_call._indexof(BA.ObjectToString(_filtersi.Get("Call"))));
 }else {
_spn_call._setselectedindex(-1);
 };
if (_spn_datum._indexof(BA.ObjectToString(_filtersi.Get("Datum")))>0) { 
_spn_datum._setselectedindex(_spn_datum._indexof(BA.ObjectToString(_filtersi.Get("Datum"))));
 }else {
_spn_datum._setselectedindex(-1);
 };
if (_spn_bisdatum._indexof(BA.ObjectToString(_filtersi.Get("BisDatum")))>0) { 
_spn_bisdatum._setselectedindex(_spn_bisdatum._indexof(BA.ObjectToString(_filtersi.Get("BisDatum"))));
 }else {
_spn_bisdatum._setselectedindex(-1);
 };
if (_spn_mode._indexof(BA.ObjectToString(_filtersi.Get("Mode")))>0) { 
_spn_mode._setselectedindex(_spn_mode._indexof(BA.ObjectToString(_filtersi.Get("Mode"))));
 }else {
_spn_mode._setselectedindex(-1);
 };
// flt_von falls back to index 0 ("="), so a stored "=" ends up selected either way.
if (_spn_flt_von._indexof(BA.ObjectToString(_filtersi.Get("flt_von")))>0) { 
_spn_flt_von._setselectedindex(_spn_flt_von._indexof(BA.ObjectToString(_filtersi.Get("flt_von"))));
 }else {
_spn_flt_von._setselectedindex(0);
 };
// flt_bis falls back to no selection; gen_Filter reads that as "=", the same as the "=" at index
// 0.
if (_spn_flt_bis._indexof(BA.ObjectToString(_filtersi.Get("flt_bis")))>0) { 
_spn_flt_bis._setselectedindex(_spn_flt_bis._indexof(BA.ObjectToString(_filtersi.Get("flt_bis"))));
 }else {
_spn_flt_bis._setselectedindex(-1);
 };
{
// The selection is emptied, then every listed band is added once, so all bands start out selected.
_btn_band_liste_select.Clear();
final int step67 = 1;
final int limit67 = _btn_band_liste.getSize()-1;
int _i = 0 ;
for (;_i <= limit67 ;_i = _i + step67 ) {
_btn_band_liste_select.Add(BA.ObjectToString(_btn_band_liste.Get(_i)));
 }
};
// The button text is the comma-joined list of all selected bands, matching the format set by
// btn_Band_Click.
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
{
final int step71 = 1;
final int limit71 = _btn_band_liste_select.getSize()-1;
int _i = 0 ;
for (;_i <= limit71 ;_i = _i + step71 ) {
if (_i>0) { 
_sb.Append(", ");};
_sb.Append(BA.ObjectToString(_btn_band_liste_select.Get(_i)));
 }
};
_btn_band.setText(_sb.ToString());
return "";
}
/**
 * Refills the lists so the date combos follow the newly chosen sort order.
 */
public String  _rb_sortdate_1_selectedchange(boolean _newstate) throws Exception{
_fill_spinner_norm();
return "";
}
public String  _rb_sortdate_2_selectedchange(boolean _newstate) throws Exception{
_fill_spinner_norm();
return "";
}
/**
 * Selects again by text the values saved in _mapfilter. A text missing from the refilled list
 * gives index -1, and the date combos are not touched.
 */
public String  _resetspinner() throws Exception{
_spn_call._setselectedindex(_spn_call._indexof(BA.ObjectToString(_mapfilter.Get("Call"))));
_spn_vomberg._setselectedindex(_spn_vomberg._indexof(BA.ObjectToString(_mapfilter.Get("vomBerg"))));
_spn_zumberg._setselectedindex(_spn_zumberg._indexof(BA.ObjectToString(_mapfilter.Get("zumBerg"))));
_spn_mode._setselectedindex(_spn_mode._indexof(BA.ObjectToString(_mapfilter.Get("Mode"))));
_spn_bzb_filter._setselectedindex(_spn_bzb_filter._indexof(BA.ObjectToString(_mapfilter.Get("BzB"))));
_spn_gma_upload._setselectedindex(_spn_gma_upload._indexof(BA.ObjectToString(_mapfilter.Get("GMA_Upload"))));
_spn_flt_qsl_send._setselectedindex(_spn_flt_qsl_send._indexof(BA.ObjectToString(_mapfilter.Get("QSL_Send"))));
return "";
}
/**
 * Snapshots the selections through WarnCangeDate, then refills all lists with the new end date.
 */
public void  _spn_bisdatum_selectedindexchanged(int _position) throws Exception{
ResumableSub_spn_bisDatum_SelectedIndexChanged rsub = new ResumableSub_spn_bisDatum_SelectedIndexChanged(this,_position);
rsub.resume(ba, null);
}
/**
 * WarnCangeDate as shown finishes with True, so the refill in state 3 runs on each change.
 */
public static class ResumableSub_spn_bisDatum_SelectedIndexChanged extends BA.ResumableSub {
public ResumableSub_spn_bisDatum_SelectedIndexChanged(b4j.udxlog_win.tablogfilter parent,int _position) {
this.parent = parent;
this._position = _position;
}
b4j.udxlog_win.tablogfilter parent;
int _position;
boolean _r = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

            case 0:
this.state = 1;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._warncangedate());
this.state = 7;
return;
case 7:
this.state = 1;
_r = (Boolean) result[0];
if (true) break;

case 1:
this.state = 6;
if (_r) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
parent._fill_spinner_norm();
 if (true) break;

case 6:
this.state = -1;
if (true) break;
}
}
}
}
public String  _spn_call_selectedindexchanged(int _position) throws Exception{
_fill_spinner_norm();
return "";
}
/**
 * Snapshots the selections, clears them, refills under the new date, then selects again whichever
 * saved texts still exist.
 */
public void  _spn_datum_selectedindexchanged(int _position) throws Exception{
ResumableSub_spn_Datum_SelectedIndexChanged rsub = new ResumableSub_spn_Datum_SelectedIndexChanged(this,_position);
rsub.resume(ba, null);
}
public static class ResumableSub_spn_Datum_SelectedIndexChanged extends BA.ResumableSub {
public ResumableSub_spn_Datum_SelectedIndexChanged(b4j.udxlog_win.tablogfilter parent,int _position) {
this.parent = parent;
this._position = _position;
}
b4j.udxlog_win.tablogfilter parent;
int _position;
boolean _r = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

            case 0:
this.state = 1;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._warncangedate());
this.state = 5;
return;
case 5:
this.state = 1;
_r = (Boolean) result[0];
if (true) break;

case 1:
this.state = 4;
if (_r) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
// The selections are cleared before the refill, so the new lists are not narrowed by the old
// values; they are then restored from the snapshot, which is cleared last.
parent._killspinner();
parent._fill_spinner_norm();
parent._resetspinner();
parent._mapfilter.Clear();
 if (true) break;

case 4:
this.state = -1;
if (true) break;
}
}
}
}
public void  _spn_flt_bis_selectedindexchanged(int _position) throws Exception{
ResumableSub_spn_flt_bis_SelectedIndexChanged rsub = new ResumableSub_spn_flt_bis_SelectedIndexChanged(this,_position);
rsub.resume(ba, null);
}
public static class ResumableSub_spn_flt_bis_SelectedIndexChanged extends BA.ResumableSub {
public ResumableSub_spn_flt_bis_SelectedIndexChanged(b4j.udxlog_win.tablogfilter parent,int _position) {
this.parent = parent;
this._position = _position;
}
b4j.udxlog_win.tablogfilter parent;
int _position;
boolean _r = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

            case 0:
this.state = 1;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, parent._warncangedate());
this.state = 7;
return;
case 7:
this.state = 1;
_r = (Boolean) result[0];
if (true) break;

case 1:
this.state = 6;
if (_r) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
parent._fill_spinner_norm();
 if (true) break;

case 6:
this.state = -1;
if (true) break;
}
}
}
}
/**
 * Choosing ">=" as the start comparison sets "<=" for the end, making the two dates a range,
 * before the lists are refilled.
 */
public String  _spn_flt_von_selectedindexchanged(int _position) throws Exception{
if ((_spn_flt_von._getselecteditem()).equals(">=")) { 
_spn_flt_bis._setselectedindex(_spn_flt_bis._indexof("<="));
 };
_fill_spinner_norm();
return "";
}
public String  _spn_mode_selectedindexchanged(int _position) throws Exception{
_fill_spinner_norm();
return "";
}
public String  _spn_vomberg_selectedindexchanged(int _position) throws Exception{
_fill_spinner_norm();
return "";
}
public String  _spn_zumberg_selectedindexchanged(int _position) throws Exception{
_fill_spinner_norm();
return "";
}
/**
 * Warns when filters are selected and saves the selected texts in _mapfilter, completing with
 * True.
 */
public Common.ResumableSubWrapper  _warncangedate() throws Exception{
ResumableSub_WarnCangeDate rsub = new ResumableSub_WarnCangeDate(this);
rsub.resume(ba, null);
return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
/**
 * States: 1 tests the selections, 3 shows the warning, and 4 takes the snapshot and returns True.
 */
public static class ResumableSub_WarnCangeDate extends BA.ResumableSub {
public ResumableSub_WarnCangeDate(b4j.udxlog_win.tablogfilter parent) {
this.parent = parent;
}
b4j.udxlog_win.tablogfilter parent;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, null);
return;

            case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 4;
// For Call, the mountains and Mode, only an index above 0 counts, because index 0 is the blank
// entry. For BzB, GMA upload and QSL sent, any selection (index 0 or higher) counts.
if (parent._spn_call._getselectedindex()>0 || parent._spn_vomberg._getselectedindex()>0 || parent._spn_zumberg._getselectedindex()>0 || parent._spn_mode._getselectedindex()>0 || parent._spn_bzb_filter._getselectedindex()>=0 || parent._spn_gma_upload._getselectedindex()>=0 || parent._spn_flt_qsl_send._getselectedindex()>=0) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
// The message box is not awaited, so the snapshot and the caller's refill go on while it is shown.
parent._xui.MsgboxAsync(ba,"Filter werden zurück gesetzt","");
 if (true) break;

case 4:
this.state = -1;
// The map is initialized again before the texts are stored, which drops an earlier snapshot.
parent._mapfilter.Initialize();
parent._mapfilter.Put("Datum",parent._spn_datum._getselecteditem());
parent._mapfilter.Put("DatumBis",parent._spn_bisdatum._getselecteditem());
parent._mapfilter.Put("Call",parent._spn_call._getselecteditem());
parent._mapfilter.Put("BzB",parent._spn_bzb_filter._getselecteditem());
parent._mapfilter.Put("GMA_Upload",parent._spn_gma_upload._getselecteditem());
parent._mapfilter.Put("QSL_Send",parent._spn_flt_qsl_send._getselecteditem());
parent._mapfilter.Put("vomBerg",parent._spn_vomberg._getselecteditem());
parent._mapfilter.Put("zumBerg",parent._spn_zumberg._getselecteditem());
parent._mapfilter.Put("Mode",parent._spn_mode._getselecteditem());
parent._mapfilter.Put("flt_von",parent._spn_flt_von._getselecteditem());
parent._mapfilter.Put("flt_bis",parent._spn_flt_bis._getselecteditem());
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, true);
return;

            default:
continue;
            }
        }
        
    }
}

/**
 * Dispatches B4XPAGE_CREATED directly by name. Other names return SubNotFound, which leaves them
 * to the sub table loaded in innerInitialize.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "B4XPAGE_CREATED"))
	return _b4xpage_created((B4XViewWrapper) args[0]);
return BA.SubDelegator.SubNotFound;
}
}
