package org.prinevik.ai.agent.lib;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.SqlOperationNotAllowedException;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.SqlOperationValidator;
import org.prinevik.ai.agent.utils.SqlOperationValidator.ParsedStatement;
import org.prinevik.ai.agent.utils.SqlOperationValidator.SqlOperation;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;

public class DatabaseQueryAgentTool extends AgentToolAbstract {

    @Override
    public String getName() {
        return "DatabaseQueryAgentTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/"+getName()+".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-database\"></i>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        String arglabel = AppPluginUtil.getMessage("databaseQuery.arg.desc", getClassName(), "agent/messages/agentPlugins");
        // List the permitted operations in the argument description.
        arglabel += " " + AppPluginUtil.getMessage("databaseQuery.arg.allowedOps", getClassName(), "agent/messages/agentPlugins")
                + " " + allowedOperationsList(getAllowedOperations());
        // The name and description come from the plugin properties, so each configured instance
        // exposes its own function.
        Function func = new Function(getPropertyString("name"), getPropertyString("description"));
        func.addParameter("query", arglabel);
        functions.add(func);
        return functions;
    }

    @Override
    public String getInfoTemplate() {
        String namelabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl>"
                + "<dt>" + namelabel + "</dt><dd>${properties.name}</dd>"
                + "<dt>" + desclabel + "</dt><dd>${properties.description}</dd>"
            + "</dl></div>";
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String sql = call.getArguments().optString("query", "");

        // Enforce the configured permissions before the SQL reaches the database.
        // The model only writes the query; it cannot relax what is permitted.
        Set<SqlOperation> allowed = getAllowedOperations();
        // Every statement is validated before any connection is opened, so a single rejected
        // statement means none of them run.
        List<ParsedStatement> statements = enforceSqlPermissions(sql, allowed);
        if (statements.isEmpty()) {
            throw new AgentException("No SQL statement to execute: the query is empty or contains only comments.");
        }

        // The trace is recorded only after validation, so denied SQL never appears as a request
        // here.
        AgentTrace.recordRequest(sql);
        DataSource ds = null;
        Connection con = null;
        try {
            // A data source is created for every call, except the shared "default" one. A created
            // BasicDataSource is closed in the finally block after the connection.
            ds = createDataSource();
            con = ds.getConnection();
            return executeStatements(con, statements, isReadOnly(allowed));
        } catch (AgentException ae) {
            // This rethrows as-is, so the partial-output message from executeStatements is not
            // wrapped a second time as "Database error".
            throw ae;
        } catch (Exception e) {
            throw new AgentException("Database error: " + e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
                if (ds != null && ds instanceof BasicDataSource && !"default".equals(getPropertyString("jdbcDatasource"))) {
                    ((BasicDataSource)ds).close();
                }
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
            }
        }
    }

    /** The operations permitted in the tool's properties. */
    protected Set<SqlOperation> getAllowedOperations() {
        return SqlOperationValidator.parseAllowed(getPropertyString("allowedOperations"));
    }

    /**
     * Reject the SQL unless every statement is an allowed operation.
     *
     * @return the parsed statements, to be executed in order.
     * @throws AgentException naming the rejected operation.
     */
    protected List<ParsedStatement> enforceSqlPermissions(String sql, Set<SqlOperation> allowed) throws AgentException {
        try {
            return SqlOperationValidator.validate(sql, allowed);
        } catch (SqlOperationNotAllowedException e) {
            String op = e.getOperationName();
            String toolId = getPropertyString("name");
            LogUtil.warn(getClassName(), "SQL execution blocked - operation: " + op + ", tool: " + toolId + ", reason: " + e.getReason());
            throw new AgentException("Execution denied. Operation: " + op + ". Reason: " + e.getReason());
        }
    }

    /** True when only SELECT is permitted, enabling read-only connection mode. */
    protected boolean isReadOnly(Set<SqlOperation> allowed) {
        // Exact equality is required. For example, {SELECT, INSERT} or an empty set gives false
        // and leaves the connection's mode as it is.
        return allowed.equals(EnumSet.of(SqlOperation.SELECT));
    }

    protected String allowedOperationsList(Set<SqlOperation> allowed) {
        StringBuilder sb = new StringBuilder();
        // Iterating the enum keeps the listed order stable whatever order the set holds.
        for (SqlOperation op : SqlOperation.values()) {
            if (allowed.contains(op)) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(op.name());
            }
        }
        return sb.toString();
    }

    /**
     * Run the validated statements as one unit.
     *
     * When a request contains more than one statement, they are executed inside a single
     * transaction, which is rolled back if any of them fails.
     *
     * A request with a single statement runs under the connection's own commit mode.
     *
     * Read-only mode is best-effort: failing to set it only logs a warning and does not
     * stop the statements from running.
     */
    protected String executeStatements(Connection con, List<ParsedStatement> statements, boolean readOnly)
            throws AgentException, SQLException {
        boolean restoreReadOnly = false;
        boolean restoreAutoCommit = false;
        boolean discard = false;
        // A single statement leaves auto-commit untouched, so it runs under whatever commit mode
        // the connection already has.
        boolean transactional = statements.size() > 1;
        try {
            // The mode is switched, and later restored, only when the connection was not already
            // read-only, so it is left as it was found.
            if (readOnly && !con.isReadOnly()) {
                try {
                    con.setReadOnly(true);
                    restoreReadOnly = true;
                } catch (SQLException e) {
                    LogUtil.warn(getClassName(), "Unable to set read-only connection: " + e.getMessage());
                }
            }
            // If auto-commit is already off, the statements still commit or roll back here, but
            // the setting is not changed.
            if (transactional && con.getAutoCommit()) {
                con.setAutoCommit(false);
                restoreAutoCommit = true;
            }

            StringBuilder output = new StringBuilder();
            for (int i = 0; i < statements.size(); i++) {
                try (PreparedStatement pstmt = con.prepareStatement(statements.get(i).getSql())) {
                    // execute() handles both reads and writes; getUpdateCount() is only
                    // meaningful for writes and otherwise returns -1.
                    boolean hasResultSet = pstmt.execute();
                    if (output.length() > 0) {
                        output.append("\n");
                    }
                    if (hasResultSet) {
                        try (ResultSet rs = pstmt.getResultSet()) {
                            output.append(parseResults(rs));
                        }
                    } else {
                        output.append(pstmt.getUpdateCount()).append(" row(s) affected");
                    }
                } catch (SQLException e) {
                    // A single statement is never rolled back here.
                    boolean rolledBack = transactional && rollback(con);
                    // If the connection could not be rolled back at all, its contents are
                    // unknown and it must not be handed back to the pool.
                    discard = transactional && !rolledBack;
                    throw new AgentException(describeFailure(e, i, statements, output, rolledBack));
                }
            }
            if (transactional) {
                try {
                    con.commit();
                } catch (SQLException e) {
                    // Roll back the failed commit; discard the connection if that fails too.
                    discard = !rollback(con);
                    // The rethrown SQLException is wrapped by execute as a plain "Database error".
                    throw e;
                }
            }
            return output.toString();
        } finally {
            // Restore both settings before the connection is closed. A connection that
            // cannot be returned to its original state is discarded rather than reused.
            if (restoreAutoCommit) {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                    LogUtil.error(getClassName(), e, "Unable to restore auto-commit on the database connection");
                    discard = true;
                }
            }
            if (restoreReadOnly) {
                try {
                    con.setReadOnly(false);
                } catch (SQLException e) {
                    LogUtil.error(getClassName(), e, "Unable to restore the database connection to read-write");
                    discard = true;
                }
            }
            // Discarding happens here, before execute closes the connection, so close() cannot
            // hand a bad connection back as usable.
            if (discard) {
                discardConnection(con);
            }
        }
    }

    private boolean rollback(Connection con) {
        try {
            con.rollback();
            return true;
        } catch (SQLException e) {
            LogUtil.error(getClassName(), e, "Unable to roll back the SQL Query Tool transaction");
            return false;
        }
    }

    /**
     * Take a pooled connection out of circulation rather than closing it.
     *
     * {@code Connection.close()} would simply return it to the pool with whatever state it is
     * in, which is the thing that has just gone wrong. The pool needs an explicit word that
     * this one cannot be trusted.
     */
    protected void discardConnection(Connection con) {
        // The pool class may be visible from only one of these loaders, so both are tried,
        // connection's loader first.
        for (ClassLoader loader : new ClassLoader[]{ con.getClass().getClassLoader(), Thread.currentThread().getContextClassLoader() }) {
            if (loader == null) {
                continue;
            }
            try {
                Class<?> pooled = Class.forName("org.apache.tomcat.jdbc.pool.PooledConnection", false, loader);
                // A connection that does not wrap a pooled one throws SQLException, which moves on
                // to the next loader.
                Object pooledConnection = con.unwrap(pooled);
                if (pooled.isInstance(pooledConnection)) {
                    pooled.getMethod("setDiscarded", boolean.class).invoke(pooledConnection, true);
                    LogUtil.warn(getClassName(), "Discarded a pooled database connection whose state could not be restored");
                    return;
                }
            } catch (SQLException | ReflectiveOperationException | LinkageError ignored) {
                // Not a Tomcat JDBC pool in this classloader - try the next approach.
            }
        }

        // Not a Tomcat JDBC pooled connection, so abort it to sever its link to the server.
        try {
            // Runnable::run performs the abort on the calling thread.
            con.abort(Runnable::run);
            LogUtil.warn(getClassName(), "Aborted a database connection whose state could not be restored");
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Unable to discard a database connection whose state could not be restored");
        }
    }

    private String describeFailure(SQLException e, int index, List<ParsedStatement> statements,
            CharSequence output, boolean rolledBack) {
        if (statements.size() == 1) {
            // A single statement either succeeded or did not run at all - there is no
            // partial state to report.
            return "Database error: " + e.getMessage();
        }
        StringBuilder message = new StringBuilder("Database error in statement ")
                .append(index + 1).append(" of ").append(statements.size()).append(": ")
                .append(e.getMessage());
        if (!rolledBack) {
            message.append("\nThe statements in this request ran in one transaction, but rolling it back also failed, so the statements before this one may have been saved. Check the data before retrying.");
        } else {
            message.append("\nThe statements in this request ran in one transaction, which was rolled back.");
        }
        // Rollback cannot undo DDL on engines which commit it implicitly (MySQL, Oracle).
        if (rolledBack && containsDdl(statements.subList(0, index))) {
            message.append(" Note: some databases (such as MySQL and Oracle) commit CREATE, ALTER, DROP and TRUNCATE immediately, so those statements and any before them may not have been undone.");
        }
        if (output.length() > 0) {
            // Output is included so the model sees what ran, even though those changes were rolled
            // back.
            message.append("\nOutput of the statements before the failure:\n").append(output);
        }
        return message.toString();
    }

    private static boolean containsDdl(Collection<ParsedStatement> statements) {
        Set<SqlOperation> ddl = EnumSet.of(
                SqlOperation.CREATE, SqlOperation.ALTER, SqlOperation.DROP, SqlOperation.TRUNCATE);
        for (ParsedStatement statement : statements) {
            for (SqlOperation op : statement.getOperations()) {
                if (ddl.contains(op)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected String parseResults(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        StringBuilder markdown = new StringBuilder();
        markdown.append("| ");
        for (int i = 1; i <= columnCount; i++) {
            markdown.append(metaData.getColumnName(i).trim()).append(" | ");
        }
        markdown.append("\n");

        markdown.append("|");
        for (int i = 0; i < columnCount; i++) {
            markdown.append(" --- |");
        }
        markdown.append("\n");

        boolean hasRows = false;
        while (rs.next()) {
            hasRows = true;
            markdown.append("| ");
            for (int i = 1; i <= columnCount; i++) {
                // A SQL NULL becomes an empty cell. Values are written without escaping.
                markdown.append(rs.getString(i) != null ? rs.getString(i) : "").append(" | ");
            }
            markdown.append("\n");
        }

        // A result with columns but no rows returns "No data found" instead of a header-only
        // table.
        if (!hasRows) {
            return "No data found";
        }

        return markdown.toString();
    }

    protected DataSource createDataSource() throws Exception {
        DataSource ds = null;

        String datasource = getPropertyString("jdbcDatasource");
        // Only the exact value "default" uses the shared application data source. Any other value,
        // including empty, builds a new pool from the jdbc* properties.
        if ("default".equals(datasource)) {
            ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        } else {
            Properties dsProps = new Properties();
            dsProps.put("driverClassName", getPropertyString("jdbcDriver"));
            dsProps.put("url", getPropertyString("jdbcUrl"));
            dsProps.put("username", getPropertyString("jdbcUser"));
            dsProps.put("password", getPropertyString("jdbcPassword"));

            ds = BasicDataSourceFactory.createDataSource(dsProps);
        }

        return ds;
    }
}
