// Stand-in for the maker's platform class com.quaretec.shr.scriptable.EmailScriptable: the scripts' "Email" object; logs instead of sending.
package com.quaretec.shr.scriptable;

import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import org.mozilla.javascript.ScriptableObject;

public class EmailScriptable extends ScriptableObject {
    public static String[] js_methods = {"send"};

    private static final ILoggerCategory _log = LoggerFactory.getInstance(EmailScriptable.class);

    public EmailScriptable() { }

    public String getClassName() { return "Email"; }

    public void send(String to, String subject, String body) {
        _log.info("LOG_EMAIL_NOT_SENT", "E-mail to {0} not sent (no mail service): {1}", 0L, new Object[] {to, subject});
    }
}
