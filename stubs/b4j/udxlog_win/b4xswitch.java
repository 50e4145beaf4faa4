// Stand-in for the B4XSwitch view of the XUI Views library, which no registry serves: a javafx
// CheckBox that raises <event>_ValueChanged(value) only for the user's change.
package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import javafx.scene.control.CheckBox;

public class b4xswitch {
    public CheckBox _chk = null;
    private boolean fromCode = false;

    public String _bindview(Object node, BA ba, String eventName) {
        _chk = (CheckBox) node;
        _chk.selectedProperty().addListener((o, old, value) -> {
            if (!fromCode)
                ba.raiseEvent(this, eventName + "_ValueChanged", value);
        });
        return "";
    }

    public boolean _getvalue() {
        return _chk.isSelected();
    }

    public String _setvalue(boolean value) {
        fromCode = true;
        try {
            _chk.setSelected(value);
        } finally {
            fromCode = false;
        }
        return "";
    }
}
