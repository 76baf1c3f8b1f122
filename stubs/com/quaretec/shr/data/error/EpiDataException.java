// Stand-in for the maker's platform class com.quaretec.shr.data.error.EpiDataException: a failure of the Bio layer.
package com.quaretec.shr.data.error;

import com.quaretec.shr.util.exceptions.EpiException;

public class EpiDataException extends EpiException {
    public EpiDataException(String name, String message, Throwable cause, Object[] args) { super(name, message, cause, args); }
}
