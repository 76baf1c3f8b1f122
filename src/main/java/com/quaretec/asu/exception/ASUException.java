package com.quaretec.asu.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * ASU exception base class.
 */
public class ASUException extends Exception
{

    ///////////////////////////////////////////////////////////////////////
    // Protected Data Members
    ///////////////////////////////////////////////////////////////////////

    protected Throwable _rootCause;

    ///////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////

    /**
     * Construct a ASUException with no exception message.
     */
    public ASUException()
    {
    }

    /**
     * Construct an ASUException with the specified exception message.
     *
     * @param strMessage  the exception message.
     */
    public ASUException( String strMessage )
    {
        super( strMessage );
    }

    /**
     * Construct an ASUException with the specified exception message.
     *
     * @param strMessage  the base exception message.
     * @param strContext  a context for the exception message.
     */
    public ASUException( String strMessage, String strContext )
    {
        // The two parts are joined with no separator, so ("Bad value: ", "7") gives "Bad value:
        // 7"; a null part appears as the text "null".
        super( strMessage + strContext );
    }

    /**
     * Construct an ASUException with the specified exception message.
     *
     * @param strMessage  the base exception message.
     * @param iContext  a context for the exception message.
     */
    public ASUException( String strMessage, int iContext )
    {
        // Delegates to the string form, so ("Row ", 12) gives the message "Row 12".
        this( strMessage, Integer.toString(iContext) );
    }

    /**
     * Constructs a ASUException from an existing exception.
     *
     * @param e  the exception to process
     */
    public ASUException( Throwable e )
    {
        // Flatten any nested chain of ASUException, SAXException, or 
        // TransformerExceptions.

        Throwable cause = e;

         // Unwraps as long as the current exception is one of the three wrapper types and holds a
         // non-null nested exception. It stops at the first one that is some other type or has
         // nothing nested.
         while ( true )
         {
             if ( cause instanceof ASUException )
             {
                 ASUException scex = (ASUException) cause;
                 if ( scex.getRootCause() != null )
                 {
                     cause = scex.getRootCause();
                     continue;
                 }
             }
             else if ( cause instanceof SAXException )
             {
                 SAXException saxex = (SAXException) cause;
                 if ( saxex.getException() != null )
                 {
                     cause = saxex.getException();
                     continue;
                 }
             }
             else if ( cause instanceof TransformerException )
             {
                 TransformerException xfex = (TransformerException) cause;
                 if ( xfex.getException() != null )
                 {
                     cause = xfex.getException();
                     continue;
                 }
             }

             break;
         }

        // Keeps the innermost exception found. A wrapper with nothing nested is kept as-is, and a
        // null argument leaves the root cause null. This constructor sets no message of its own,
        // so output depends on the root cause.
        _rootCause = cause;
    }

    ///////////////////////////////////////////////////////////////////////
    // Public Member Functions
    ///////////////////////////////////////////////////////////////////////

    /**
     * Get root cause for the exception.
     *
     * @return  the root cause
     */
    public Throwable getRootCause()
    {
        return _rootCause;
    }

    /**
     * Unwrap this exception and return the root-cause if any,
     * else return ourself.
     *
     * @return  the root cause
     */
    public Throwable unwrap()
    {
        // Returns this only when there is no root cause, which happens with the message
        // constructors or a null throwable.
        return (_rootCause != null) ? _rootCause : this;
    }

    /**
     * Returns a short description of this ASUException, or of its
     * root cause if there is one.
     *
     * @return  the description of the root cause or of this ASUException.
     */
    public String toString()
    {
        if ( _rootCause != null )
        {
            return _rootCause.toString();
        }
        else
        {
            return super.toString();
        }
    }

    /**
     * Print the stack trace leading to the exception.
     * The path to the root cause is shown, if any.
     *
     * @param  pw  the PrintWriter to print the stack trace on.
     */
    public void printStackTrace(PrintWriter pw)
    {
        // The root cause's trace replaces this one, so the frames where this wrapper was created
        // are not printed.
        if ( _rootCause != null )
        {
            _rootCause.printStackTrace(pw);
        }
        else
        {
            super.printStackTrace( pw );
        }
    }

    /**
     * Print the stack trace leading to the exception.
     * The path to the root cause is shown, if any.
     *
     * @param  ps  the PrintStream to print the stack trace on.
     */
    public void printStackTrace( PrintStream ps )
    {
        if ( _rootCause != null )
        {
            _rootCause.printStackTrace( ps );
        }
        else
        {
            super.printStackTrace( ps );
        }
    }

    /**
     * Print the stack trace leading to the exception.
     * The path to the root cause is shown, if any.
     *
     * This override redirects to System.out.
     */
    public void printStackTrace()
    {
        // Prints to System.out, unlike the default Throwable behaviour, which prints to
        // System.err.
        printStackTrace( System.out );
    }

}
