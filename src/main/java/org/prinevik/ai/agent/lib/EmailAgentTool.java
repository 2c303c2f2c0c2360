/*
 * Exposes email sending to an agent: getFunctions describes one send_email function with toEmail,
 * subject and message parameters, and execute copies a call's arguments into a fresh EmailTool and
 * runs it. Labels, descriptions and the info panel text are looked up in the
 * agent/messages/agentPlugins bundle, and the property form is read from a JSON resource whose
 * path is built from getName.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.apps.app.lib.EmailTool;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

public class EmailAgentTool extends AgentToolAbstract {
    
    @Override
    public String getName() {
        return "EmailAgentTool";
    }

    @Override
    public String getVersion() {
        // The version key is resolved against AgentBuilder rather than this class, so this tool
        // reports the same version as the agent builder.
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
    
    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins"); 
    }

    @Override
    public String getPropertyOptions() {
        // With getName returning EmailAgentTool, this reads /agent/properties/EmailAgentTool.json,
        // so changing getName changes which form is loaded.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-envelope\"></i>";
    }

    public Functions getFunctions() {
        String desclabel = AppPluginUtil.getMessage("emailTool.desc", getClassName(), "agent/messages/agentPlugins");

        Functions functions = new Functions();
        // The function name send_email is what the model calls, and it is repeated as literal text
        // in getInfoTemplate, so both places must change together.
        Function func = new Function("send_email", desclabel);

        func.addParameter("toEmail", AppPluginUtil.getMessage("emailTool.toEmail", getClassName(), "agent/messages/agentPlugins"));
        func.addParameter("subject", AppPluginUtil.getMessage("emailTool.subject", getClassName(), "agent/messages/agentPlugins"));
        func.addParameter("message", AppPluginUtil.getMessage("emailTool.message", getClassName(), "agent/messages/agentPlugins"));

        functions.add(func);
        return functions;
    }

    public String getInfoTemplate() {
        // The beanshelltool keys supply generic Name and Description headings for the info list.
        String namelabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");

        String descValue = AppPluginUtil.getMessage("emailTool.desc", getClassName(), "agent/messages/agentPlugins");

        return "<div><dl>"
                + "<dt>" + namelabel + "</dt><dd>send_email</dd>"
                + "<dt>" + desclabel + "</dt><dd>" + descValue + "</dd>"
                + "</dl></div>";
    }

    @Traceable()
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        EmailTool emailTool = new EmailTool();
        // Configured properties are copied first, so the three call arguments set below overwrite
        // any configured values with the same keys; toEmail is stored under toSpecific.
        emailTool.setProperties(getProperties());
        emailTool.setProperty("toSpecific", call.getArguments().getString("toEmail"));
        emailTool.setProperty("subject", call.getArguments().getString("subject"));
        emailTool.setProperty("message", call.getArguments().getString("message"));

        emailTool.execute(emailTool.getProperties());
        
        // The model receives this fixed text whatever EmailTool.execute does.
        return "Function executed";
    }
}
