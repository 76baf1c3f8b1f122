// Stand-in for the maker's platform class com.quaretec.shr.util.exceptions.EpiSecurityException.
package com.quaretec.shr.util.exceptions;

public class EpiSecurityException extends EpiException {
    public EpiSecurityException(String name, String message) { super(name, message); }
}
