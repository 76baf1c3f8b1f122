/*
 * Query definition for one locale, holding the query string, its render class and template, and a
 * list of query parameters.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;

public class LocaleQuery extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public String locale;
	public String xdp_name;
	public String query_string;
	public String render_class;
	public String render_template;

	// ONE-TO-MANY LOOKUP FIELDS -----------------------------
	public ArrayList query_params;

}
