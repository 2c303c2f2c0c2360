/*
 * Exercises the AI Designer Governance console page over HTTP and the governance class's export
 * and import hooks. The first test builds design sessions through DesignerFixture while the AI
 * service is open. It then checks the page's app options, the JSON session list with paging,
 * sorting, case-insensitive search and a JSONP callback, the audit detail of one session, and a
 * 403 for a user without a role. The second test writes a zip through the export hook, reads it
 * back, and captures the class's logger to see what the import hook reads.
 */
package org.prinevik.ai.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.testing.TestPlatform;

/** The AI Designer Governance console page, and its hooks into app export and import. */
class AiDesignerGovernanceTest {

    /**
     * Every request is made relative to this path, with the spaces of the page name encoded as
     * %20.
     */
    private static final String PAGE = "/web/console/plugin/AI%20Designer%20Governance";

    private static JSONObject json(String path) throws Exception {
        HttpResponse<String> response = TestPlatform.get(PAGE + path);
        // The body is passed as the failure message, so an unexpected status shows what the server
        // answered.
        assertEquals(200, response.statusCode(), response::body);
        return new JSONObject(response.body());
    }

    /** The rows of a table answer: absent, one object or a list. */
    private static List<JSONObject> rows(JSONObject answer) {
        List<JSONObject> rows = new ArrayList<>();
        // opt gives null for a missing key, which matches neither instanceof, so the list stays
        // empty; the unknown-session check below relies on this.
        Object data = answer.opt("data");
        if (data instanceof JSONObject) {
            rows.add((JSONObject) data);
        } else if (data instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) data).length(); i++) {
                rows.add(((JSONArray) data).getJSONObject(i));
            }
        }
        return rows;
    }

    /** A design session of an app named on the designer's page, with one enhanced query. */
    private static String designSession(String appId, String appName, String query) throws Exception {
        // The random suffix keeps each run's sessions apart from sessions stored by earlier runs.
        String sessionId = "gov-" + UUID.randomUUID();
        DesignerFixture.call("createApp", "appId", appId, "appName", appName, "user_id", DesignerFixture.USER, "session_id", sessionId);
        // The reply must be set before the stage call, which gives the enhancer an answer to
        // store; the audit entry keeps the raw query, as the detail check on "track visitors"
        // shows.
        DesignerFixture.replies(new JSONObject().put("enhanced_query", query + " (enhanced)"));
        DesignerFixture.stage("query_enhancer", "query_enhancer", sessionId, "query", query);
        return sessionId;
    }

    @Test
    void sessionsPerAppAndTheAuditEntriesOfASession() throws Exception {
        String first;
        String second;
        try (AutoCloseable service = DesignerFixture.aiService()) {
            first = designSession("aidgova", "Governed Alpha", "track visitors");
            // The creation time is read before a later stage runs, and the short sleep makes a
            // rewritten timestamp differ from it.
            String created = DbHelper.findWorkflowBySessionId(first).get("created_at").toString();
            Thread.sleep(20);
            // An unknown stage name still leaves an audit entry, which is why the detail of this
            // session counts 2 entries.
            DesignerFixture.stage("workflowDesign", "no_such_stage", first, "requested_changes", "rename the app");
            // a later stage keeps the session's creation time
            assertEquals(created, DbHelper.findWorkflowBySessionId(first).get("created_at").toString());
            // Two sessions go to aidgova and one to aidgovb, so the alpha list totals 2 and the
            // beta search totals 1.
            second = designSession("aidgova", "Governed Alpha", "track parcels");
            designSession("aidgovb", "Governed Beta", "book rooms");
        }

        // Without parameters the page offers one option per app that has sessions, and it embeds
        // the URL of the list endpoint.
        String page = TestPlatform.get(PAGE).body();
        assertTrue(page.contains("<option value=\"aidgova\">") && page.contains("<option value=\"aidgovb\">"), page);
        assertTrue(page.contains("/web/console/plugin/AI%20Designer%20Governance/list"), page);

        // With desc=true on createdAt the newest session comes first, so second precedes first.
        JSONObject alpha = json("/list?appId=aidgova&start=0&rows=15&sort=createdAt&desc=true");
        assertEquals(2, alpha.getInt("total"));
        List<JSONObject> sessions = rows(alpha);
        assertEquals(List.of(second, first), List.of(sessions.get(0).getString("sessionId"), sessions.get(1).getString("sessionId")));
        assertEquals("Governed Alpha", sessions.get(0).getString("appName"));
        assertEquals(DesignerFixture.USER, sessions.get(0).getString("userId"));
        // one row per page, the total still counts all
        JSONObject paged = json("/list?appId=aidgova&start=1&rows=1&sort=createdAt&desc=true");
        assertEquals(2, paged.getInt("total"));
        assertEquals(first, rows(paged).get(0).getString("id"));
        // search on the app name ignores case
        JSONObject beta = json("/list?searchParam=app_name&searchValue=GOVERNED%20BETA");
        assertEquals(1, beta.getInt("total"));
        assertEquals("aidgovb", rows(beta).get(0).getString("appId"));
        // A callback parameter wraps the JSON answer in a call of that name.
        assertTrue(TestPlatform.get(PAGE + "/list?appId=aidgovb&callback=show").body().startsWith("show({"));

        // A sessionId parameter switches the page to the detail view of that session.
        String detailPage = TestPlatform.get(PAGE + "?sessionId=" + first).body();
        assertTrue(detailPage.contains("Session " + first) && detailPage.contains("App aidgova (Governed Alpha), user admin"), detailPage);
        // Ascending order puts the enhancer entry before the unknown-stage entry.
        JSONObject detail = json("/detail?sessionId=" + first + "&sort=createdAt&desc=false");
        assertEquals(2, detail.getInt("total"));
        List<JSONObject> entries = rows(detail);
        assertEquals("Query Enhanced", entries.get(0).getString("stageLabel"));
        assertEquals("track visitors", entries.get(0).getString("userQuery"));
        assertEquals("OpenAI", entries.get(0).getString("llmModelClass"));
        assertEquals("gpt-4o", entries.get(0).getString("llmModelName"));
        assertEquals("no_such_stage", entries.get(1).getString("stageLabel"));
        assertEquals("rename the app", entries.get(1).getString("userQuery"));
        // an unknown session has no entries
        JSONObject none = json("/detail?sessionId=no-such-session");
        assertEquals(0, none.getInt("total"));
        assertTrue(rows(none).isEmpty());

        // a user with no role may not look
        String user = System.getProperty("prinevik.user");
        System.setProperty("prinevik.user", "cat");
        try {
            assertEquals(403, TestPlatform.get(PAGE + "/list").statusCode());
        } finally {
            if (user == null) {
                System.clearProperty("prinevik.user");
            } else {
                System.setProperty("prinevik.user", user);
            }
        }
    }

    @Test
    void exportWritesItsEntryAndImportReadsIt() throws Exception {
        AiDesignerGovernance governance = new AiDesignerGovernance();
        AppDefinition app = new AppDefinition();
        app.setAppId("aidexport");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("appDefinition.xml"));
            zip.write("<appDefinition/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // The hook runs after appDefinition.xml has been written, and the zip is closed by the
            // try block before it is read.
            governance.exportAppPostProcessing(app, zip);
        }
        List<String> entries = new ArrayList<>();
        String text = null;
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            // The assignment inside the loop condition ends the loop when getNextEntry returns
            // null.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if (e.getName().equals("testing.txt")) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // The export hook adds exactly one entry after those already in the archive.
        assertEquals(List.of("appDefinition.xml", "testing.txt"), entries);
        assertEquals("this is a test string", text);

        List<String> logged = new ArrayList<>();
        // A handler on the governance class's logger collects the message of each record; it is
        // removed in finally so it does not outlive the test.
        Logger logger = Logger.getLogger(AiDesignerGovernance.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            // Importing the exported bytes logs the text of testing.txt once.
            governance.importAppPostProcessing(app, bytes.toByteArray());
            assertEquals(List.of("this is a test string"), logged);
            // an export without the entry gives nothing to read
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(plain)) {
                zip.putNextEntry(new ZipEntry("appDefinition.xml"));
                zip.closeEntry();
            }
            // This archive has no testing.txt, so the count of logged messages stays at 1.
            governance.importAppPostProcessing(app, plain.toByteArray());
            assertEquals(1, logged.size());
        } finally {
            logger.removeHandler(handler);
        }
    }
}
