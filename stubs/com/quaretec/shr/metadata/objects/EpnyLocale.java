// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.EpnyLocale: a locale named like "en_US".
package com.quaretec.shr.metadata.objects;

import java.util.Locale;

public class EpnyLocale {
    private final Locale locale;

    public EpnyLocale(String name) {
        String[] parts = (name == null ? "" : name).split("_", 3);
        locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    public Locale getJavaLocale() { return locale; }
}
