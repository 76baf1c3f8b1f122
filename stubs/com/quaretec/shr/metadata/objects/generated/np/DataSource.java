// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.generated.np.DataSource: a data source configured as asu.datasource.<name>.* (type SQL or WebServices).
package com.quaretec.shr.metadata.objects.generated.np;

import java.sql.DriverManager;
import java.sql.SQLException;

import com.quaretec.shr.data.dp.sql.SQLDPConnection;
import com.quaretec.shr.util.config.ConfigService;

public class DataSource {
    private final String name;

    public DataSource(String name) { this.name = name; }

    /** The setting asu.datasource.&lt;name&gt;.&lt;property&gt;, or null. */
    public String getPropertyAsString(String property) { return ConfigService.getInstance().getString("asu.datasource." + name + "." + property); }

    public DataSourceType getDataSourceType() { return new DataSourceType(); }

    public ConnectionFactory getConnectionFactory() { return new ConnectionFactory(); }

    public class DataSourceType {
        public String getDataSourceTypeName() { return getPropertyAsString("type"); }
    }

    /** Connects to url/user/password of the data source, by default those of asu.jdbc.*. */
    public class ConnectionFactory {
        public SQLDPConnection getConnection() throws SQLException {
            return new SQLDPConnection(DriverManager.getConnection(setting("url"), setting("user"), setting("password")));
        }

        private String setting(String property) {
            String value = getPropertyAsString(property);
            return value != null ? value : ConfigService.getInstance().getString("asu.jdbc." + property);
        }
    }
}
