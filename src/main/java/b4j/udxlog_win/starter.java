/*
 * Holds the program-wide state as static fields and fills it in two steps: _service_create fixes
 * the data folder, then _service_start, which needs that folder, reads settings.txt, windowpos.txt
 * and gma_locator.txt. _process_globals sets the defaults before that, including the date layout,
 * the mills separator and the map page templates that karte joins around its own data. Pages read
 * and write the settings fields directly and call _settings_save; every page stores and restores
 * its window through _formtomap_save and _setformfrommap, keyed by its page id.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;

//Service
/**
 * Start service: the data folder, the settings, the window positions, the summit locators of
 * gma_locator.txt, the display date format and the map page templates.
 */
public class starter {
    public static starter mostCurrent = new starter();
    /**
     * Built when the class loads, with no instance behind it since all subs are static; the static
     * block then loads the sub table once.
     */
    public static BA ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.starter", null);
    static {
        ba.loadHtSubs(starter.class);
    }
    public static Common __c = null;
    /** The data folder (~/udxlog): BergePos.db, gma_locator.txt, settings.txt, windowpos.txt. */
    public static String _pfad_service = "";
    /** Folder of gma_locator.txt (the data folder). */
    public static String _liste_gma_pos = "";
    /** Summit name -> Maidenhead locator, from gma_locator.txt. */
    public static Map _liste_gma = null;
    /** Separator of dxcc and region in the mills region list; Regex.Split uses it as a pattern. */
    public static String _liste_gma_ar_trenner = "";
    /** The SQL condition of the log filter (tablogfilter._gen_filter). */
    public static String _varfilter = "";
    /** Display date: parts joined by _vardatumtrenn, at the positions d, m, y (15.01.2024). */
    public static String _vardatumtrenn = "";
    public static int _vardatumposd = 0;
    public static int _vardatumposm = 0;
    public static int _vardatumposy = 0;
    /** Window positions: page id -> "left;top;width;height". */
    public static Map _windowposm = null;
    /** Settings (settings.txt): the eQSL accounts home and portable, small layout "0"/"1". */
    public static String _eqsl_user_home = "";
    public static String _eqsl_pw_home = "";
    public static String _eqsl_user_port = "";
    public static String _eqsl_pw_port = "";
    public static String _setup_smalllayout = "";
    /** Leaflet page of karte: head up to the open script, bandData follows, then the rest. */
    public static String _karte_html_leaflet_head = "";
    public static String _karte_html_leaflet = "";
    /** OpenLayers page around karte._writemain's lines. */
    public static String _karte_ol_head = "";
    public static String _karte_ol_foot = "";
    public static main _main = null;
    public static servicemodul _servicemodul = null;

  public static Class<?> getObject() {
    return starter.class;
  }

public static String  _process_globals() throws Exception{
_pfad_service = "";
_liste_gma_pos = "";
_liste_gma = new Map();
// A semicolon by default; because Regex.Split treats it as a pattern, a separator with regex
// meaning such as | would have to be escaped.
_liste_gma_ar_trenner = ";";
_varfilter = "";
_vardatumtrenn = ".";
_vardatumposd = 0;
// Day at 0, month at 1 and year at 2 puts the day first and the year last in the joined date.
_vardatumposm = 1;
_vardatumposy = 2;
_windowposm = new Map();
_eqsl_user_home = "";
_eqsl_pw_home = "";
_eqsl_user_port = "";
_eqsl_pw_port = "";
_setup_smalllayout = "0";
_karte_html_leaflet_head = """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Summits</title>
<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">
<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
<style>
  html, body { height: 100%; margin: 0; font-family: sans-serif; }
  h3 { margin: 6px; font-size: 14px; }
  #map { position: absolute; top: 36px; bottom: 0; left: 0; right: 0; }
</style>
</head>
<body>
<h3><input Type="checkbox" id="toggleLines" checked> Linien anzeigen</h3>
<div id="map"></div>
<script>
""";
// The script needs bandData defined between the head and this text; each band gets its own layer,
// with colours cycling through twelve entries so a thirteenth band repeats the first colour.
// Points whose lat or lon is not a finite number are skipped, lines to the centre are drawn only
// while the centre coordinate is valid, and the view fits all points at zoom 12 at most.
_karte_html_leaflet = """

  const centralCoord = [50.0, 10.0];
  function okCoord(c) { return typeof c[0] === 'number' && isFinite(c[0]) && typeof c[1] === 'number' && isFinite(c[1]); }
  const haveCentre = okCoord(centralCoord);
  if (!haveCentre) { centralCoord[0] = 50.0; centralCoord[1] = 10.0; }
  const map = L.map('map').setView(centralCoord, 6);
  L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
    maxZoom: 18, attribution: '&copy; OpenStreetMap contributors'
  }).addTo(map);
  const centralIcon = L.divIcon({ className: '', iconSize: [18, 18],
    html: '<div style="width:14px;height:14px;border-radius:7px;background:#d00000;border:2px solid #fff"></div>' });
  const centralMarker = L.marker(centralCoord, { icon: centralIcon }).addTo(map);
  if (!haveCentre && typeof centralMarker !== 'undefined') map.removeLayer(centralMarker);
  const colors = ['#e6194b', '#3cb44b', '#4363d8', '#f58231', '#911eb4', '#42d4f4', '#f032e6', '#9a6324', '#800000', '#000075', '#808000', '#469990'];
  const bandLayers = {};
  const lines = L.layerGroup();
  const bounds = [];
  let colorIndex = 0;
  for (const band in bandData) {
    const color = colors[colorIndex++ % colors.length];
    const layer = L.layerGroup();
    for (const p of bandData[band]) {
      const pos = [p.lat, p.lon];
      if (!okCoord(pos)) continue;
      L.circleMarker(pos, { radius: 7, color: color, fillColor: color, fillOpacity: 0.7 })
        .bindPopup(p.name + ' (' + band + ')').addTo(layer);
      if (haveCentre) L.polyline([centralCoord, pos], { color: color, weight: 1 }).addTo(lines);
      bounds.push(pos);
    }
    layer.addTo(map);
    bandLayers[band] = layer;
  }
  L.control.layers(null, bandLayers, { collapsed: false }).addTo(map);
  const toggleLines = document.getElementById('toggleLines');
  function showLines() {
    if (toggleLines.checked) lines.addTo(map); else map.removeLayer(lines);
  }
  toggleLines.addEventListener('change', showLines);
  showLines();
  if (bounds.length > 0) {
    if (haveCentre) bounds.push(centralCoord);
    map.fitBounds(bounds, { padding: [30, 30], maxZoom: 12 });
  }
</script>
</body>
</html>
""";
// Ends inside an open script after VectorLayer is added, so the lines written between head and
// foot can add features to it and use the icon0 to icon4 styles.
_karte_ol_head = """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Positionen</title>
<script src="https://cdnjs.cloudflare.com/ajax/libs/openlayers/2.13.1/OpenLayers.js"></script>
<style>
  html, body, #map { width: 100%; height: 100%; margin: 0; }
</style>
</head>
<body>
<div id="map"></div>
<script>
    var map = new OpenLayers.Map("map");
    map.addLayer(new OpenLayers.Layer.OSM());
    var PROJECTION_4326 = new OpenLayers.Projection("EPSG:4326");
    var PROJECTION_MERC = new OpenLayers.Projection("EPSG:900913");
    function pointStyle(color) {
        return {pointRadius: 7, fillColor: color, fillOpacity: 0.8, strokeColor: "#000000", strokeWidth: 1, cursor: "pointer"};
    }
    var icon0 = pointStyle("#00a000");
    var icon1 = pointStyle("#e00000");
    var icon2 = pointStyle("#e0c000");
    var icon3 = pointStyle("#0040e0");
    var icon4 = pointStyle("#808080");
    var VectorLayer = new OpenLayers.Layer.Vector("Positionen");
    map.addLayer(VectorLayer);

""";
// Closes the script: popups escape &, < and > in title and description, the view zooms to all
// features but no closer than zoom 12, and an empty layer shows the whole map.
_karte_ol_foot = """

    function escapeHtml(s) {
        return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;");
    }
    var select = new OpenLayers.Control.SelectFeature(VectorLayer, {
        onSelect: function (feature) {
            var popup = new OpenLayers.Popup.FramedCloud("popup", feature.geometry.getBounds().getCenterLonLat(), null,
                "<b>" + escapeHtml(feature.attributes.title) + "</b><br>" + escapeHtml(feature.attributes.description),
                null, true, function () { select.unselect(feature); });
            feature.popup = popup;
            map.addPopup(popup);
        },
        onUnselect: function (feature) {
            if (feature.popup) { map.removePopup(feature.popup); feature.popup.destroy(); feature.popup = null; }
        }
    });
    map.addControl(select);
    select.activate();
    if (VectorLayer.features.length > 0) {
        map.zoomToExtent(VectorLayer.getDataExtent());
        if (map.getZoom() > 12) map.zoomTo(12);
    } else {
        map.zoomToMaxExtent();
    }
</script>
</body>
</html>
""";
return "";
}
/**
 * Makes the data folder under the user's home.
 */
public static String  _service_create() throws Exception{
// Must run before _service_start, since every file of the data folder is read relative to
// _pfad_service.
_pfad_service = Common.File.Combine(System.getProperty("user.home"),"udxlog");
_liste_gma_pos = _pfad_service;
// mkdirs also makes missing parent folders and just returns false when the folder exists, so a
// later start does not fail here.
new java.io.File(_pfad_service).mkdirs();
Common.LogImpl("0100000001","Datenordner: "+_pfad_service,0);
return "";
}
/**
 * Reads the settings, the window positions and gma_locator.txt.
 */
public static String  _service_start() throws Exception{
// Settings come first; they depend only on _pfad_service from _service_create.
_settings_load();
// An empty map is ready even when windowpos.txt is missing, so _setformfrommap finds it
// initialized and simply applies nothing.
_windowposm.Initialize();
if (Common.File.Exists(_pfad_service,"windowpos.txt")) { 
_windowposm = Common.File.ReadMap(_pfad_service,"windowpos.txt");
 };
_liste_gma.Initialize();
if (Common.File.Exists(_liste_gma_pos,"gma_locator.txt")) { 
// An unreadable file is logged, not thrown; _liste_gma then stays the empty map initialized above,
// and the count below logs 0.
try { 
_liste_gma = Common.File.ReadMap(_liste_gma_pos,"gma_locator.txt");
 } 
       catch (Exception e1) {
			ba.setLastException(e1); 
Common.LogImpl("0100000002","gma_locator.txt nicht lesbar: "+BA.ObjectToString(Common.LastException(ba)),0);
 };
 };
Common.LogImpl("0100000003","Locatoren geladen: "+BA.NumberToString(_liste_gma.getSize()),0);
return "";
}
public static String  _settings_load() throws Exception{
Map _m = new Map();
_m.Initialize();
if (Common.File.Exists(_pfad_service,"settings.txt")) { 
_m = Common.File.ReadMap(_pfad_service,"settings.txt");
 };
// Missing keys fall back to empty text and smalllayout to "0", so a missing settings.txt gives the
// same values as _process_globals.
_eqsl_user_home = BA.ObjectToString(_m.GetDefault("eqsl_user_home",""));
_eqsl_pw_home = BA.ObjectToString(_m.GetDefault("eqsl_pw_home",""));
_eqsl_user_port = BA.ObjectToString(_m.GetDefault("eqsl_user_port",""));
_eqsl_pw_port = BA.ObjectToString(_m.GetDefault("eqsl_pw_port",""));
_setup_smalllayout = BA.ObjectToString(_m.GetDefault("smalllayout","0"));
return "";
}
/**
 * Writes the settings fields to settings.txt (the setup page calls it after changing them).
 */
public static String  _settings_save() throws Exception{
// A fresh map is built from the fields each time, so the file holds exactly these five keys and
// any other key in it is dropped.
Map _m = new Map();
_m.Initialize();
_m.Put("eqsl_user_home",_eqsl_user_home);
_m.Put("eqsl_pw_home",_eqsl_pw_home);
_m.Put("eqsl_user_port",_eqsl_user_port);
_m.Put("eqsl_pw_port",_eqsl_pw_port);
_m.Put("smalllayout",_setup_smalllayout);
Common.File.WriteMap(_pfad_service,"settings.txt",_m);
Common.LogImpl("0100000004","Einstellungen gespeichert",0);
return "";
}
/**
 * Keeps left, top, width and height of the form under _id and writes them to windowpos.txt.
 */
public static String  _formtomap_save(Form _form,String _id) throws Exception{
// A null form or id changes neither the map nor the file.
if (_form == null || _id == null) { 
return "";};
// The map is updated before the write, so a failed write still leaves the new position in memory
// for this run; the other pages' entries stay and are written along.
_windowposm.Put(_id,BA.NumberToString(_form.getWindowLeft())+";"+BA.NumberToString(_form.getWindowTop())+";"+BA.NumberToString(_form.getWindowWidth())+";"+BA.NumberToString(_form.getWindowHeight()));
try { 
Common.File.WriteMap(_pfad_service,"windowpos.txt",_windowposm);
 } 
       catch (Exception e1) {
			ba.setLastException(e1); 
Common.LogImpl("0100000005","Fensterpositionen nicht gespeichert: "+BA.ObjectToString(Common.LastException(ba)),0);
 };
return "";
}
/**
 * Applies the position kept under _id, when the map holds it.
 */
public static String  _setformfrommap(Map _map,Form _form,String _id) throws Exception{
String[] _pos = null;
// An uninitialized map or an id with no entry, as on a page's first opening, leaves the form as it
// is.
if (_map == null || _map.IsInitialized() == false || _map.ContainsKey(_id) == false) { 
return "";};
try { 
// Four ;-separated numbers are needed; with "10;20;x" left and top are already set when parsing x
// fails, the catch logs the id and width and height keep their values.
_pos = Regex.Split(";",BA.ObjectToString(_map.Get(_id)));
_form.setWindowLeft(Double.parseDouble(_pos[0]));
_form.setWindowTop(Double.parseDouble(_pos[1]));
_form.setWindowWidth(Double.parseDouble(_pos[2]));
_form.setWindowHeight(Double.parseDouble(_pos[3]));
 } 
       catch (Exception e1) {
			ba.setLastException(e1); 
Common.LogImpl("0100000006","Fensterposition "+_id+" ungültig",0);
 };
return "";
}
}
