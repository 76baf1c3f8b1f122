// Stand-in for the maker's platform class com.quaretec.shr.data.bio.BioRef: names a bio by type and key, as "<type>:<key>".
package com.quaretec.shr.data.bio;

import java.io.Serializable;

public class BioRef implements Serializable {
    private final String type;
    private final String key;

    BioRef(String type, String key) {
        this.type = type;
        this.key = key;
    }

    public static BioRef createBioRefFromString(String s) {
        int colon = s.indexOf(':');
        return new BioRef(s.substring(0, colon), s.substring(colon + 1));
    }

    public String getBioRefString() { return type + ":" + key; }

    public String getKeyString() { return key; }

    public String getBioTypeName() { return type; }
}
