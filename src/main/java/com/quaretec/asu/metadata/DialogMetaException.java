/*
 * Runtime exception for dialog-metadata errors that passes an error name, a message, an optional
 * cause and optional message arguments to the EpiRuntimeException base. Each constructor without a
 * category argument passes 256L as the suggested category.
 */
package com.quaretec.asu.metadata;

import com.quaretec.shr.util.exceptions.EpiRuntimeException;

public class DialogMetaException extends EpiRuntimeException {
	
	/**
	 * Full form; every shorter constructor forwards to the base in this same argument order.
	 */
	public DialogMetaException(String a_errorName, String a_ErrorMessage, long a_SuggestedCategory, Throwable throwable, Object[] errorArguments) {
		super(a_errorName, a_ErrorMessage, a_SuggestedCategory, throwable, errorArguments);
	}

	public DialogMetaException(String a_errorName, String a_ErrorMessage, long a_SuggestedCategory, Throwable throwable) {
		super(a_errorName, a_ErrorMessage, a_SuggestedCategory, throwable);
	}

	public DialogMetaException(String a_errorName, String a_ErrorMessage, long a_SuggestedCategory, Object[] errorArguments) {
		super(a_errorName, a_ErrorMessage, a_SuggestedCategory, errorArguments);
	}

	public DialogMetaException(String a_errorName, String a_ErrorMessage, Object[] errorArguments) {
		super(a_errorName, a_ErrorMessage, 256L, errorArguments);
	}

	public DialogMetaException(String a_errorName, String a_ErrorMessage, Throwable throwable, Object[] errorArguments) {
		super(a_errorName, a_ErrorMessage, 256L, throwable, errorArguments);
	}

	public DialogMetaException(String a_errorName, String a_ErrorMessage, Throwable throwable) {
		super(a_errorName, a_ErrorMessage, 256L, throwable);
	}

	public DialogMetaException(String a_errorName, String a_ErrorMessage) {
		super(a_errorName, a_ErrorMessage, 256L);
	}

}
