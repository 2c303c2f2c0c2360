package org.prinevik.ai.dto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.prinevik.ai.designer.dto.BaseReponse;
import org.json.JSONObject;

public class AgentPrinevikResponse extends BaseReponse<AgentPrinevikResponse> {
    public PrinevikAgentData data;

    public static class PrinevikAgentData {
        public String agent_structure;
    }

    @Override
    public AgentPrinevikResponse parseResponse(String response, ObjectMapper mapper) throws IOException {
        AgentPrinevikResponse obj = mapper.readValue(response, AgentPrinevikResponse.class);

        // Keeps the raw "data" object as JSON as well; a response with no "data" key makes this
        // throw a NullPointerException.
        obj.setDataJson(new JSONObject(mapper.readTree(response).get("data").toString()));
        return obj;
    }
}
