/*
 * Default-answer value for one locale, loaded by joining its table with user_defined_text and
 * locale and saved as localized text.
 */
package com.quaretec.asu.metadata;

import java.sql.Connection;
import java.sql.Timestamp;

public class LocaleDefAns extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public String locale;
	public String def_answer_value;

	public static String getSelectStringForLoad(Class myClass) {
		String tablename = getTableNameFromEntity(myClass);
		// Same join as LocaleAnswer, but it returns the text as def_answer_value and the owner
		// through asu_default_answer_key.
		return "SELECT c." + tablename + "_key, " +
				"u.long_text AS def_answer_value, l.locale_name AS locale, c.asu_default_answer_key, c.app_module_id " +
				"FROM " + tablename + " c, user_defined_text u, locale l " +
				"WHERE u.locale_id = l.locale_id " +
				"AND u.object_id = c." + tablename + "_key";
	}

	protected Timestamp mySave(Connection con, 
							   ChainManager mgr, 
							   PersistanceContext ctx) throws DialogMetaException {
		// Unlike LocaleAnswer, no field list is passed to saveLocalized here.
		saveLocalized(con, mgr, ctx, def_answer_value, locale, null);
		return null;
	}
}
