// Stand-in for the B4J runtime, which no registry serves: Label wrapper.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import javafx.scene.control.Labeled;

public class LabelWrapper extends AbsObjectWrapper<Labeled> {

    public void setText(String text) {
        getObject().setText(text);
    }

    public String getText() {
        return getObject().getText();
    }
}
