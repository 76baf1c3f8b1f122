// Stand-in for the maker's platform class com.quaretec.shr.data.dp.sql.SQLDPConnection: the JDBC connection of an SQL data source.
package com.quaretec.shr.data.dp.sql;

import java.sql.Connection;

public class SQLDPConnection {
    private final Connection connection;

    public SQLDPConnection(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }
}
