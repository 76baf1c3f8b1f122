// Stand-in for the maker's platform class com.quaretec.shr.util.exceptions.EpiException.
package com.quaretec.shr.util.exceptions;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EpiException extends Exception {
    private static final Map<String, String> DEFAULT_MESSAGES = new ConcurrentHashMap<String, String>();

    private final String errorName;
    private final String defaultMessage;
    private final Object[] errorArguments;

    public EpiException(String name, String message) { this(name, message, 0L, null, null); }
    public EpiException(String name, String message, Object[] args) { this(name, message, 0L, null, args); }
    public EpiException(String name, String message, Throwable cause) { this(name, message, 0L, cause, null); }
    public EpiException(String name, String message, Throwable cause, Object[] args) { this(name, message, 0L, cause, args); }
    public EpiException(String name, String message, long category) { this(name, message, category, null, null); }
    public EpiException(String name, String message, long category, Object[] args) { this(name, message, category, null, args); }
    public EpiException(String name, String message, long category, Throwable cause) { this(name, message, category, cause, null); }

    public EpiException(String name, String message, long category, Throwable cause, Object[] args) {
        super(format(message, args), cause);
        errorName = name;
        defaultMessage = message;
        errorArguments = args;
        remember(name, message);
    }

    public String getErrorName() { return errorName; }
    public Object[] getErrorArguments() { return errorArguments; }

    /** The default message pattern recorded for an error name; what the label lookup falls back to. */
    public static String getDefaultMessage(String name) { return name == null ? null : DEFAULT_MESSAGES.get(name); }

    static void remember(String name, String message) {
        if (name != null && message != null) DEFAULT_MESSAGES.put(name, message);
    }

    static String format(String message, Object[] args) {
        if (message == null || args == null || args.length == 0) return message;
        try { return MessageFormat.format(message, args); } catch (IllegalArgumentException e) { return message; }
    }
}
