// Stand-in for the maker's platform class com.quaretec.shr.data.bio.UnitOfWork: reads bios (type = table, attribute = column) and saves their changes in one transaction.
package com.quaretec.shr.data.bio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.quaretec.shr.data.error.BioNotFoundException;
import com.quaretec.shr.data.error.EpiDataException;
import com.quaretec.shr.data.error.OptimisticLockFailureException;
import com.quaretec.shr.data.error.UnitOfWorkException;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.util.GUID;

/** A bio's key is its column <type>_key, else <type>_id (generated on save when unset). Reads after close use a connection of their own. */
public class UnitOfWork {
    private static final Map<String, Map<String, Integer>> TABLES = new ConcurrentHashMap<String, Map<String, Integer>>();
    /** Collections served by a table not named after them. */
    private static final Map<String, String> CHILD_TABLES = Map.of("asu_chain_params", "asu_dialog_param");

    final Set<Bio> pending = new LinkedHashSet<Bio>();
    private final Map<String, Bio> stored = new HashMap<String, Bio>();
    private Connection connection;
    private boolean closed;

    public Bio createBio(String type) throws EpiDataException {
        Bio bio = new Bio(this, type.toLowerCase(), columns(type.toLowerCase()));
        pending.add(bio);
        return bio;
    }

    public HelperBio createHelperBio(String type) throws EpiDataException {
        return new HelperBio(type.toLowerCase(), columns(type.toLowerCase()));
    }

    public Bio fetchBio(BioRef ref) throws EpiDataException {
        String type = ref.getBioTypeName().toLowerCase();
        Bio bio = stored.get(type + ":" + ref.getKeyString());
        if (bio == null) {
            Map<String, Integer> cols = columns(type);
            Query query = new Query(type, keyColumn(type, cols) + " = ?", null);
            query.params.add(coerce(type, cols, keyColumn(type, cols), ref.getKeyString()));
            BioCollection found = findByQuery(query);
            bio = found.size() > 0 ? found.elementAt(0) : null;
        }
        if (bio == null || bio.deleted)
            throw new BioNotFoundException("EXP_BIO_NOT_FOUND", "No {0} with key {1}", null,
                    new Object[] {type, ref.getKeyString()});
        return bio;
    }

    public BioCollection findByQuery(Query query) throws EpiDataException {
        Map<String, Integer> cols = columns(query.type);
        String key = keyColumn(query.type, cols);
        String sql = "SELECT * FROM " + query.type + (empty(query.where) ? "" : " WHERE " + query.where)
                + (empty(query.orderBy) ? "" : " ORDER BY " + query.orderBy);
        BioCollection result = new BioCollection();
        Connection con = null;
        try {
            con = open();
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, query.params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Bio bio = new Bio(this, query.type, cols);
                        for (Map.Entry<String, Integer> col : cols.entrySet())
                            bio.values.put(col.getKey(), read(rs, col.getKey(), col.getValue()));
                        bio.stored = true;
                        bio.storedKey = bio.values.get(key);
                        Bio known = bio.storedKey == null ? null : stored.putIfAbsent(query.type + ":" + bio.storedKey, bio);
                        if (known != null) bio = known;
                        if (!bio.deleted) result.bios.add(bio);
                    }
                }
            }
        } catch (SQLException e) {
            throw new EpiDataException("EXP_BIO_QUERY_FAILED", "Query on {0} failed: {1}", e,
                    new Object[] {query.type, e.getMessage()});
        } finally {
            release(con);
        }
        return result;
    }

    public void save() throws UnitOfWorkException {
        Connection con = null;
        boolean committed = false;
        try {
            con = open();
            con.setAutoCommit(false);
            for (Bio bio : pending)
                if (bio.deleted && bio.stored)
                    execute(con, "DELETE FROM " + bio.type + " WHERE " + bio.keyColumn + " = ?", Arrays.asList(bio.storedKey));
            for (Bio bio : pending) {
                if (bio.deleted || bio.stored) continue;
                if (bio.values.get(bio.keyColumn) == null) bio.values.put(bio.keyColumn, GUID.getRandomGuidAsStringForInsert());
                List<String> cols = new ArrayList<String>(bio.values.keySet());
                List<Object> params = new ArrayList<Object>();
                for (String col : cols) params.add(bio.values.get(col));
                execute(con, "INSERT INTO " + bio.type + " (" + String.join(", ", cols) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", params);
            }
            for (Bio bio : pending) {
                if (bio.deleted || !bio.stored || bio.changed.isEmpty()) continue;
                List<Object> params = new ArrayList<Object>();
                for (String col : bio.changed) params.add(bio.values.get(col));
                params.add(bio.storedKey);
                if (execute(con, "UPDATE " + bio.type + " SET " + String.join(" = ?, ", bio.changed) + " = ? WHERE "
                        + bio.keyColumn + " = ?", params) == 0)
                    throw new OptimisticLockFailureException("EXP_BIO_ROW_GONE", "{0} {1} no longer exists", null,
                            new Object[] {bio.type, bio.storedKey});
            }
            con.commit();
            committed = true;
        } catch (SQLException e) {
            throw new UnitOfWorkException("EXP_BIO_SAVE_FAILED", "Could not save the unit of work: {0}", e,
                    new Object[] {e.getMessage()});
        } finally {
            if (con != null) {
                try {
                    if (!committed) con.rollback();
                    con.setAutoCommit(true);
                } catch (SQLException ignore) {
                }
                release(con);
            }
        }
        for (Bio bio : pending) {
            if (bio.deleted) {
                stored.remove(bio.type + ":" + bio.storedKey);
            } else {
                bio.stored = true;
                bio.storedKey = bio.values.get(bio.keyColumn);
                stored.put(bio.type + ":" + bio.storedKey, bio);
            }
            bio.changed.clear();
        }
        pending.clear();
    }

    public void close() {
        closed = true;
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignore) {
            }
            connection = null;
        }
    }

    /** The collection <name> of a bio: rows of the child table holding the bio's key, and new child bios set to it. */
    BioCollection children(Bio parent, String name) throws EpiDataException {
        String n = name.toLowerCase();
        String type = CHILD_TABLES.getOrDefault(n, n.substring(0, n.length() - 1));
        Map<String, Integer> cols = columns(type);
        if (!cols.containsKey(parent.keyColumn))
            throw new EpiDataException("EXP_BIO_UNKNOWN_ATTRIBUTE", "{0} has no attribute or collection {1}", null,
                    new Object[] {parent.type, name});
        Object key = coerce(type, cols, parent.keyColumn, parent.values.get(parent.keyColumn));
        Query query = new Query(type, parent.keyColumn + " = ?", null);
        query.params.add(key);
        BioCollection result = findByQuery(query);
        for (Bio bio : pending)
            if (!bio.stored && !bio.deleted && bio.type.equals(type) && key != null && key.equals(bio.values.get(parent.keyColumn)))
                result.bios.add(bio);
        return result;
    }

    /** Column name (lower case) → java.sql.Types of a bio type's table, read once. */
    static Map<String, Integer> columns(String type) throws EpiDataException {
        Map<String, Integer> cols = TABLES.get(type);
        if (cols != null) return cols;
        if (!type.matches("\\w+"))
            throw new EpiDataException("EXP_BIO_UNKNOWN_TYPE", "Unknown bio type {0}", null, new Object[] {type});
        cols = new HashMap<String, Integer>();
        try (Connection con = Metadata.getInstance().createNewMetadataConnection();
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + type + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) cols.put(md.getColumnLabel(i).toLowerCase(), md.getColumnType(i));
        } catch (SQLException e) {
            throw new EpiDataException("EXP_BIO_UNKNOWN_TYPE", "Unknown bio type {0}: {1}", e, new Object[] {type, e.getMessage()});
        }
        TABLES.put(type, cols);
        return cols;
    }

    static String keyColumn(String type, Map<String, Integer> columns) {
        return columns.containsKey(type + "_key") ? type + "_key" : type + "_id";
    }

    /** A value as the column's type: Integer for integer columns, Calendar for dates and timestamps, else String. */
    static Object coerce(String type, Map<String, Integer> columns, String attr, Object value) throws EpiDataException {
        Integer sqlType = columns.get(attr.toLowerCase());
        if (sqlType == null)
            throw new EpiDataException("EXP_BIO_UNKNOWN_ATTRIBUTE", "{0} has no attribute {1}", null, new Object[] {type, attr});
        if (value == null) return null;
        try {
            if (isInteger(sqlType))
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
            if (isTime(sqlType)) {
                if (value instanceof Calendar) return value;
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date) value);
                return cal;
            }
            return value.toString();
        } catch (RuntimeException e) {
            throw new EpiDataException("EXP_BIO_BAD_VALUE", "Value {2} does not fit attribute {1} of {0}", e,
                    new Object[] {type, attr, value});
        }
    }

    private static boolean isInteger(int sqlType) {
        return sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.TINYINT || sqlType == Types.BIGINT;
    }

    private static boolean isTime(int sqlType) {
        return sqlType == Types.TIMESTAMP || sqlType == Types.DATE || sqlType == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    private static Object read(ResultSet rs, String column, int sqlType) throws SQLException {
        if (isInteger(sqlType)) {
            Object n = rs.getObject(column);
            return n == null ? null : Integer.valueOf(((Number) n).intValue());
        }
        if (isTime(sqlType)) {
            Timestamp t = rs.getTimestamp(column);
            if (t == null) return null;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(t.getTime());
            return cal;
        }
        return rs.getString(column);
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            ps.setObject(i + 1, value instanceof Calendar ? new Timestamp(((Calendar) value).getTimeInMillis()) : value);
        }
    }

    private static int execute(Connection con, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static boolean empty(String s) { return s == null || s.trim().length() == 0; }

    private Connection open() throws SQLException {
        if (closed) return Metadata.getInstance().createNewMetadataConnection();
        if (connection == null) connection = Metadata.getInstance().createNewMetadataConnection();
        return connection;
    }

    private void release(Connection con) {
        if (con == null || con == connection) return;
        try {
            con.close();
        } catch (SQLException ignore) {
        }
    }
}
