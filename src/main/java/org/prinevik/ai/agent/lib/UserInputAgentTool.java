/*
 * Offers the LLM one interactive function whose parameters, UI descriptor and result text all
 * follow the configured mode: ask_question, confirmation, action_choice or get_permission, with
 * ask_question used when the mode is unset. getFunctions declares the arguments the LLM supplies,
 * getInteractionUI turns those arguments into a JSON question form, and processUserInput converts
 * the submitted form back into the text returned to the LLM. getTimeoutSeconds and
 * getDefaultResponse supply the wait limit and the fallback answer; in get_permission mode that
 * fallback is the "__timeout__" marker, which processUserInput maps to a denial. Each method reads
 * the mode again through mode(), so they agree only while the property stays the same between
 * calls.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentInteractiveToolAbstract;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserInputAgentTool extends AgentInteractiveToolAbstract {

    /**
     * Mode values are compared exactly against the mode property; an unrecognised mode matches
     * none of them, so getFunctions returns an empty set and getInteractionUI yields only {type:
     * "question"}.
     */
    private static final String MODE_ASK_QUESTION  = "ask_question";
    private static final String MODE_CONFIRMATION  = "confirmation";
    private static final String MODE_ACTION_CHOICE = "action_choice";
    private static final String MODE_GET_PERMISSION = "get_permission";

    @Override
    public String getName() {
        return "UserInputAgentTool";
    }

    @Override
    public String getVersion() {
        // The version comes from the shared agentBuilder.version key, looked up with AgentBuilder
        // as the owning class.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        // Message keys are derived from getName(), e.g. "UserInputAgentTool.label" and
        // "UserInputAgentTool.desc".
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
        return "<i class=\"fas fa-comments\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div>"
                + "<dl>"
                + "<dt>Mode</dt><dd>${properties.mode}</dd>"
                + "<dt>Function Name</dt><dd>${properties.name}</dd>"
                + "<dt>Description</dt><dd>${properties.description}</dd>"
                + "</dl>"
                + "</div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        // Each branch declares exactly the arguments that getInteractionUI later reads for the
        // same mode, under the configured function name.
        String mode = mode();

        if (MODE_ASK_QUESTION.equals(mode)) {
            Function func = new Function(getPropertyString("name"), getPropertyString("description"));
            func.addParameter("question", Function.ParameterType.STRING, "The question to ask the user", true);
            functions.add(func);

        } else if (MODE_CONFIRMATION.equals(mode)) {
            Function func = new Function(getPropertyString("name"), getPropertyString("description"));
            func.addParameter("message", Function.ParameterType.STRING, "The confirmation message to show the user", true);
            functions.add(func);

        } else if (MODE_ACTION_CHOICE.equals(mode)) {
            Function func = new Function(getPropertyString("name"), getPropertyString("description"));
            func.addParameter("message", Function.ParameterType.STRING, "The message/question to display above the action buttons", true);
            // The options arrive as one string that getInteractionUI splits on commas, so a label
            // cannot itself contain a comma.
            func.addParameter("options", Function.ParameterType.STRING, "Comma-separated list of action button labels for the user to choose from", true);
            functions.add(func);

        } else if (MODE_GET_PERMISSION.equals(mode)) {
            Function func = new Function(getPropertyString("name"), getPropertyString("description"));
            func.addParameter("action", Function.ParameterType.STRING, "A short description of the action the agent wants to perform", true);
            // Both arguments are required; getInteractionUI still has a default action text and
            // leaves out the reason line when reason is empty.
            func.addParameter("reason", Function.ParameterType.STRING, "The reason why the agent needs to perform this action", true);
            functions.add(func);
        }

        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // Adds no behaviour of its own; the interactive flow is handled by the superclass.
        return super.execute(llm, config, call);
    }

    /**
     * Returns a JSON interaction UI descriptor based on the configured mode.
     * Uses {@code {type: "question", message: String, options?: String[]}} with
     * optional {@code textField} for the ask_question mode.
     */
    @Override
    public String getInteractionUI(ToolExecution call) {
        String mode = mode();
        JSONObject ui = new JSONObject();
        // Every mode produces type "question"; the modes differ only in the message, the options
        // array and the optional textField.
        ui.put("type", "question");

        if (MODE_ASK_QUESTION.equals(mode)) {
            // When the LLM omits question, the configured defaultQuestion is shown instead.
            String question = call.getArguments().optString("question",
                    getPropertyString("defaultQuestion"));
            ui.put("message", question);
            JSONObject textField = new JSONObject();
            textField.put("placeholder", "Type your answer...");
            // The field is named "text" because processUserInput reads the answer from that key in
            // ask_question mode.
            textField.put("name", "text");
            ui.put("textField", textField);

        } else if (MODE_CONFIRMATION.equals(mode)) {
            String message = call.getArguments().optString("message", "Please confirm");
            String confirmLabel = getPropertyString("confirmLabel");
            // Blank or missing label properties fall back to Yes and No; whichever label is
            // clicked is returned as written by processUserInput.
            if (confirmLabel == null || confirmLabel.isEmpty()) confirmLabel = "Yes";
            String denyLabel = getPropertyString("denyLabel");
            if (denyLabel == null || denyLabel.isEmpty()) denyLabel = "No";
            ui.put("message", message);
            JSONArray options = new JSONArray();
            options.put(confirmLabel);
            options.put(denyLabel);
            ui.put("options", options);

        } else if (MODE_ACTION_CHOICE.equals(mode)) {
            String message = call.getArguments().optString("message", "Please choose an action");
            String optionsRaw = call.getArguments().optString("options", "");
            ui.put("message", message);
            JSONArray options = new JSONArray();
            // Splitting and trimming drop empty entries, e.g. "Retry, ,Cancel," gives
            // ["Retry","Cancel"]; an absent options argument gives an empty array.
            for (String label : optionsRaw.split(",")) {
                label = label.trim();
                if (!label.isEmpty()) options.put(label);
            }
            ui.put("options", options);

        } else if (MODE_GET_PERMISSION.equals(mode)) {
            String action = call.getArguments().optString("action", "perform an action");
            String reason = call.getArguments().optString("reason", "");
            // The message is HTML, so the LLM-supplied action and reason are escaped while the
            // surrounding tags stay as markup; an empty reason leaves out its line.
            String message = "<strong>Permission Request</strong>"
                    + "<br><em>Action:</em> " + escapeHtml(action)
                    + (reason.isEmpty() ? "" : "<br><em>Reason:</em> " + escapeHtml(reason));
            ui.put("message", message);
            JSONArray options = new JSONArray();
            // These labels must stay as written, because processUserInput grants permission only
            // on an option matching "Allow".
            options.put("Allow");
            options.put("Deny");
            ui.put("options", options);
        }
        
        return ui.toString();
    }

    /**
     * Translates the form submission into a result string.
     * <ul>
     *   <li>ask_question: returns the text answer</li>
     *   <li>get_permission: returns an explicit allow/deny instruction</li>
     *   <li>other modes: returns the chosen option label</li>
     * </ul>
     */
    @Override
    public String processUserInput(JSONObject formData, ToolExecution call) {
        String mode = mode();

        if (MODE_ASK_QUESTION.equals(mode)) {
            // An absent text field gives an empty answer rather than null.
            return formData.optString("text", "");

        } else if (MODE_GET_PERMISSION.equals(mode)) {
            // The clicked option takes precedence, with the text field as a fallback when no
            // option was sent.
            String option = formData.optString("option", formData.optString("text", ""));
            // Only a case-insensitive "Allow" grants permission; any other value, including an
            // empty submission, ends in a denial.
            if ("Allow".equalsIgnoreCase(option)) {
                return "Allowed: proceed with the action.";
            } else if ("__timeout__".equals(option)) {
                return "Denied (auto): permission request timed out — the user did not respond. Do not proceed.";
            } else {
                return "Denied: do not proceed with the action.";
            }

        } else {
            // Confirmation and action_choice return the chosen label itself, e.g. "Yes" or
            // "Retry", and the LLM interprets it.
            return formData.optString("option", formData.optString("text", ""));
        }
    }

    @Override
    protected int getTimeoutSeconds() {
        try {
            String val = getPropertyString("timeout");
            // A blank timeout means 300 seconds; text such as "5m" also yields 300 through the
            // catch, while zero or negative numbers are returned as parsed.
            if (val == null || val.isEmpty()) return 300;
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return 300;
        }
    }

    /**
     * For get_permission mode the default is always denial to fail safely.
     * For other modes the configured defaultResponse is used (may be null).
     */
    @Override
    protected String getDefaultResponse() {
        if (MODE_GET_PERMISSION.equals(mode())) {
            return "__timeout__";
        }
        String val = getPropertyString("defaultResponse");
        // An empty defaultResponse is turned into null, the same as an unset one.
        return (val != null && !val.isEmpty()) ? val : null;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private String mode() {
        String mode = getPropertyString("mode");
        // An empty or absent mode falls back to ask_question, so an unconfigured instance still
        // declares a question function.
        return (mode != null && !mode.isEmpty()) ? mode : MODE_ASK_QUESTION;
    }

    private static String escapeHtml(String s) {
        // & is replaced first so that entities added by the later replacements are not escaped
        // again, e.g. "<b>" becomes "&lt;b&gt;" rather than "&amp;lt;b&amp;gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
