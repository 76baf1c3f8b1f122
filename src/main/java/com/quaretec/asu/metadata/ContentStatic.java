/*
 * Entity for localized static text. It is loaded through a fixed join with user_defined_text and
 * locale, and saved through saveLocalized.
 */
package com.quaretec.asu.metadata;

import java.sql.Connection;
import java.sql.Timestamp;

public class ContentStatic extends Entity {
    public String the_content; // the static text from the UI
    public String locale;

    static public String getSelectStringForLoad(Class myClass) {
        // The table name is written into the query here rather than taken from the class. The
        // aliases fill the_content and locale.
        return "SELECT c.asu_content_static_key, u.long_text AS the_content, l.locale_name AS locale, c.asu_node_content_key, c.app_module_id FROM asu_content_static c, user_defined_text u, locale l WHERE u.locale_id = l.locale_id AND u.object_id = c.asu_content_static_key";
    }

    protected Timestamp mySave(Connection con, ChainManager mgr, PersistanceContext ctx) throws DialogMetaException {
        saveLocalized(con, mgr, ctx, the_content, locale, null);
	return null;
    }
}
