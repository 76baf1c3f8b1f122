package com.quaretec.asu.exception;

import com.quaretec.shr.util.exceptions.EpiException;

/**
 * EpiDialogException class carries dialog errors. Internally
 * it uses the Message support in EpiException Library for the locale messages.
 * Please note message names are used to store locale messages, so stay away from using same message names
 * twice
 */
public class EpiDialogException extends EpiException{
    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     */

    public EpiDialogException(String a_errorName,String a_ErrorMessage) {
        // Every constructor forwards unchanged to EpiException, which handles localization,
        // category and cause.
        super(a_errorName,a_ErrorMessage);
    }

    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param a_SuggestedCategory category for logging
     */

    public EpiDialogException(String a_errorName,String a_ErrorMessage, long a_SuggestedCategory) {
        // The logging category is a long, and ActionExecutor passes 0L.
        super(a_errorName,a_ErrorMessage,a_SuggestedCategory);
    }
    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param a_Throwable associated Throwable with this exception
     */

    public EpiDialogException(String a_errorName,String a_ErrorMessage, Throwable a_Throwable) {
        // A bare null third argument is ambiguous between this constructor and the Object[] one
        // and will not compile. Cast it to the intended type.
        super(a_errorName,a_ErrorMessage,a_Throwable);
    }
    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param a_SuggestedCategory category for logging
     * @param a_Throwable associated Throwable with this exception
     */

    public EpiDialogException(String a_errorName,String a_ErrorMessage, long a_SuggestedCategory, Throwable a_Throwable) {
        super(a_errorName,a_ErrorMessage,a_SuggestedCategory,a_Throwable);
    }
    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param a_ErrorArguments arguments to be inserted to message which are described in it
     */

    public EpiDialogException(String a_errorName,String a_ErrorMessage, Object[] a_ErrorArguments) {
        // Array elements fill the placeholders by index, so {"en"} fills {0}.
        super(a_errorName,a_ErrorMessage,a_ErrorArguments);
    }
    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param a_SuggestedCategory category for logging
     * @param a_ErrorArguments arguments to be inserted to message which are described in it
     */

    public EpiDialogException(String a_errorName,String a_ErrorMessage, long a_SuggestedCategory, Object[] a_ErrorArguments) {
        super(a_errorName,a_ErrorMessage,a_SuggestedCategory,a_ErrorArguments);
    }
    /**
     * Standard Public constructor helps to construct the Message with a semi formated
     * message string and arguments as described by MessageFormat
     * @param a_errorName name of the error used in locale messages
     * @param a_ErrorMessage default message if no message in specific locale
     * @param a_SuggestedCategory category for logging
     * @param a_Throwable associated Throwable with this exception
     * @param a_ErrorArguments arguments to be inserted to message which are described in it
     */

    public EpiDialogException(String a_errorName,String a_ErrorMessage, long a_SuggestedCategory, Throwable a_Throwable, Object[] a_ErrorArguments) {
        // ActionExecutor uses this form, passing category 0L, the original exception, and four
        // arguments for placeholders {0} to {3}.
        super(a_errorName,a_ErrorMessage,a_SuggestedCategory,a_Throwable,a_ErrorArguments);
    }
}
