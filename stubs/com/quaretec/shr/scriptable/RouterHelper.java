// Stand-in for the maker's platform class com.quaretec.shr.scriptable.RouterHelper: script helper class, empty here.
package com.quaretec.shr.scriptable;

import org.mozilla.javascript.ScriptableObject;

public class RouterHelper extends ScriptableObject {
    public RouterHelper() { }

    public String getClassName() { return "RouterHelper"; }
}
