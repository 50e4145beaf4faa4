// Stand-in for the B4J runtime, which no registry serves: the JSON parser over org.json.
// Objects become Map.MyMap, arrays java.util.List; a JSON null stays org.json's NULL (text "null").
package anywheresoftware.b4j.objects.collections;

import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONParser {
    private String text;

    public void Initialize(String text) {
        this.text = text;
    }

    public List NextArray() {
        List l = new List();
        l.setObject(convertArray(new JSONArray(new JSONTokener(text))));
        return l;
    }

    public Map NextObject() {
        Map m = new Map();
        m.setObject(convertObject(new JSONObject(new JSONTokener(text))));
        return m;
    }

    private static Map.MyMap convertObject(JSONObject o) {
        Map.MyMap m = new Map.MyMap();
        for (String k : o.keySet()) m.put(k, convert(o.get(k)));
        return m;
    }

    private static java.util.List<Object> convertArray(JSONArray a) {
        java.util.List<Object> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(convert(a.get(i)));
        return l;
    }

    private static Object convert(Object v) {
        if (v instanceof JSONObject) return convertObject((JSONObject) v);
        if (v instanceof JSONArray) return convertArray((JSONArray) v);
        if (v instanceof BigDecimal) return ((BigDecimal) v).doubleValue();
        if (v instanceof BigInteger) return ((BigInteger) v).longValue();
        return v;
    }
}
