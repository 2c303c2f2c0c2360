/*
 * Answers an agent's documentation search by returning the matching sections of a documentation
 * text held in the tool's properties. getFunctions exposes one function, with a required "query"
 * argument, under the configured name. execute splits the text into sections at a configured
 * heading marker and keeps those that contain the query, ignoring case. The remaining overrides
 * supply labels, version, icon and property options from plugin resources.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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

/**
 * Provides agents with access to documentation text stored in tool properties.
 *
 * The sectionDelimiter (default: "## ") splits docs into searchable sections.
 * The agent calls the configured function with a "query" parameter to find
 * relevant sections.
 */
public class DocumentationAgentTool extends AgentToolAbstract {

    @Override
    public String getName() {
        return "DocumentationAgentTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version",
                AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(),
                "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(),
                "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(),
                "/agent/properties/" + getName() + ".json", null, false,
                "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-book\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl>"
                + "<dt>Function</dt><dd>${properties.name}</dd>"
                + "<dt>Description</dt><dd>${properties.description}</dd>"
                + "</dl></div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        String funcName = getPropertyString("name");
        String funcDesc = getPropertyString("description");

        // A blank or missing name returns an empty set, so the agent sees no callable function; a
        // missing description falls back to a generic one.
        if (funcName == null || funcName.trim().isEmpty()) {
            return functions;
        }

        Function func = new Function(funcName.trim(),
                funcDesc != null ? funcDesc : "Search documentation");
        func.addParameter("query", Function.ParameterType.STRING,
                "Keyword or phrase to search for in the documentation", true);
        functions.add(func);

        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call)
            throws AgentException {
        // Missing arguments and a missing or blank query both end up empty and raise an
        // AgentException rather than returning text.
        String query = call.getArguments() != null
                ? call.getArguments().optString("query", "").trim()
                : "";

        if (query.isEmpty()) {
            throw new AgentException("query parameter is required");
        }

        String docs = getPropertyString("documentation");
        if (docs == null || docs.trim().isEmpty()) {
            return "No documentation available.";
        }

        // Split documentation by section delimiter
        String rawDelimiter = getPropertyString("sectionDelimiter");
        // An absent or blank delimiter falls back to the default; a configured one is trimmed, so
        // surrounding whitespace is not part of the marker.
        String delimiter = (rawDelimiter != null && !rawDelimiter.trim().isEmpty())
                ? rawDelimiter.trim() : "## ";

        // Split while keeping the delimiter at the start of each section
        String[] sections = docs.split("(?=\\n" + Pattern.quote(delimiter) + ")");

        String lowerQuery = query.toLowerCase();
        List<String> matches = new ArrayList<>();

        // Case-insensitive substring test, kept in document order; trimming drops the leading
        // newline left by the split, so a match on "setup" returns "## Setup\nrun".
        for (String section : sections) {
            if (section.toLowerCase().contains(lowerQuery)) {
                matches.add(section.trim());
            }
        }

        if (matches.isEmpty()) {
            return "No documentation found matching: " + query;
        }

        // Several matches are joined with a horizontal-rule separator; a single match is returned
        // unchanged.
        return String.join("\n\n---\n\n", matches);
    }
}
