// Stand-in for the maker's platform class com.quaretec.shr.scriptable.EJBHelper: script helper class, empty here.
package com.quaretec.shr.scriptable;

import org.mozilla.javascript.ScriptableObject;

public class EJBHelper extends ScriptableObject {
    public EJBHelper() { }

    public String getClassName() { return "EJBHelper"; }
}
