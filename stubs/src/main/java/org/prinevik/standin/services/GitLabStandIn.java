/* Plain stand-in for an outside GitLab server: the /api/v4/projects/... reads that GitLabAgentTool makes. */
package org.prinevik.standin.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Serves the data the run loads: {"privateToken": optional, "projects": [{"id", "path_with_namespace", "issues": [GitLab issues,
 * each with its "notes"], "merge_requests": [GitLab merge requests, each with its "diffs"], "milestones", "members", "labels"}]}
 * from the file given as second argument or POSTed to /_data. A merge request is related to the issues its title or
 * description names as #iid. Usage: GitLabStandIn port [dataFile]
 */
public class GitLabStandIn {

    private volatile JSONObject data = new JSONObject().put("projects", new JSONArray());

    public static void main(String[] args) throws Exception {
        GitLabStandIn gitlab = new GitLabStandIn();
        if (args.length > 1) {
            gitlab.data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        StandInHttp.start("GitLab", Integer.parseInt(args[0]), gitlab::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getRawPath().split("/");
        Map<String, String> q = StandInHttp.query(ex);
        if (p.length == 2 && p[1].equals("_data") && ex.getRequestMethod().equals("POST")) {
            data = StandInHttp.jsonBody(ex);
            StandInHttp.send(ex, 200, new JSONObject().put("projects", data.getJSONArray("projects").length()));
            return;
        }
        if (data.has("privateToken") && !data.getString("privateToken").equals(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
            StandInHttp.send(ex, 401, new JSONObject().put("message", "401 Unauthorized"));
            return;
        }
        JSONObject project = p.length > 4 && p[1].equals("api") && p[2].equals("v4") && p[3].equals("projects") ? project(StandInHttp.decode(p[4])) : null;
        String route = project == null ? "" : String.join("/", Arrays.copyOfRange(p, 5, p.length)).replaceAll("\\d+", "N");
        JSONArray issues = project == null ? null : project.optJSONArray("issues", new JSONArray());
        Object result;
        switch (route) {
            case "issues":
                // Only an exact milestone title and label names that must all be present are
                // matched here. GitLab also reads the values None and Any for milestone and labels
                // as "none set" and "any set", but this stub treats them as ordinary titles and
                // label names.
                result = page(strip(sorted(filter(issues, issue -> state(issue, q.getOrDefault("state", "all"))
                        && (!q.containsKey("milestone") || q.get("milestone").equals(milestoneTitle(issue)))
                        && hasLabels(issue, q.get("labels"))
                        && (!q.containsKey("assignee_username") || assigned(issue, q.get("assignee_username")))),
                        q.getOrDefault("order_by", "created_at"), q.get("sort"))), q);
                break;
            case "issues/N":
                result = strip(find(issues, "iid", p[6]));
                break;
            case "issues/N/notes":
                JSONObject issue = find(issues, "iid", p[6]);
                result = issue == null ? null : page(sorted(issue.optJSONArray("notes", new JSONArray()), "created_at", q.get("sort")), q);
                break;
            case "issues/N/related_merge_requests":
                Pattern mention = Pattern.compile("#" + p[6] + "\\b");
                result = find(issues, "iid", p[6]) == null ? null : page(strip(filter(project.optJSONArray("merge_requests", new JSONArray()),
                        mr -> mention.matcher(mr.optString("title") + " " + mr.optString("description")).find())), q);
                break;
            case "merge_requests/N/diffs":
                JSONObject mr = find(project.optJSONArray("merge_requests", new JSONArray()), "iid", p[6]);
                result = mr == null ? null : page(mr.optJSONArray("diffs", new JSONArray()), q);
                break;
            case "milestones":
                JSONArray milestones = filter(project.optJSONArray("milestones", new JSONArray()),
                        m -> q.getOrDefault("state", "all").equals("all") || q.get("state").equals(m.optString("state")));
                if ("true".equals(q.get("with_stats"))) {
                    for (int i = 0; i < milestones.length(); i++) {
                        String title = milestones.getJSONObject(i).optString("title");
                        milestones.put(i, new JSONObject(milestones.getJSONObject(i).toString()).put("statistics", new JSONObject()
                                .put("created_issues", filter(issues, is -> title.equals(milestoneTitle(is))).length())
                                .put("closed_issues", filter(issues, is -> title.equals(milestoneTitle(is)) && state(is, "closed")).length())));
                    }
                }
                result = page(milestones, q);
                break;
            case "milestones/N":
                result = find(project.optJSONArray("milestones", new JSONArray()), "id", p[6]);
                break;
            case "members/all":
                result = page(project.optJSONArray("members", new JSONArray()), q);
                break;
            case "labels":
                result = page(project.optJSONArray("labels", new JSONArray()), q);
                break;
            // Any route outside the reads listed above gets 404 here, including writes and other
            // project endpoints, where GitLab would serve them.
            default:
                result = null;
        }
        if (result == null) {
            StandInHttp.send(ex, 404, new JSONObject().put("message", "404 Not found"));
        } else {
            StandInHttp.send(ex, 200, result);
        }
    }

    private JSONObject project(String idOrPath) {
        JSONArray projects = data.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            if (idOrPath.equals(project.optString("id")) || idOrPath.equals(project.optString("path_with_namespace"))) {
                return project;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        JSONArray found = filter(items, item -> value.equals(item.optString(key)));
        return found.isEmpty() ? null : found.getJSONObject(0);
    }

    private static JSONArray filter(JSONArray items, Predicate<JSONObject> test) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (test.test(items.getJSONObject(i))) {
                result.put(items.getJSONObject(i));
            }
        }
        return result;
    }

    private static boolean state(JSONObject issue, String state) {
        return state.equals("all") || state.equals(issue.optString("state"));
    }

    private static String milestoneTitle(JSONObject issue) {
        JSONObject milestone = issue.optJSONObject("milestone");
        return milestone == null ? null : milestone.optString("title");
    }

    private static boolean hasLabels(JSONObject issue, String labels) {
        if (labels == null) {
            return true;
        }
        List<Object> own = issue.optJSONArray("labels", new JSONArray()).toList();
        return Arrays.stream(labels.split(",")).map(String::trim).allMatch(own::contains);
    }

    private static boolean assigned(JSONObject issue, String username) {
        JSONObject assignee = issue.optJSONObject("assignee");
        return assignee != null && username.equals(assignee.optString("username"))
                || !filter(issue.optJSONArray("assignees", new JSONArray()), a -> username.equals(a.optString("username"))).isEmpty();
    }

    /** Sorted by the field (ISO dates sort as text); GitLab sorts descending unless asked for "asc". */
    private static JSONArray sorted(JSONArray items, String field, String sort) {
        List<JSONObject> list = new ArrayList<>();
        items.forEach(item -> list.add((JSONObject) item));
        list.sort((a, b) -> a.optString(field).compareTo(b.optString(field)) * ("asc".equals(sort) ? 1 : -1));
        return new JSONArray(list);
    }

    private static JSONArray page(JSONArray items, Map<String, String> q) {
        int perPage = Math.min(100, Integer.parseInt(q.getOrDefault("per_page", "20")));
        int from = (Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))) - 1) * perPage;
        JSONArray result = new JSONArray();
        for (int i = from; i < Math.min(items.length(), from + perPage); i++) {
            result.put(items.get(i));
        }
        return result;
    }

    /** The issue or merge request without the loaded notes and diffs, which GitLab serves on their own routes. */
    private static JSONObject strip(JSONObject item) {
        if (item == null) {
            return null;
        }
        JSONObject copy = new JSONObject(item.toString());
        copy.remove("notes");
        copy.remove("diffs");
        return copy;
    }

    private static JSONArray strip(JSONArray items) {
        JSONArray result = new JSONArray();
        items.forEach(item -> result.put(strip((JSONObject) item)));
        return result;
    }
}
