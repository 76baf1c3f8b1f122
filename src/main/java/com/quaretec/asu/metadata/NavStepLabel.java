/*
 * Label text of a navigation step for one locale.
 */
package com.quaretec.asu.metadata;

public class NavStepLabel extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public String locale;
	public String asu_nav_step_label;
}
