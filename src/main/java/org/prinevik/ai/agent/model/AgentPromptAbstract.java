package org.prinevik.ai.agent.model;

import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class AgentPromptAbstract extends ExtDefaultPlugin implements AgentPrompt {

    /**
     * HTML template displayed in the AgentBuilder UI for this plugin.
     */
    public abstract String getInfoTemplate();

    /** Converts the info template into the JSON structure the AgentBuilder expects. */
    @Override
    public String getBuilderJavaScriptTemplate() {
        return "{\"html\" : \"" + StringUtil.escapeString(getInfoTemplate(), "javascript") + "\"}";
    }

    /**
     * Traced execution. Records the messages length before generate() and passes the entries appended after that index
     * to the "Prompt" trace node as its response, or null when nothing was appended.
     *
     * @throws AgentException if message injection or retrieval fails
     */
    @Override
    public final void generateWithTrace(AgentLLM llm, LLMConfig config,
            Messages messages) throws AgentException {
        // No request is recorded for prompts; only the appended messages appear as the response.
        AgentTrace.trace("Prompt", this, config, null,
                () -> {
                    // Only entries past this length count as new. For example, 3 messages before
                    // and 5 after traces indices 3 and 4.
                    int before = (messages != null) ? messages.length() : 0;
                    this.generate(llm, config, messages);
                    Messages delta = new Messages();
                    if (messages != null) {
                        // Edits to existing entries, or a shrunken list, are not captured; a
                        // shrunken list gives an empty delta.
                        for (int i = before; i < messages.length(); i++) {
                            delta.add(messages.get(i));
                        }
                    }
                    // Null rather than an empty Messages when generate() appended nothing.
                    return delta.length() > 0 ? delta : null;
                });
    }
}
