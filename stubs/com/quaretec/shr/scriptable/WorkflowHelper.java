// Stand-in for the maker's platform class com.quaretec.shr.scriptable.WorkflowHelper: script helper class, empty here.
package com.quaretec.shr.scriptable;

import org.mozilla.javascript.ScriptableObject;

public class WorkflowHelper extends ScriptableObject {
    public WorkflowHelper() { }

    public String getClassName() { return "WorkflowHelper"; }
}
