// Plain stand-in for the platform: the form row list binder, reading the records of the form
// "formDefId" (of the current app) from its table. Filter queries name fields as
// e.customProperties.<fieldId> and the audit columns as e.<column>.
package org.prinevik.apps.datalist.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.FormRow;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DataListBinder {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_]+");
    private static final List<String> SYSTEM_COLUMNS = Arrays.asList(
            "id", "dateCreated", "createdBy", "createdByName", "dateModified", "modifiedBy", "modifiedByName");

    final Map<String, Object> properties = new HashMap<>();

    public Map<String, Object> getProperties() {
        return properties;
    }

    public DataListCollection getData(DataList dataList, Map properties, DataListFilterQueryObject[] filterQueryObjects, String sort, Boolean desc, Integer start, Integer rows) {
        DataListCollection<FormRow> result = new DataListCollection<>();
        String formDefId = String.valueOf(properties.get("formDefId"));
        FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
        FormDefinition formDef = formDefinitionDao.loadById(formDefId, AppUtil.getCurrentAppDefinition());
        if (formDef == null || formDef.getTableName() == null || !IDENTIFIER.matcher(formDef.getTableName()).matches()) {
            return result;
        }
        String table = "\"app_fd_" + formDef.getTableName() + "\"";
        StringBuilder sql = new StringBuilder("SELECT \"id\" FROM " + table + " e");
        List<Object> params = new ArrayList<>();
        if (filterQueryObjects != null) {
            StringBuilder where = new StringBuilder();
            for (DataListFilterQueryObject filter : filterQueryObjects) {
                if (filter.query == null || filter.query.isEmpty()) {
                    continue;
                }
                if (where.length() > 0) {
                    where.append("OR".equalsIgnoreCase(filter.operator) ? " OR " : " AND ");
                }
                where.append("(").append(column(filter.query)).append(")");
                if (filter.values != null) {
                    params.addAll(Arrays.asList(filter.values));
                }
            }
            if (where.length() > 0) {
                sql.append(" WHERE ").append(where);
            }
        }
        if (sort != null && IDENTIFIER.matcher(sort).matches()) {
            sql.append(" ORDER BY \"").append(SYSTEM_COLUMNS.contains(sort) ? sort : "c_" + sort).append("\"")
                    .append(Boolean.TRUE.equals(desc) ? " DESC" : " ASC");
        }
        if (start != null) {
            sql.append(" OFFSET ? ROWS");
            params.add(start);
        }
        if (rows != null) {
            sql.append(" FETCH NEXT ? ROWS ONLY");
            params.add(rows);
        }
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        List<String> ids = new ArrayList<>();
        Connection con = DataSourceUtils.getConnection(ds);
        try {
            try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ps.executeQuery().close();
            } catch (SQLException e) {
                return result; // no records stored yet
            }
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DataSourceUtils.releaseConnection(con, ds);
        }
        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
        for (String id : ids) {
            FormRow row = formDataDao.load(formDefId, formDef.getTableName(), id);
            if (row != null) {
                result.add(row);
            }
        }
        return result;
    }

    /** e.customProperties.x becomes the column "c_x", e.&lt;audit column&gt; that column. */
    private static String column(String query) {
        query = query.replaceAll("\\be\\.customProperties\\.([A-Za-z0-9_]+)", "\"c_$1\"");
        for (String c : SYSTEM_COLUMNS) {
            query = query.replaceAll("\\be\\." + c + "\\b", "\"" + c + "\"");
        }
        return query;
    }
}
