// Stand-in for the maker's platform class com.quaretec.shr.util.algorithm.JavaScriptUtil: writes a Java value as JavaScript source.
package com.quaretec.shr.util.algorithm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JavaScriptUtil {
    /** "var <name> = <value>;" with maps as object literals, collections as arrays, other values as strings. */
    public static String javaObjectToJavaScriptConstructorInScript(String name, HashMap value) {
        StringBuffer sb = new StringBuffer("var ").append(name).append(" = ");
        write(sb, value);
        return sb.append(";").toString();
    }

    private static void write(StringBuffer sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append("{");
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                write(sb, String.valueOf(e.getKey()));
                sb.append(": ");
                write(sb, e.getValue());
                if (it.hasNext()) sb.append(", ");
            }
            sb.append("}");
        } else if (value instanceof Collection) {
            sb.append("[");
            for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                write(sb, it.next());
                if (it.hasNext()) sb.append(", ");
            }
            sb.append("]");
        } else {
            sb.append('"');
            String s = value.toString();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
