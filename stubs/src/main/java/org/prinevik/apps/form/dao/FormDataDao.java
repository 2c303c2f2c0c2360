// Plain stand-in for the platform: form data records kept in the database (bean "formDataDao").
// Each form table name T is the table app_fd_T with the columns id, dateCreated, createdBy,
// createdByName, dateModified, modifiedBy, modifiedByName and c_<fieldId> for every field.
package org.prinevik.apps.form.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormERD;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class FormDataDao {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_]+");
    private static final List<String> SYSTEM_COLUMNS = Arrays.asList(
            "id", "dateCreated", "createdBy", "createdByName", "dateModified", "modifiedBy", "modifiedByName");

    /** The stand-in keeps no form cache, so there is nothing to clear. */
    public void clearFormCache(Form form) {
    }

    public FormRow load(String formDefId, String tableName, String recordId) {
        String table = table(tableName);
        Connection con = DataSourceUtils.getConnection(dataSource());
        try {
            if (columns(con, table) == null) {
                return null;
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + q(table) + " WHERE \"id\" = ?")) {
                ps.setString(1, recordId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? toRow(rs) : null;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource());
        }
    }

    /** Inserts new records and updates existing ones; records without an id get a new one. */
    public void saveOrUpdate(String formId, String tableName, FormRowSet rowSet) {
        String table = table(tableName);
        updateSchema(formId, tableName, rowSet);
        String user = WorkflowUtil.getCurrentUsername();
        String userName = WorkflowUtil.getCurrentUserFullName();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Connection con = DataSourceUtils.getConnection(dataSource());
        try {
            for (FormRow row : rowSet) {
                if (row.getId() == null || row.getId().isEmpty()) {
                    row.setId(UUID.randomUUID().toString());
                }
                List<String> cols = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (String field : fields(row)) {
                    cols.add("c_" + field);
                    values.add(row.get(field).toString());
                }
                cols.addAll(Arrays.asList("dateModified", "modifiedBy", "modifiedByName"));
                values.addAll(Arrays.asList(now, user, userName));
                boolean exists;
                try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + q(table) + " WHERE \"id\" = ?")) {
                    ps.setString(1, row.getId());
                    try (ResultSet rs = ps.executeQuery()) {
                        exists = rs.next() && rs.getLong(1) > 0;
                    }
                }
                String sql;
                if (exists) {
                    StringBuilder set = new StringBuilder();
                    for (String c : cols) {
                        set.append(set.length() > 0 ? ", " : "").append(q(c)).append(" = ?");
                    }
                    sql = "UPDATE " + q(table) + " SET " + set + " WHERE \"id\" = ?";
                } else {
                    Object created = row.get("dateCreated");
                    cols.addAll(Arrays.asList("dateCreated", "createdBy", "createdByName"));
                    values.addAll(Arrays.asList(created instanceof Date ? new Timestamp(((Date) created).getTime()) : now,
                            row.getProperty("createdBy", user), row.getProperty("createdByName", userName)));
                    StringBuilder names = new StringBuilder();
                    for (String c : cols) {
                        names.append(q(c)).append(", ");
                    }
                    sql = "INSERT INTO " + q(table) + " (" + names + "\"id\") VALUES (" + "?, ".repeat(cols.size()) + "?)";
                }
                values.add(row.getId());
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, values.get(i));
                    }
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource());
        }
    }

    /**
     * Creates the table, and the columns of the records' fields it lacks. One change at a time:
     * two concurrent ALTER TABLE statements can deadlock H2 (seed rows are stored from several threads).
     */
    public synchronized void updateSchema(String formId, String tableName, FormRowSet rowSet) {
        String table = table(tableName);
        Set<String> fields = new LinkedHashSet<>();
        for (FormRow row : rowSet) {
            fields.addAll(fields(row));
        }
        // DDL commits in H2, so it runs on its own connection, outside any running transaction.
        try (Connection con = dataSource().getConnection(); Statement st = con.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + q(table) + " (\"id\" VARCHAR(255) PRIMARY KEY, "
                    + "\"dateCreated\" TIMESTAMP, \"createdBy\" VARCHAR(255), \"createdByName\" VARCHAR(255), "
                    + "\"dateModified\" TIMESTAMP, \"modifiedBy\" VARCHAR(255), \"modifiedByName\" VARCHAR(255))");
            Collection<String> existing = columns(con, table);
            for (String field : fields) {
                if (!existing.contains("c_" + field)) {
                    st.execute("ALTER TABLE " + q(table) + " ADD COLUMN IF NOT EXISTS " + q("c_" + field) + " VARCHAR");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(String formId, String tableName, String[] primaryKeys) {
        String table = table(tableName);
        Connection con = DataSourceUtils.getConnection(dataSource());
        try {
            if (columns(con, table) == null) {
                return;
            }
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + q(table) + " WHERE \"id\" = ?")) {
                for (String id : primaryKeys) {
                    ps.setString(1, id);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource());
        }
    }

    public void delete(String formId, String tableName, FormRowSet rowSet) {
        List<String> ids = new ArrayList<>();
        for (FormRow row : rowSet) {
            ids.add(row.getId());
        }
        delete(formId, tableName, ids.toArray(new String[0]));
    }

    /**
     * The field ids stored in the table (column names without the "c_" prefix, audit columns
     * left out): those of the stored forms of every app that use this table name, whether or not
     * an app is current, and those the table already has.
     */
    public Collection<String> getFormDefinitionColumnNames(String tableName) {
        String table = table(tableName);
        Set<String> names = new LinkedHashSet<>();
        JSONObject entity = new JSONObject(new FormERD(null).getJson()).getJSONObject("entities").optJSONObject(table);
        if (entity != null) {
            names.addAll(entity.getJSONObject("fields").keySet());
        }
        try (Connection con = dataSource().getConnection()) {
            Collection<String> existing = columns(con, table);
            if (existing != null) {
                for (String c : existing) {
                    if (c.startsWith("c_")) {
                        names.add(c.substring(2));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static DataSource dataSource() {
        return (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
    }

    private static String table(String tableName) {
        if (tableName == null || !IDENTIFIER.matcher(tableName).matches()) {
            throw new IllegalArgumentException("Invalid form table name: " + tableName);
        }
        return "app_fd_" + tableName;
    }

    private static String q(String identifier) {
        return "\"" + identifier + "\"";
    }

    /** The column names of the table, or null when it does not exist. */
    private static Collection<String> columns(Connection con, String table) {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + q(table) + " WHERE 1 = 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i));
            }
            return names;
        } catch (SQLException e) {
            return null;
        }
    }

    /** The field keys of a record (audit keys left out); a key that is no plain identifier is skipped. */
    private static List<String> fields(FormRow row) {
        List<String> fields = new ArrayList<>();
        for (Object key : row.keySet()) {
            String k = key.toString();
            if (SYSTEM_COLUMNS.contains(k)) {
                continue;
            }
            if (IDENTIFIER.matcher(k).matches()) {
                fields.add(k);
            } else {
                LogUtil.warn(FormDataDao.class.getName(), "Skipped field with invalid id: " + k);
            }
        }
        return fields;
    }

    private static FormRow toRow(ResultSet rs) throws SQLException {
        FormRow row = new FormRow();
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String col = meta.getColumnLabel(i);
            Object value = rs.getObject(i);
            if (value != null) {
                row.put(col.startsWith("c_") ? col.substring(2) : col, value);
            }
        }
        return row;
    }
}
