// Stand-in for the maker's platform class com.quaretec.shr.rp.objects.RPOffer: an offer, named attribute values.
package com.quaretec.shr.rp.objects;

import com.quaretec.shr.rp.objects.service.RPAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

public class RPOffer {
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public RPOffer(RPAttribute[] attributes) {
        for (int i = 0; attributes != null && i < attributes.length; i++)
            this.attributes.put(attributes[i].getName(), attributes[i].getValue());
    }

    public String[] getAttributeNames() { return attributes.keySet().toArray(new String[attributes.size()]); }

    public String getAttributeValue(String name) { return attributes.get(name); }
}
