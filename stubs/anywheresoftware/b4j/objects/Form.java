// Stand-in for the B4J runtime, which no registry serves: Form, a window (javafx Stage) whose
// scene root is an AnchorPane.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class Form extends AbsObjectWrapper<Stage> {

    // a new window of w x h (-1: its content's size)
    public void Initialize(BA ba, String eventName, double w, double h) {
        // The ba and eventName arguments are ignored, so this window raises none of the Form
        // events, such as CloseRequest or Closed, unlike B4J's Form, which raises them to subs
        // named after the event name.
        Stage stage = new Stage();
        stage.setScene(new Scene(new AnchorPane(), w, h));
        setObject(stage);
    }

    // wraps an existing window (the primary stage)
    public void initWithStage(Stage stage) {
        if (stage.getScene() == null)
            stage.setScene(new Scene(new AnchorPane()));
        setObject(stage);
    }

    public Pane getRootPane() {
        return (Pane) getObject().getScene().getRoot();
    }

    public void Show() {
        getObject().show();
        getObject().toFront();
    }

    public void Close() {
        getObject().close();
    }

    public void setTitle(String title) {
        getObject().setTitle(title);
    }

    public void setIcon(Image icon) {
        getObject().getIcons().setAll(icon);
    }

    public double getWindowLeft() {
        return getObject().getX();
    }

    public void setWindowLeft(double x) {
        getObject().setX(x);
    }

    public double getWindowTop() {
        return getObject().getY();
    }

    public void setWindowTop(double y) {
        getObject().setY(y);
    }

    public double getWindowWidth() {
        return getObject().getWidth();
    }

    public void setWindowWidth(double w) {
        getObject().setWidth(w);
    }

    public double getWindowHeight() {
        return getObject().getHeight();
    }

    public void setWindowHeight(double h) {
        getObject().setHeight(h);
    }
}
