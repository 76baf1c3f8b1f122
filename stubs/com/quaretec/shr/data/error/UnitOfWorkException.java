// Stand-in for the maker's platform class com.quaretec.shr.data.error.UnitOfWorkException: a unit of work could not be saved.
package com.quaretec.shr.data.error;

public class UnitOfWorkException extends EpiDataException {
    public UnitOfWorkException(String name, String message, Throwable cause, Object[] args) { super(name, message, cause, args); }
}
