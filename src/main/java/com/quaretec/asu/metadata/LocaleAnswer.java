/*
 * Localized answer text for one locale. Loading joins the entity table with user_defined_text and
 * locale, and saving writes answer_text through saveLocalized.
 */
package com.quaretec.asu.metadata;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Timestamp;

public class LocaleAnswer extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public String locale;
	public String answer_text;

	public static String getSelectStringForLoad(Class myClass) {
		String tablename = getTableNameFromEntity(myClass);
		// For table T the query selects T_key, the text as answer_text, the locale name, the
		// owning answer-choice key and app_module_id, matching text rows whose object_id equals
		// T_key.
		return "SELECT c." + tablename + "_key, " +
				"u.long_text AS answer_text, l.locale_name AS locale, c.asu_answer_choice_key, c.app_module_id " +
				"FROM " + tablename + " c, user_defined_text u, locale l " +
				"WHERE u.locale_id = l.locale_id " +
				"AND u.object_id = c." + tablename + "_key";
	}

	protected Timestamp mySave(Connection con, 
							   ChainManager mgr, 
							   PersistanceContext ctx) throws DialogMetaException {
		try {
			// The single reflected field tells saveLocalized which attribute holds the text; a
			// missing field is reported with its name and class as message arguments.
			Field[] fields = new Field[1];
			fields[0] = this.getClass().getField("answer_text");
			saveLocalized(con, mgr, ctx, answer_text, locale, fields);
		}
		catch (NoSuchFieldException e) {
			throw new DialogMetaException("EXP_DIALOGS_FIELD_NOT_FOUND", "Field {0} in {1} does not exist", e, new Object[] { "answer_text", getClass().getName() });
		}
		return null;
	}
}
