package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentGuardAbstract;
import org.prinevik.ai.agent.model.GuardResult;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

/**
 * Agent guard that delegates filtering to an external HTTP webhook endpoint.
 *
 * <p>The webhook is called for both input (user + system messages concatenated)
 * and output (assistant response) with the following JSON body:</p>
 * <pre>
 * {
 *   "content":   "&lt;text to evaluate&gt;",
 *   "direction": "input" | "output",
 *   "runId":     "&lt;agent run id&gt;"
 * }
 * </pre>
 * <p>Expected response:</p>
 * <pre>
 * {
 *   "safe":      true | false,
 *   "reason":    "&lt;optional reason text&gt;",
 *   "sanitized": "&lt;safe replacement text when safe=false&gt;"
 * }
 * </pre>
 * <p>A non-200 HTTP status is treated as a violation. If the call itself
 * fails or the response cannot be parsed, the guard fails open (passes the
 * content through) and logs a warning.</p>
 */
public class WebhookAgentGuard extends AgentGuardAbstract {

    @Override
    public String getName() {
        return "WebhookAgentGuard";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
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
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-plug\"></i>";
    }

    // ── Filtering callbacks ───────────────────────────────────────────────────

    @Override
    public GuardResult filterInput(Messages messages, LLMConfig config) throws AgentException {
        // Collect user + system message content for evaluation
        List<Integer> indexes = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            Message msg = messages.get(i);
            Object content = msg.opt("content");
            String role = msg.optString("role");
            if ((Message.Role.USER.toString().equals(role) || Message.Role.SYSTEM.toString().equals(role))
                    && content instanceof String && !((String) content).trim().isEmpty()) {
                indexes.add(i);
                if (sb.length() > 0) sb.append("\n");
                sb.append((String) content);
            }
        }
        if (indexes.isEmpty()) return GuardResult.pass();

        GuardResult result = callWebhook(sb.toString(), "input", config);
        if (result.getAction() == GuardResult.Action.SANITIZE) {
            applySanitized(messages, indexes, result.getSanitizedContent());
        }
        return result;
    }

    /**
     * Applies the webhook's sanitized text back across the filtered user and
     * system messages. Messages whose original content still appears in the
     * sanitized text are kept unchanged and their content is removed from the
     * remainder. Of the messages that were altered, the first one receives the
     * leftover sanitized text (if any) and the others are removed.
     */
    private void applySanitized(Messages messages, List<Integer> indexes, String sanitized) {
        String remainder = (sanitized == null) ? "" : sanitized;
        List<Integer> changed = new ArrayList<>();
        for (int idx : indexes) {
            String content = messages.get(idx).getString("content");
            if (!content.isEmpty() && remainder.contains(content)) {
                remainder = remainder.replace(content, "");
            } else {
                // Content was altered by the webhook
                changed.add(idx);
            }
        }
        remainder = remainder.trim();

        // Iterate backwards so removals do not shift the pending indexes
        for (int c = changed.size() - 1; c >= 0; c--) {
            int idx = changed.get(c);
            if (c == 0 && !remainder.isEmpty()) {
                messages.get(idx).put("content", remainder);
            } else {
                messages.remove(idx);
            }
        }
    }

    @Override
    public GuardResult filterOutput(Response response, LLMConfig config) throws AgentException {
        String text = response.getContent();
        if (text == null || text.isEmpty()) return GuardResult.pass();

        GuardResult result = callWebhook(text, "output", config);
        if (result.getAction() == GuardResult.Action.SANITIZE) {
            response.setContent(result.getSanitizedContent());
        }
        return result;
    }

    // ── Webhook call ──────────────────────────────────────────────────────────

    private GuardResult callWebhook(String content, String direction, LLMConfig config) {
        String url = getPropertyString("webhookUrl");
        if (url == null || url.trim().isEmpty()) {
            LogUtil.warn(getClassName(), "No webhook URL configured — skipping webhook guard.");
            return GuardResult.pass();
        }

        JSONObject payload = new JSONObject();
        payload.put("content", content);
        payload.put("direction", direction);
        payload.put("runId", config.getRunId() != null ? config.getRunId() : "");

        String apiKey = getPropertyString("apiKey");
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url.trim());
            // The run's connect and socket timeouts bound the call, so a webhook that never answers
            // fails open like any other failed call.
            post.setConfig(RequestConfig.custom()
                    .setConnectTimeout(config.getLlmConnectTimeoutSeconds() * 1000)
                    .setSocketTimeout(config.getLlmSocketTimeoutSeconds() * 1000).build());
            post.setHeader("Content-Type", "application/json");
            if (apiKey != null && !apiKey.isEmpty()) {
                post.setHeader("Authorization", "Bearer " + apiKey);
            }
            post.setEntity(new StringEntity(payload.toString(), "UTF-8"));

            try (CloseableHttpResponse httpResponse = client.execute(post)) {
                int status = httpResponse.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                if (status != 200) {
                    String reason = "Webhook guard returned HTTP " + status + ": " + body;
                    LogUtil.warn(getClassName(), reason);
                    return resolveViolation("[Content blocked by external guard]", reason);
                }

                JSONObject result = new JSONObject(body);
                boolean safe = result.optBoolean("safe", true);
                if (!safe) {
                    String reason = "Webhook guard flagged content: " + result.optString("reason", "no reason provided");
                    LogUtil.warn(getClassName(), reason);
                    String sanitized = result.optString("sanitized", "[Content removed by guard]");
                    return resolveViolation(sanitized, reason);
                }
            }
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "Webhook guard call failed — failing open: " + e.getMessage());
        }

        return GuardResult.pass();
    }
}
