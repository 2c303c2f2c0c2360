/*
 * Callback that acts on a parsed JSON body and parameters, writing its result to the servlet
 * response.
 */
package org.prinevik.ai.assistant.model;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@FunctionalInterface
public interface ActionConsumer {
    void accept(HttpServletResponse response, JSONObject json, Map<String, String> params) throws Exception;
}
