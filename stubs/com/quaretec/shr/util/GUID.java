// Stand-in for the maker's platform class com.quaretec.shr.util.GUID: a unique id kept as its text.
package com.quaretec.shr.util;

import java.io.Serializable;
import java.util.UUID;

public class GUID implements Serializable {
    private final String value;

    public GUID() { this(getRandomGuidAsStringForInsert()); }

    public GUID(String value) { this.value = value; }

    public static String getRandomGuidAsStringForInsert() { return UUID.randomUUID().toString().replace("-", "").toUpperCase(); }

    public String getStringForInsert() { return value; }

    public String toString() { return value; }

    public boolean equals(Object o) { return o instanceof GUID && value.equals(((GUID) o).value); }

    public int hashCode() { return value.hashCode(); }
}
