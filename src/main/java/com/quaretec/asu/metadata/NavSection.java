/*
 * Ordered navigation section with its steps and labels per locale; getNavSectionLabel picks a
 * label through the LocalizedHashMap fallback and throws when no locale matches.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;
import java.util.Locale;

public class NavSection extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public int listorder;
	public ArrayList asu_nav_steps;
	public ArrayList asu_nav_section_labels;

	// INBOUND FIELDS -----------------------------------------
	public LocalizedHashMap asu_nav_section_labels_map;
	
	public NavSectionLabel getNavSectionLabel(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
		return (NavSectionLabel) asu_nav_section_labels_map.get(locale);
	}
}
