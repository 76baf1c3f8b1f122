// Stand-in for the maker's platform class com.quaretec.shr.scriptable.JavaScriptUtil: converts script values to Java types.
package com.quaretec.shr.scriptable;

import com.quaretec.shr.data.bio.BioRef;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JavaScriptUtil {
    private static final int TYPE_BIOREF = 1;
    private static final int TYPE_HASHMAP = 6;

    /** The value as a BioRef (from its string) or as a HashMap (from a script object's properties); null stays null. */
    public static Object getDataAsType(Object value, int type) throws EpiJSException {
        value = unwrap(value);
        if (value == null) return null;
        try {
            if (type == TYPE_BIOREF)
                return value instanceof BioRef ? value : BioRef.createBioRefFromString(value.toString());
            if (type == TYPE_HASHMAP && value instanceof Map)
                return new HashMap((Map) value);
            if (type == TYPE_HASHMAP && value instanceof Scriptable) {
                Scriptable obj = (Scriptable) value;
                HashMap map = new HashMap();
                Object[] ids = obj.getIds();
                for (int i = 0; i < ids.length; i++) {
                    Object v = ids[i] instanceof Number ? ScriptableObject.getProperty(obj, ((Number) ids[i]).intValue())
                            : ScriptableObject.getProperty(obj, ids[i].toString());
                    map.put(ids[i].toString(), unwrap(v));
                }
                return map;
            }
        } catch (Exception e) {
            throw new EpiJSException("EXP_JS_TYPE_CONVERSION", "Cannot convert {0} to data type {1}", e,
                    new Object[] {value, Integer.valueOf(type)});
        }
        throw new EpiJSException("EXP_JS_TYPE_CONVERSION", "Cannot convert {0} to data type {1}", null,
                new Object[] {value, Integer.valueOf(type)});
    }

    private static Object unwrap(Object value) {
        if (value instanceof Wrapper) value = ((Wrapper) value).unwrap();
        return value == Undefined.instance || value == Scriptable.NOT_FOUND ? null : value;
    }
}
