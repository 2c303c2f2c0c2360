package org.prinevik.ai.designer.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONObject;

public class AgentPrinevikResponse extends BaseReponse<AgentPrinevikResponse> {
    public PrinevikAgentData data;

    public static class PrinevikAgentData {
        public String agent_structure;
    }
    @Override
    public AgentPrinevikResponse parseResponse(String response, ObjectMapper mapper) throws IOException {
        AgentPrinevikResponse obj = mapper.readValue(response, AgentPrinevikResponse.class);
        // Keeps the raw "data" node as a JSONObject too; a response without a "data" object fails
        // with an IOException that carries the reply.
        JsonNode dataNode = mapper.readTree(response).get("data");
        if (dataNode == null || !dataNode.isObject()) {
            throw new IOException("Reply without a data object: " + response);
        }
        obj.setDataJson(new JSONObject(dataNode.toString()));
        return obj;
    }
}
