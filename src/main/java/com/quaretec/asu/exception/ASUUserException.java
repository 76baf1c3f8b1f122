package com.quaretec.asu.exception;

import com.quaretec.shr.util.exceptions.EpiException;

/**
 * ASUUserException class is meant to carry user dialog and system error and informational messages.
 */
public class ASUUserException extends EpiException {

    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     */

    public ASUUserException(String a_errorName,String a_ErrorMessage) {
        // The error name is the lookup key for localized text. The default message is used only
        // when no localized text exists.
        super(a_errorName,a_ErrorMessage);
    }

    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param a_ErrorArguments arguments to be inserted to message which are described in it
     */

    public ASUUserException(String a_errorName,String a_ErrorMessage, Object[] a_ErrorArguments) {
        super(a_errorName,a_ErrorMessage,a_ErrorArguments);
    }

    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param s first argument to be inserted to message which are described in it
     */

    public ASUUserException(String a_errorName,String a_ErrorMessage, Object s) {
        // Wraps the single argument so that it fills placeholder {0}. An argument whose static
        // type is Object[] selects the array constructor instead, and then its elements fill the
        // placeholders.
        super(a_errorName,a_ErrorMessage,new Object[]{s});
    }

    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param s1 first argument to be inserted to message which are described in it
     * @param s2 second argument to be inserted to message which are described in it
     */

    public ASUUserException(String a_errorName,String a_ErrorMessage, Object s1,Object s2) {
        // The first argument fills {0} and the second fills {1}, in that order.
        super(a_errorName,a_ErrorMessage,new Object[]{s1,s2});
    }
}
