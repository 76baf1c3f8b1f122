// Stand-in for the maker's platform class com.quaretec.shr.data.bio.HelperBio: query by example (equality on every attribute set).
package com.quaretec.shr.data.bio;

import java.util.LinkedHashMap;
import java.util.Map;

import com.quaretec.shr.data.error.EpiDataException;

public class HelperBio {
    private final String type;
    private final Map<String, Integer> columns;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    HelperBio(String type, Map<String, Integer> columns) {
        this.type = type;
        this.columns = columns;
    }

    public void set(String attr, Object value) throws EpiDataException {
        values.put(attr.toLowerCase(), UnitOfWork.coerce(type, columns, attr, value));
    }

    public Query getQuery() {
        StringBuilder where = new StringBuilder();
        for (String attr : values.keySet()) {
            if (where.length() > 0) where.append(" AND ");
            where.append(attr).append(values.get(attr) == null ? " IS NULL" : " = ?");
        }
        Query q = new Query(type, where.toString(), null);
        for (Object value : values.values()) if (value != null) q.params.add(value);
        return q;
    }
}
