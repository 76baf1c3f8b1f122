// Stand-in for the maker's platform interface com.quaretec.shr.ui.view.RuntimeFormWidgetInterface: a widget of a form.
package com.quaretec.shr.ui.view;

public interface RuntimeFormWidgetInterface {
}
