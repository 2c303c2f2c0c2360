/*
 * Sets up the LLM service and helper that workflow subclasses use, and leaves the work itself to
 * driver. The constructor loads the workflow config singleton and builds the active LLM config in
 * log-safe mode. It tags the service with the current user, a session id and the designer's label,
 * class name and version, and only then wraps the service in the helper, so both getters return
 * ready objects once construction finishes.
 */
package org.prinevik.ai.designer.service;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.llm.LLMConfigFactory;
import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.ai.config.llm.LLMServiceFactory;
import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.config.WorkflowConfig;
import org.prinevik.ai.designer.service.AppDesigner.LLMWorkflowHelper;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.util.WorkflowUtil;

public abstract class WorkflowManagerAbstract {
    protected static final String TAG = WorkflowManagerAbstract.class.getName();
    protected LLMService llmService;
    protected LLMWorkflowHelper helper;
    protected WorkflowConfig config;
    /**
     * Field initializers run before the constructor body, so this object is ready when the
     * metadata call reads it.
     */
    AiDesigner aiDesignerObject=new AiDesigner();

    public WorkflowManagerAbstract() throws Exception {
        this.config = WorkflowConfig.getInstance();

        // Initialize LLM Service
        LLMConfig llmConfig = LLMConfigFactory.createByServiceOrActive(null);
        llmConfig.setLogSafeMode(true);
        String currentUsername = WorkflowUtil.getCurrentUsername();
        HttpServletRequest req = WorkflowUtil.getHttpServletRequest();
        String sessionId;
        if(req!=null)  {
            sessionId = req.getSession().getId();
        }
        else {
            // Outside a servlet request, a random UUID becomes the session id, so each such
            // instance gets a distinct one.
            String tmpSessionId = UUID.randomUUID().toString();
            sessionId = tmpSessionId;
        }
        try {
            llmService = LLMServiceFactory.create(llmConfig);
        } catch (Exception e) {
            // Factory failures are rethrown unchecked, with the original exception kept as the
            // cause.
            throw new RuntimeException(e);
        }
        llmService.setExecutionMetadata(currentUsername, sessionId,  aiDesignerObject.getLabel(), aiDesignerObject.getClassName(), aiDesignerObject.getVersion());
        helper = new LLMWorkflowHelper(llmService);
        LogUtil.info(TAG, "Initialized WorkflowManager with model: " + llmConfig);
    }
    public LLMService getModelObject() {
            return llmService;
    }
    public LLMWorkflowHelper getHelper() {
        return helper;
    }
    public abstract Object driver() throws Exception;
    }
