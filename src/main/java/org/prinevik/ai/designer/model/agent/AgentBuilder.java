/*
 * Describes an agent definition as a tree of plain beans. At the top sit properties with id, name,
 * description and inputs, then an agent section holding llm and prompt entries, then an ordered
 * list of tasks. Each task carries an id and a label plus prompt, tool and enhancer entries. Each
 * entry in those lists is an AgentPropertyType that pairs a class name with a properties object.
 * The classes hold data only and check nothing, so any shape or ordering rules belong to the code
 * that fills and reads them.
 */
package org.prinevik.ai.designer.model.agent;

import java.util.ArrayList;
import java.util.List;

public class AgentBuilder {
    /**
     * Starts as a fixed, fully qualified name string. setClassName can replace it with any value,
     * since nothing here checks it.
     */
    private String className = "org.prinevik.ai.agent.AgentBuilder";
    /**
     * properties and agent start null and stay null until set. toString then prints null for them,
     * and readers must check before using them.
     */
    private AgentBuilderProperties properties;
    private AgentBuilderAgentProperties agent;
    /**
     * Tasks keep the order in which they were added to the list, which is also the order toString
     * prints them in.
     */
    private List<AgentBuilderTask> tasks = new ArrayList<>();

    public AgentBuilder() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public AgentBuilderProperties getProperties() {
        return properties;
    }

    public void setProperties(AgentBuilderProperties properties) {
        this.properties = properties;
    }

    public AgentBuilderAgentProperties getAgent() {
        return agent;
    }

    public void setAgent(AgentBuilderAgentProperties agent) {
        this.agent = agent;
    }

    public List<AgentBuilderTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<AgentBuilderTask> tasks) {
        this.tasks = tasks;
    }

    /**
     * One task step: an id and label held in properties, which starts null, plus three lists of
     * AgentPropertyType entries that start empty. All setters store the given list reference as
     * is.
     */
    public static class AgentBuilderTask {
        private AgentTaskProperty properties;
        private List<AgentPropertyType> prompt = new ArrayList<>();
        private List<AgentPropertyType> tool = new ArrayList<>();
        private List<AgentPropertyType> enhancer = new ArrayList<>();

        public AgentBuilderTask() {
        }

        public AgentTaskProperty getProperties() {
            return properties;
        }

        public void setProperties(AgentTaskProperty properties) {
            this.properties = properties;
        }

        public List<AgentPropertyType> getPrompt() {
            return prompt;
        }

        public void setPrompt(List<AgentPropertyType> prompt) {
            this.prompt = prompt;
        }

        public List<AgentPropertyType> getTool() {
            return tool;
        }

        public void setTool(List<AgentPropertyType> tool) {
            this.tool = tool;
        }

        public List<AgentPropertyType> getEnhancer() {
            return enhancer;
        }

        public void setEnhancer(List<AgentPropertyType> enhancer) {
            this.enhancer = enhancer;
        }

        @Override
        public String toString() {
            return "AgentBuilderTask{" +
                    "properties=" + properties +
                    ", prompt=" + prompt +
                    ", tool=" + tool +
                    ", enhancer=" + enhancer +
                    '}';
        }
    }

    /**
     * Top-level identity of the definition. id and name start null, while description starts as an
     * empty string and inputs as an empty list, so only the first two need null checks.
     */
    public static class AgentBuilderProperties {
        private String id;
        private String name;
        private String description = "";
        private List<AgentInput> inputs = new ArrayList<>();

        public AgentBuilderProperties() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public List<AgentInput> getInputs() {
            return inputs;
        }

        public void setInputs(List<AgentInput> inputs) {
            this.inputs = inputs;
        }

        @Override
        public String toString() {
            return "AgentBuilderProperties{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", inputs=" + inputs +
                    '}';
        }
    }

    /**
     * The agent section: one list of entries for the model and one for prompts, both starting
     * empty. Nothing here limits how many entries either list holds.
     */
    public static class AgentBuilderAgentProperties {
        private List<AgentPropertyType> llm = new ArrayList<>();
        private List<AgentPropertyType> prompt = new ArrayList<>();

        public AgentBuilderAgentProperties() {
        }

        public List<AgentPropertyType> getLlm() {
            return llm;
        }

        public void setLlm(List<AgentPropertyType> llm) {
            this.llm = llm;
        }

        public List<AgentPropertyType> getPrompt() {
            return prompt;
        }

        public void setPrompt(List<AgentPropertyType> prompt) {
            this.prompt = prompt;
        }

        @Override
        public String toString() {
            return "AgentBuilderAgentProperties{" +
                    "llm=" + llm +
                    ", prompt=" + prompt +
                    '}';
        }
    }

    /**
     * Id and label of one task, both null until set.
     */
    public static class AgentTaskProperty {
        private String id;
        private String label;

        public AgentTaskProperty() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "AgentTaskProperty{" +
                    "id='" + id + '\'' +
                    ", label='" + label + '\'' +
                    '}';
        }
    }

    /**
     * Nested objects print through their own toString methods, so the output shows the whole tree
     * in one line.
     */
    @Override
    public String toString() {
        return "AgentBuilder{" +
                "className='" + className + '\'' +
                ", properties=" + properties +
                ", agent=" + agent +
                ", tasks=" + tasks +
                '}';
    }
}
