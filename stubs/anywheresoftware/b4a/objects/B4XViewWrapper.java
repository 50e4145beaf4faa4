// Stand-in for the B4J runtime, which no registry serves: B4XView over a javafx node (a Pane for
// page roots) with LoadLayout, and XUI with MsgboxAsync.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;

public class B4XViewWrapper extends AbsObjectWrapper<Object> {

    // Loads Files/<name>.fxml (class path, plain FXML) into this pane, then binds every node with an
    // fx:id to the field _<id lower-case> of the page behind ba and raises its events on ba.
    public void LoadLayout(String name, BA ba) throws Exception {
        // The B4J runtime loads .bjl layouts made in its visual designer, not FXML.
        URL url = B4XViewWrapper.class.getResource("/Files/" + name + ".fxml");
        if (url == null)
            throw new RuntimeException("Layout not found: " + name);
        FXMLLoader loader = new FXMLLoader(url);
        Parent content = loader.load();
        Pane pane = (Pane) getObject();
        pane.getChildren().add(content);
        if (pane instanceof AnchorPane) {
            AnchorPane.setTopAnchor(content, 0.0);
            AnchorPane.setLeftAnchor(content, 0.0);
            AnchorPane.setRightAnchor(content, 0.0);
            AnchorPane.setBottomAnchor(content, 0.0);
        }
        for (java.util.Map.Entry<String, Object> e : loader.getNamespace().entrySet())
            if (e.getValue() instanceof Node)
                bind(ba, e.getKey(), (Node) e.getValue());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void bind(BA ba, String id, Node node) throws Exception {
        Object target = ba.getEventTarget();
        Field f = null;
        try {
            f = ba.getTargetClass().getField("_" + id.toLowerCase());
            if (target == null && !Modifier.isStatic(f.getModifiers()))
                f = null;
        } catch (NoSuchFieldException e) {
            // a node without a field still raises its events
        }
        Class<?> type = f == null ? null : f.getType();
        Object value;
        if (type != null && type.isInstance(node)) {
            value = node;
        } else if (type != null && !AbsObjectWrapper.class.isAssignableFrom(type)) {
            value = type.getDeclaredConstructor().newInstance();
            type.getMethod("_bindview", Object.class, BA.class, String.class).invoke(value, node, ba, id);
        } else {
            if (type == null)
                type = node instanceof RadioButton ? ButtonWrapper.RadioButtonWrapper.class
                        : node instanceof CheckBox ? CheckboxWrapper.class
                        : node instanceof ButtonBase ? ButtonWrapper.class : null;
            if (type == null)
                return;
            AbsObjectWrapper w = (AbsObjectWrapper) type.getDeclaredConstructor().newInstance();
            w.setObject(node);
            value = w;
            if (node instanceof RadioButton)
                ((RadioButton) node).selectedProperty().addListener((o, old, sel) -> ba.raiseEvent(w, id + "_SelectedChange", sel));
            else if (node instanceof CheckBox && w instanceof CheckboxWrapper)
                ((CheckBox) node).selectedProperty().addListener((o, old, sel) -> ba.raiseEvent(w, id + "_CheckedChange", sel));
            else if (node instanceof ButtonBase && !(node instanceof CheckBox))
                ((ButtonBase) node).setOnAction(ev -> ba.raiseEvent(w, id + "_Click"));
        }
        if (f != null)
            f.set(target, value);
    }

    public double getWidth() {
        return ((Region) getObject()).getWidth();
    }

    public void setWidth(double w) {
        ((Region) getObject()).setPrefWidth(w);
    }

    public double getHeight() {
        return ((Region) getObject()).getHeight();
    }

    public void setHeight(double h) {
        ((Region) getObject()).setPrefHeight(h);
    }

    // Stand-in for the XUI object of the B4J runtime.
    public static class XUI {
        // Shows the message without blocking; Msgbox_Result(-1) is raised on ba when it closes,
        // with the returned dialog as sender.
        public Object MsgboxAsync(BA ba, String message, String title) {
            Alert alert = new Alert(Alert.AlertType.NONE, message, ButtonType.OK);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setOnHidden(e -> ba.raiseEvent(alert, "Msgbox_Result", -1));
            alert.show();
            return alert;
        }
    }
}
