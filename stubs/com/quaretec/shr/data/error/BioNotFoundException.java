// Stand-in for the maker's platform class com.quaretec.shr.data.error.BioNotFoundException: no row for a bio reference.
package com.quaretec.shr.data.error;

public class BioNotFoundException extends EpiDataException {
    public BioNotFoundException(String name, String message, Throwable cause, Object[] args) { super(name, message, cause, args); }
}
