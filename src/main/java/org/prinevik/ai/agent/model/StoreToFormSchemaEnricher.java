package org.prinevik.ai.agent.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shapes the LLM's input JSON schema for form fields based on the element
 * definitions of a form.
 *
 * Each behaviour is a FieldFilter (drops fields from the schema) or a
 * FieldEnricher (mutates an existing property schema). To add new behaviour,
 * implement FieldFilter or FieldEnricher and append it to the corresponding
 * list in the constructor.
 */
public class StoreToFormSchemaEnricher {

    /** Static sample date used to render an example of the configured dataFormat. */
    private static final Date EXAMPLE_DATE;
    static {
        Calendar c = Calendar.getInstance();
        // Only the date fields are set, and the time of day is midnight in the JVM's default time
        // zone, so patterns with hour or minute fields render zeros.
        c.set(2026, Calendar.MAY, 18, 0, 0, 0);
        // set(year, month, day, hour, minute, second) keeps the milliseconds of the current
        // instant, so they are cleared to give the same sample on every load.
        c.set(Calendar.MILLISECOND, 0);
        EXAMPLE_DATE = c.getTime();
    }

    /** Decides whether a FormElement should be excluded from the LLM schema. */
    public interface FieldFilter {
        /** Returns true to drop the field silently from the LLM-facing schema. */
        boolean shouldExclude(JSONObject element);
    }

    /** Mutates an existing property schema in place to add field-type-specific hints. */
    public interface FieldEnricher {
        /** True if this enricher should run for the given Prinevik field className. */
        boolean supports(String className);
        /**
         * @param props     the element's properties JSON; never null
         * @param propSchema the field's JSON Schema fragment to mutate in place
         * @param userDescription the user-entered description, may be null/empty
         */
        void enrich(JSONObject props, JSONObject propSchema, String userDescription);
    }

    private final List<FieldFilter>   filters;
    private final List<FieldEnricher> enrichers;

    public StoreToFormSchemaEnricher() {
        // Arrays.asList gives fixed-size lists. New filters or enrichers go into these calls, and
        // the enricher order sets precedence.
        this.filters   = Arrays.asList(new ReadonlyFilter());
        this.enrichers = Arrays.asList(
            new EnumEnricher(),
            new CheckBoxEnricher(),
            new DateFormatEnricher()
        );
    }

    /**
     * Loads the FormDefinition identified by formDefId (a form id, NOT the
     * form table) and builds a map from {@code properties.id} → element
     * JSONObject for every element in the form's element tree (recursing into
     * nested containers).
     *
     * @return the index, or {@code null} if the form cannot be loaded.
     */
    public Map<String, JSONObject> loadFormElementsById(String formDefId) {
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            if (appDef == null) {
                LogUtil.warn(getClass().getName(),
                    "No current AppDefinition; cannot load form '" + formDefId + "'");
                return null;
            }
            FormDefinitionDao dao = (FormDefinitionDao)
                AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDefinition formDef = dao.loadById(formDefId, appDef);
            if (formDef == null || formDef.getJson() == null || formDef.getJson().isEmpty()) {
                LogUtil.warn(getClass().getName(),
                    "FormDefinition not found or empty for formDefId='" + formDefId + "'");
                return null;
            }
            Map<String, JSONObject> elementsById = new HashMap<>();
            // A malformed definition throws here and ends in the catch below, so callers get null
            // just as for a missing form.
            indexElements(new JSONObject(formDef.getJson()), elementsById);
            return elementsById;
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(),
                "Failed to load form '" + formDefId + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Recursively indexes every {@code elements[]} entry under {@code node}
     * into {@code out} keyed by {@code properties.id}.
     */
    private static void indexElements(JSONObject node, Map<String, JSONObject> out) {
        if (node == null) return;
        JSONObject props = node.optJSONObject("properties");
        if (props != null) {
            // Elements without an id are not indexed, but their children still are. When ids
            // repeat, the element visited later in depth-first order replaces the earlier one.
            String id = props.optString("id", "");
            if (!id.isEmpty()) {
                out.put(id, node);
            }
        }
        JSONArray children = node.optJSONArray("elements");
        if (children == null) return;
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child != null) {
                indexElements(child, out);
            }
        }
    }

    /**
     * @return true if any registered filter says the element should be
     *         excluded from the LLM-facing schema. Returns false for null.
     */
    public boolean isExcluded(JSONObject element) {
        // A null element is never excluded, so a field with no matching form element stays in the
        // schema.
        if (element == null) return false;
        for (FieldFilter f : filters) {
            if (f.shouldExclude(element)) return true;
        }
        return false;
    }

    /**
     * Applies the first supporting {@link FieldEnricher} to {@code propSchema}
     * for the given element. If no enricher claims support, the user
     * description is still applied as a flat {@code description} field on the
     * schema.
     */
    public void enrich(JSONObject element, JSONObject propSchema, String userDescription) {
        if (element == null) {
            applyUserDescription(propSchema, userDescription);
            return;
        }
        String className = element.optString("className", "");
        JSONObject props = element.optJSONObject("properties");
        // Enrichers are promised non-null props. An element without properties gets an empty
        // object, which yields no options and no dataFormat.
        if (props == null) props = new JSONObject();
        // Only the first enricher whose supports() matches runs. When two enrichers claim the same
        // className, their list order in the constructor decides which one runs.
        for (FieldEnricher e : enrichers) {
            if (e.supports(className)) {
                // The chosen enricher alone handles userDescription. The flat fallback below is
                // not applied after it.
                e.enrich(props, propSchema, userDescription);
                return;
            }
        }
        applyUserDescription(propSchema, userDescription);
    }

    private static void applyUserDescription(JSONObject propSchema, String userDescription) {
        if (userDescription != null && !userDescription.isEmpty()) {
            propSchema.put("description", userDescription);
        }
    }

    /** Excludes fields whose readonly flag is "true". */
    private static class ReadonlyFilter implements FieldFilter {
        @Override
        public boolean shouldExclude(JSONObject element) {
            JSONObject props = element.optJSONObject("properties");
            if (props == null) return false;
            // Only the text "true", in any case, excludes the field. A missing or different value
            // keeps it.
            boolean readonly = "true".equalsIgnoreCase(props.optString("readonly", ""));
            if (readonly) {
                LogUtil.debug(StoreToFormSchemaEnricher.class.getName(),
                    "Field '" + props.optString("id", "") +
                    "' is readonly; excluded from LLM schema");
            }
            return readonly;
        }
    }

    /** SelectBox / Radio: emit an `enum` constraining the LLM to allowed values. */
    private static class EnumEnricher implements FieldEnricher {
        @Override
        public boolean supports(String className) {
            // This is a suffix match, so the class is recognised whatever package it is in.
            return className.endsWith(".SelectBox") || className.endsWith(".Radio");
        }
        @Override
        public void enrich(JSONObject props, JSONObject propSchema, String userDescription) {
            List<String> values = collectOptionValues(props);
            // With no usable options no enum is set, and the value is left unconstrained.
            if (!values.isEmpty()) {
                propSchema.put("enum", new JSONArray(values));
            }
            if (userDescription != null && !userDescription.isEmpty()) {
                propSchema.put("description", userDescription);
            }
        }
    }

    /**
     * CheckBox: store form value is a comma-separated string of selected
     * option values. Schema gets a `description` explaining the allowed
     * values and the comma-join requirement.
     */
    private static class CheckBoxEnricher implements FieldEnricher {
        @Override
        public boolean supports(String className) {
            return className.endsWith(".CheckBox");
        }
        @Override
        public void enrich(JSONObject props, JSONObject propSchema, String userDescription) {
            List<String> values = collectOptionValues(props);
            List<String> lines = new ArrayList<>();
            if (userDescription != null && !userDescription.isEmpty()) {
                lines.add("Description: " + userDescription);
            }
            if (!values.isEmpty()) {
                lines.add("Allowed values: " + new JSONArray(values).toString());
                // The example joins the first two values: options A, B, C give "A,B", and a single
                // option A gives "A".
                String example = values.get(0);
                if (values.size() > 1) {
                    example = example + "," + values.get(1);
                }
                lines.add("For multiple selections, return them joined by commas (e.g. \"" + example + "\").");
            }
            if (!lines.isEmpty()) {
                // This replaces any description already on the schema. When there is neither user
                // text nor any option, the schema is left untouched.
                propSchema.put("description", String.join("\n", lines));
            }
        }
    }

    /**
     * DatePicker: build a `description` from the configured `dataFormat`
     * pattern plus a concrete example rendered with a static sample date so
     * the LLM has a clear model.
     */
    private static class DateFormatEnricher implements FieldEnricher {
        @Override
        public boolean supports(String className) {
            return className.endsWith(".DatePicker");
        }
        @Override
        public void enrich(JSONObject props, JSONObject propSchema, String userDescription) {
            String dataFormat = props.optString("dataFormat", "");
            List<String> lines = new ArrayList<>();
            if (userDescription != null && !userDescription.isEmpty()) {
                lines.add("Description: " + userDescription);
            }
            if (!dataFormat.isEmpty()) {
                lines.add("Date format: " + dataFormat);
                String example = formatExample(dataFormat);
                // An invalid pattern drops only the example line. The "Date format" line is still
                // emitted.
                if (example != null) {
                    lines.add("Example: " + example);
                }
            }
            if (!lines.isEmpty()) {
                propSchema.put("description", String.join("\n", lines));
            }
        }
    }

    private static List<String> collectOptionValues(JSONObject props) {
        List<String> values = new ArrayList<>();
        JSONArray options = props.optJSONArray("options");
        if (options == null) return values;
        for (int i = 0; i < options.length(); i++) {
            JSONObject opt = options.optJSONObject(i);
            if (opt != null) {
                String v = opt.optString("value", "");
                // Options with an empty value are dropped, so they never appear in the enum or the
                // allowed-values list.
                if (!v.isEmpty()) values.add(v);
            }
        }
        return values;
    }

    private static String formatExample(String dataFormat) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Output follows the default locale, so month and day names vary with the JVM.
            return new SimpleDateFormat(dataFormat).format(EXAMPLE_DATE);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
