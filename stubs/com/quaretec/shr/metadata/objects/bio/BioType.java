// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.bio.BioType: a bio type by name.
package com.quaretec.shr.metadata.objects.bio;

public class BioType {
    private final String name;

    public BioType(String name) { this.name = name; }

    public AttributeType getAttributeType(String attribute) { return new AttributeType(name, attribute); }
}
