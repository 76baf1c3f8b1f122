package com.quaretec.asu.metadata;

import com.quaretec.asu.server.ASUGlobal;

import java.util.HashMap;
import java.util.Locale;

/**
 * I have overridden the basic get() method here so that if an exact match
 * can't be found, it will try to find the next best match.  These are the
 * rules where get(key) is called, key is the requested locale:
 *
 * <li> First try to return exact match, where keyFinder = key
 * <li> If key has a country, try <key.language, key.country>; if key has
 *      no language, try the empty locale <"","">
 * <li> Try to find locale within the same language <key.language, "">
 * <li> Try to find the global locale <global>
 * <li> Try to find the empty locale <"","">
 * <li> Throw a custom exception
 * 
 */
public class LocalizedHashMap extends HashMap {

	/**
	 * This overloads get(Object) rather than overriding it. A call whose argument is typed as
	 * Object skips the fallback rules.
	 */
	public Object get(Locale key) throws DialogMetaLocaleObjectNotFoundException {
		
		// A key mapped to a null value counts as missing.
		Object value = super.get(key);
		if (value == null) {
			
			String country = key.getCountry();
			String language = key.getLanguage();
			
			// Rule #2 tried below.
			if (country != null && !country.trim().equals(""))
			{
				// Retries without the variant, for example de_CH_x falls back to de_CH.
				value = super.get(new Locale(language, country));
				if (value != null)
					return value;
			}
			else
			{
				if (language == null || language.trim().equals(""))
				{
					value = super.get(new Locale("", ""));
					if (value != null)
						return value;						
				}
			}
			
			// Rule #3 tried below
			if (language != null)
			{
				// For example, fr_CA falls back to fr.
				value = super.get(new Locale(language, ""));
				if (value != null)
					return value;
			}		

			// Rule #4
			value = super.get(ASUGlobal.getLocale());
			if (value != null)
				return value;

			// Rule #5
			value = super.get(new Locale("", ""));
			if (value != null)
				return value;
			
			// Rule #6
			throw new DialogMetaLocaleObjectNotFoundException(key);
		}
		
		return value;
	}
}
