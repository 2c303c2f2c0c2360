/*
 * Handler contract that receives the servlet request and response along with a parsed JSON body
 * and string parameters.
 */
package org.prinevik.ai.assistant.model;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@FunctionalInterface
public interface Router {
    void handle(HttpServletRequest request, HttpServletResponse response, JSONObject json, Map<String, String> params) throws Exception;
}
