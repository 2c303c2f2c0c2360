package org.prinevik.ai.designer.dto;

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
        // Keeps the raw "data" node as a JSONObject too; a response without a "data" field throws
        // a NullPointerException here.
        obj.setDataJson(new JSONObject(mapper.readTree(response).get("data").toString()));
        return obj;
    }
}
