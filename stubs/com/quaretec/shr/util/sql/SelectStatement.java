// Stand-in for the maker's platform class com.quaretec.shr.util.sql.SelectStatement: a search; the stand-in's INSERTs need none to locate their row.
package com.quaretec.shr.util.sql;

public class SelectStatement {
}
