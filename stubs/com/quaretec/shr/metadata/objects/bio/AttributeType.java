// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.bio.AttributeType: its label is the label "<bioType>.<attribute>" and its lookup domain the setting asu.bio.<bioType>.<attribute>.domain.
package com.quaretec.shr.metadata.objects.bio;

import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.EpnyLocale;
import com.quaretec.shr.metadata.objects.LookupAttributeDomain;
import com.quaretec.shr.util.config.ConfigService;

public class AttributeType {
    private final String bioType;
    private final String name;

    AttributeType(String bioType, String name) {
        this.bioType = bioType;
        this.name = name;
    }

    /** The label text, or null. */
    public String getAttributeTypeLabel(EpnyLocale locale) {
        return Metadata.getInstance().getLabelLookup().getTextMessage(bioType + "." + name, locale);
    }

    /** The lookup domain of the attribute, or null. */
    public LookupAttributeDomain getAttributeDomain() {
        String domain = ConfigService.getInstance().getString("asu.bio." + bioType + "." + name + ".domain");
        return domain == null ? null : Metadata.getInstance().getAttributeDomain(domain);
    }
}
