// Stand-in for the maker's platform class com.quaretec.shr.data.bio.Bio: a row of the table named by its type; "<child>s" are the rows of table <child> holding its key.
package com.quaretec.shr.data.bio;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.quaretec.shr.data.error.EpiDataException;

public class Bio {
    final UnitOfWork uow;
    final String type;
    final Map<String, Integer> columns;
    final String keyColumn;
    final Map<String, Object> values = new HashMap<String, Object>();
    final Set<String> changed = new LinkedHashSet<String>();
    boolean stored;
    Object storedKey;
    boolean deleted;

    Bio(UnitOfWork uow, String type, Map<String, Integer> columns) {
        this.uow = uow;
        this.type = type;
        this.columns = columns;
        this.keyColumn = UnitOfWork.keyColumn(type, columns);
    }

    public Object get(String attr) throws EpiDataException {
        String column = attr.toLowerCase();
        return columns.containsKey(column) ? values.get(column) : getBioCollection(attr);
    }

    public String getString(String attr) throws EpiDataException {
        Object value = get(attr);
        return value == null ? null : value.toString();
    }

    public void set(String attr, Object value) throws EpiDataException {
        values.put(attr.toLowerCase(), UnitOfWork.coerce(type, columns, attr, value));
        changed.add(attr.toLowerCase());
        uow.pending.add(this);
    }

    public BioCollection getBioCollection(String name) throws EpiDataException { return uow.children(this, name); }

    public BioRef getBioRef() { return new BioRef(type, String.valueOf(values.get(keyColumn))); }

    public UnitOfWork getUnitOfWork() { return uow; }

    public void delete() {
        deleted = true;
        uow.pending.add(this);
    }

    public String getActualTypeName() { return type; }
}
