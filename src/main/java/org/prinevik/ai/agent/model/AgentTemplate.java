/*
 * Defines the fixed set of agent templates offered as options, each one pairing a display label, a
 * value key and a description. AGENT_TEMPLATE_OPTIONS is built once in the static block with
 * List.of, so the list cannot be changed in size. Its elements are still shared, mutable
 * instances, so calling a setter on one changes it for every reader.
 */
package org.prinevik.ai.agent.model;

import java.util.List;

public class AgentTemplate {
    public static final List<AgentTemplate> AGENT_TEMPLATE_OPTIONS;
    private String label;
    private String value;
    private String description;

    public AgentTemplate(String label, String value, String description) {
        this.label = label;
        this.value = value;
        this.description = description;
    }
    
    static {
        // List.of keeps this order and rejects null elements. Each text block closes on its own
        // content line, so its description is a single line with the indentation stripped and no
        // leading or trailing newline. The Blank entry has an empty description.
        AGENT_TEMPLATE_OPTIONS = List.of(
            new AgentTemplate("Blank", "defaultDefinition", ""),
            
            new AgentTemplate("Research & Tech Writer",
                "researchWriterAgentDefinition",
                """
                An AI Agent template designed to research and generate in-depth, well-structured articles on technical and business topics, providing insights, analysis, and future trends."""),
            
            new AgentTemplate("Document Compliance Checker",
                "documentComplianceCheckerDefinition",
                """
                An AI Agent template designed to analyze documents against company policies and compliance rules, highlighting issues and ensuring regulatory adherence."""),
            
            new AgentTemplate("Claim Processing",
                "claimProcessingDefinition",
                """
                An AI Agent template specialized in reviewing claim request documents, checking for completeness, compliance, and accuracy, and recommending whether to approve, reject, or request more information."""),
            
            new AgentTemplate("FAQ Assistant",
                "faqAssistantDefinition", "An AI Agent template that retrieves precise answers from a provided FAQ knowledge base. If the FAQ does not contain the answer, it can optionally perform a web search to provide additional information.")
        );
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
