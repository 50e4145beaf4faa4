package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

// Stand-in for a localization class, a library that no registry serves (the one behind main._loc):
// the texts come from a plain UTF-8 file of key=value lines; "\n" in a value is a line break.
public class localizator {
    private final HashMap<String, String> texts = new HashMap<>();

    public String _initialize(BA ba, String dir, String file) throws Exception {
        texts.clear();
        InputStream in = (InputStream) Common.File.OpenInput(dir, file).getObject();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int i = line.indexOf('=');
                if (i > 0) texts.put(line.substring(0, i), line.substring(i + 1).replace("\\n", "\n"));
            }
        }
        return "";
    }

    // the text of key, the key itself when the file lacks it
    public String _localize(String key) {
        return texts.getOrDefault(key, key);
    }

    // the text of key with {1}, {2}... replaced by the params
    public String _localizeparams(String key, List params) {
        String s = _localize(key);
        for (int i = 0; i < params.getSize(); i++) s = s.replace("{" + (i + 1) + "}", BA.ObjectToString(params.Get(i)));
        return s;
    }
}
