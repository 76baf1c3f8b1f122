// Stand-in for the maker's platform class com.quaretec.shr.scriptable.EpiJSException: a script value cannot be converted.
package com.quaretec.shr.scriptable;

import com.quaretec.shr.util.exceptions.EpiException;

public class EpiJSException extends EpiException {
    public EpiJSException(String name, String message, Throwable cause, Object[] args) { super(name, message, cause, args); }
}
