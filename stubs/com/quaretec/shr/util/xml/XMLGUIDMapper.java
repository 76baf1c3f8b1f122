// Stand-in for the maker's platform class com.quaretec.shr.util.xml.XMLGUIDMapper: maps the ids of an XML file to GUIDs, fresh ones per mapper when asked, so that importing a file again makes new keys.
package com.quaretec.shr.util.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.quaretec.shr.util.GUID;

public class XMLGUIDMapper {
    private final boolean newGUIDs;
    private final Map<String, GUID> mapped = new HashMap<String, GUID>();

    /** newGUIDs: each XML id gets a fresh GUID (the same one for every use of that id); else the id is the GUID. */
    public XMLGUIDMapper(boolean newGUIDs) { this.newGUIDs = newGUIDs; }

    /** The GUID of the element's attribute, or null when it has none. */
    public synchronized GUID getGUID(Element elem, String attribute) {
        String id = elem.getAttribute(attribute);
        if (id.length() == 0) return null;
        if (!newGUIDs) return new GUID(id);
        GUID guid = mapped.get(id);
        if (guid == null) mapped.put(id, guid = new GUID());
        return guid;
    }
}
