// Stand-in for the maker's platform class com.quaretec.shr.data.error.OptimisticLockFailureException: a changed row was gone on save.
package com.quaretec.shr.data.error;

public class OptimisticLockFailureException extends UnitOfWorkException {
    public OptimisticLockFailureException(String name, String message, Throwable cause, Object[] args) { super(name, message, cause, args); }
}
