// Stand-in for the maker's platform class com.quaretec.shr.workflow.scriptable.WfScriptableUtil: gives scripts a Java value (a Bio as a script object).
package com.quaretec.shr.workflow.scriptable;

import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.util.exceptions.EpiException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WfScriptableUtil {
    public static Object toScriptable(Object value) throws EpiException {
        return value instanceof Bio ? new BioScriptable((Bio) value) : value;
    }

    /** A Bio for scripts: bio.<attribute> reads the attribute. */
    private static class BioScriptable extends ScriptableObject {
        private final Bio bio;

        BioScriptable(Bio bio) { this.bio = bio; }

        public String getClassName() { return "Bio"; }

        public Object get(String name, Scriptable start) {
            Object value;
            try {
                value = toScriptable(bio.get(name));
            } catch (Exception e) {
                return super.get(name, start);
            }
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Scriptable)
                return value;
            Context cx = Context.getCurrentContext();
            return cx.getWrapFactory().wrap(cx, start, value, null);
        }
    }
}
