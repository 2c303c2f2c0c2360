/*
 * Mutable holder for one model call's outcome. It keeps the raw JSON text, the parsed message, its
 * text content, the request payload sent, the messages used during execution and the tool
 * executions gathered from the call.
 */
package org.prinevik.ai.agent.model;

import com.google.json.JsonSanitizer;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Class that represents the response during AI Generated Tools execution.
 *
 */
public class Response {

	private String fullJsonResponse;
	private JSONObject message;
	/**
	 * Starts as an empty list so addToolExecution works without a prior setter call;
	 * setToolExecutions replaces it, and later additions go into the supplied collection.
	 */
	private Collection<ToolExecution> toolExecutions = new ArrayList<>();
	private String content;
	private String requestPayload;
	private Messages executionMessages;

    public Response() {
    }
    
    public Response(String content) {
        this.content = content;
    }

	public Collection<ToolExecution> getToolExecutions() {
		return toolExecutions;
	}

	public void setToolExecutions(Collection<ToolExecution> toolExecutions) {
		this.toolExecutions = toolExecutions;
	}

	/**
	 * String arguments whose trimmed text begins with { or [ are replaced with JsonSanitizer
	 * output, which rewrites JSON-like text into well-formed JSON; other values stay as they are.
	 * A null execution skips this step and is still added.
	 */
	public void addToolExecution(ToolExecution toolExecution) {
		// Sanitize string arguments that look like JSON objects or arrays
		if (toolExecution != null) {
			JSONObject args = toolExecution.getArguments();
			if (args != null) {
				for (String key : args.keySet()) {
					Object val = args.opt(key);
					if (val instanceof String) {
						String str = ((String) val).trim();
						if (str.startsWith("{") || str.startsWith("[")) {
							args.put(key, JsonSanitizer.sanitize(str));
						}
					}
				}
			}
		}
		toolExecutions.add(toolExecution);
	}

	public String getFullJsonResponse() {
		return fullJsonResponse;
	}

	public void setFullJsonResponse(String fullJsonResponse) {
		this.fullJsonResponse = fullJsonResponse;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public JSONObject getMessage() {
		return message;
	}

	public void setMessage(JSONObject message) {
		this.message = message;
	}

	public String getRequestPayload() {
		return requestPayload;
	}

	public void setRequestPayload(String requestPayload) {
		this.requestPayload = requestPayload;
	}

    public Messages getExecutionMessages() {
        return executionMessages;
    }

    public void setExecutionMessages(Messages executionMessages) {
        this.executionMessages = executionMessages;
    }
    
}
