/*
 * Builds the property object for each agent element type with the starting values the designer
 * expects, such as empty strings for model, request type, API key and security, "USER" as message
 * role and "markdown" as form format. Every method is static and creates a new instance on each
 * call, so a caller can edit its result without affecting any other. Some pairs give identical
 * objects: the two JSON API methods, and the no-argument bean shell and bean shell tool methods.
 */
package org.prinevik.ai.designer.model.agent.properties;

public class AgentPropertiesFactory {
    public static AgentLLMProperties createAgentLLMProperties() {
        AgentLLMProperties props = new AgentLLMProperties();
        props.setModel("");
        return props;
    }
    public static FormDataSchemaProperties createFormDataSchemaProperties() {
        return new FormDataSchemaProperties();
    }
    public static JsonApiProperties createJsonApiProperties() {
        JsonApiProperties props = new JsonApiProperties();
        props.setRequestType("");
        return props;
    }

    /**
     * The prompt is stored as given, including null, while the role matches the class's own "USER"
     * default.
     */
    public static TextPromptProperties createTextPromptProperties(String prompt) {
        TextPromptProperties props = new TextPromptProperties();
        props.setMsgRole("USER");
        props.setPrompt(prompt);
        return props;
    }

    /**
     * Both values are stored as given, so a null backstory replaces the class's empty-string
     * default.
     */
    public static PersonaProperties createPersonaProperties(String backstory, String role) {
        PersonaProperties props = new PersonaProperties();
        props.setBackstory(backstory);
        props.setRole(role);
        return props;
    }

    public static ListDataProperties createListDataProperties() {
        return new ListDataProperties();
    }

    public static FormDataProperties createFormDataProperties() {
        FormDataProperties props = new FormDataProperties();
        props.setFormat("markdown");
        return props;
    }

    public static FileProperties createFileProperties() {
        FileProperties props = new FileProperties();
        props.setMsgRole("USER");
        props.setSource("app");
        props.setFileType("TEXT");
        return props;
    }

    /**
     * The purpose is stored as given; the no-argument overload below leaves purpose at the class's
     * own default, unlike the enhancer variant, which sets it to an empty string.
     */
    public static BeanShellProperties createBeanShellProperties(String purpose) {
        BeanShellProperties props = new BeanShellProperties();
        props.setPurpose(purpose);
        return props;
    }
    public static BeanShellProperties createBeanShellProperties() {
        return new BeanShellProperties();
    }

    /**
     * Name, description and JDBC datasource start as empty strings, so a caller reading them
     * before any edit gets "" for each.
     */
    public static DatabaseQueryProperties createDatabaseQueryProperties() {
        DatabaseQueryProperties props = new DatabaseQueryProperties();
        props.setName("");
        props.setDescription("");
        props.setJdbcDatasource("");
        return props;
    }
    /**
     * Gives the same result as createJsonApiProperties: a new instance with an empty request type.
     */
    public static JsonApiProperties createJsonApiToolProperties() {
        JsonApiProperties props = new JsonApiProperties();
        props.setRequestType("");
        return props;
    }

    public static GoogleWebSearchProperties createGoogleWebSearchProperties() {
        GoogleWebSearchProperties props = new GoogleWebSearchProperties();
        props.setApiKey("");
        return props;
    }

    public static EmailProperties createEmailProperties() {
        EmailProperties props = new EmailProperties();
        props.setSecurity("");
        return props;
    }
    public  static BeanShellProperties createBeanShellToolProperties(){
        return new BeanShellProperties();
    }
    public static BeanShellProperties createBeanShellEnhancerProperties() {
        BeanShellProperties props = new BeanShellProperties();
        props.setPurpose("");
        return props;
    }

    public static StoreToFormProperties createStoreToFormProperties() {
        StoreToFormProperties props = new StoreToFormProperties();
        props.setType("Text");
        return props;
    }

    public static StoreToVariableProperties createStoreToVariableProperties() {
        return new StoreToVariableProperties();
    }

    public static CodeExtractorProperties createCodeExtractorProperties() {
        CodeExtractorProperties props = new CodeExtractorProperties();
        props.setPurpose("");
        return props;
    }

}
