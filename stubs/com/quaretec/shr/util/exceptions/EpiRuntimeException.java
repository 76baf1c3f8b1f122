// Stand-in for the maker's platform class com.quaretec.shr.util.exceptions.EpiRuntimeException.
package com.quaretec.shr.util.exceptions;

public class EpiRuntimeException extends RuntimeException {
    private final String errorName;
    private final Object[] errorArguments;

    public EpiRuntimeException(String name, String message, Throwable cause, Object[] args) { this(name, message, 0L, cause, args); }
    public EpiRuntimeException(String name, String message, long category) { this(name, message, category, null, null); }
    public EpiRuntimeException(String name, String message, long category, Object[] args) { this(name, message, category, null, args); }
    public EpiRuntimeException(String name, String message, long category, Throwable cause) { this(name, message, category, cause, null); }

    public EpiRuntimeException(String name, String message, long category, Throwable cause, Object[] args) {
        super(EpiException.format(message, args), cause);
        errorName = name;
        errorArguments = args;
        EpiException.remember(name, message);
    }

    public String getErrorName() { return errorName; }
    public Object[] getErrorArguments() { return errorArguments; }
}
