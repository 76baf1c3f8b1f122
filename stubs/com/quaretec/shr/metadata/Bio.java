// Stand-in for the maker's platform class com.quaretec.shr.metadata.Bio: records the definitions of a bio type.
package com.quaretec.shr.metadata;

import java.util.ArrayList;
import java.util.List;

public class Bio {
    public static final int RELATIONSHIP_ONE_TO_ONE = 1;
    public static final int RELATIONSHIP_ONE_TO_MANY = 2;

    private final String name;
    private final List<String> definitions = new ArrayList<String>();

    Bio(String name) { this.name = name; }

    public String getName() { return name; }

    /** What was defined, one line each ("attribute <name> <type>", "fieldset <name> <kind> <column>", ...). */
    public List<String> getDefinitions() { return definitions; }

    public void createRecordSetType(String recordSet, boolean flag) { definitions.add("recordset " + recordSet + " " + flag); }

    public RecordSetType getRecordSetType(String recordSet) { return new RecordSetType(recordSet); }

    public void createFieldMappedAttributeType(String bio, String attribute, String type) { definitions.add("attribute " + attribute + " " + type); }

    public void createPrimaryKeyColumn(String column) { definitions.add("primarykey " + column); }

    public void createFieldSet(String fieldSet, String kind, String column) { definitions.add("fieldset " + fieldSet + " " + kind + " " + column); }

    public void createRelationshipType(String relationship, String pk, Bio other, String fk, int cardinality) {
        definitions.add("relationship " + relationship + " " + pk + " " + other.getName() + " " + fk + " " + cardinality);
    }

    public void createRelMappedBio(Bio other, String link, int cardinality) { definitions.add("link " + link + " " + other.getName() + " " + cardinality); }

    /** A record set of the bio. */
    public class RecordSetType {
        private final String recordSet;

        RecordSetType(String recordSet) { this.recordSet = recordSet; }

        public void setIsAutomaticPrimaryKey(boolean automatic) { definitions.add("recordset " + recordSet + " automatickey " + automatic); }
    }
}
