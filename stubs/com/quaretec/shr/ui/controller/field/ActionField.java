// Stand-in for the maker's platform class com.quaretec.shr.ui.controller.field.ActionField: names an action on a widget of a form in a slot.
package com.quaretec.shr.ui.controller.field;

import com.quaretec.shr.ui.view.RuntimeForm;
import com.quaretec.shr.util.GUID;

public class ActionField {
    private final String name;

    public ActionField(RuntimeForm.Slot slot, int formNumber, GUID widgetId, int actionType, Object extra) {
        name = slot.getRuntimeId() + "_" + formNumber + "_" + widgetId + "_" + actionType;
    }

    public String getName() { return name; }
}
