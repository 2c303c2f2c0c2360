/*
 * Tests GitLabAgentTool against a local GitLab-like service that TestPlatform starts once and
 * seeds with one project, its issues, notes, merge request, members and labels. Both tests build
 * the tool element through tool(), which points it at that service, at milestone 11 and at a
 * chosen token, so a wrong token is sent to the service and rejected there. The first test drives
 * a scripted agent run and reads back what its two tool calls returned. The second calls each
 * function directly through ToolRun.exec and then walks the error paths.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.standin.services.GitLabStandIn;
import org.prinevik.testing.TestPlatform;

class GitLabAgentToolTest {

    private static String gitlab;

    @BeforeAll
    static void gitlabWithAProject() throws Exception {
        // TestPlatform.service starts the service from its main method and returns the URL it
        // listens on.
        gitlab = TestPlatform.service(GitLabStandIn::main);
        // Only id and title are attached to the issues below, while the full milestone entries
        // live in the project's milestones array.
        JSONObject v1 = new JSONObject().put("id", 11).put("title", "v1.0");
        JSONObject project = new JSONObject("""
                {"id": 7, "path_with_namespace": "acme/shop",
                 "milestones": [{"id": 11, "title": "v1.0", "state": "active", "due_date": "2025-06-30"},
                                {"id": 12, "title": "v2.0", "state": "closed"}],
                 "issues": [
                  {"iid": 1, "title": "Cart loses items", "description": "Items vanish", "state": "opened", "labels": ["bug"],
                   "assignee": {"name": "Ann Lee", "username": "ann"}, "created_at": "2025-01-02", "updated_at": "2025-03-01",
                   "notes": [{"body": "Seen on mobile", "system": false, "author": {"name": "Bob"}, "created_at": "2025-01-03"},
                             {"body": "changed the label", "system": true, "author": {"name": "Bot"}, "created_at": "2025-01-04"},
                             {"body": "Fixed in !5", "system": false, "author": {"name": "Ann Lee"}, "created_at": "2025-01-05"}]},
                  {"iid": 2, "title": "Wish lists", "state": "closed", "labels": ["feature"], "created_at": "2025-01-05", "updated_at": "2025-02-01"},
                  {"iid": 3, "title": "Dark mode", "state": "opened", "labels": ["feature", "ui"], "created_at": "2025-02-01", "updated_at": "2025-02-02"}],
                 "merge_requests": [{"iid": 5, "title": "Fix #1 cart", "state": "merged", "merged_at": "2025-01-06",
                                     "diffs": [{"old_path": "cart.js", "new_path": "cart.js", "diff": "-a\\n+b"}]}],
                 "members": [{"name": "Ann Lee", "username": "ann", "access_level": 40}, {"name": "Bob", "username": "bob", "access_level": 30}],
                 "labels": [{"name": "bug", "description": "Defect"}, {"name": "feature", "description": "New"}]}""");
        // The issues at array positions 0 and 1 (iids 1 and 2) get milestone v1.0, so milestone 11
        // holds one opened and one closed issue; iid 3 has no milestone.
        for (String iid : new String[]{"0", "1"}) {
            project.getJSONArray("issues").getJSONObject(Integer.parseInt(iid)).put("milestone", v1);
        }
        // Seeds the service by POSTing the one token it accepts together with the project to its
        // /_data endpoint; a request with any other token gets 401, as the second test checks.
        ToolRun.send(HttpRequest.newBuilder(URI.create(gitlab + "/_data")).POST(HttpRequest.BodyPublishers.ofString(
                new JSONObject().put("privateToken", "glpat-t9").put("projects", new JSONArray().put(project)).toString())));
    }

    /**
     * The project is addressed by its namespaced path rather than by the numeric id 7, and
     * milestone 11 is the one the milestone functions read when the call names none.
     */
    private static JSONObject tool(String token) {
        return ToolRun.element(GitLabAgentTool.class, "gitlabUrl", gitlab + "/", "privateToken", token, "projectId", "acme/shop",
                "milestone", "11", "maxNotesPerIssue", "50");
    }

    @Test
    void agentRunReadsTheMilestoneAndAnIssuesNotes() throws Exception {
        // The scripted LLM first lists the milestone's issues, then reads the notes of issue 1;
        // the tool results come back in that call order.
        ToolRun.run(ToolRun.agent("Report on milestone v1.0", tool("glpat-t9")),
                ToolRun.call("gitlab_list_milestone_issues", new JSONObject()),
                ToolRun.call("gitlab_get_issue_notes", new JSONObject().put("issue_iid", 1)));
        JSONArray results = ToolRun.toolResults();
        JSONObject issues = new JSONObject(results.getString(0));
        // Milestone 11 holds issues 1 and 2, so total_count is 2.
        assertEquals(2, issues.getInt("total_count"));
        // newest first, as GitLab lists them
        assertEquals(2, issues.getJSONArray("issues").getJSONObject(0).getInt("iid"));
        // The second entry is issue 1, whose assignee object is returned flattened to the name
        // string.
        assertEquals("Ann Lee", issues.getJSONArray("issues").getJSONObject(1).getString("assignee"));
        JSONObject notes = new JSONObject(results.getString(1));
        // Issue 1 has three notes, but one is a system note, so a count of 2 shows system notes
        // are dropped and the second kept note is the last one.
        assertEquals(2, notes.getInt("note_count"));
        assertEquals("Fixed in !5", notes.getJSONArray("notes").getJSONObject(1).getString("body"));
    }

    @Test
    void theNineFunctionsAndTheirErrors() {
        // ToolRun.with configures a fresh tool from the element's properties without any agent
        // run.
        GitLabAgentTool tool = ToolRun.with(new GitLabAgentTool(), tool("glpat-t9"));
        assertTrue(tool.getPropertyOptions().contains("gitlabUrl"));
        assertEquals(9, tool.getFunctions().length());
        JSONObject details = new JSONObject(ToolRun.exec(tool, "gitlab_get_issue_details", new JSONObject().put("issue_iid", 1)));
        assertEquals("Items vanish", details.getString("description"));
        JSONArray mrs = new JSONArray(ToolRun.exec(tool, "gitlab_get_issue_merge_requests", new JSONObject().put("issue_iid", 1)));
        assertEquals(5, mrs.getJSONObject(0).getInt("iid"));
        // The Java text block holds a backslash-n, which JSON parsing turns into a real newline,
        // hence the newline in the expected diff.
        JSONArray diffs = new JSONArray(ToolRun.exec(tool, "gitlab_get_mr_diffs", new JSONObject().put("project_id", 7).put("merge_request_id", 5)));
        assertEquals("-a\n+b", diffs.getJSONObject(0).getString("diff"));
        // Two issues carry the feature label; with one per page, page 0 comes back numbered 1 and
        // has_more is true because a second matching issue remains.
        JSONObject page = new JSONObject(ToolRun.exec(tool, "gitlab_list_issues",
                new JSONObject().put("labels", "feature").put("per_page", 1).put("page", 0).put("sort", "asc").put("order_by", "created_at")));
        assertEquals(1, page.getInt("page"));
        assertTrue(page.getBoolean("has_more"));
        assertEquals(3, page.getJSONArray("issues").getJSONObject(0).getInt("iid"));
        // Only milestone 11 is active, and its open_issues_count is 1 because only one of its two
        // issues is opened.
        JSONObject milestones = new JSONObject(ToolRun.exec(tool, "gitlab_list_milestones", new JSONObject().put("state", "active")));
        assertEquals(1, milestones.getInt("total_count"));
        assertEquals(1, milestones.getJSONArray("milestones").getJSONObject(0).getInt("open_issues_count"));
        assertEquals(2, new JSONObject(ToolRun.exec(tool, "gitlab_list_project_members", null)).getInt("total_count"));
        assertEquals("Defect", new JSONObject(ToolRun.exec(tool, "gitlab_list_labels", null)).getJSONArray("labels").getJSONObject(0).getString("description"));
        // With state closed the milestone listing returns issue 2 first.
        JSONObject closed = new JSONObject(ToolRun.exec(tool, "gitlab_list_milestone_issues", new JSONObject().put("state", "closed")));
        assertEquals(2, closed.getJSONArray("issues").getJSONObject(0).getInt("iid"));
        // an unknown issue, a wrong token, no milestone set, an unknown function
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(tool, "gitlab_get_issue_details", new JSONObject().put("issue_iid", 99)))
                .getMessage().startsWith("GitLab API returned HTTP 404"));
        // Same configuration but a token the service was not seeded with, so every request is
        // answered 401.
        GitLabAgentTool wrongToken = ToolRun.with(new GitLabAgentTool(), tool("nope"));
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(wrongToken, "gitlab_list_labels", null)).getMessage().contains("HTTP 401"));
        // put on the second tool() result's properties blanks milestone, and that changed object
        // is put back as properties; an empty milestone makes the milestone function fail with a
        // configuration message.
        GitLabAgentTool noMilestone = ToolRun.with(new GitLabAgentTool(), tool("glpat-t9").put("properties", tool("glpat-t9").getJSONObject("properties").put("milestone", "")));
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(noMilestone, "gitlab_list_milestone_issues", null))
                .getMessage().startsWith("Milestone ID is not configured."));
        // A function name the tool does not define is rejected with an exact message naming it.
        assertEquals("Unknown GitLab function: gitlab_delete_project",
                assertThrows(AgentException.class, () -> ToolRun.exec(tool, "gitlab_delete_project", new JSONObject())).getMessage());
    }
}
