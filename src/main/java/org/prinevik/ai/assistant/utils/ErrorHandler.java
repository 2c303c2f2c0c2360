/*
 * Writes JSON error responses for servlet requests. sendError sets the status, JSON content type
 * and UTF-8 encoding, then writes a body that carries the message under both "message" and
 * "error". handleException logs the exception and sends a fixed 500 message, so the exception text
 * goes only to the log.
 */
package org.prinevik.ai.assistant.utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class ErrorHandler {
    
    public static void sendError(HttpServletResponse res, int code, String message, String className) {
        try {
            res.setStatus(code);
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            
            JSONObject error = new JSONObject()
                .put("status", "ERROR")
                .put("code", code)
                .put("message", message)
                .put("error", message);
            
            // Try-with-resources closes the writer, which ends the response body; an IOException
            // from getWriter or write is logged under className instead of being rethrown.
            try (PrintWriter writer = res.getWriter()) {
                writer.write(error.toString());
            }
        } catch (IOException e) {
            LogUtil.error(className, e, "Failed to write error response");
        }
    }
    
    public static void handleException(HttpServletResponse res, Exception e, String className) {
        LogUtil.error(className, e, "Internal error");
        sendError(res, 500, "Error processing the request", className);
    }
}
