package org.prinevik.ai.config.config;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.json.JSONObject;

/**
 * Abstract base class for all central-config AI provider plugins.
 *
 * <p>Implements the static metadata methods of {@link AIConfigProvider}
 * ({@code name}, {@code description}, {@code label}) using the Prinevik i18n
 * system. Concrete subclasses implement {@link #getProviderName()} to
 * supply the provider key used as the message bundle prefix, and
 * {@link #getCreateFormFields()} to return the schema-driven form
 * definition.</p>
 *
 * <p>Subclasses <b>must</b> also add a corresponding message bundle
 * ({@code config/messages/CentralConfig}) with at minimum
 * {@code <providerName>.label} and {@code <providerName>.desc} keys.</p>
 */
public abstract class AIConfigProviderAbstract extends ExtDefaultPlugin implements AIConfigProvider {

    /**
     * {@inheritDoc}
     *
     * <p>Defaults to the same fields as
     * {@link #getCreateFormFields()}; override only if the edit form
     * needs to differ from the create form (e.g. a provider-type that
     * cannot be changed after creation).
     */
    @Override
    public String getEditFormFields() {
        // Unless this is overridden, any change to the create schema also changes the edit schema.
        return getCreateFormFields();
    }

    /**
     * {@inheritDoc}
     *
     * <p>Defaults to no dynamic options; override for providers that
     * populate a form field from a runtime lookup (e.g. live model list
     * from an API).
     */
    @Override
    public String getPropertyOptions() {
        // An empty string means no field takes its options from a runtime lookup.
        return "";
    }

    /**
     * {@inheritDoc}
     *
     * <p>Delegates to {@link #getProviderName()} so that the
     * message-bundle key lookup used by {@link #getDescription()} and
     * {@link #getLabel()} always sees the provider name.
     */
    @Override
    public String getName() {
        // The provider name is also the plugin name and the message-key prefix. For a provider
        // named "myProvider", the label and description come from "myProvider.label" and
        // "myProvider.desc".
        return getProviderName();
    }

    /**
     * Reads from the message bundle key {@code <providerName>.desc}.
     */
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(),
            "config/messages/CentralConfig");
    }

    /**
     * {@inheritDoc}
     *
     * <p>Reads from the message bundle key
     * {@code <providerName>.label}.
     */
    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(),
            "config/messages/CentralConfig");
    }

    /**
     * Builds the standard {@code apiKey} password field, for use
     * inside a subclass's {@link #getCreateFormFields()} overrides.
     *
     * @param required whether the field is mandatory for this provider
     */
    protected JSONObject buildApiKeyField(boolean required) {
        // Each call builds a new object, so a subclass may change the returned field without
        // affecting fields built for other forms.
        JSONObject field = new JSONObject();
        field.put("name", "apiKey");
        field.put("type", "password");
        field.put("label", "API Key");
        field.put("placeholder", "Enter your API key");
        // Stored as a JSON boolean, not a string.
        field.put("required", required);
        return field;
    }

    /**
     * Builds the standard {@code baseUrl} field, for use inside a
     * subclass's {@link #getCreateFormFields()} overrides.
     *
     * @param required whether the field is mandatory for this provider
     */
    protected JSONObject buildBaseUrlField(boolean required) {
        JSONObject field = new JSONObject();
        field.put("name", "baseUrl");
        field.put("type", "text");
        field.put("label", "Base URL");
        field.put("placeholder", "e.g., https://api.example.com/v1");
        field.put("required", required);
        return field;
    }
}
