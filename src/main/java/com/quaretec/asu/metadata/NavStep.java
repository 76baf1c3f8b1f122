/*
 * Ordered navigation step with a name, a destination and labels per locale, resolved through the
 * LocalizedHashMap fallback.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;
import java.util.Locale;

public class NavStep extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public int listorder;
	public String asu_nav_step_name;
	public NavStepDestination asu_nav_step_destination_key;
	public ArrayList asu_nav_step_labels;

	// INBOUND FIELDS -----------------------------------------
	public LocalizedHashMap asu_nav_step_labels_map;
	
	public NavStepLabel getNavStepLabel(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
		return (NavStepLabel) asu_nav_step_labels_map.get(locale);
	}

	/**
	 * Package-private, so code outside this package cannot call this constructor directly.
	 */
	NavStep() {
	}
}
