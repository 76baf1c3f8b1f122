// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.LookupAttributeDomain: the lookup ids of a domain's codes come from the settings asu.domain.<domain>.<code>.
package com.quaretec.shr.metadata.objects;

import com.quaretec.shr.util.config.ConfigService;

public class LookupAttributeDomain {
    private final String name;

    public LookupAttributeDomain(String name) { this.name = name; }

    /** The lookup id of a code, or null. */
    public String getLookupID(String code) { return ConfigService.getInstance().getString("asu.domain." + name + "." + code); }
}
