/*
 * Maps an agent-structure reply onto public nested fields that mirror its JSON keys: data holds a
 * parsed workflow with name, description, inputs, an LLM name, prompts and tasks, and each task
 * carries its own prompts, tools and enhancers. parseResponse fills these typed fields with
 * Jackson and also keeps the data object as org.json JSON for later steps.
 */
package org.prinevik.ai.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.prinevik.ai.designer.dto.BaseReponse;
import org.json.JSONObject;

public class AgentStructureResponse extends BaseReponse<AgentStructureResponse> {
    public AgentStructureData data;

    public static class AgentStructureData {
        public ProposedWorkflowParsed proposed_workflow_parsed;
    }

    public static class ProposedWorkflowParsed {
        public String name;
        public String description;
        public List<WorkflowInput> inputs;
        public String llm;
        public List<LLMPrompt> prompt;
        public List<WorkflowTask> tasks;
    }

    public static class WorkflowInput {
        public String name;
        public String label;
        public String description;
    }

    public static class LLMPrompt {
        public String type;
        public String backstory;
        public String role;
        public String prompt;
    }

    public static class WorkflowTask {
        public String label;
        public List<TaskPrompt> prompt;
        public List<Tool> tool;
        public List<Enhancer> enhancer;
    }

    public static class TaskPrompt {
        public String type;
        public String prompt;
    }

    public static class Tool {
        public String type;
    }

    public static class Enhancer {
        public String type;
    }

    @Override
    public AgentStructureResponse parseResponse(String response, ObjectMapper mapper) throws IOException {
        // readValue runs first, so malformed JSON fails here with Jackson's exception before the
        // data check is reached; the reply is then parsed a second time as a tree.
        AgentStructureResponse obj = mapper.readValue(response, AgentStructureResponse.class);

        // The raw "data" JSON is kept because the final pipeline step sends its
        // "proposed_workflow_parsed" object on as it is. A reply without a "data" object fails
        // with an IOException that carries the reply.
        JsonNode dataNode = mapper.readTree(response).get("data");
        if (dataNode == null || !dataNode.isObject()) {
            throw new IOException("Reply without a data object: " + response);
        }
        // Serialising the Jackson node and reparsing it gives an org.json object with the same
        // content the typed fields were filled from.
        obj.setDataJson(new JSONObject(dataNode.toString()));
        return obj;
    }
}
