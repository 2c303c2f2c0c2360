package org.prinevik.ai.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.utils.ComposerEnablementUtil;
import org.prinevik.ai.agent.utils.SessionLimitsUtil;
import org.prinevik.ai.config.utils.JvmTelemetryUtil;
import org.prinevik.apps.app.model.ConsolePagePluginAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin console page that lets administrators monitor and control the
 * Composer agent's WebSocket chat sessions on this JVM.
 *
 * <p>The page talks to the agent plugin's static state directly:
 * <ul>
 *   <li>{@link AbstractComposerChat#listActiveSessions()} for the live table</li>
 *   <li>{@link AbstractComposerChat#getSessionSummary()} for the KPI tiles</li>
 *   <li>{@link AbstractComposerChat#killSession(String)} for the kill action</li>
 *   <li>{@link SessionLimitsUtil} for the limits card</li>
 *   <li>{@link JvmTelemetryUtil} for the telemetry header card</li>
 * </ul>
 *
 * <p><b>Authorization.</b> The page is restricted to admins and app creators
 * via {@link #isAuthorized()}; the data, kill and save endpoints re-check it
 * because they are addressed directly.
 */
public class SessionMonitor extends ConsolePagePluginAbstract {

    @Override
    public String getName() {
        return "AI Session Monitor";
    }

    @Override
    public String getVersion() {
        // The version comes from the CentralConfig message bundle, so this page reports the same
        // version as the other config pages.
        return AppPluginUtil.getMessage("centralConfig.version", CentralConfig.class.getName(), "config/messages/CentralConfig");
    }

    @Override
    public String getDescription() {
        return "Live AI Composer WebSocket session monitor for Prinevik AI";
    }

    @Override
    public String getLabel() {
        return "AI Session Monitor";
    }

    @Override
    public String getPluginIcon() {
        // Inline SVG; currentColor makes it follow the surrounding text colour.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"17px\" viewBox=\"0 -960 960 960\" width=\"17px\" fill=\"currentColor\"><path d=\"M160-120q-33 0-56.5-23.5T80-200v-560q0-33 23.5-56.5T160-840h640q33 0 56.5 23.5T880-760v560q0 33-23.5 56.5T800-120H160Zm0-80h640v-400H160v400Zm0-480h640v-80H160v80Zm240 320 240-160-240-160v320Z\"/></svg>";
    }

    @Override
    public int getOrder() {
        // Slightly after the Usage Dashboard (350) so the two cohabit.
        return 355;
    }

    @Override
    public Location getLocation() {
        return ConsolePagePlugin.Location.MONITOR;
    }

    @Override
    public boolean isAuthorized() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // Either role is enough. The data, kill and save endpoints call this again, because they are
        // addressed directly and do not go through render().
        return wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    /**
     * Default page body, rendered from the plugin's FreeMarker template.
     */
    @Override
    public String render(HttpServletRequest request, HttpServletResponse httpResponse) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> data = new HashMap<>();

        // Inline the first snapshot so the page paints with data on first
        // load instead of waiting for the first /data poll.
        data.put("initialData", buildDataPayload().toString());

        // CSRF token for the page's state-changing requests.
        data.put("csrfName", SecurityUtil.getCsrfTokenName());
        data.put("csrfValue", SecurityUtil.getCsrfTokenValue(request));

        // Base URL of this console page, used by the page for its
        // /data, /kill, /killAll and /saveSettings calls.
        String baseUrl;
        try {
            // The multi-argument URI constructor percent-encodes characters that are illegal in a
            // path. The spaces in "AI Session Monitor" become %20.
            baseUrl = new URI(null, null, request.getContextPath() + "/web/console/plugin/" + getName(), null).toString();
        } catch (URISyntaxException e) {
            LogUtil.error(getClassName(), e, "Failed to encode getName() as URI path segment");
            // The fallback uses the raw, unencoded name so the page still gets a usable base URL.
            baseUrl = request.getContextPath() + "/web/console/plugin/" + getName();
        }
        data.put("baseUrl", baseUrl);

        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(),
                "config/feature/SessionMonitor/ConsolePage.ftl", null);
    }

    /**
     * Build the JSON snapshot consumed by the page's JS pollers and by the
     * inline initialData blob in the first paint.
     */
    private JSONObject buildDataPayload() {
        JSONObject payload = new JSONObject();
        payload.put("summary", AbstractComposerChat.getSessionSummary());
        payload.put("telemetry", JvmTelemetryUtil.getHeapAndGcStats());
        payload.put("sessions", AbstractComposerChat.listActiveSessions());
        payload.put("limits", SessionLimitsUtil.toJson(SessionLimitsUtil.load()));
        payload.put("composerTypes", buildComposerTypesJson());
        return payload;
    }

    /** Build the JSON array of currently-registered composer types, sorted by label. */
    private JSONArray buildComposerTypesJson() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        List<JSONObject> entries = new ArrayList<>();
        // Only plugins that are instances of AbstractComposerChat are listed. The enabled flag is
        // read per class name from ComposerEnablementUtil.
        for (Plugin plugin : pluginManager.list()) {
            if (plugin instanceof AbstractComposerChat) {
                AbstractComposerChat composer = (AbstractComposerChat) plugin;
                String className = composer.getClass().getName();
                JSONObject entry = new JSONObject();
                entry.put("className", className);
                entry.put("label", composer.getName());
                entry.put("enabled", ComposerEnablementUtil.isEnabled(className));
                entries.add(entry);
            }
        }
        // The sort ignores case, and a missing label sorts as the empty string, i.e. first.
        entries.sort((a, b) -> a.optString("label").compareToIgnoreCase(b.optString("label")));
        return new JSONArray(entries);
    }

    @ConsolePagePlugin.Path("/data")
    public void renderData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String callback = request.getParameter("callback");
        // The same payload that render() inlines is returned here, so the first paint and later
        // polls share one shape. The optional callback is passed through to writeJson.
        AppUtil.writeJson(response.getWriter(), buildDataPayload(), callback);
    }

    @ConsolePagePlugin.Path("/kill")
    public void killSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String sessionId = request.getParameter("sessionId");
        // A missing sessionId reports success false without calling killSession. The same result
        // comes back when the id matches no live session.
        boolean killed = sessionId != null && AbstractComposerChat.killSession(sessionId);
        if (killed) {
            LogUtil.info(getClassName(), "Session " + sessionId + " killed via AI Session Monitor.");
        }
        JSONObject out = new JSONObject();
        out.put("success", killed);
        AppUtil.writeJson(response.getWriter(), out, request.getParameter("callback"));
    }

    @ConsolePagePlugin.Path("/killAll")
    public void killAllSessions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Success is reported even when no session existed; killed is then 0.
        int killed = AbstractComposerChat.killAllSessions();
        LogUtil.info(getClassName(), killed + " session(s) killed via AI Session Monitor (kill all).");
        JSONObject out = new JSONObject();
        out.put("success", true);
        out.put("killed", killed);
        AppUtil.writeJson(response.getWriter(), out, request.getParameter("callback"));
    }

    @ConsolePagePlugin.Path("/saveSettings")
    public void saveSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        SessionLimitsUtil.Config config = new SessionLimitsUtil.Config();
        // A missing or non-"true" parameter parses as false, so omitting a toggle turns that limit
        // off.
        config.maxSessionsEnabled = Boolean.parseBoolean(request.getParameter("maxSessionsEnabled"));
        config.maxDurationEnabled = Boolean.parseBoolean(request.getParameter("maxDurationEnabled"));
        try {
            // Integer.parseInt also throws NumberFormatException on a null parameter, so a missing
            // field keeps the Config default just like a malformed one.
            config.maxSessions = Integer.parseInt(request.getParameter("maxSessions"));
        } catch (NumberFormatException ignored) {
            // Keep declared default from Config.
        }
        try {
            config.maxDurationMinutes = Integer.parseInt(request.getParameter("maxDurationMinutes"));
        } catch (NumberFormatException ignored) {
        }
        try {
            config.idleTimeoutMinutes = Integer.parseInt(request.getParameter("idleTimeoutMinutes"));
        } catch (NumberFormatException ignored) {
        }

        // Floor values to 1 so a limit can't be disabled by setting
        // 0/negative — that's what the toggle is for.
        if (config.maxSessions < 1) config.maxSessions = 1;
        // For example, 0 or -10 minutes is stored as 1.
        if (config.maxDurationMinutes < 1) config.maxDurationMinutes = 1;
        if (config.idleTimeoutMinutes < 1) config.idleTimeoutMinutes = 1;

        // When a max duration is enforced, the idle timeout must be shorter
        // than it so idle sessions are reclaimed first.
        if (config.maxDurationEnabled && config.idleTimeoutMinutes >= config.maxDurationMinutes) {
            JSONObject err = new JSONObject();
            err.put("success", false);
            err.put("error", "Idle timeout (" + config.idleTimeoutMinutes + " min) must be less than max session duration ("
                    + config.maxDurationMinutes + " min) — idle timeout should trigger earlier, before a session reaches its maximum duration.");
            AppUtil.writeJson(response.getWriter(), err, request.getParameter("callback"));
            return;
        }

        // Persist via the shared SessionLimitsUtil.save().
        SessionLimitsUtil.save(config);

        LogUtil.info(getClassName(), "Session limits updated via AI Session Monitor: "
                + SessionLimitsUtil.toJson(config));

        JSONObject out = new JSONObject();
        out.put("success", true);
        out.put("limits", SessionLimitsUtil.toJson(config));
        AppUtil.writeJson(response.getWriter(), out, request.getParameter("callback"));
    }

    @ConsolePagePlugin.Path("/saveComposerTypes")
    public void saveComposerTypes(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Express the request as { className: enabled } pairs and compute the
        // diff against the current set so we only kill sessions for composer
        // types that are being NEWLY disabled in this save. Sessions of a type
        // that was already disabled before this save keep running.
        Set<String> previouslyDisabled = ComposerEnablementUtil.loadDisabled();
        Set<String> newlyDisabled = new HashSet<>();
        // Every class the request marks false goes into this set, including ones that were already
        // disabled, so the set later passed to save is the full disabled list rather than only the
        // change. Classes absent from the states object are not added.
        try {
            JSONObject states = new JSONObject(request.getParameter("states"));
            for (String className : states.keySet()) {
                if (!states.getBoolean(className)) {
                    newlyDisabled.add(className);
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Failed to parse composer type states.");
            JSONObject err = new JSONObject();
            err.put("success", false);
            err.put("error", "Invalid request.");
            AppUtil.writeJson(response.getWriter(), err, request.getParameter("callback"));
            return;
        }

        // Kill in-flight sessions ONLY for newly-disabled types. Types that
        // were already disabled and remain disabled are not touched — their
        // in-flight sessions keep running.
        int killedTotal = 0;
        for (String className : newlyDisabled) {
            // Only classes missing from the previous disabled set are killed. With a previous set
            // of {A} and a request of {A:false, B:false}, only B's sessions are killed, and A's
            // keep running.
            if (!previouslyDisabled.contains(className)) {
                killedTotal += AbstractComposerChat.killSessionsByComposerClass(className);
            }
        }

        // Sessions are killed before the new disabled set is persisted, so the kill count reflects
        // this save alone.
        ComposerEnablementUtil.save(newlyDisabled);

        LogUtil.info(getClassName(), "Composer type enablement updated via AI Session Monitor. Disabled: "
                + newlyDisabled + (killedTotal > 0 ? ", killed " + killedTotal + " existing session(s)." : ""));

        // Return the rebuilt list so the caller sees the new enabled flags
        // without a second round-trip.
        JSONObject out = new JSONObject();
        out.put("success", true);
        out.put("killed", killedTotal);
        // The list is rebuilt after the save, so its enabled flags reflect the new state.
        out.put("composerTypes", buildComposerTypesJson());
        AppUtil.writeJson(response.getWriter(), out, request.getParameter("callback"));
    }
}
