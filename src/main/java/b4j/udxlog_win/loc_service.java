/*
 * Converts between positions and Maidenhead locators with plain arithmetic; both functions return
 * a B4X Map, keyed "norm" for the locator and "b" and "l" for the centre. _loc2latlon checks its
 * input with servicemodul._islocator first.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;

/**
 * Maidenhead locators: position to locator and locator to the position of its centre.
 */
public class loc_service {
    public static loc_service mostCurrent = new loc_service();
    public static BA ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.loc_service", null);
    static {
        ba.loadHtSubs(loc_service.class);
    }
    public static Common __c = null;

  public static Class<?> getObject() {
    return loc_service.class;
  }

public static String  _process_globals() throws Exception{
return "";
}
/**
 * Six-character locator of a position under "norm", e.g. 47.4211, 10.9853 gives JN57LK.
 */
public static Map  _latlon2loc(double _lat,double _lon) throws Exception{
Map _m = new Map();
_m.Initialize();
// Shifted to the ranges 0 to 360 and 0 to 180. Example: 47.4211, 10.9853 gives x 190.9853 and y
// 137.4211, fields 9 and 13 (J, N), squares 5 and 7, subsquares 11 and 10 (L, K): JN57LK.
double _x = _lon + 180;
double _y = _lat + 90;
// the north pole and the date line fall into the last field
if (_x >= 360) _x = 359.999999;
if (_y >= 180) _y = 179.999999;
// Only values below -180 or -90 are rejected; larger ones are clamped above.
if (_x < 0 || _y < 0) {
Common.LogImpl("0120000001","Position ausserhalb: "+BA.NumberToString(_lat)+", "+BA.NumberToString(_lon),0);
_m.Put("norm","");
return _m;
 };
StringBuilder _sb = new StringBuilder();
_sb.append((char) ('A' + (int) (_x / 20))).append((char) ('A' + (int) (_y / 10)));
_sb.append((int) ((_x % 20) / 2)).append((int) (_y % 10));
_sb.append((char) ('A' + (int) ((_x % 2) * 12))).append((char) ('A' + (int) ((_y % 1) * 24)));
_m.Put("norm",_sb.toString());
return _m;
}
/**
 * Centre of a locator of 2, 4, 6 or 8 characters: latitude under "b", longitude under "l"
 * (Double). An invalid locator gives an empty map.
 */
public static Map  _loc2latlon(String _locator) throws Exception{
Map _m = new Map();
_m.Initialize();
String _l = _locator.trim().toUpperCase();
if (servicemodul._islocator(_l) == false) { 
Common.LogImpl("0120000002","Kein Locator: "+_locator,0);
return _m;
 };
// Example JN57LK: the field starts at 0, 40; the squares add 10 and 7; the subsquares add 11 times
// 2/24 and 10/24; half of the last cell then gives 47.4375, 10.958333.
double _lon = -180 + (_l.charAt(0) - 'A') * 20;
double _lat = -90 + (_l.charAt(1) - 'A') * 10;
double _w = 20;
double _h = 10;
// _w and _h track the size of the smallest cell given, so the centre lies half a cell in.
if (_l.length() >= 4) { 
_lon += (_l.charAt(2) - '0') * 2;
_lat += (_l.charAt(3) - '0');
_w = 2;
_h = 1;
 };
if (_l.length() >= 6) { 
_lon += (_l.charAt(4) - 'A') * (2.0 / 24);
_lat += (_l.charAt(5) - 'A') * (1.0 / 24);
_w = 2.0 / 24;
_h = 1.0 / 24;
 };
if (_l.length() >= 8) { 
_lon += (_l.charAt(6) - '0') * (2.0 / 240);
_lat += (_l.charAt(7) - '0') * (1.0 / 240);
_w = 2.0 / 240;
_h = 1.0 / 240;
 };
_m.Put("b",Common.Round2(_lat + _h / 2,6));
_m.Put("l",Common.Round2(_lon + _w / 2,6));
return _m;
}
}
