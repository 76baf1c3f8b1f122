package com.quaretec.asu.metadata;

import java.util.Locale;

/**
 * This class is only used for objects that are localized.  In this case
 * if a locale object is requested and is not found this Exception is thrown.
 */
public class DialogMetaLocaleObjectNotFoundException extends Exception {
	
	private Locale locale;

	/**
	 * Holds the locale that was requested, not any of the fallbacks that were tried.
	 */
	public DialogMetaLocaleObjectNotFoundException(Locale locale) {
		super();
		this.locale = locale;
	}

	/**
	 * @return Returns the locale which could not be found.
	 */
	public Locale getLocale() {
		return locale;
	}

}
