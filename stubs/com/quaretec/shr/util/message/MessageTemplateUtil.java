// Stand-in for the maker's platform class com.quaretec.shr.util.message.MessageTemplateUtil: replaces delimited tokens of a text by their values.
package com.quaretec.shr.util.message;

import com.quaretec.shr.util.exceptions.EpiException;

public class MessageTemplateUtil {
    /** Replaces each DELIM token DELIM by ctx.get(token); a token without value is left as written. */
    public static String resolve(String text, MessageUtilContext ctx, String delim) throws EpiException {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int start; (start = text.indexOf(delim, pos)) != -1; ) {
            int end = text.indexOf(delim, start + delim.length());
            if (end == -1) {
                throw new EpiException("EXP_MESSAGE_TEMPLATE_UNCLOSED_TOKEN", "Unclosed token at position {0} of a message template",
                        new Object[] {Integer.valueOf(start)});
            }
            String value = ctx.get(text.substring(start + delim.length(), end));
            out.append(text, pos, start).append(value != null ? value : text.substring(start, end + delim.length()));
            pos = end + delim.length();
        }
        return out.append(text.substring(pos)).toString();
    }
}
