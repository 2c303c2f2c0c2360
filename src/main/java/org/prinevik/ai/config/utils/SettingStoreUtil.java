package org.prinevik.ai.config.utils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;

/**
 * Guards writes of settings into the {@code wf_setup.value} column: the value's
 * byte length is checked against the column capacity read from JDBC metadata,
 * and database "value too long" failures are turned into a
 * {@link SettingTooLargeException}.
 */
public class SettingStoreUtil {

    private static final String SETTING_TABLE = "wf_setup";
    private static final String SETTING_VALUE_COLUMN = "value";

    // MySQL/MariaDB TEXT family maximum byte capacities.
    private static final long TINYTEXT_BYTES = 255L;
    private static final long TEXT_BYTES = 65535L;
    private static final long MEDIUMTEXT_BYTES = 16777215L;
    /**
     * 2^32 - 1 does not fit in an int, which is why these capacities are longs.
     */
    private static final long LONGTEXT_BYTES = 4294967295L;

    /** Returned by {@link #getValueCapacityBytes()} when the capacity cannot be determined. */
    public static final long CAPACITY_UNKNOWN = -1L;

    // Known column capacities, cached per datasource profile.
    private static final Map<String, Long> CAPACITY_CACHE = new ConcurrentHashMap<>();

    private SettingStoreUtil() {
    }

    /**
     * Checks the value against the column capacity, then persists it via
     * {@link SetupManager#saveSetting(Setting)}.
     *
     * <p>If the save fails, the setting's previous value is restored.</p>
     *
     * @throws SettingTooLargeException if {@code newValue} does not fit (logged before throwing)
     */
    public static void save(SetupManager setupManager, Setting setting, String newValue)
            throws SettingTooLargeException {

        final String property = setting.getProperty();
        // Measured in UTF-8 bytes, not characters. For example, "é" is 1 char but 2 bytes.
        final long requiredBytes = byteLength(newValue);
        final long capacity = getValueCapacityBytes();

        // An unknown capacity skips this pre-check, leaving the database error handled below as
        // the only guard.
        if (capacity != CAPACITY_UNKNOWN && requiredBytes > capacity) {
            SettingTooLargeException e = new SettingTooLargeException(property, requiredBytes, capacity, null);
            LogUtil.error(SettingStoreUtil.class.getName(), e, e.getMessage());
            throw e;
        }

        // The new value is set on the caller's Setting for saving and put back if the save throws,
        // so a failed save leaves the object as it was.
        final String previousValue = setting.getValue();
        setting.setValue(newValue);
        try {
            setupManager.saveSetting(setting);
        } catch (RuntimeException e) {
            setting.setValue(previousValue);
            if (isValueTooLong(e)) {
                SettingTooLargeException tooLarge =
                        new SettingTooLargeException(property, requiredBytes, capacity, e);
                LogUtil.error(SettingStoreUtil.class.getName(), tooLarge, tooLarge.getMessage());
                throw tooLarge;
            }
            // Runtime failures that are not length errors propagate unchanged, after the value has
            // been restored.
            throw e;
        }
    }

    /** Same as {@link #save(SetupManager, Setting, String)}. */
    public static void saveNew(SetupManager setupManager, Setting setting, String value)
            throws SettingTooLargeException {
        save(setupManager, setting, value);
    }

    private static long byteLength(String value) {
        return value == null ? 0L : value.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Recognises "value too long" database errors anywhere in the cause chain. */
    public static boolean isValueTooLong(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof SQLException) {
                // SQLSTATE 22001 == string_data_right_truncation
                String state = ((SQLException) c).getSQLState();
                if ("22001".equals(state)) {
                    return true;
                }
            }
            // Message matching covers drivers that give no SQLSTATE or wrap the error in non-SQL
            // exceptions. Matching is case-insensitive.
            String message = c.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains("data too long")
                        || lower.contains("value too long")
                        || lower.contains("string or binary data would be truncated")
                        || lower.contains("string data right truncation")) {
                    return true;
                }
            }
            // Stops a getCause() override that returns the throwable itself from looping forever.
            if (c.getCause() == c) {
                break;
            }
        }
        return false;
    }

    /**
     * Reports the byte capacity of the {@code wf_setup.value} column for the active
     * database, or {@link #CAPACITY_UNKNOWN} if it cannot be determined.
     *
     * A determined capacity is cached per profile; an {@code UNKNOWN} result is not
     * cached, so it is read again on the next call.
     */
    public static long getValueCapacityBytes() {
        // Cached per profile because each datasource profile can point at a different database. A
        // null profile is keyed as "".
        final String profile = currentProfile();
        Long cached = CAPACITY_CACHE.get(profile);
        if (cached != null) {
            return cached;
        }
        long capacity = CAPACITY_UNKNOWN;
        DataSource dataSource = getSetupDataSource();
        if (dataSource != null) {
            try (Connection conn = dataSource.getConnection()) {
                ColumnInfo column = readColumnInfo(conn);
                if (column != null) {
                    capacity = capacityFor(productName(conn), column);
                }
            } catch (Exception e) {
                LogUtil.debug(SettingStoreUtil.class.getName(), "Could not read wf_setup.value capacity: " + e.getMessage());
            }
        }
        // Long.MAX_VALUE from non-MySQL databases counts as known and is cached.
        if (capacity != CAPACITY_UNKNOWN) {
            CAPACITY_CACHE.put(profile, capacity);
        }
        return capacity;
    }

    private static long capacityFor(String product, ColumnInfo column) {
        if (!isMySqlFamily(product)) {
            // Long.MAX_VALUE makes the pre-check in save always pass, so only the database error
            // path can reject.
            return Long.MAX_VALUE; // other databases are treated as unbounded
        }
        String type = column.typeName == null ? "" : column.typeName.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "TINYTEXT":
                return TINYTEXT_BYTES;
            case "TEXT":
                return TEXT_BYTES;
            case "MEDIUMTEXT":
                return MEDIUMTEXT_BYTES;
            case "LONGTEXT":
                return LONGTEXT_BYTES;
            default:
                // Character-length types report COLUMN_SIZE in characters, not bytes, so their byte
                // capacity is unknown here and only the database error path can reject.
                if (type.contains("CHAR")) {
                    return CAPACITY_UNKNOWN;
                }
                // For other types the declared COLUMN_SIZE is used, and a size of 0 or less is
                // treated as unknown.
                return column.columnSize > 0 ? column.columnSize : CAPACITY_UNKNOWN;
        }
    }

    /** Reads {@code wf_setup.value} type and declared length via JDBC metadata. */
    private static ColumnInfo readColumnInfo(Connection conn) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        String catalog = null;
        try {
            // A null catalog tells JDBC not to narrow the search by catalog.
            catalog = conn.getCatalog();
        } catch (SQLException ignored) {
            catalog = null;
        }
        // Tries lower- and upper-case names, four combinations in all, because metadata lookups
        // can be case-sensitive. The first hit wins, in any schema.
        for (String table : new String[] {SETTING_TABLE, SETTING_TABLE.toUpperCase(Locale.ROOT)}) {
            for (String column : new String[] {SETTING_VALUE_COLUMN, SETTING_VALUE_COLUMN.toUpperCase(Locale.ROOT)}) {
                try (ResultSet rs = meta.getColumns(catalog, null, table, column)) {
                    if (rs.next()) {
                        return new ColumnInfo(rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"));
                    }
                }
            }
        }
        return null;
    }

    private static String productName(Connection conn) {
        try {
            String name = conn.getMetaData().getDatabaseProductName();
            return name == null ? "" : name;
        } catch (SQLException e) {
            return "";
        }
    }

    private static boolean isMySqlFamily(String product) {
        String lower = product.toLowerCase(Locale.ROOT);
        return lower.contains("mysql") || lower.contains("mariadb");
    }

    /**
     * A missing bean yields null, so capacity is reported unknown and not cached.
     */
    private static DataSource getSetupDataSource() {
        try {
            return (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        } catch (Exception e) {
            LogUtil.debug(SettingStoreUtil.class.getName(), "setupDataSource unavailable: " + e.getMessage());
            return null;
        }
    }

    private static String currentProfile() {
        try {
            String profile = DynamicDataSourceManager.getCurrentProfile();
            return profile == null ? "" : profile;
        } catch (Exception e) {
            return "";
        }
    }

    private static class ColumnInfo {
        final String typeName;
        final int columnSize;

        ColumnInfo(String typeName, int columnSize) {
            this.typeName = typeName;
            this.columnSize = columnSize;
        }
    }
}
