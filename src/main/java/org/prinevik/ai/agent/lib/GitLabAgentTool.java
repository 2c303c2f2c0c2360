/*
 * Exposes read-only GitLab REST API v4 queries as functions that an LLM agent can call.
 * getFunctions declares the function schemas, and execute maps each call name to a private method.
 * Each method builds a URL from the configured gitlabUrl and projectId properties and fetches it
 * through fetchArray or fetchObject, which share fetch. It then reduces each returned item to a
 * small summary and returns pretty-printed JSON text. Most list methods walk every page until a
 * short or empty page arrives, while listIssues returns one caller-chosen page plus a has_more
 * flag. No state is kept between calls apart from the tool properties.
 */
package org.prinevik.ai.agent.lib;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URLEncoder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool that connects to a GitLab instance to retrieve milestone issues,
 * individual issue details, and issue comments via the GitLab REST API.
 */
public class GitLabAgentTool extends AgentToolAbstract {
    /**
     * The paging loops send this as per_page and treat any page shorter than it as the last one,
     * so it drives both the request size and the stop rule.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Used as the prefix of the message keys in getLabel and getDescription and as the file name
     * in getPropertyOptions, so changing it moves all three lookups.
     */
    @Override
    public String getName() {
        return "GitLabAgentTool";
    }

    @Override
    public String getVersion() {
        // The version string comes from the AgentBuilder message bundle, not from a key of this
        // tool.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        // Looks up the key built from getName plus ".label", for example "GitLabAgentTool.label",
        // in the shared agentPlugins bundle.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        // Loads the properties form from /agent/properties/GitLabAgentTool.json, a path built from
        // getName.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fab fa-gitlab\"></i>";
    }

    /**
     * Every function name declared here must also appear as a case in execute, or calling it ends
     * in the "Unknown GitLab function" exception.
     */
    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        // Takes no milestone argument because listMilestoneIssues reads the milestone from the
        // tool property instead.
        Function listIssues = new Function("gitlab_list_milestone_issues", "List all issues under the configured GitLab milestone. Returns IID, title, state, labels, type, and assignee for each issue.");
        listIssues.addParameter("state", Function.ParameterType.STRING, "Filter by state: 'opened', 'closed', or 'all'. Default is 'all'.", false);
        functions.add(listIssues);

        Function issueDetails = new Function("gitlab_get_issue_details", "Get full details for a GitLab issue: title, description, labels, state, assignee, created/closed dates, and URL.");
        issueDetails.addParameter("issue_iid", Function.ParameterType.INTEGER, "The internal ID (IID) of the issue within the project.", true);
        functions.add(issueDetails);

        Function issueNotes = new Function("gitlab_get_issue_notes", "Get all user comments on a GitLab issue. Automated system notes are excluded.");
        issueNotes.addParameter("issue_iid", Function.ParameterType.INTEGER, "The internal ID (IID) of the issue within the project.", true);
        functions.add(issueNotes);

        Function linkedMRs = new Function("gitlab_get_issue_merge_requests", "Get all merge requests linked or related to a GitLab issue.");
        linkedMRs.addParameter("issue_iid", Function.ParameterType.INTEGER, "The internal ID (IID) of the issue within the project.", true);
        functions.add(linkedMRs);

        Function mrDiffs = new Function("gitlab_get_mr_diffs", "Get the code diffs for a specific GitLab merge request.");
        // This project_id comes from the model's arguments, while every other function uses the
        // configured projectId property.
        mrDiffs.addParameter("project_id", Function.ParameterType.INTEGER, "The project ID from a prior GitLab response.", true);
        mrDiffs.addParameter("merge_request_id", Function.ParameterType.INTEGER, "The IID of the merge request within the project.", true);
        functions.add(mrDiffs);

        // The description teaches the model the paging contract that listIssues implements through
        // page and has_more.
        Function listAllIssues = new Function("gitlab_list_issues",
                "List one page of issues from the GitLab project. Returns pagination metadata (page, per_page, count, has_more) " +
                "so you can call again with page+1 to get the next batch. Use order_by=updated_at&sort=desc to get most recently active issues first.");
        listAllIssues.addParameter("state", Function.ParameterType.STRING,
                "Filter by state: 'opened', 'closed', or 'all'. Default is 'opened'.", false);
        listAllIssues.addParameter("page", Function.ParameterType.INTEGER,
                "Page number to fetch. Starts at 1.", false);
        listAllIssues.addParameter("per_page", Function.ParameterType.INTEGER,
                "Number of issues per page. Default is 50. Max 100.", false);
        listAllIssues.addParameter("order_by", Function.ParameterType.STRING,
                "Field to order by: 'created_at' or 'updated_at'. Default is 'updated_at'.", false);
        listAllIssues.addParameter("sort", Function.ParameterType.STRING,
                "Sort direction: 'asc' or 'desc'. Default is 'desc'.", false);
        listAllIssues.addParameter("milestone", Function.ParameterType.STRING,
                "Filter by milestone title. Omit to query across all milestones.", false);
        listAllIssues.addParameter("labels", Function.ParameterType.STRING,
                "Comma-separated list of label names to filter by.", false);
        listAllIssues.addParameter("assignee_username", Function.ParameterType.STRING,
                "Filter by assignee's GitLab username.", false);
        functions.add(listAllIssues);

        Function listMilestones = new Function("gitlab_list_milestones", "List all milestones in the GitLab project. Returns title, description, state, start date, due date, and open/closed issue counts.");
        listMilestones.addParameter("state", Function.ParameterType.STRING, "Filter by state: 'active', 'closed', or 'all'. Default is 'all'.", false);
        functions.add(listMilestones);

        // No parameters; the project comes entirely from configuration.
        Function listMembers = new Function("gitlab_list_project_members", "List all members of the GitLab project with their names and usernames. Useful for understanding team capacity and suggesting assignees in a planning report.");
        functions.add(listMembers);

        Function listLabels = new Function("gitlab_list_labels", "List all labels defined in the GitLab project with their names and descriptions. Useful for understanding issue categorization such as priority tiers, types, or components.");
        functions.add(listLabels);

        return functions;
    }

    /**
     * Static HTML that lists the functions by hand, so it has to be kept in step with getFunctions
     * separately.
     */
    @Override
    public String getInfoTemplate() {
        return "<div>"
                + "<dl>"
                + "<dt>gitlab_list_milestone_issues</dt><dd>List all issues under the configured milestone</dd>"
                + "<dt>gitlab_get_issue_details</dt><dd>Get full details for a specific issue</dd>"
                + "<dt>gitlab_get_issue_notes</dt><dd>Get all user comments on an issue</dd>"
                + "<dt>gitlab_get_issue_merge_requests</dt><dd>Get merge requests linked to an issue</dd>"
                + "<dt>gitlab_get_mr_diffs</dt><dd>Get code diffs for a specific merge request</dd>"
                + "<dt>gitlab_list_issues</dt><dd>List issues with optional filters (state, milestone, labels, assignee)</dd>"
                + "<dt>gitlab_list_milestones</dt><dd>List all milestones with dates and state</dd>"
                + "<dt>gitlab_list_project_members</dt><dd>List all project members and their usernames</dd>"
                + "<dt>gitlab_list_labels</dt><dd>List all project labels with descriptions</dd>"
                + "</dl>"
                + "</div>";
    }

    /**
     * Dispatches on the function name; methods that take no argument from the model are called
     * without touching args.
     */
    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String functionName = call.getName();
        JSONObject args = call.getArguments();

        try {
            switch (functionName) {
                case "gitlab_list_milestone_issues":
                    // A missing args object or a missing state both fall back to "all".
                    String state = args != null && args.has("state") ? args.getString("state") : "all";
                    return listMilestoneIssues(state);

                case "gitlab_get_issue_details":
                    // If issue_iid is absent or not numeric, getInt throws, and the generic catch
                    // below reports it as a GitLab API error.
                    return getIssueDetails(args.getInt("issue_iid"));

                case "gitlab_get_issue_notes":
                    return getIssueNotes(args.getInt("issue_iid"));

                case "gitlab_get_issue_merge_requests":
                    return getLinkedMergeRequests(args.getInt("issue_iid"));

                case "gitlab_get_mr_diffs":
                    // Checks args for null explicitly before reading two required integers.
                    if (args == null) throw new AgentException("Arguments required for gitlab_get_mr_diffs");
                    return getMrDiffs(args.getInt("project_id"), args.getInt("merge_request_id"));

                case "gitlab_list_issues":
                    return listIssues(args);

                case "gitlab_list_milestones":
                    String milestoneState = args != null && args.has("state") ? args.getString("state") : "all";
                    return listMilestones(milestoneState);

                case "gitlab_list_project_members":
                    return listProjectMembers();

                case "gitlab_list_labels":
                    return listLabels();

                default:
                    throw new AgentException("Unknown GitLab function: " + functionName);
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a JSON parse error or an IO error, is logged with its
            // stack trace, and only its message is passed on to the agent.
            LogUtil.error(getClassName(), e, "GitLab API error in " + functionName);
            throw new AgentException("GitLab API error: " + e.getMessage());
        }
    }

    // ---- Tool Functions ----

    private String listMilestoneIssues(String state) throws Exception {
        // Collects every issue of the configured milestone across all pages; projectId() is
        // already URL-encoded for use as a path segment.
        String projectId = projectId();
        String milestoneRaw = getPropertyString("milestone").trim();
        String baseUrl = baseUrl();

        if (milestoneRaw.isEmpty()) {
            // With no milestone property there is nothing to filter on, so this fails before
            // making any request.
            throw new AgentException("Milestone ID is not configured. Set it in the tool properties or use gitlab_list_issues instead.");
        }

        // The configured value is a milestone ID, but the issues query filters by milestone title,
        // so one extra request turns the ID into its title.
        String milestoneTitle = resolveMilestoneTitle(baseUrl, projectId, milestoneRaw);
        // Encoded once outside the loop because the same filter is reused on every page.
        String milestoneParam = "&milestone=" + URLEncoder.encode(milestoneTitle, "UTF-8");

        JSONArray allIssues = new JSONArray();
        int page = 1;

        // Example: 230 matching issues give pages of 100, 100 and 30, and the short third page
        // ends the loop after three requests. With exactly 200, a third request returns an empty
        // array and the empty check ends it instead.
        while (true) {
            String url = baseUrl + "/api/v4/projects/" + projectId + "/issues?state=" + URLEncoder.encode(state, "UTF-8") + milestoneParam + "&per_page=" + PAGE_SIZE + "&page=" + page;
            JSONArray pageResult = fetchArray(url);

            if (pageResult == null || pageResult.length() == 0) {
                break;
            }

            for (int i = 0; i < pageResult.length(); i++) {
                JSONObject issue = pageResult.getJSONObject(i);
                JSONObject summary = new JSONObject();
                summary.put("iid", issue.optInt("iid"));
                summary.put("title", issue.optString("title"));
                summary.put("state", issue.optString("state"));
                // Prefers "type", then "issue_type", then the literal "issue".
                summary.put("type", issue.optString("type", issue.optString("issue_type", "issue")));
                // org.json drops a key whose value is null, so an issue without a labels array
                // simply has no labels key.
                summary.put("labels", issue.optJSONArray("labels"));
                JSONObject assignee = issue.optJSONObject("assignee");
                // Unassigned issues get no assignee key. Here the display name is used, whereas
                // listIssues reports the username.
                if (assignee != null) {
                    summary.put("assignee", assignee.optString("name"));
                }
                allIssues.put(summary);
            }

            if (pageResult.length() < PAGE_SIZE) {
                break;
            }
            page++;
        }

        JSONObject result = new JSONObject();
        // The count of collected summaries, not a total reported by the server.
        result.put("total_count", allIssues.length());
        result.put("issues", allIssues);
        return result.toString(2);
    }

    private String listIssues(JSONObject args) throws Exception {
        // Fetches a single page chosen by the caller instead of looping, so output size stays
        // bounded by per_page.
        String projectId = projectId();
        String baseUrl = baseUrl();
        // Defaults to "opened" here, unlike the "all" default of the milestone listing. Blank or
        // structured values also fall back to their defaults through optStringArg.
        String state = optStringArg(args, "state", "opened");
        String milestone = optStringArg(args, "milestone", null);
        String labels = optStringArg(args, "labels", null);
        String assigneeUsername = optStringArg(args, "assignee_username", null);
        String orderBy = optStringArg(args, "order_by", "updated_at");
        String sort = optStringArg(args, "sort", "desc");
        // optInt also parses numeric strings. For example {"page":"3"} gives 3, while a
        // non-numeric string or a nested object gives 1.
        int page = args != null && args.has("page") && !(args.opt("page") instanceof JSONObject) ? args.optInt("page", 1) : 1;
        int perPage = args != null && args.has("per_page") && !(args.opt("per_page") instanceof JSONObject) ? args.optInt("per_page", 50) : 50;
        // per_page is capped at 100, so a request for 250 becomes 100, and page is raised to at
        // least 1, so 0 or -3 becomes 1.
        if (perPage > 100) perPage = 100;
        if (page < 1) page = 1;

        // Every text filter is URL-encoded. For example, labels "bug,high priority" are sent as
        // "bug%2Chigh+priority".
        StringBuilder query = new StringBuilder("?state=").append(URLEncoder.encode(state, "UTF-8"));
        query.append("&order_by=").append(URLEncoder.encode(orderBy, "UTF-8"));
        query.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"));
        // Optional filters are added only when optStringArg returned a non-null value, so omitted
        // or blank arguments add no query parameter.
        if (milestone != null) {
            query.append("&milestone=").append(URLEncoder.encode(milestone, "UTF-8"));
        }
        if (labels != null) {
            query.append("&labels=").append(URLEncoder.encode(labels, "UTF-8"));
        }
        if (assigneeUsername != null) {
            query.append("&assignee_username=").append(URLEncoder.encode(assigneeUsername, "UTF-8"));
        }

        // page and perPage are plain ints, so they need no encoding.
        String url = baseUrl + "/api/v4/projects/" + projectId + "/issues" + query + "&per_page=" + perPage + "&page=" + page;
        JSONArray pageResult = fetchArray(url);
        JSONArray issues = new JSONArray();

        if (pageResult != null) {
            for (int i = 0; i < pageResult.length(); i++) {
                JSONObject issue = pageResult.getJSONObject(i);
                JSONObject summary = new JSONObject();
                summary.put("iid", issue.optInt("iid"));
                summary.put("title", issue.optString("title"));
                summary.put("state", issue.optString("state"));
                summary.put("type", issue.optString("type", issue.optString("issue_type", "issue")));
                summary.put("labels", issue.optJSONArray("labels"));
                summary.put("updated_at", issue.optString("updated_at"));
                summary.put("created_at", issue.optString("created_at"));
                JSONObject issueMilestone = issue.optJSONObject("milestone");
                // JSONObject.NULL keeps the key present with a JSON null, so every summary has the
                // same keys even when the milestone or assignee is missing.
                summary.put("milestone", issueMilestone != null ? issueMilestone.optString("title") : JSONObject.NULL);
                JSONObject assignee = issue.optJSONObject("assignee");
                summary.put("assignee", assignee != null ? assignee.optString("username") : JSONObject.NULL);
                issues.put(summary);
            }
        }

        JSONObject result = new JSONObject();
        result.put("page", page);
        result.put("per_page", perPage);
        result.put("count", issues.length());
        // has_more is inferred from a full page. With per_page 50 and exactly 50 issues left, it
        // reads true, and the next call returns count 0 with has_more false.
        result.put("has_more", pageResult != null && pageResult.length() == perPage);
        result.put("issues", issues);
        return result.toString(2);
    }

    /**
     * A single request. A missing issue normally shows up as a non-2xx status, which fetch already
     * turns into an AgentException before the null check below.
     */
    private String getIssueDetails(int issueIid) throws Exception {
        String url = baseUrl() + "/api/v4/projects/" + projectId() + "/issues/" + issueIid;
        JSONObject issue = fetchObject(url);

        if (issue == null) {
            throw new AgentException("Issue #" + issueIid + " not found.");
        }

        JSONObject result = new JSONObject();
        result.put("iid", issue.optInt("iid"));
        result.put("title", issue.optString("title"));
        result.put("description", issue.optString("description"));
        result.put("state", issue.optString("state"));
        // Uses the same type fallback chain as the list summaries: "type", then "issue_type", then
        // "issue".
        result.put("type", issue.optString("type", issue.optString("issue_type", "issue")));
        result.put("labels", issue.optJSONArray("labels"));
        result.put("created_at", issue.optString("created_at"));
        result.put("closed_at", issue.optString("closed_at"));
        result.put("web_url", issue.optString("web_url"));
        // As in the milestone listing, the assignee is reported by display name and omitted when
        // there is none.
        JSONObject assignee = issue.optJSONObject("assignee");
        if (assignee != null) {
            result.put("assignee", assignee.optString("name"));
        }

        return result.toString(2);
    }

    /**
     * Pages through an issue's notes, keeps only user comments, and stops at the cap from
     * maxNotesPerIssue().
     */
    private String getIssueNotes(int issueIid) throws Exception {
        String baseUrl = baseUrl();
        String projectId = projectId();
        // A cap of zero or less disables the limit, because the check below only applies when
        // maxNotes is positive.
        int maxNotes = maxNotesPerIssue();
        JSONArray allNotes = new JSONArray();
        int page = 1;

        outer:
        while (true) {
            // sort=asc returns the oldest notes first, so when the cap is reached it keeps the
            // earliest part of the discussion.
            String url = baseUrl + "/api/v4/projects/" + projectId + "/issues/" + issueIid + "/notes?sort=asc&per_page=" + PAGE_SIZE + "&page=" + page;
            JSONArray pageResult = fetchArray(url);

            if (pageResult == null || pageResult.length() == 0) {
                break;
            }

            for (int i = 0; i < pageResult.length(); i++) {
                JSONObject note = pageResult.getJSONObject(i);

                // System notes are skipped before counting. With a cap of 50 and a page holding 10
                // system notes, collection goes on to further pages until 50 user notes are
                // gathered.
                if (note.optBoolean("system", false)) {
                    continue;
                }

                JSONObject summary = new JSONObject();
                JSONObject author = note.optJSONObject("author");
                // A note without an author object is attributed to "unknown" rather than being
                // dropped.
                summary.put("author", author != null ? author.optString("name") : "unknown");
                summary.put("body", note.optString("body"));
                summary.put("created_at", note.optString("created_at"));
                allNotes.put(summary);

                if (maxNotes > 0 && allNotes.length() >= maxNotes) {
                    // The labelled break leaves both loops at once, so no further pages are
                    // requested once the cap is hit.
                    break outer;
                }
            }

            // The short-page test uses the raw page length, including skipped system notes,
            // because that is what reflects the server's paging.
            if (pageResult.length() < PAGE_SIZE) {
                break;
            }
            page++;
        }

        JSONObject result = new JSONObject();
        result.put("issue_iid", issueIid);
        result.put("note_count", allNotes.length());
        result.put("notes", allNotes);
        return result.toString(2);
    }

    private String getLinkedMergeRequests(int issueIid) throws Exception {
        // One request with no paging parameters. The result is a bare JSON array rather than an
        // object with a count.
        String url = baseUrl() + "/api/v4/projects/" + projectId() + "/issues/" + issueIid + "/related_merge_requests";
        JSONArray mrs = fetchArray(url);
        JSONArray result = new JSONArray();

        if (mrs != null) {
            for (int i = 0; i < mrs.length(); i++) {
                JSONObject mr = mrs.getJSONObject(i);
                JSONObject summary = new JSONObject();
                summary.put("iid", mr.optInt("iid"));
                summary.put("title", mr.optString("title"));
                summary.put("state", mr.optString("state"));
                summary.put("merged_at", mr.optString("merged_at"));
                summary.put("web_url", mr.optString("web_url"));
                result.put(summary);
            }
        }

        return result.toString(2);
    }

    private String getMrDiffs(int projectId, int mergeRequestIid) throws Exception {
        // Uses the project id passed in by the model rather than the configured one, while the
        // server address still comes from configuration.
        String url = baseUrl() + "/api/v4/projects/" + projectId + "/merge_requests/" + mergeRequestIid + "/diffs";
        JSONArray diffs = fetchArray(url);
        JSONArray result = new JSONArray();

        if (diffs != null) {
            for (int i = 0; i < diffs.length(); i++) {
                JSONObject diff = diffs.getJSONObject(i);
                JSONObject summary = new JSONObject();
                summary.put("old_path", diff.optString("old_path"));
                summary.put("new_path", diff.optString("new_path"));
                summary.put("new_file", diff.optBoolean("new_file"));
                summary.put("renamed_file", diff.optBoolean("renamed_file"));
                summary.put("deleted_file", diff.optBoolean("deleted_file"));
                // The diff text is copied whole, so large merge requests produce correspondingly
                // large tool output.
                summary.put("diff", diff.optString("diff"));
                result.put(summary);
            }
        }

        return result.toString(2);
    }

    // ---- Helpers ----

    private String resolveMilestoneTitle(String baseUrl, String projectId, String milestoneId) throws Exception {
        // Shared by listMilestoneIssues. The milestone is addressed by ID in the path, and
        // getString throws if the response has no title.
        String url = baseUrl + "/api/v4/projects/" + projectId + "/milestones/" + milestoneId;
        JSONObject milestone = fetchObject(url);
        if (milestone == null) {
            throw new AgentException("Milestone " + milestoneId + " not found.");
        }
        return milestone.getString("title");
    }

    private String listMilestones(String state) throws Exception {
        String baseUrl = baseUrl();
        String projectId = projectId();
        JSONArray allMilestones = new JSONArray();
        int page = 1;

        while (true) {
            // with_stats=true asks the server for the statistics object read below.
            String url = baseUrl + "/api/v4/projects/" + projectId + "/milestones?state=" + URLEncoder.encode(state, "UTF-8") + "&with_stats=true&per_page=" + PAGE_SIZE + "&page=" + page;
            JSONArray pageResult = fetchArray(url);

            if (pageResult == null || pageResult.length() == 0) break;

            for (int i = 0; i < pageResult.length(); i++) {
                JSONObject m = pageResult.getJSONObject(i);
                JSONObject summary = new JSONObject();
                summary.put("id", m.optInt("id"));
                summary.put("title", m.optString("title"));
                summary.put("description", m.optString("description"));
                summary.put("state", m.optString("state"));
                summary.put("start_date", m.optString("start_date"));
                summary.put("due_date", m.optString("due_date"));
                JSONObject stats = m.optJSONObject("statistics");
                if (stats != null) {
                    // Open count is derived as reopened plus created minus closed. For example,
                    // created 12, reopened 1 and closed 8 give 5. Both counts are omitted when no
                    // statistics object is present.
                    summary.put("open_issues_count", stats.optInt("reopened_issues", 0) + stats.optInt("created_issues", 0) - stats.optInt("closed_issues", 0));
                    summary.put("closed_issues_count", stats.optInt("closed_issues", 0));
                }
                allMilestones.put(summary);
            }

            if (pageResult.length() < PAGE_SIZE) break;
            page++;
        }

        JSONObject result = new JSONObject();
        result.put("total_count", allMilestones.length());
        result.put("milestones", allMilestones);
        return result.toString(2);
    }

    private String listProjectMembers() throws Exception {
        String baseUrl = baseUrl();
        String projectId = projectId();
        JSONArray allMembers = new JSONArray();
        int page = 1;

        while (true) {
            // Reads the members/all endpoint and pages it exactly like the other list methods.
            String url = baseUrl + "/api/v4/projects/" + projectId + "/members/all?per_page=" + PAGE_SIZE + "&page=" + page;
            JSONArray pageResult = fetchArray(url);

            if (pageResult == null || pageResult.length() == 0) break;

            for (int i = 0; i < pageResult.length(); i++) {
                JSONObject member = pageResult.getJSONObject(i);
                JSONObject summary = new JSONObject();
                summary.put("name", member.optString("name"));
                summary.put("username", member.optString("username"));
                // access_level is passed on as the server's number, without mapping it to a role
                // name.
                summary.put("access_level", member.optInt("access_level"));
                allMembers.put(summary);
            }

            if (pageResult.length() < PAGE_SIZE) break;
            page++;
        }

        JSONObject result = new JSONObject();
        result.put("total_count", allMembers.length());
        result.put("members", allMembers);
        return result.toString(2);
    }

    private String listLabels() throws Exception {
        String baseUrl = baseUrl();
        String projectId = projectId();
        JSONArray allLabels = new JSONArray();
        int page = 1;

        while (true) {
            // Only the name and description of each label are kept.
            String url = baseUrl + "/api/v4/projects/" + projectId + "/labels?per_page=" + PAGE_SIZE + "&page=" + page;
            JSONArray pageResult = fetchArray(url);

            if (pageResult == null || pageResult.length() == 0) break;

            for (int i = 0; i < pageResult.length(); i++) {
                JSONObject label = pageResult.getJSONObject(i);
                JSONObject summary = new JSONObject();
                summary.put("name", label.optString("name"));
                summary.put("description", label.optString("description"));
                allLabels.put(summary);
            }

            if (pageResult.length() < PAGE_SIZE) break;
            page++;
        }

        JSONObject result = new JSONObject();
        result.put("total_count", allLabels.length());
        result.put("labels", allLabels);
        return result.toString(2);
    }

    // ---- HTTP/Config Helpers ----

    private String optStringArg(JSONObject args, String key, String defaultValue) {
        // Returns the default for an absent key, a JSON null, a nested object or array, or a blank
        // value. Otherwise the value is stringified and trimmed, so 5 becomes "5" and "  bug  "
        // becomes "bug".
        if (args != null && args.has(key)) {
            Object val = args.opt(key);
            if (val == null || val == JSONObject.NULL || val instanceof JSONObject || val instanceof JSONArray) {
                return defaultValue;
            }

            String s = val.toString().trim();
            return s.isEmpty() ? defaultValue : s;
        }
        return defaultValue;
    }

    private String baseUrl() {
        // Strips any run of trailing slashes, so a URL ending in "//" loses both and the appended
        // "/api/v4" path does not start with a double slash.
        return getPropertyString("gitlabUrl").replaceAll("/+$", "");
    }

    private String projectId() throws Exception {
        // Encoded so a path-style id such as group/sub/project becomes group%2Fsub%2Fproject and
        // fits into a single URL path segment.
        return URLEncoder.encode(getPropertyString("projectId").trim(), "UTF-8");
    }

    private int maxNotesPerIssue() {
        // Falls back to 50 when the property is empty or not a valid integer; because there is no
        // trim, " 20" also falls back to 50. A value of "0" parses to 0, which getIssueNotes reads
        // as no limit.
        String val = getPropertyString("maxNotesPerIssue");
        if (val != null && !val.isEmpty()) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException e) {
                // fall back to the default
            }
        }
        return 50;
    }

    private JSONObject fetchObject(String url) throws Exception {
        String body = fetch(url);
        // new JSONObject throws if the body is not a JSON object, and execute reports that as a
        // GitLab API error.
        return body != null ? new JSONObject(body) : null;
    }

    private JSONArray fetchArray(String url) throws Exception {
        String body = fetch(url);
        // Same as fetchObject but expects a top-level JSON array, which all list endpoints here
        // return.
        return body != null ? new JSONArray(body) : null;
    }

    private String fetch(String url) throws Exception {
        // A new client is built for every request, routed through the JVM's default ProxySelector
        // so system proxy settings apply. It is closed in the finally block, so nothing is pooled
        // between calls.
        CloseableHttpClient client = HttpClients.custom().setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault())).build();
        HttpGet request = new HttpGet(url);
        // Authenticates each request with the configured token in GitLab's PRIVATE-TOKEN header.
        request.setHeader("PRIVATE-TOKEN", getPropertyString("privateToken"));
        request.setHeader("Content-Type", "application/json");

        try (CloseableHttpResponse response = client.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that error messages can include the
            // server's response text.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Any status outside 200–299, including redirects, becomes an AgentException, which
            // execute passes through unchanged.
            if (statusCode < 200 || statusCode >= 300) {
                throw new AgentException("GitLab API returned HTTP " + statusCode + ": " + body);
            }

            return body;
        } finally {
            // Releases the connection and closes the client on both success and failure. A close
            // failure is swallowed so it cannot replace the returned body or an exception already
            // thrown.
            request.releaseConnection();
            try {
                client.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
