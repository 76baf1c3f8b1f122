// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.dbl.DBLLiteral: a constant, e.g. the property "Boolean Value".
package com.quaretec.shr.metadata.objects.dbl;

import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.util.GUID;

public class DBLLiteral extends DBLExpression {
    public DBLLiteral(Metadata meta, GUID id, String name) { this(id, name, true); }

    DBLLiteral(GUID id, String name, boolean isNew) { super(id, name, "literal", isNew); }
}
