// Stand-in for the B4XComboBox view of the XUI Views library, which no registry serves: a javafx
// ComboBox of texts that raises <event>_SelectedIndexChanged(index) only for the user's choice.
package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.scene.control.ComboBox;

public class b4xcombobox {
    public ComboBox<String> _cmbbox = null;
    private boolean fromCode = false;

    // The event is posted: a handler may refill this combo, which javafx does not allow inside
    // its own selection change.
    @SuppressWarnings("unchecked")
    public String _bindview(Object node, BA ba, String eventName) {
        _cmbbox = (ComboBox<String>) node;
        _cmbbox.getSelectionModel().selectedIndexProperty().addListener((o, old, index) -> {
            if (!fromCode)
                ba.postEvent(this, eventName + "_SelectedIndexChanged", index.intValue());
        });
        return "";
    }

    public int _getsize() {
        return _cmbbox.getItems().size();
    }

    public int _getselectedindex() {
        return _cmbbox.getSelectionModel().getSelectedIndex();
    }

    public String _getselecteditem() {
        int i = _getselectedindex();
        return i < 0 ? "" : _cmbbox.getItems().get(i);
    }

    public String _getitem(int index) {
        return _cmbbox.getItems().get(index);
    }

    public int _indexof(String item) {
        return _cmbbox.getItems().indexOf(item);
    }

    public String _setitems(List items) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Object o : items.getObject())
            texts.add(BA.ObjectToString(o));
        fromCode = true;
        try {
            _cmbbox.getItems().setAll(texts);
        } finally {
            fromCode = false;
        }
        return "";
    }

    // -1 clears the choice
    public String _setselectedindex(int index) {
        fromCode = true;
        try {
            if (index < 0)
                _cmbbox.getSelectionModel().clearSelection();
            else
                _cmbbox.getSelectionModel().select(index);
        } finally {
            fromCode = false;
        }
        return "";
    }
}
