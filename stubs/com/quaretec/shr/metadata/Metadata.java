// Stand-in for the maker's platform class com.quaretec.shr.metadata.Metadata: one instance whatever the
// application name; the metadata database comes from the settings file.
package com.quaretec.shr.metadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.quaretec.shr.util.config.ConfigService;

public class Metadata {
    private static final Metadata INSTANCE = new Metadata();
    private static boolean schemaCreated;

    public static Metadata getInstance() { return INSTANCE; }

    public static Metadata getInstance(String applicationName) { return INSTANCE; }

    /** A new connection to the database of the settings (asu.jdbc.url); the schema is created on first use. */
    public Connection createNewMetadataConnection() throws SQLException {
        ConfigService cfg = ConfigService.getInstance();
        Connection con = DriverManager.getConnection(cfg.getString("asu.jdbc.url"), cfg.getString("asu.jdbc.user"),
                cfg.getString("asu.jdbc.password"));
        synchronized (Metadata.class) {
            if (!schemaCreated) {
                try (Statement st = con.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/asu-schema.sql'");
                }
                schemaCreated = true;
            }
        }
        return con;
    }
}
