// Stand-in for the B4XPages library, which no registry serves: each page gets its own window (a
// Form; the main page the main window) and gets its B4XPage_* events on its own ba.
package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4j.objects.Form;
import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.stage.Stage;

import java.util.LinkedHashMap;

public class b4xpages {

    private static class Page {
        String id;
        Object page;
        Form form; // set when the page is created
    }

    // by id in lower case: ids are compared ignoring case
    private static final LinkedHashMap<String, Page> pages = new LinkedHashMap<>();

    // registers the main page on the main window, creates and shows it
    public static String _start(Form mainForm, b4xmainpage mainPage) {
        _addpage("MainPage", mainPage);
        create(pages.get("mainpage"), mainForm);
        return _showpage("MainPage");
    }

    public static String _addpage(String id, Object page) {
        Page p = new Page();
        p.id = id;
        p.page = page;
        pages.put(id.toLowerCase(), p);
        return "";
    }

    public static String _addpageandcreate(String id, Object page) {
        _addpage(id, page);
        create(pages.get(id.toLowerCase()), null);
        return "";
    }

    public static String _showpage(String id) {
        Page p = pages.get(id.toLowerCase());
        if (p == null)
            return "";
        create(p, null);
        p.form.Show();
        BA.of(p.page).raiseEvent(null, "B4XPage_Appear");
        return "";
    }

    // closes the page's window without asking the page
    public static String _closepage(Object page) {
        Page p = find(page);
        if (p != null && p.form != null && p.form.getObject().isShowing())
            close(p);
        return "";
    }

    public static Object _getpage(String id) {
        Page p = pages.get(id.toLowerCase());
        return p == null ? null : p.page;
    }

    public static String _getpageid(Object page) {
        Page p = find(page);
        return p == null ? "" : p.id;
    }

    public static Form _getnativeparent(Object page) {
        Page p = find(page);
        return p == null ? null : p.form;
    }

    public static b4xmainpage _mainpage() {
        return (b4xmainpage) _getpage("MainPage");
    }

    private static Page find(Object page) {
        for (Page p : pages.values())
            if (p.page == page)
                return p;
        return null;
    }

    private static void close(Page p) {
        p.form.Close();
        BA.of(p.page).raiseEvent(null, "B4XPage_Disappear");
    }

    // makes the page's window and root once, raises B4XPage_Created(root) and wires the window's
    // close request, resizing and minimising to the page's events
    private static void create(Page p, Form form) {
        if (p.form != null)
            return;
        BA pba = BA.of(p.page);
        if (form == null) {
            form = new Form();
            form.Initialize(pba, "", -1, -1);
            form.setTitle(p.id);
        }
        p.form = form;
        B4XViewWrapper root = new B4XViewWrapper();
        root.setObject(form.getRootPane());
        pba.raiseEvent(null, "B4XPage_Created", root);
        Stage stage = form.getObject();
        stage.setOnCloseRequest(e -> {
            e.consume();
            Object r = pba.raiseEvent(null, "B4XPage_CloseRequest");
            if (r instanceof Common.ResumableSubWrapper) {
                Common.WaitFor("complete", pba, new BA.ResumableSub() {
                    @Override
                    public void resume(BA ba, Object[] result) {
                        if (Boolean.TRUE.equals(result[0]))
                            close(p);
                    }
                }, r);
            } else if (!Boolean.FALSE.equals(r)) {
                close(p);
            }
        });
        stage.iconifiedProperty().addListener((o, old, iconified) ->
                pba.raiseEvent(null, iconified ? "B4XPage_Background" : "B4XPage_Foreground"));
        Scene scene = stage.getScene();
        ChangeListener<Number> resize = (o, old, v) ->
                pba.raiseEvent(null, "B4XPage_Resize", (int) scene.getWidth(), (int) scene.getHeight());
        scene.widthProperty().addListener(resize);
        scene.heightProperty().addListener(resize);
    }
}
