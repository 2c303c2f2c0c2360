/*
 * Tests the SQL tool twice: once through an agent run on the platform's default data source, and
 * once directly on an in-memory H2 database configured with custom JDBC settings.
 * Semicolon-separated scripts run as one unit, outputs are joined per statement, and a failure
 * rolls back the earlier statements. Each statement's operation is checked against the allowed
 * list, including operations hidden in a CTE. Unsupported SQL, ambiguous SQL and input with no
 * statement are refused.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.apps.app.service.AppUtil;

class DatabaseQueryAgentToolTest {

    /**
     * Wraps SQL in the single "query" argument the function takes.
     */
    private static JSONObject q(String sql) {
        return new JSONObject().put("query", sql);
    }

    @Test
    void agentRunWritesAndReadsTheAppDatabase() throws Exception {
        // Allowed operations are configured semicolon-separated, and the offered function lists
        // them comma-separated.
        ToolRun.run(ToolRun.agent("Record two orders and list them", ToolRun.element(DatabaseQueryAgentTool.class,
                        "name", "run_sql", "description", "Runs SQL", "jdbcDatasource", "default", "allowedOperations", "SELECT;INSERT;CREATE")),
                ToolRun.call("run_sql", q("CREATE TABLE t9_orders (id INT, item VARCHAR(20)); INSERT INTO t9_orders VALUES (1, 'pen'), (2, 'ink')")),
                ToolRun.call("run_sql", q("SELECT id, item FROM t9_orders ORDER BY id")));
        assertTrue(ToolRun.offered().contains("SELECT, INSERT, CREATE"), ToolRun.offered());
        // The first call's outputs are joined by a newline: CREATE reports 0 rows and the two-row
        // INSERT reports 2. The SELECT comes back as a markdown table with H2's upper-cased column
        // names, and each row line ends in "| ".
        assertEquals(new JSONArray().put("0 row(s) affected\n2 row(s) affected")
                .put("| ID | ITEM | \n| --- | --- |\n| 1 | pen | \n| 2 | ink | \n").toString(), ToolRun.toolResults().toString());
        // the platform's own data source stays open for everyone else
        try (Connection c = ((DataSource) AppUtil.getApplicationContext().getBean("setupDataSource")).getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t9_orders")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void onlyTheAllowedOperationsRun() {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections, so the
        // table survives across exec calls. The unknown "bogus" entry does not stop the valid
        // operations from working.
        DatabaseQueryAgentTool tool = ToolRun.with(new DatabaseQueryAgentTool(), "name", "sql", "jdbcDatasource", "custom",
                "jdbcDriver", "org.h2.Driver", "jdbcUrl", "jdbc:h2:mem:t9db;DB_CLOSE_DELAY=-1", "jdbcUser", "sa", "jdbcPassword", "",
                "allowedOperations", "SELECT;INSERT;CREATE;bogus");
        assertTrue(tool.getPropertyOptions().contains("allowedOperations"));
        assertEquals("0 row(s) affected", ToolRun.exec(tool, "sql", q("CREATE TABLE stock (sku VARCHAR(5) PRIMARY KEY, qty INT)")));
        // The "-- first" comment between the statements does not disturb the split, and each
        // INSERT reports one row.
        assertEquals("1 row(s) affected\n1 row(s) affected",
                ToolRun.exec(tool, "sql", q("INSERT INTO stock VALUES ('a', 1); -- first\nINSERT INTO stock VALUES ('b', 2)")));
        // a failing statement rolls back the ones before it
        AgentException dup = assertThrows(AgentException.class,
                () -> ToolRun.exec(tool, "sql", q("INSERT INTO stock VALUES ('c', 3); INSERT INTO stock VALUES ('a', 9)")));
        // The duplicate key 'a' fails statement 2 of 2; the message reports the rollback and the
        // output of statement 1.
        assertTrue(dup.getMessage().startsWith("Database error in statement 2 of 2: ")
                && dup.getMessage().contains("which was rolled back.\nOutput of the statements before the failure:\n1 row(s) affected"), dup.getMessage());
        // Row 'c' from the rolled-back statement 1 is absent.
        assertEquals("No data found", ToolRun.exec(tool, "sql", q("SELECT * FROM stock WHERE sku = 'c'")));
        // refused: a disallowed operation (even hidden in a CTE or after a valid one), unsupported and ambiguous SQL, nothing to run
        assertEquals("Execution denied. Operation: DELETE. Reason: DELETE operations are disabled for this SQL Query Tool.",
                assertThrows(AgentException.class, () -> ToolRun.exec(tool, "sql", q("SELECT 1; DELETE FROM stock"))).getMessage());
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(tool, "sql",
                q("WITH d AS (DELETE FROM stock RETURNING *) SELECT * FROM d"))).getMessage().startsWith("Execution denied. Operation: DELETE"));
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(tool, "sql", q("GRANT SELECT ON stock TO bob")))
                .getMessage().startsWith("Execution denied. Operation: GRANT."));
        // Read as Java, the query is SELECT 'a\'; DROP TABLE stock; --'. Whether the DROP sits
        // inside the literal depends on whether a backslash escapes a quote, so the tool refuses
        // it as AMBIGUOUS.
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(tool, "sql", q("SELECT 'a\\'; DROP TABLE stock; --'")))
                .getMessage().startsWith("Execution denied. Operation: AMBIGUOUS."));
        // Input made only of comments leaves no statement to run.
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(tool, "sql", q("/* nothing */ -- here")))
                .getMessage().startsWith("No SQL statement to execute"));
        // After all the refusals the table still holds only rows a and b.
        assertEquals("| SKU | QTY | \n| --- | --- |\n| a | 1 | \n| b | 2 | \n", ToolRun.exec(tool, "sql", q("SELECT * FROM stock ORDER BY sku")));
        // with nothing chosen only SELECT is allowed
        DatabaseQueryAgentTool readOnly = ToolRun.with(new DatabaseQueryAgentTool(), "name", "ro", "jdbcDatasource", "custom",
                "jdbcDriver", "org.h2.Driver", "jdbcUrl", "jdbc:h2:mem:t9db", "jdbcUser", "sa", "jdbcPassword", "", "allowedOperations", "");
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(readOnly, "ro", q("INSERT INTO stock VALUES ('z', 0)")))
                .getMessage().startsWith("Execution denied. Operation: INSERT."));
    }
}
