/*
 * Entity for localized script text. Loading joins its table with user_defined_text and locale, and
 * saving passes the script and its locale to saveLocalized.
 */
package com.quaretec.asu.metadata;

import java.sql.Connection;
import java.sql.Timestamp;

public class ContentScript extends Entity {
    public String locale;
    public String the_script;

    static public String getSelectStringForLoad(Class myClass) {
	String tablename = Entity.getTableNameFromEntity(myClass);
    	// The table name comes from the class, so the key column is that name plus _key. The
    	// aliases map long_text and locale_name onto the_script and locale.
    	return "SELECT c." + tablename + "_key, u.long_text AS the_script, l.locale_name AS locale, c.asu_node_content_key, c.app_module_id FROM " + tablename + " c, user_defined_text u, locale l WHERE u.locale_id = l.locale_id AND u.object_id = c." + tablename + "_key";
    }

    protected Timestamp mySave(Connection con, ChainManager mgr, PersistanceContext ctx) throws DialogMetaException {
        saveLocalized(con, mgr, ctx, the_script, locale, null);
	return null;
    }
}
