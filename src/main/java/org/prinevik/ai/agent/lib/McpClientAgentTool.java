/*
 * Exposes the tools of a remote MCP server as agent functions and runs them when the model calls
 * one. Both getFunctions and execute read the server URL, transport and timeout from the plugin
 * properties and get a client from acquireClient. On any failure they drop that client, and only
 * when the error carries HTTP 404 do they build a fresh client and retry once. Pooled clients and
 * their last-use times sit in two static maps shared by every instance. A daemon task, started by
 * the first constructor, evicts idle clients, and shutdown stops that task and closes every pooled
 * client.
 */
package org.prinevik.ai.agent.lib;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.mcp.McpClient;
import org.prinevik.ai.agent.mcp.McpClientBuilder;
import org.prinevik.ai.agent.mcp.McpException;
import org.prinevik.ai.agent.mcp.ToolSpecification;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.AuthenticationUtils;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginWebSupport;
import org.json.JSONObject;

/**
 * MCP (Model Context Protocol) Client Tool Plugin.
 * Uses the agent's mcp-client module to connect to MCP servers with connection pooling and reuse.
 */
public class McpClientAgentTool extends AgentToolAbstract implements PluginWebSupport {

    // Static map to store MCP clients: key = SSE URL, value = McpClient instance
    private static final ConcurrentHashMap<String, McpClient> MCP_CLIENTS = new ConcurrentHashMap<>();
    // Tracks last-activity epoch seconds per SSE URL, used to evict stale entries.
    private static final ConcurrentHashMap<String, Long> LAST_USED = new ConcurrentHashMap<>();
    /**
     * Checked by sweepStaleClients: an entry whose last use is more than 30 * 60 = 1800 seconds
     * old is evicted.
     */
    private static final long STALE_THRESHOLD_MINUTES = 30;
    private static final long CLEANUP_INTERVAL_MINUTES = 10;

    /**
     * Volatile so the unlocked null check in ensureCleanupScheduler sees a fully built scheduler;
     * shutdown resets it to null so a later constructor starts a new one.
     */
    private static volatile ScheduledExecutorService cleanupScheduler;

    public McpClientAgentTool() {
        ensureCleanupScheduler();
    }

    private static void ensureCleanupScheduler() {
        // Double-checked locking: the unlocked check keeps later constructors cheap, and the
        // re-check under the class lock stops two threads from each starting a scheduler.
        if (cleanupScheduler != null) return;
        synchronized (McpClientAgentTool.class) {
            if (cleanupScheduler != null) return;
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "McpClientAgentTool-Cleanup");
                // A daemon thread so the sweeper never keeps the JVM alive on its own.
                t.setDaemon(true);
                return t;
            });
            // The first sweep runs after 10 minutes and then every 10, so an idle client can
            // survive about 40 minutes: last used at t=0, the sweep at t=30 has staleBefore equal
            // to 0, and 0 < 0 is false, so it is evicted at t=40.
            scheduler.scheduleAtFixedRate(McpClientAgentTool::sweepStaleClients,
                    CLEANUP_INTERVAL_MINUTES, CLEANUP_INTERVAL_MINUTES, TimeUnit.MINUTES);
            // Published only after scheduling, so any thread that sees a non-null value also sees
            // a running task.
            cleanupScheduler = scheduler;
        }
    }

    @Override
    public String getName() {
        return "McpClientAgentTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return (getClass().getName());
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("mcp.label", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("mcp.desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return(AppUtil.readPluginResource(getClassName(), "/agent/properties/McpClientAgentTool.json", null, false, "agent/messages/agentPlugins"));
    }

    @Override
    public String getIcon() {
        return "<i><span style=\"font-size: 55%;top: -9px;font-weight: bold;\">MCP</span></i>";
    }

    @Override
    public Functions getFunctions() {
        // Logged only when the debugMode property is "yes".
        debug(properties, getClassName(), "McpClientAgentTool.getFunctions");

        Functions functions = new Functions();
        String mcpServerUrl = getPropertyString("sseUrl");
        String transportType = getPropertyString("transportType");
        Duration timeout = resolveTimeout(getPropertyString("serverTimeout"));

        try {
            McpClient mcpClient = acquireClient(mcpServerUrl, timeout, transportType);
            List<ToolSpecification> tools;
            // On any failure the pooled client for this URL is removed and closed. Only a 404
            // session error leads to one rebuild and retry; a second failure, or any other error,
            // reaches the outer catch.
            try {
                tools = mcpClient.listTools();
            } catch (Exception e) {
                invalidateClient(mcpServerUrl);
                if (isSessionNotFound(e)) {
                    mcpClient = acquireClient(mcpServerUrl, timeout, transportType);
                    tools = mcpClient.listTools();
                } else {
                    throw e;
                }
            }

            debug(properties, getClassName(), tools.size() + " tool(s) found");

            for (ToolSpecification tool : tools) {
                debug(properties, getClassName(), "tool.name: " + tool.getName());

                Function func = new Function(
                    tool.getName(),
                    tool.getDescription(),
                    false);

                // The required flag of each parameter comes from whether its name appears in the
                // tool's required list.
                for (Map.Entry<String, ToolSpecification.ParameterSpec> entry : tool.getParameters().entrySet()) {
                    ToolSpecification.ParameterSpec param = entry.getValue();
                    func.addParameter(
                        entry.getKey(),
                        mapMcpType(param.getType()),
                        param.getDescription(),
                        tool.getRequired().contains(entry.getKey()));
                }

                functions.add(func);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets the functions added so far,
            // which is an empty set if listing failed.
            LogUtil.error(getClassName(), e, "error listing functions");
        }

        return functions;
    }

    @Override
    public String getInfoTemplate() {
        String namelabel = AppPluginUtil.getMessage("mcp.server.name", getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("mcp.server.desc", getClassName(), "agent/messages/agentPlugins");

        // The ${properties.name} and ${properties.description} placeholders are left literal in
        // the returned string; only the two labels are resolved here.
        return "<div>" +
                "<dl>" +
                "<dt>" + namelabel + "</dt>" +
                "<dd>${properties.name}</dd>" +
                "<dt>" + desclabel + "</dt>" +
                "<dd>${properties.description}</dd>" +
                "</dl>" +
                "</div>";
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        debug(properties, getClassName(), "McpClientAgentTool.execute");
        debug(properties, getClassName(), "call.name: " + call.getName());
        debug(properties, getClassName(), "call.arguments: " + call.getArguments());

        String mcpServerUrl = getPropertyString("sseUrl");
        String transportType = getPropertyString("transportType");
        Duration timeout = resolveTimeout(getPropertyString("serverTimeout"));

        try {
            McpClient mcpClient = acquireClient(mcpServerUrl, timeout, transportType);

            // Convert JSONObject arguments to Map<String, Object>
            JSONObject argsJson = call.getArguments();

            // Use ObjectMapper to correctly handle nested objects and arrays
            ObjectMapper mapper = new ObjectMapper();
            // Going through Jackson turns nested JSON objects and arrays into Maps and Lists
            // rather than org.json types, so the MCP client gets plain Java values.
            Map<String, Object> arguments = mapper.readValue(argsJson.toString(), new TypeReference<Map<String, Object>>() {});

            String response;
            // This is the same drop-and-retry-on-404 pattern as in getFunctions; the arguments map
            // is reused unchanged for the retry.
            try {
                response = mcpClient.executeTool(call.getName(), arguments);
            } catch (Exception e) {
                invalidateClient(mcpServerUrl);
                if (isSessionNotFound(e)) {
                    mcpClient = acquireClient(mcpServerUrl, timeout, transportType);
                    response = mcpClient.executeTool(call.getName(), arguments);
                } else {
                    throw e;
                }
            }
            // A null tool result becomes "No result", so the agent always receives a non-null
            // string.
            return response != null ? response : "No result";
        } catch (McpException e) {
            LogUtil.error(getClassName(), e, "MCP error executing tool");
            throw new AgentException("Error: " + e.getMessage());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "error executing tool");
            throw new AgentException("Error: " + e.getMessage());
        }
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // When authorization fails, this method returns without writing anything itself.
        if (!AuthenticationUtils.isAuthorized(request, response)) {
            return;
        }

        String action = request.getParameter("action");
        if ("testConnection".equals(action)) {
            String message = "";
            boolean status = false;

            try {
                String mcpServerUrl = request.getParameter("sseUrl");
                String transportType = request.getParameter("transportType");
                // The test uses its own short-lived client with a fixed timeout of 60, built from
                // request parameters rather than saved properties. It is closed by
                // try-with-resources and never enters MCP_CLIENTS or LAST_USED.
                try (McpClient mcpClient = new org.prinevik.ai.agent.mcp.McpClientBuilder()
                        .sseUrl(mcpServerUrl)
                        .transportType(transportType)
                        .timeout(60)
                        .build()) {
                    List<ToolSpecification> tools = mcpClient.listTools();

                    StringBuilder msg = new StringBuilder();
                    msg.append(tools.size()).append(" tool(s) found");
                    for (ToolSpecification tool : tools) {
                        msg.append("\n - ").append(tool.getName());
                    }
                    message = msg.toString();
                }
                // Set only after the tools were listed and the client closed without throwing; any
                // failure leaves it false and puts the error text in message.
                status = true;
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "error testing connection");
                message = "Failed to connect to MCP server: " + e.getMessage();
            }

            try {
                JSONObject jsonObject = new JSONObject();
                // On a new object, accumulate stores the single value just as put would.
                jsonObject.accumulate("message", message);
                jsonObject.put("status", status);
                jsonObject.write(response.getWriter());
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "error writing JSON response");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error writing response");
            }
        } else {
            // Any action other than testConnection gets 204 with an empty body.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    private McpClient acquireClient(String sseUrl, Duration timeout, String transportType) throws McpException {
        // The timestamp is refreshed on every call, including reuse of a cached client, which is
        // what keeps active clients out of the sweep.
        LAST_USED.put(sseUrl, Instant.now().getEpochSecond());
        McpClient client = MCP_CLIENTS.get(sseUrl);
        if (client != null) return client;
        // Locking on the map monitor means only one client is built per URL. initialize runs
        // before put, so other threads never see an uninitialized client, and if build or
        // initialize throws, nothing is cached.
        synchronized (MCP_CLIENTS) {
            client = MCP_CLIENTS.get(sseUrl);
            if (client != null) return client;
            LogUtil.info(getClassName(), "Creating new MCP client for " + sseUrl);
            client = new McpClientBuilder()
                .sseUrl(sseUrl)
                .transportType(transportType)
                .timeout(timeout)
                .build();
            client.initialize();
            MCP_CLIENTS.put(sseUrl, client);
            return client;
        }
    }

    private boolean isSessionNotFound(Exception e) {
        // Only the exception itself and its direct cause are checked for status 404; deeper causes
        // are not examined.
        if (e instanceof org.prinevik.ai.agent.mcp.McpException && 
            ((org.prinevik.ai.agent.mcp.McpException) e).getHttpStatusCode() == 404) {
            return true;
        }
        Throwable cause = e.getCause();
        return (cause instanceof org.prinevik.ai.agent.mcp.McpException && 
                ((org.prinevik.ai.agent.mcp.McpException) cause).getHttpStatusCode() == 404);
    }

    private void invalidateClient(String sseUrl) {
        // The client is removed from the map before closing, so concurrent callers fetch or build
        // a new one instead of the closed one; errors from close are ignored.
        McpClient dead = MCP_CLIENTS.remove(sseUrl);
        LAST_USED.remove(sseUrl);
        if (dead != null) {
            LogUtil.warn(getClassName(), "Invalidated MCP client for " + sseUrl);
            try { dead.close(); } catch (Exception ignored) {}
        }
    }

    private static void sweepStaleClients() {
        // For example, with now = 10000 s, staleBefore = 10000 - 1800 = 8200, and any client last
        // used before 8200 is evicted.
        long staleBefore = Instant.now().getEpochSecond() - (STALE_THRESHOLD_MINUTES * 60);
        // ConcurrentHashMap key views are weakly consistent, so removing entries during the loop
        // raises no ConcurrentModificationException.
        for (String sseUrl : MCP_CLIENTS.keySet()) {
            Long lastUsed = LAST_USED.get(sseUrl);
            // A client with no timestamp is treated as stale. The remove result is rechecked
            // because another thread may already have taken it out.
            if (lastUsed == null || lastUsed < staleBefore) {
                McpClient dead = MCP_CLIENTS.remove(sseUrl);
                LAST_USED.remove(sseUrl);
                if (dead != null) {
                    LogUtil.info(McpClientAgentTool.class.getName(), "Evicting stale MCP client for " + sseUrl);
                    try { dead.close(); } catch (Exception ignored) {}
                }
            }
        }
    }

    public static void shutdown() {
        // The scheduler is stopped first, so no sweep runs while the pool is being emptied;
        // shutdownNow also interrupts a sweep in progress.
        synchronized (McpClientAgentTool.class) {
            if (cleanupScheduler != null) {
                cleanupScheduler.shutdownNow();
                cleanupScheduler = null;
            }
        }
        // Every pooled client is removed and closed, ignoring close errors, and all timestamps are
        // cleared. Because acquireClient's fast path takes no lock, a client created concurrently
        // can still appear afterwards.
        synchronized (MCP_CLIENTS) {
            for (String key : MCP_CLIENTS.keySet()) {
                McpClient client = MCP_CLIENTS.remove(key);
                if (client != null) {
                    try { client.close(); } catch (Exception ignored) {}
                }
            }
            LAST_USED.clear();
        }
    }

    /**
     * Maps MCP type to Prinevik ParameterType.
     */
    private Function.ParameterType mapMcpType(String mcpType) {
        if (mcpType == null) {
            return Function.ParameterType.STRING;
        }
        // The match is case-insensitive, so "Integer" maps to INTEGER. "array" and any
        // unrecognized type fall through to STRING.
        switch (mcpType.toLowerCase()) {
            case "integer":
                return Function.ParameterType.INTEGER;
            case "number":
                return Function.ParameterType.NUMBER;
            case "boolean":
                return Function.ParameterType.BOOLEAN;
            case "object":
                return Function.ParameterType.OBJECT;
            case "string":
            default:
                return Function.ParameterType.STRING;
        }
    }

    /**
     * Resolves the server timeout in seconds to a {@link Duration}, falling back
     * to the default of 60 seconds when the property is missing or non-numeric.
     */
    private Duration resolveTimeout(String serverTimeoutStr) {
        // The string is trimmed before parsing, so " 120 " gives 120 seconds. Non-integers such as
        // "1.5" or "abc" give the 60-second default, and a parsed value like "-5" is used as-is.
        if (serverTimeoutStr != null && !serverTimeoutStr.trim().isEmpty()) {
            try {
                return Duration.ofSeconds(Integer.parseInt(serverTimeoutStr.trim()));
            } catch (NumberFormatException e) {
                // fall through to default
            }
        }
        return Duration.ofSeconds(60);
    }

    /**
     * Logs the message when the "debugMode" property is set to "yes".
     * @param properties
     * @param className
     * @param message
     */
    private void debug(Map properties, String className, String message) {
        // The value's toString must equal "yes" exactly, so "Yes" or "true" do not enable logging.
        if (properties.get("debugMode") != null && "yes".equals(properties.get("debugMode").toString())) {
            LogUtil.info(className, message);
        }
    }
}
