// Stand-in for the maker's platform class com.quaretec.shr.metadata.Metadata: one instance whatever the application name, with its managers, labels, data sources and DBL expressions from the settings file and the database.
package com.quaretec.shr.metadata;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import com.quaretec.shr.metadata.objects.ApplicationModule;
import com.quaretec.shr.metadata.objects.EpnyLocale;
import com.quaretec.shr.metadata.objects.LookupAttributeDomain;
import com.quaretec.shr.metadata.objects.bio.BioType;
import com.quaretec.shr.metadata.objects.dbl.DBLExpression;
import com.quaretec.shr.metadata.objects.generated.np.DataSource;
import com.quaretec.shr.metadata.objects.permission.UserRole;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.config.ConfigService;
import com.quaretec.shr.util.exceptions.EpiException;

public class Metadata {
    private static final Metadata INSTANCE = new Metadata();
    private static boolean schemaCreated;
    /** The metadata managers the platform registers (the project's ChainManager). */
    private static final String[] MANAGER_CLASSES = {"com.quaretec.asu.metadata.ChainManager"};

    private Map<String, IMetadataManager> managers;
    private final Map<GUID, DBLExpression> dblExpressions = new ConcurrentHashMap<GUID, DBLExpression>();
    private final Map<String, Bio> bios = new HashMap<String, Bio>();
    private final LabelLookup labelLookup = new LabelLookup();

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

    /** The registered manager of that name; on first use each manager is created, initialised and loaded. */
    public synchronized IMetadataManager getManager(String name) {
        if (managers == null) {
            Map<String, IMetadataManager> created = new HashMap<String, IMetadataManager>();
            for (String className : MANAGER_CLASSES) {
                try {
                    IMetadataManager mgr = (IMetadataManager) Class.forName(className).getDeclaredConstructor().newInstance();
                    mgr.init(this);
                    mgr.load(null);
                    created.put(mgr.getName(), mgr);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create metadata manager " + className, e);
                }
            }
            managers = created;
        }
        return managers.get(name);
    }

    /** Reloads the registered managers the refresh names (the stand-in's cluster is this process). */
    public static void triggerClusterWideMetadataRefresh(String applicationName, RefreshInfo info) {
        for (String name : info.managers) {
            IMetadataManager mgr;
            synchronized (INSTANCE) {
                mgr = INSTANCE.managers == null ? null : INSTANCE.managers.get(name);
            }
            if (mgr != null) mgr.refresh(applicationName, info);
        }
    }

    public LabelLookup getLabelLookup() { return labelLookup; }

    public EpnyLocale getLocale(String locale) { return new EpnyLocale(locale); }

    public GUID getGUID() { return new GUID(); }

    /** The stand-in has no translator to load. */
    public void loadTranslator() {
    }

    public ApplicationModule getApplicationModule(GUID id) { return new ApplicationModule(this, String.valueOf(id), false); }

    /** The data source configured as asu.datasource.&lt;name&gt;.*, or null. */
    public DataSource getDataSource(String name) {
        return ConfigService.getInstance().getString("asu.datasource." + name + ".type") == null ? null : new DataSource(name);
    }

    public BioType getBioType(String name) { return new BioType(name); }

    public LookupAttributeDomain getAttributeDomain(String name) { return new LookupAttributeDomain(name); }

    /** The role of that sign-in role name when asu.role.&lt;role&gt;.permissions is configured, else null. */
    public UserRole getUserRoleForSSORole(String role) {
        String permissions = ConfigService.getInstance().getString("asu.role." + role + ".permissions");
        return permissions == null ? null : new UserRole(permissions);
    }

    /** The stored DBL expression of that id (table dbl_expression), or null. */
    public DBLExpression getDBLExpression(GUID id) {
        DBLExpression expr = dblExpressions.get(id);
        if (expr != null) return expr;
        try (Connection con = createNewMetadataConnection();
             PreparedStatement ps = con.prepareStatement("SELECT expression_xml FROM dbl_expression WHERE dbl_expression_id = ?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                expr = DBLExpression.readXML(dbf.newDocumentBuilder().parse(new InputSource(new StringReader(rs.getString(1))))
                        .getDocumentElement(), id);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read DBL expression " + id, e);
        }
        dblExpressions.put(id, expr);
        return expr;
    }

    /** A bio definition recorded in this metadata. */
    public synchronized Bio createBio(String name) {
        Bio bio = new Bio(name);
        bios.put(name, bio);
        return bio;
    }

    /** The bio definition recorded under that name, or null. */
    public synchronized Bio getBio(String name) { return bios.get(name); }

    /** Which managers a refresh reloads. */
    public static class RefreshInfo {
        private final Set<String> managers = new HashSet<String>();

        /** The platform's four refresh kinds; the stand-in reloads only the managers named with refresh*(). */
        public RefreshInfo(boolean a, boolean b, boolean c, boolean d) {
        }

        public void refreshChainManager() { managers.add("ChainManager"); }
    }

    /** Texts of the ResourceBundle com.quaretec.asu.labels, falling back to the default message of an error name. */
    public static class LabelLookup {
        public String getTextMessage(String id, EpnyLocale locale) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle("com.quaretec.asu.labels", locale.getJavaLocale(),
                        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
                if (bundle.containsKey(id)) return bundle.getString(id);
            } catch (MissingResourceException e) {
                // no label file: only the default messages
            }
            return EpiException.getDefaultMessage(id);
        }
    }
}
