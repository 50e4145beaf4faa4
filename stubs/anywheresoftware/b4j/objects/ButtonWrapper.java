// Stand-in for the B4J runtime, which no registry serves: Button and RadioButton wrappers.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.RadioButton;

public class ButtonWrapper extends AbsObjectWrapper<ButtonBase> {

    public void setText(String text) {
        getObject().setText(text);
    }

    public String getText() {
        return getObject().getText();
    }

    public void setEnabled(boolean enabled) {
        getObject().setDisable(!enabled);
    }

    public static class RadioButtonWrapper extends ButtonWrapper {

        public boolean getSelected() {
            return ((RadioButton) getObject()).isSelected();
        }

        public void setSelected(boolean selected) {
            ((RadioButton) getObject()).setSelected(selected);
        }
    }
}
