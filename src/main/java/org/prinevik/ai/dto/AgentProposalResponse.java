/*
 * Maps an agent-proposal reply onto a typed object whose data holds the workflow document as a
 * list of strings, parsed entirely by the given Jackson mapper.
 */
package org.prinevik.ai.dto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.prinevik.ai.designer.dto.BaseReponse;

public class AgentProposalResponse extends BaseReponse<AgentProposalResponse> {
    public AgentProposalData data;

    public static class AgentProposalData {
        public List<String> workflow_document;
    }

    @Override
    public AgentProposalResponse parseResponse(String response, ObjectMapper mapper) throws IOException {
        return mapper.readValue(response, AgentProposalResponse.class);
    }
}
