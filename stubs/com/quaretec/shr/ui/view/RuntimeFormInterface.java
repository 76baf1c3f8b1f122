// Stand-in for the maker's platform interface com.quaretec.shr.ui.view.RuntimeFormInterface: a form shown by the UI.
package com.quaretec.shr.ui.view;

public interface RuntimeFormInterface {
    /** The object the form shows (a BioBean). */
    Object getFocus();
}
