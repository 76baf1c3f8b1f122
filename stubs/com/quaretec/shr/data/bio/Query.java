// Stand-in for the maker's platform class com.quaretec.shr.data.bio.Query: the rows of a bio type by SQL where and order-by text.
package com.quaretec.shr.data.bio;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final String type;
    final String where;
    final String orderBy;
    final List<Object> params = new ArrayList<Object>();

    public Query(String type, String where, String orderBy) {
        this.type = type.toLowerCase();
        this.where = where;
        this.orderBy = orderBy;
    }
}
