/*
 * Label text of a navigation section for one locale.
 */
package com.quaretec.asu.metadata;

public class NavSectionLabel extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public String locale;
	public String asu_nav_section_label;
}
