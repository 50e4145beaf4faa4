// Stand-in for the B4J runtime, which no registry serves: the B4X File keyword and its streams.
// getDirAssets() is a marker: those files are read from the class path under /Files/.
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class File {
    private static final String ASSETS = "(assets)";

    public static String getDirAssets() {
        return ASSETS;
    }

    public static String getDirTemp() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String Combine(String dir, String fileName) {
        return new java.io.File(dir, fileName).toString();
    }

    public static boolean Exists(String dir, String fileName) {
        if (ASSETS.equals(dir)) return File.class.getResource("/Files/" + fileName) != null;
        return new java.io.File(dir, fileName).exists();
    }

    public static boolean Delete(String dir, String fileName) {
        return new java.io.File(dir, fileName).delete();
    }

    public static InputStreamWrapper OpenInput(String dir, String fileName) throws IOException {
        InputStream in;
        if (ASSETS.equals(dir)) {
            in = File.class.getResourceAsStream("/Files/" + fileName);
            if (in == null) throw new FileNotFoundException("Files/" + fileName);
        } else in = new FileInputStream(new java.io.File(dir, fileName));
        InputStreamWrapper w = new InputStreamWrapper();
        w.setObject(in);
        return w;
    }

    public static OutputStreamWrapper OpenOutput(String dir, String fileName, boolean append) throws IOException {
        OutputStreamWrapper w = new OutputStreamWrapper();
        w.setObject(new FileOutputStream(new java.io.File(dir, fileName), append));
        return w;
    }

    public static void Copy(String dirSource, String fileSource, String dirTarget, String fileTarget) throws IOException {
        try (InputStream in = OpenInput(dirSource, fileSource).getObject();
             OutputStream out = OpenOutput(dirTarget, fileTarget, false).getObject()) {
            in.transferTo(out);
        }
    }

    /**
     * Unlike B4X File.Copy2, which closes the input stream once it has copied the data, this stub
     * leaves the input stream open, so the caller has to close it.
     */
    public static void Copy2(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /** Writes the map as properties text (UTF-8). */
    public static void WriteMap(String dir, String fileName, Map map) throws IOException {
        Properties p = new Properties();
        for (java.util.Map.Entry<Object, Object> e : map.getObject().entrySet())
            p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        try (Writer w = new OutputStreamWriter(OpenOutput(dir, fileName, false).getObject(), StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    public static Map ReadMap(String dir, String fileName) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(OpenInput(dir, fileName).getObject(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Map m = new Map();
        m.Initialize();
        for (String k : p.stringPropertyNames()) m.Put(k, p.getProperty(k));
        return m;
    }

    public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
        public void Close() throws IOException {
            getObject().close();
        }
    }

    public static class OutputStreamWrapper extends AbsObjectWrapper<OutputStream> {
        public void Close() throws IOException {
            getObject().close();
        }
    }

    /** Writes text (UTF-8) to an output stream. */
    public static class TextWriterWrapper extends AbsObjectWrapper<Writer> {
        public void Initialize(OutputStream out) {
            setObject(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        }

        public void Write(String text) throws IOException {
            getObject().write(text);
        }

        public void WriteLine(String text) throws IOException {
            getObject().write(text + "\n");
        }

        /** Writes each item of the list on its own line. */
        public void WriteList(anywheresoftware.b4a.objects.collections.List list) throws IOException {
            for (int i = 0; i < list.getSize(); i++) WriteLine(String.valueOf(list.Get(i)));
        }

        public void Close() throws IOException {
            getObject().close();
        }
    }
}
