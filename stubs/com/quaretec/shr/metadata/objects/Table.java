// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.Table: only its column descriptor.
package com.quaretec.shr.metadata.objects;

public class Table {
    public static class TableColumnDescriptor {
        public String _name;

        public TableColumnDescriptor(String name, Class type, boolean optional) { _name = name; }
    }
}
