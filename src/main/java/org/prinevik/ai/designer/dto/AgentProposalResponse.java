/*
 * Holds the proposal reply. Jackson binds the reply's data.workflow_document list of strings
 * straight into public fields, with no further processing.
 */
package org.prinevik.ai.designer.dto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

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
