// Stand-in for the maker's platform class com.quaretec.shr.rp.objects.service.RPAttribute: a named value of an offer request.
package com.quaretec.shr.rp.objects.service;

public class RPAttribute {
    private final String name;
    private final String value;

    public RPAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public String getValue() { return value; }
}
