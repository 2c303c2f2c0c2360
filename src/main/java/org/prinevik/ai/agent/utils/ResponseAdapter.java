/*
 * Turns a Response into a Gson JsonObject: content as a plain string, toolExecutions through the
 * context, and message, fullJsonResponse and requestPayload each only when non-null, parsed and
 * embedded as JSON trees rather than quoted strings.
 */
package org.prinevik.ai.agent.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.prinevik.ai.agent.model.Response;

public class ResponseAdapter implements JsonSerializer<Response> {
    
    @Override
    public JsonElement serialize(Response response, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("content", response.getContent());
        
        if (response.getMessage() != null) {
            // The message's toString text is parsed, so it must be valid JSON or parseString
            // throws.
            jsonObject.add("message", com.google.gson.JsonParser.parseString(response.getMessage().toString()));
        }
        
        // Added even when null; Gson's context then yields JsonNull.
        jsonObject.add("toolExecutions", context.serialize(response.getToolExecutions()));
        
        if (response.getFullJsonResponse() != null) {
            jsonObject.add("fullJsonResponse",  com.google.gson.JsonParser.parseString(response.getFullJsonResponse()));
        }
        
        if (response.getRequestPayload() != null) {
            jsonObject.add("requestPayload",  com.google.gson.JsonParser.parseString(response.getRequestPayload()));
        }
        
        return jsonObject;
    }
}
