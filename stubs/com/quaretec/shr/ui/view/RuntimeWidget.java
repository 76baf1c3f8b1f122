// Stand-in for the maker's platform class com.quaretec.shr.ui.view.RuntimeWidget: a widget of a form.
package com.quaretec.shr.ui.view;

import com.quaretec.shr.util.GUID;

public class RuntimeWidget implements RuntimeFormWidgetInterface {
    private final GUID id;

    public RuntimeWidget(GUID id) { this.id = id; }

    public GUID getID() { return id; }
}
