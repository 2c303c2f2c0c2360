/*
 * Converts a map of designed forms (form key, then categories, then field name to a type string)
 * into output form definitions, each holding a form layout, a list of column slugs and the
 * workflow activity names that use the form. parseFormsToPrinevikFormat drives the work: it strips
 * comment fields, gives every form key a unique output key and form id, then runs each field type
 * string through getFieldOptionsAndFieldType and getFieldFormat, which fills a deep copy of a
 * template. Each custom_html field starts an asynchronous generation job in futureHtmls. After
 * every form is built, those jobs are awaited, multi-page child activities move to their parents,
 * a start activity is ensured, and sections holding only custom HTML are pruned.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.config.WorkflowConfig;
import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.AiDesignerMappings;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * Instance state is filled during a parse. The identity maps are cleared at the start of each
 * parse, but futureHtmls is not cleared.
 */
public class FormJsonToPrinevikForm extends WorkflowManagerAbstract {

    /**
     * Used as the log tag for every LogUtil call in the class.
     */
    private static final String TAG = FormJsonToPrinevikForm.class.getName();
    /**
     * Shared by deepCopy and by the JSON rendering of the prompt in generateContextAwareHtml.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Source forms, keyed by form key. Multi-page parents carry the "__MULTI_PAGE__:" prefix. Each
     * value must be a map of categories, because removeCommentFields casts every value to Map.
     */
    private Map<String, Object> designedForms;
    /**
     * Result keyed by unique output key. Each value is a map with "form", "list" and
     * "activity_names" entries.
     */
    private Map<String, Object> prinevikDesignedForms;
    /**
     * Maps a base field type to its template. getFieldFormat only reads these templates through
     * deepCopy, so the stored templates stay unmodified.
     */
    private Map<String, Map<String, Object>> dataTypeMapping;
    /**
     * Workflow steps. Each is read for "name", "type" and "next_step", and for its form through
     * ProcessValidation.extractStepForm.
     */
    private List<Map<String, Object>> transitionSteps;
    /**
     * Pending custom HTML jobs in creation order. linkFutureHtmlParent depends on the newest one
     * being last.
     */
    private final List<FutureHtml> futureHtmls = new ArrayList<>();
    /**
     * Source form key to the unique display name used as the key in prinevikDesignedForms.
     */
    private final Map<String, String> outputKeyByFormKey = new HashMap<>();
    /**
     * Source form key to the unique slug used as form id and formDefId. Its length is at most
     * listColumnNameLength.
     */
    private final Map<String, String> formIdByFormKey = new HashMap<>();
    /**
     * Form keys listed as pages of some multi-page parent. These keys only match workflow steps by
     * exact key.
     */
    private final Set<String> multiPageChildFormKeys = new HashSet<>();
    /**
     * Child key to parent key. If a child is listed by two parents, the parent processed last
     * wins.
     */
    private final Map<String, String> multiPageChildToParent = new HashMap<>();
    /**
     * Maximum length of any generated id or column slug. Longer slugs are cut to this length.
     */
    private int listColumnNameLength;
    /**
     * Maximum length of a form's tableName, applied separately from the id limit.
     */
    private int tableNameLength;

    /**
     * A null designedForms becomes an empty map, so parsing returns an empty result.
     * transitionSteps is kept as given and is iterated during parsing, so it must be non-null
     * whenever there are forms.
     */
    public FormJsonToPrinevikForm(Map<String, Object> designedForms, List<Map<String, Object>> transitionSteps) throws Exception {
        this.designedForms = (designedForms != null) ? designedForms : new HashMap<>();
        this.prinevikDesignedForms = new HashMap<>();
        this.transitionSteps = transitionSteps;

        WorkflowConfig config = WorkflowConfig.getInstance();
        this.listColumnNameLength = config.getListColumnNameLength();
        this.tableNameLength = config.getTableNameLength();

        initializeDataTypeMapping();
    }

    /**
     * Keys are the base types that getFieldOptionsAndFieldType can produce. Any other base type is
     * reported and skipped there, or rejected by getFieldFormat.
     */
    private void initializeDataTypeMapping() {
        AiDesignerMappings mappings = AiDesignerMappings.getInstance();
        this.dataTypeMapping = new HashMap<>();
        dataTypeMapping.put("boolean", mappings.getBooleanFormat());
        dataTypeMapping.put("calculation", mappings.getCalculationFormat());
        dataTypeMapping.put("calculation_date", mappings.getCalculationDateFormat());
        dataTypeMapping.put("date", mappings.getDateFormat());
        dataTypeMapping.put("time", mappings.getTimeFormat());
        dataTypeMapping.put("date_time", mappings.getDateTimeFormat());
        dataTypeMapping.put("file_upload", mappings.getFileUploadFormat());
        dataTypeMapping.put("hidden", mappings.getHiddenFormat());
        dataTypeMapping.put("id", mappings.getIdGeneratorFormat());
        dataTypeMapping.put("image_upload", mappings.getImageUploadFormat());
        dataTypeMapping.put("rich_text", mappings.getRichTextFormat());
        dataTypeMapping.put("signature", mappings.getSignatureFormat());
        dataTypeMapping.put("number", mappings.getNumberFormat());
        dataTypeMapping.put("select_box_binder", mappings.getSelectBoxBinderFormat());
        dataTypeMapping.put("select_box_options", mappings.getSelectBoxOptionsFormat());
        dataTypeMapping.put("select_box_users", mappings.getSelectBoxUsersFormat());
        dataTypeMapping.put("spreadsheet", mappings.getSpreadsheetFormat());
        dataTypeMapping.put("radio_binder", mappings.getRadioBinderFormat());
        dataTypeMapping.put("radio_options", mappings.getRadioOptionsFormat());
        dataTypeMapping.put("radio_users", mappings.getRadioUsersFormat());
        dataTypeMapping.put("text_area", mappings.getTextAreaFormat());
        dataTypeMapping.put("text", mappings.getTextFormat());
        dataTypeMapping.put("password", mappings.getPasswordFormat());
        dataTypeMapping.put("captcha", mappings.getCaptchaFormat());
        dataTypeMapping.put("custom_html", mappings.getCustomHtmlFormat());
        dataTypeMapping.put("multi_page_form", mappings.getMultiPageFormFormat());
    }

    /**
     * Strips the multi-page prefix and trims surrounding spaces; null gives "". For example,
     * "__MULTI_PAGE__: Onboarding " becomes "Onboarding". Since startsWith is checked first,
     * replaceFirst only removes the leading prefix.
     */
    private String normalizeFormDisplayName(String formName) {
        if (formName == null) {
            return "";
        }
        return formName.startsWith("__MULTI_PAGE__:") ? formName.replaceFirst("__MULTI_PAGE__:", "").trim() : formName.trim();
    }

    /**
     * Rebuilds all four identity maps from scratch, so repeated parses do not keep stale entries.
     */
    private void initializeFormIdentityMappings() {
        outputKeyByFormKey.clear();
        formIdByFormKey.clear();
        multiPageChildFormKeys.clear();
        multiPageChildToParent.clear();

        for (Map.Entry<String, Object> entry : designedForms.entrySet()) {
            // Only prefixed keys with a map value can be multi-page parents. Their child lists
            // give the child-to-parent links.
            if (!entry.getKey().startsWith("__MULTI_PAGE__:") || !(entry.getValue() instanceof Map)) {
                continue;
            }

            Map<String, Object> categories = (Map<String, Object>) entry.getValue();
            for (Object sectionObj : categories.values()) {
                if (!(sectionObj instanceof Map)) {
                    continue;
                }
                // Only the first category that holds a multi_page_form list is used; the break
                // below stops the scan there. Null children are skipped and every other child is
                // recorded by its string form.
                Object children = ((Map<String, Object>) sectionObj).get("multi_page_form");
                if (children instanceof List<?>) {
                    for (Object child : (List<?>) children) {
                        if (child != null) {
                            String childKey = String.valueOf(child);
                            multiPageChildFormKeys.add(childKey);
                            multiPageChildToParent.put(childKey, entry.getKey());
                        }
                    }
                    break;
                }
            }
        }

        // Assign output identity in form key order:
        // 1) multi-page parents first, 2) normal forms.
        // - Colliding output keys get a numeric suffix (O, O (2), O (3), ...).
        // - Colliding form ids get a numeric suffix too, with the base slug trimmed so the
        //   final value never exceeds listColumnNameLength.
        List<String> orderedFormKeys = new ArrayList<>();
        // Parents are queued first, so in a clash they keep the plain name. For
        // "__MULTI_PAGE__:Leave" and "Leave", both display "Leave": the parent gets "Leave" and
        // the plain form gets "Leave (2)".
        for (String formKey : designedForms.keySet()) {
            if (formKey.startsWith("__MULTI_PAGE__:")) {
                orderedFormKeys.add(formKey);
            }
        }
        for (String formKey : designedForms.keySet()) {
            if (!formKey.startsWith("__MULTI_PAGE__:")) {
                orderedFormKeys.add(formKey);
            }
        }

        Set<String> usedOutputKeys = new HashSet<>();
        Set<String> usedFormIds = new HashSet<>();

        for (String formKey : orderedFormKeys) {
            String displayName = normalizeFormDisplayName(formKey);

            // Suffix-based uniqueness when output name collides.
            String outputKey = displayName;
            // The suffix starts at 2 and counts up past every taken name. If "Leave" and "Leave
            // (2)" are already used, the next form named Leave gets "Leave (3)".
            if (usedOutputKeys.contains(outputKey)) {
                int suffix = 2;
                while (usedOutputKeys.contains(outputKey + " (" + suffix + ")")) {
                    suffix++;
                }
                outputKey = outputKey + " (" + suffix + ")";
            }
            usedOutputKeys.add(outputKey);
            outputKeyByFormKey.put(formKey, outputKey);

            // Form id uniqueness:
            // - If base slug collides, add a numeric suffix (_2, _3, ...).
            // - Always keep final length <= listColumnNameLength by trimming base slug.
            String baseFormId = StringUtils.returnStringSlugify(displayName);
            // If slugifying the display name gives null or empty, the raw key is slugified
            // instead, with colons turned into underscores.
            if (baseFormId == null || baseFormId.isEmpty()) {
                baseFormId = StringUtils.returnStringSlugify(formKey.replace(":", "_"));
            }
            if (baseFormId.length() > listColumnNameLength) {
                baseFormId = baseFormId.substring(0, listColumnNameLength);
            }

            String resolvedFormId = baseFormId;
            int suffix = 2;
            // The suffix is added after cutting the base, so the result fits the limit. With a
            // limit of 10, a used "employee_r" becomes "employee" plus "_2". Math.max keeps at
            // least one base character even when the suffix alone nearly fills the limit.
            while (usedFormIds.contains(resolvedFormId)) {
                String candidateSuffix = "_" + suffix;
                int maxBaseLength = Math.max(1, listColumnNameLength - candidateSuffix.length());
                String candidateBase = (baseFormId.length() > maxBaseLength)
                        ? baseFormId.substring(0, maxBaseLength)
                        : baseFormId;
                resolvedFormId = candidateBase + candidateSuffix;
                suffix++;
            }

            usedFormIds.add(resolvedFormId);
            formIdByFormKey.put(formKey, resolvedFormId);
        }
    }

    /**
     * Resolves a page reference in three steps. First it tries an exact source key, then a form
     * whose unique output key equals the name, and last it falls back to the slug of the
     * normalized name. Output keys are unique, so the second step matches at most one entry.
     */
    private String resolveMultiPageChildFormId(String pageName) {
        if (pageName == null) {
            return "";
        }
        if (formIdByFormKey.containsKey(pageName)) {
            return formIdByFormKey.get(pageName);
        }
        for (Map.Entry<String, String> entry : outputKeyByFormKey.entrySet()) {
            if (entry.getValue().equals(pageName)) {
                return formIdByFormKey.get(entry.getKey());
            }
        }
        // Fallback: slugify the normalized child name (without the "__MULTI_PAGE__:" prefix).
        return StringUtils.returnStringSlugify(normalizeFormDisplayName(pageName));
    }

    /**
     * Walks nested maps recursively, so fields inside sub-categories become columns too.
     * multi_page_form entries are skipped because they are page references, not data. The
     * LinkedHashSet keeps first-seen order and drops repeats, so two fields whose cut slugs match
     * give a single column.
     */
    private void collectListColumns(Map<String, Object> fieldsMap, LinkedHashSet<String> slugifiedKeysList) {
        for (Map.Entry<String, Object> fieldEntry : fieldsMap.entrySet()) {
            String key = fieldEntry.getKey();
            Object value = fieldEntry.getValue();
            if ("multi_page_form".equals(key)) {
                continue;
            }
            if (value instanceof Map<?, ?>) {
                collectListColumns((Map<String, Object>) value, slugifiedKeysList);
            } else {
                String slugified = StringUtils.returnStringSlugify(key);
                if (slugified.length() > listColumnNameLength) {
                    slugified = slugified.substring(0, listColumnNameLength);
                }
                slugifiedKeysList.add(slugified);
            }
        }
    }

    /**
     * A multi-page parent has no data fields of its own, so its columns come from every child form
     * named in its first multi_page_form list. A normal form takes its columns from its own
     * fields.
     */
    private List<String> buildListColumnsForForm(String rawFormName, Map<String, Object> categories) {
        LinkedHashSet<String> slugifiedKeysList = new LinkedHashSet<>();

        if (rawFormName.startsWith("__MULTI_PAGE__:")) {
            List<String> childForms = new ArrayList<>();
            for (Object categoryValues : categories.values()) {
                if (!(categoryValues instanceof Map<?, ?>)) {
                    continue;
                }
                Object multiPageField = ((Map<?, ?>) categoryValues).get("multi_page_form");
                if (!(multiPageField instanceof List<?>)) {
                    continue;
                }
                for (Object child : (List<?>) multiPageField) {
                    if (child != null) {
                        childForms.add(String.valueOf(child));
                    }
                }
                break;
            }

            for (String childForm : childForms) {
                // Children are looked up directly as designedForms keys. A child that is missing
                // or not a map adds no columns.
                Object childObj = designedForms.get(childForm);
                if (!(childObj instanceof Map<?, ?>)) {
                    continue;
                }
                Map<String, Object> childCategories = (Map<String, Object>) childObj;
                for (Object categoryValues : childCategories.values()) {
                    if (!(categoryValues instanceof Map<?, ?>)) {
                        continue;
                    }
                    collectListColumns((Map<String, Object>) categoryValues, slugifiedKeysList);
                }
            }
            return new ArrayList<>(slugifiedKeysList);
        }

        for (Map.Entry<String, Object> categoryEntry : categories.entrySet()) {
            Object categoryValues = categoryEntry.getValue();
            // A String value means a linear form, whose top-level keys are the fields themselves.
            if (categoryValues instanceof String) {
                String slugified = StringUtils.returnStringSlugify(categoryEntry.getKey());
                if (slugified.length() > listColumnNameLength) {
                    slugified = slugified.substring(0, listColumnNameLength);
                }
                slugifiedKeysList.add(slugified);
            } else if (categoryValues instanceof Map<?, ?>) {
                collectListColumns((Map<String, Object>) categoryValues, slugifiedKeysList);
            }
        }

        return new ArrayList<>(slugifiedKeysList);
    }

    /**
     * Copies through a JSON round trip, so the result holds only JSON types: maps, lists, strings,
     * numbers and booleans. On failure it logs and returns an empty map, which has no "properties"
     * key.
     */
    private Map<String, Object> deepCopy(Map<String, Object> original) {
        try {
            String json = OBJECT_MAPPER.writeValueAsString(original);
            return OBJECT_MAPPER.readValue(json, Map.class);
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Failed to deep copy map");
            return new HashMap<>();
        }
    }

    /**
     * Builds the element map for one field whose type has already been normalized by
     * getFieldOptionsAndFieldType. Only the first space-separated word selects the template, and
     * an unknown word throws. A result with a null fieldFormat tells the caller to skip the field.
     * columnFormat and formsFormat are returned as passed in; only the calculation_date branch
     * adds to them.
     */
    public FieldFormatResult getFieldFormat(String fieldType, Map<String, Object> fieldOptions, String fieldName, boolean isSectionFormat, Map<String, Object> columnFormat, Map<String, Object> formsFormat) {
        // For example, a type of "text extra" selects the "text" template.
        String baseFieldType = fieldType.split(" ")[0];
        if (!dataTypeMapping.containsKey(baseFieldType)) {
            throw new IllegalArgumentException("field_type " + fieldType + " is not handled in the mappings " + dataTypeMapping.keySet());
        }

        String fieldNameSlug = StringUtils.returnStringSlugify(fieldName);
        // The template is deep-copied, so properties can be edited without touching the stored
        // mapping.
        Map<String, Object> fieldFormat = deepCopy(dataTypeMapping.get(baseFieldType));
        Map<String, Object> properties = (Map<String, Object>) fieldFormat.get("properties");
        // Truncate the field slug to listColumnNameLength; the label is left unchanged.
        String truncatedSlug = fieldNameSlug.length() > listColumnNameLength ? fieldNameSlug.substring(0, listColumnNameLength) : fieldNameSlug;

        // custom_html is handled asynchronously and should only produce a field when LLM output exists.
        if ("custom_html".equals(fieldType)) {
            // Only id and label remain. The generated HTML is stored later as "value" by
            // resolveFutureHtmls.
            properties.clear();
            properties.put("id", truncatedSlug + "_html");
            properties.put("label", "");

            Map<String, Object> htmlContext = new HashMap<>();
            htmlContext.put("fieldName", fieldName);
            htmlContext.put("definition", fieldOptions.get("definition"));
            // allFields lists only the fields already placed in formsFormat, so fields placed
            // after this one are not in the prompt. When formsFormat is null, as in
            // getSubCategoryFieldFormat, this list is empty.
            htmlContext.put("allFields", extractFieldMeta(formsFormat));
            // The layout is copied before the task starts, so fields added later to formsFormat do
            // not change what the task reads.
            htmlContext.put("formLayout", deepCopy(formsFormat));

            // Runs on AiDesigner.EXECUTOR. parentElements stays null until the caller places the
            // field and calls linkFutureHtmlParent.
            CompletableFuture<String> htmlFuture = CompletableFuture.supplyAsync(() -> generateContextAwareHtml(htmlContext), AiDesigner.EXECUTOR);
            futureHtmls.add(new FutureHtml(fieldFormat, properties, null, htmlFuture));
            return new FieldFormatResult(fieldFormat, columnFormat, formsFormat);
        }

        // Multi-page form: one page per referenced child form; skipped if any child form is missing.
        if ("multi_page_form".equals(fieldType)) {
            properties.clear();
            properties.put("id", truncatedSlug);
            properties.put("label", titleCase(fieldName));
            properties.put("workflowVariable", truncatedSlug);

            // The pages list is built by getFieldOptionsAndFieldType. Each page carries label,
            // formDefId, readonly, validate and parentSubFormId.
            List<Map<String, String>> pages = (List<Map<String, String>>) fieldOptions.get("pages");
            if (pages == null || pages.isEmpty()) {
                LogUtil.warn(TAG, "Skipping multi_page_form '" + fieldName + "' due to missing or empty pages");
                return new FieldFormatResult(null, columnFormat, formsFormat);
            }

            for (Map<String, String> page : pages) {
                String childFormName = page.get("label");
                // isValidChildForm looks the page label up as a designedForms key and requires a
                // non-empty map there. A single bad page drops the whole wizard field.
                if (!isValidChildForm(childFormName)) {
                    LogUtil.warn(TAG, "Skipping multi_page_form '" + fieldName + "' because referenced child form does not exist or is invalid: " + childFormName);
                    return new FieldFormatResult(null, columnFormat, formsFormat);
                }
            }

            Map<String, Object> numberOfPage = new HashMap<>();
            // The page count is stored as a string in className. With two pages this gives "2" and
            // the keys page1_* and page2_*, numbered from 1.
            numberOfPage.put("className", String.valueOf(pages.size()));
            Map<String, Object> pagesProps = new HashMap<>();
            for (int i = 0; i < pages.size(); i++) {
                Map<String, String> page = pages.get(i);
                int pageNum = i + 1;
                pagesProps.put("page" + pageNum + "_label", page.get("label"));
                pagesProps.put("page" + pageNum + "_formDefId", page.get("formDefId"));
                // Missing page entries get defaults: readonly and both sub-form links become
                // empty, and validate becomes "true".
                pagesProps.put("page" + pageNum + "_readonly", page.getOrDefault("readonly", ""));
                pagesProps.put("page" + pageNum + "_readonlyLabel", "");
                pagesProps.put("page" + pageNum + "_parentSubFormId", page.getOrDefault("parentSubFormId", ""));
                pagesProps.put("page" + pageNum + "_subFormParentId", page.getOrDefault("subFormParentId", ""));
                pagesProps.put("page" + pageNum + "_validate", page.getOrDefault("validate", "true"));
            }
            numberOfPage.put("properties", pagesProps);
            properties.put("numberOfPage", numberOfPage);
            properties.put("prevButtonlabel", "Prev");
            properties.put("nextButtonlabel", "Next");
            properties.put("partiallyStore", "");
            properties.put("onlyAllowSubmitOnLastPage", "");
            properties.put("displayMode", "wizard");
            properties.put("ajaxMode", "");
            return new FieldFormatResult(fieldFormat, columnFormat, formsFormat);
        }

        // Every other field type gets the cut slug as both its id and its workflow variable.
        properties.put("workflowVariable", truncatedSlug);
        properties.put("id", truncatedSlug);
        properties.put("label", titleCase(fieldName));

        if ("id".equals(fieldType)) {
            // The environment variable uses the full slug, without the length cut applied to id.
            properties.put("envVariable", fieldNameSlug);
        } else if ("number".equals(fieldType)) {
        } else if ("spreadsheet".equals(fieldType)) {
            List<Map<String, Object>> spreadsheetColumns = (List<Map<String, Object>>) fieldOptions.get("spreadsheet_columns");
            // Falls back to the three default columns when parsing gave no columns.
            properties.put("options", spreadsheetColumns != null && !spreadsheetColumns.isEmpty() ? spreadsheetColumns : defaultSpreadsheetColumns());
        } else if (Arrays.asList("select_box_options", "radio_options", "grid").contains(fieldType)) {
            // Grid options are read from "grid_options", and other types from a key equal to their
            // type. Grid options get no "grouping" entry.
            String optionsKey = "grid".equals(fieldType) ? "grid_options" : fieldType;
            List<String> optionsList = (List<String>) fieldOptions.get(optionsKey);
            List<Map<String, Object>> options = new ArrayList<>();
            for (String option : optionsList) {
                Map<String, Object> optionMap = new HashMap<>();
                optionMap.put("value", option);
                optionMap.put("label", option);
                if (!"grid".equals(fieldType)) {
                    optionMap.put("grouping", "");
                }
                options.add(optionMap);
            }
            properties.put("options", options);
        } else if (Arrays.asList("select_box_binder", "radio_binder").contains(fieldType)) {
            // For "radio_binder" the base is "radio", so the option keys read are
            // radio_master_form_id and radio_master_form_field. These are set on the properties of
            // the template's optionsBinder.
            String baseType = fieldType.replace("_binder", "");
            Map<String, Object> optionsBinder = (Map<String, Object>) properties.get("optionsBinder");
            Map<String, Object> binderProps = (Map<String, Object>) optionsBinder.get("properties");
            binderProps.put("formDefId", fieldOptions.get(baseType + "_master_form_id"));
            binderProps.put("labelColumn", fieldOptions.get(baseType + "_master_form_field"));
        } else if (Arrays.asList("select_box_users", "radio_users").contains(fieldType)) {
        } else if ("calculation".equals(fieldType)) {
            List<String> variables = (List<String>) fieldOptions.get("variables");
            String equation = (String) fieldOptions.get("equation");
            List<Map<String, Object>> variablesList = new ArrayList<>();
            // Each variable becomes a map with its name, its slug as fieldId and operation "sum".
            // The equation text is stored unchanged.
            for (String variable : variables) {
                Map<String, Object> varMap = new HashMap<>();
                varMap.put("variableName", variable);
                varMap.put("fieldId", StringUtils.returnStringSlugify(variable));
                varMap.put("operation", "sum");
                variablesList.add(varMap);
            }
            properties.put("variables", variablesList);
            properties.put("equation", equation);
            // The "hidden" flag is a Boolean put into fieldOptions by getFieldOptionsAndFieldType.
            if (fieldOptions.containsKey("hidden") && (Boolean) fieldOptions.get("hidden")) {
                properties.put("hidden", "true");
            }
        } else if ("calculation_date".equals(fieldType)) {
            AiDesignerMappings mappings = AiDesignerMappings.getInstance();
            // A read-only text field keeps the computed value under the field's own id. It is
            // placed before the calculation element, because the caller appends the calculation
            // element after this method returns.
            Map<String, Object> fieldFormatToStoreDateRange = deepCopy(mappings.getTextFormat());
            Map<String, Object> dateRangeProps = (Map<String, Object>) fieldFormatToStoreDateRange.get("properties");
            dateRangeProps.put("label", titleCase(fieldName));
            dateRangeProps.put("readonly", "");
            dateRangeProps.put("workflowVariable", truncatedSlug);
            dateRangeProps.put("id", truncatedSlug);
            // The calculation element gets a random id suffix so it does not clash with the
            // text field that stores the result under the field's own id.
            properties.put("id", truncatedSlug + StringUtils.returnRandomString());
            properties.put("label", "");
            properties.put("workflowVariable", "");

            // The first variable in the equation is the end date and the second the start date.
            // For "Due Date - Start Date" that gives end "Due Date", start "Start Date" and
            // operator "-". At least two variables and one operator are required, or the field
            // is skipped.
            List<String> variables = (List<String>) fieldOptions.get("variables");
            List<String> operators = (List<String>) fieldOptions.get("operators");
            if (variables == null || variables.size() < 2 || operators == null || operators.isEmpty()) {
                LogUtil.warn(TAG, "Skipping calculation_date '" + fieldName + "' due to missing variables or operators");
                return new FieldFormatResult(null, columnFormat, formsFormat);
            }
            // The template's "value" string has placeholders filled with the end-date slug, the
            // start-date slug, the first operator and the field slug.
            String valueTemplate = (String) properties.get("value");
            String formattedValue = valueTemplate
                    .replace("{end_date_name}", StringUtils.returnStringSlugify(variables.get(0)))
                    .replace("{start_date_name}", StringUtils.returnStringSlugify(variables.get(1)))
                    .replace("{operator}", operators.get(0))
                    .replace("{field_name}", fieldNameSlug);
            properties.put("value", formattedValue);
            if (fieldOptions.containsKey("hidden") && (Boolean) fieldOptions.get("hidden")) {
                properties.put("hidden", "true");
            }

            if (isSectionFormat) {
                // In section layout the stored-value field goes into the current column.
                List<Object> elements = (List<Object>) columnFormat.get("elements");
                elements.add(fieldFormatToStoreDateRange);
            } else {
                List<Object> formElements = (List<Object>) formsFormat.get("elements");
                // In linear layout it goes three levels down, into the first element of the first
                // element of the form. That is the linear template appended at the start of the
                // form.
                Map<String, Object> firstElement = (Map<String, Object>) formElements.get(0);
                List<Object> innerElements = (List<Object>) firstElement.get("elements");
                Map<String, Object> secondElement = (Map<String, Object>) innerElements.get(0);
                List<Object> deepElements = (List<Object>) secondElement.get("elements");
                deepElements.add(fieldFormatToStoreDateRange);
            }
        } else if ("date".equals(fieldType)) {
        } else if ("time".equals(fieldType)) {
        } else if ("date_time".equals(fieldType)) {
        }

        return new FieldFormatResult(fieldFormat, columnFormat, formsFormat);
    }

    /**
     * Parses a spreadsheet column list. "(Item:text, Qty:number)" loses its outer parentheses and
     * is split into "Item:text" and "Qty:number". An empty definition, or one where no column
     * parses, gives the default columns.
     */
    private List<Map<String, Object>> parseSpreadsheetColumns(String spreadsheetDefinition) {
        List<Map<String, Object>> columns = new ArrayList<>();
        String definition = spreadsheetDefinition == null ? "" : spreadsheetDefinition.trim();
        if (definition.startsWith("(") && definition.endsWith(")")) {
            definition = definition.substring(1, definition.length() - 1).trim();
        }
        if (definition.isEmpty()) {
            return defaultSpreadsheetColumns();
        }

        for (String rawColumn : splitSpreadsheetDefinitions(definition)) {
            Map<String, Object> column = buildSpreadsheetColumn(rawColumn);
            if (column != null) {
                columns.add(column);
            }
        }
        return columns.isEmpty() ? defaultSpreadsheetColumns() : columns;
    }

    /**
     * Splits on ';' or ',' only outside parentheses. "A:text, B:calculation(x, y)" gives "A:text"
     * and "B:calculation(x, y)". Empty tokens are dropped, and depth never goes below zero on a
     * stray ')'.
     */
    private List<String> splitSpreadsheetDefinitions(String definition) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;

        for (int i = 0; i < definition.length(); i++) {
            char ch = definition.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')' && depth > 0) {
                depth--;
            }

            if ((ch == ';' || ch == ',') && depth == 0) {
                if (current.length() > 0) {
                    tokens.add(current.toString().trim());
                    current.setLength(0);
                }
            } else {
                current.append(ch);
            }
        }
        if (current.length() > 0) {
            tokens.add(current.toString().trim());
        }
        return tokens;
    }

    /**
     * The column label comes before the first ':', or before the first '=' when there is no ':'.
     * Without either, the type is "text". "Unit Price:number" gives value "unit_price" or whatever
     * slug returnStringSlugify makes, label "Unit Price", formatType "numeric", format "0,0.00"
     * and enableSummary "true".
     */
    private Map<String, Object> buildSpreadsheetColumn(String rawColumn) {
        if (rawColumn == null || rawColumn.trim().isEmpty()) {
            return null;
        }

        String columnLabel = rawColumn.trim();
        String declaredType = "text";
        int separatorIndex = columnLabel.indexOf(':');
        if (separatorIndex < 0) {
            separatorIndex = columnLabel.indexOf('=');
        }
        if (separatorIndex > -1) {
            declaredType = columnLabel.substring(separatorIndex + 1).trim();
            columnLabel = columnLabel.substring(0, separatorIndex).trim();
        }

        // The type is lower-cased before matching, so the helpers below match by prefix in lower
        // case.
        String normalizedType = declaredType.toLowerCase();
        Map<String, Object> column = new HashMap<>();
        column.put("value", StringUtils.returnStringSlugify(columnLabel));
        column.put("label", titleCase(columnLabel));
        column.put("formatType", spreadsheetFormatType(normalizedType));
        column.put("format", spreadsheetFormat(normalizedType));
        column.put("regexValidator", "");
        column.put("formula", spreadsheetFormula(normalizedType));
        column.put("width", "");
        // Calculated columns are read-only because their value comes from the formula.
        column.put("readonly", normalizedType.startsWith("calculation") ? "true" : "");
        column.put("enableSummary", spreadsheetEnableSummary(normalizedType));
        return column;
    }

    /**
     * Used when a spreadsheet definition is missing, empty or has no usable column.
     */
    private List<Map<String, Object>> defaultSpreadsheetColumns() {
        List<Map<String, Object>> columns = new ArrayList<>();
        columns.add(buildSpreadsheetColumn("Item Description:text"));
        columns.add(buildSpreadsheetColumn("Quantity:number"));
        columns.add(buildSpreadsheetColumn("Unit Price:number"));
        return columns;
    }

    /**
     * Number and calculation columns are numeric, and date and time columns keep their kind. Every
     * other type gets an empty format type.
     */
    private String spreadsheetFormatType(String normalizedType) {
        if (normalizedType.startsWith("number") || normalizedType.startsWith("calculation")) {
            return "numeric";
        }
        if (normalizedType.startsWith("date")) {
            return "date";
        }
        if (normalizedType.startsWith("time")) {
            return "time";
        }
        return "";
    }

    private String spreadsheetFormat(String normalizedType) {
        if (normalizedType.startsWith("number") || normalizedType.startsWith("calculation")) {
            return "0,0.00";
        }
        if (normalizedType.startsWith("date")) {
            return "YYYY-MM-DD";
        }
        return "";
    }

    /**
     * Removes the word "calculation" and all parentheses. "calculation(qty*price)" gives
     * "qty*price", lower-cased because the type was lower-cased first.
     */
    private String spreadsheetFormula(String normalizedType) {
        if (!normalizedType.startsWith("calculation")) {
            return "";
        }
        return normalizedType.replace("calculation", "").replace("(", "").replace(")", "").trim();
    }

    private String spreadsheetEnableSummary(String normalizedType) {
        return normalizedType.startsWith("number") || normalizedType.startsWith("calculation") ? "true" : "";
    }

    /**
     * Parses the inline type syntax into a base type plus options, writing the options into the
     * given fieldOptions map. isContinue is true when the caller should skip the field. The
     * branches after custom_html form an else-if chain, so only the first matching keyword is
     * parsed.
     */
    public FieldOptionsResult getFieldOptionsAndFieldType(Map<String, Object> fieldOptions, String fieldType, Map<String, Object> fields, String formName) {
        boolean isContinue = false;

        if ("string".equalsIgnoreCase(fieldType.trim())) {
            fieldType = "text";
        }

        // "custom_html (Show a summary banner)" stores the definition "Show a summary banner". All
        // parentheses are removed from the text.
        if (fieldType.startsWith("custom_html")) {
            String definition = fieldType.replace("custom_html", "").replace("(", "").replace(")", "").trim();
            fieldOptions.put("definition", definition);
            fieldType = "custom_html";
        }

        // Only the word "hidden" and the parentheses are removed. "text (hidden)" becomes "text"
        // with hidden true, and no other branch runs for it.
        if (fieldType.contains("hidden")) {
            fieldType = fieldType.replace("hidden", "").replace("(", "").replace(")", "").trim();
            fieldOptions.put("hidden", true);
        } else if (fieldType.contains("multi_page_form")) {
            List<Map<String, String>> pages = new ArrayList<>();
            // The page names come from the caller's fieldOptions under "multi_page_form". If that
            // is not a list, pages stays empty and getFieldFormat later skips the field.
            Object multiPageObj = fieldOptions.get("multi_page_form");
            if (multiPageObj instanceof List<?>) {
                List<String> pageNames = (List<String>) multiPageObj;
                for (String pageName : pageNames) {
                    Map<String, String> pageMap = new HashMap<>();
                    String normalizedPageName = normalizeFormDisplayName(pageName);
                    // Resolve child identity from source key to keep formDefId stable even when output names collide.
                    String childFormId = resolveMultiPageChildFormId(pageName);
                    pageMap.put("label", normalizedPageName);
                    pageMap.put("formDefId", childFormId);
                    pageMap.put("readonly", "false");
                    pageMap.put("validate", "true");
                    // Parent sub-form id is the resolved child formDefId.
                    pageMap.put("parentSubFormId", childFormId);
                    pages.add(pageMap);
                }
            }
            fieldOptions.put("pages", pages);
            fieldType = "multi_page_form";
        } else if (fieldType.startsWith("spreadsheet")) {
            // Only a leading "spreadsheet" is removed, so the rest is the column definition.
            String spreadsheetDefinition = fieldType.replaceFirst("^spreadsheet", "").trim();
            fieldOptions.put("spreadsheet_columns", parseSpreadsheetColumns(spreadsheetDefinition));
            fieldType = "spreadsheet";
        } else if (fieldType.contains("select_box") || fieldType.contains("radio") || fieldType.contains("grid")) {
            String extractedFieldType = null;

            // Checked in the order select_box, radio, grid. A type containing both words counts as
            // the first one that matches.
            if (fieldType.contains("select_box")) {
                extractedFieldType = "select_box";
            } else if (fieldType.contains("radio")) {
                extractedFieldType = "radio";
            } else if (fieldType.contains("grid")) {
                extractedFieldType = "grid";
            }

            if (fieldType.contains(",")) {
                // "select_box (Low, Medium, High)" gives the options Low, Medium and High and the
                // type select_box_options. A comma is checked before a hyphen, so comma lists
                // always become fixed options.
                String optionsStr = fieldType.replace(extractedFieldType, "").replace("(", "").replace(")", "").replace("[", "").replace("]", "").trim();
                List<String> options = Arrays.asList(optionsStr.split(",\\s*"));
                fieldOptions.put(extractedFieldType + "_options", options);
                fieldType = "grid".equals(extractedFieldType) ? extractedFieldType : extractedFieldType + "_options";
            } else if (fieldType.contains("-")) {
                String bindingStr = fieldType.replace(extractedFieldType, "").replace("(", "").replace(")", "").trim();
                // "radio (Departments - Name)" splits on " - " into a master form id (the slug of
                // Departments) and a label field (Name). If the split does not give exactly two
                // parts, no binder keys are set, but the type still becomes radio_binder.
                String[] parts = bindingStr.split(" - ");
                if (parts.length == 2) {
                    fieldOptions.put(extractedFieldType + "_master_form_id", StringUtils.returnStringSlugify(parts[0].trim()));
                    fieldOptions.put(extractedFieldType + "_master_form_field", parts[1].trim());
                }
                fieldType = extractedFieldType + "_binder";
            } else if (fieldType.contains("users")) {
                fieldType = extractedFieldType + "_users";
            } else {
                fieldType = "grid".equals(extractedFieldType) ? extractedFieldType : extractedFieldType + "_options";
                // Without a comma, hyphen or "users", three placeholder options are filled in.
                fieldOptions.put(extractedFieldType + "_options", Arrays.asList("Dummy Value 1", "Dummy Value 2", "Dummy Value 3"));
            }
        } else if (fieldType.contains("calculation")) {
            String equation = fieldType.replace("calculation", "").replace("(", "").replace(")", "").trim();
            boolean isDate = false;
            // A variable is one or more letter words joined by single spaces, and a word may
            // contain '-' or '_' between letters. An operator must have whitespace on both sides.
            // "Unit Price * Quantity" gives the variables "Unit Price" and "Quantity" and the
            // operator "*", while "a-b" counts as one variable.
            Pattern variablePattern = Pattern.compile("[a-zA-Z]+(?:[\\-_][a-zA-Z]+)*(?:\\s[a-zA-Z]+(?:[\\-_][a-zA-Z]+)*)*");
            Pattern operatorPattern = Pattern.compile("\\s[+\\-*/]\\s");
            Matcher variableMatcher = variablePattern.matcher(equation);
            List<String> variables = new ArrayList<>();
            while (variableMatcher.find()) {
                variables.add(variableMatcher.group().trim());
            }
            Matcher operatorMatcher = operatorPattern.matcher(equation);
            List<String> operators = new ArrayList<>();
            while (operatorMatcher.find()) {
                operators.add(operatorMatcher.group().trim());
            }

            // With no variable or no operator found, the field is marked to be skipped, but the
            // options are still filled in below.
            if (variables.isEmpty() || operators.isEmpty()) {
                LogUtil.error(TAG, null, "Not able to identify Variables and Operators from the equation: " + equation);
                isContinue = true;
            }

            // Variables are looked up by exact name among the sibling fields. Once any of them has
            // a type string containing "date", the field becomes calculation_date.
            for (String var : variables) {
                if (fields.containsKey(var)) {
                    String varType = String.valueOf(fields.get(var));
                    if (varType.contains("date")) {
                        isDate = true;
                    } else if (isDate && !varType.contains("date")) {
                        LogUtil.warn(TAG, "Calculation of a date field with a non-date field?");
                    }
                } else {
                    LogUtil.warn(TAG, "Variable in calculation is not in the form input: " + var);
                }
            }
            fieldOptions.put("variables", variables);
            fieldOptions.put("operators", operators);
            fieldOptions.put("equation", equation);
            fieldType = isDate ? "calculation_date" : "calculation";
        }

        // A base type missing from dataTypeMapping is logged with the form name and marked to be
        // skipped instead of thrown.
        String baseFieldType = fieldType.split(" ")[0];
        if (!dataTypeMapping.containsKey(baseFieldType)) {
            LogUtil.error(TAG, null, "field_type " + fieldType + " is not handled in the mappings " + dataTypeMapping.keySet() + " in the form " + formName);
            isContinue = true;
        }

        return new FieldOptionsResult(fieldOptions, fieldType, isContinue);
    }

    /**
     * Builds a nested section with a single column holding each parsed sub-field. Sub-fields are
     * placed in section mode with a null formsFormat, and the outer fields map is passed so
     * calculation variables can be checked against it.
     */
    public Map<String, Object> getSubCategoryFieldFormat(String subCategoryFieldName, Map<String, Object> subFields, Map<String, Object> fields, String formName) {
        AiDesignerMappings mappings = AiDesignerMappings.getInstance();
        Map<String, Object> subCategoryFieldFormat = deepCopy(mappings.getFormSectionFormat());
        Map<String, Object> properties = (Map<String, Object>) subCategoryFieldFormat.get("properties");
        properties.put("label", subCategoryFieldName);
        // Unlike top-level section ids, this id is not cut to listColumnNameLength.
        properties.put("id", StringUtils.returnStringSlugify(subCategoryFieldName));
        Map<String, Object> subCategoryColumnFormat = deepCopy(mappings.getFormColumnFormat());

        for (Map.Entry<String, Object> entry : subFields.entrySet()) {
            String subFieldName = entry.getKey();
            Object subFieldTypeObj = entry.getValue();
            Map<String, Object> subFieldOptions = new HashMap<>();
            String subFieldType = String.valueOf(subFieldTypeObj);
            FieldOptionsResult optionsResult = getFieldOptionsAndFieldType(subFieldOptions, subFieldType, fields, formName);
            if (optionsResult.isContinue) {
                continue;
            }

            FieldFormatResult formatResult = getFieldFormat(optionsResult.fieldType, optionsResult.fieldOptions, subFieldName, true, subCategoryColumnFormat, null);
            if (formatResult.fieldFormat == null) {
                continue;
            }
            List<Object> elements = (List<Object>) subCategoryColumnFormat.get("elements");
            elements.add(formatResult.fieldFormat);
        }
        List<Object> elements = (List<Object>) subCategoryFieldFormat.get("elements");
        elements.add(subCategoryColumnFormat);
        return subCategoryFieldFormat;
    }

    /**
     * Returns an empty map when there are no forms. Otherwise the result is filled in place in
     * prinevikDesignedForms, and the same map is returned.
     */
    public Map<String, Object> parseFormsToPrinevikFormat() {
        if (designedForms == null || designedForms.isEmpty()) {
            return new HashMap<>();
        }

        // Comment fields are removed before identity assignment and layout, so they never become
        // elements or list columns.
        removeCommentFields();
        initializeFormIdentityMappings();

        for (Map.Entry<String, Object> formEntry : designedForms.entrySet()) {
            String rawFormName = formEntry.getKey();
            String formName = normalizeFormDisplayName(rawFormName);
            String outputKey = outputKeyByFormKey.getOrDefault(rawFormName, formName);
            Map<String, Object> categories = (Map<String, Object>) formEntry.getValue();

            // A form whose display name is shorter than 3 characters is skipped, although its
            // output key and id were already reserved.
            if (formName.length() < 3) {
                LogUtil.warn(TAG, "Skipping form due to invalid or inconsistent name: '" + formEntry.getKey() + "'");
                continue;
            }

            if (prinevikDesignedForms.containsKey(outputKey)) {
                LogUtil.error(TAG, null, "The form name " + outputKey + " is repeated.");
            }
            prinevikDesignedForms.put(outputKey, new HashMap<>());

            // Reserved ids already fit listColumnNameLength, so the cut below only shortens the
            // fallback slug. tableName is cut to its own limit.
            String formNameSlug = formIdByFormKey.getOrDefault(rawFormName, StringUtils.returnStringSlugify(formName));
            AiDesignerMappings mappings = AiDesignerMappings.getInstance();
            Map<String, Object> formsFormat = deepCopy(mappings.getFormFormat());
            Map<String, Object> formProperties = (Map<String, Object>) formsFormat.get("properties");
            String truncatedFormSlug = formNameSlug.length() > listColumnNameLength ? formNameSlug.substring(0, listColumnNameLength) : formNameSlug;
            String truncatedTableName = formNameSlug.length() > tableNameLength ? formNameSlug.substring(0, tableNameLength) : formNameSlug;
            // "leave_request" becomes "Leave Request".
            formProperties.put("name", titleCase(formName.replace("_", " ")));
            formProperties.put("id", truncatedFormSlug);
            formProperties.put("tableName", truncatedTableName);
            // Section layout is the default. A String category value switches the whole form to
            // linear layout.
            boolean isSectionFormat = true;
            Map<String, Object> columnFormat = null;
            Map<String, Object> sectionFormat = null;

            for (Map.Entry<String, Object> categoryEntry : categories.entrySet()) {
                String categoryName = categoryEntry.getKey();
                Object fieldsObj = categoryEntry.getValue();
                Map<String, Object> fields;
                boolean isMultiPageCategory = false;

                if (fieldsObj instanceof String) {
                    // In linear layout the categories map itself is the field map. After one pass
                    // over it the loop breaks at the end of this iteration.
                    fields = categories;
                    isSectionFormat = false;
                    List<Object> elements = (List<Object>) formsFormat.get("elements");
                    elements.add(deepCopy(mappings.getFormLinearFormat()));
                    // An empty placeholder, because linear placement writes into formsFormat
                    // instead of columnFormat.
                    columnFormat = new HashMap<>();
                } else if (fieldsObj instanceof Map) {
                    fields = (Map<String, Object>) fieldsObj;
                    sectionFormat = deepCopy(mappings.getFormSectionFormat());
                    Map<String, Object> sectionProps = (Map<String, Object>) sectionFormat.get("properties");
                    sectionProps.put("label", categoryName);
                    String truncatedCategorySlug = StringUtils.returnStringSlugify(categoryName);
                    if (truncatedCategorySlug.length() > listColumnNameLength) {
                        truncatedCategorySlug = truncatedCategorySlug.substring(0, listColumnNameLength);
                    }
                    // Section ids are cut like field ids, so a category name longer than the limit
                    // is shortened.
                    sectionProps.put("id", truncatedCategorySlug);
                    columnFormat = deepCopy(mappings.getFormColumnFormat());
                } else {
                    throw new IllegalArgumentException("Unrecognized field type: " + fieldsObj.getClass());
                }

                for (Map.Entry<String, Object> fieldEntry : fields.entrySet()) {
                    String fieldName = fieldEntry.getKey();
                    Object fieldTypeObj = fieldEntry.getValue();
                    Map<String, Object> fieldFormat = null;

                    if (fieldTypeObj instanceof List) {
                        // A multi_page_form list becomes a wizard field in its own section,
                        // "section1", with one 100% column appended straight to the form. The
                        // category's own section is then not added.
                        if ("multi_page_form".equals(fieldName)) {
                            isMultiPageCategory = true;
                            Map<String, Object> fieldOptions = new HashMap<>();
                            fieldOptions.put("multi_page_form", fieldTypeObj);
                            FieldOptionsResult optionsResult = getFieldOptionsAndFieldType(fieldOptions, "multi_page_form", fields, formName);
                            if (optionsResult.isContinue) {
                                continue;
                            }
                            FieldFormatResult formatResult = getFieldFormat(optionsResult.fieldType, optionsResult.fieldOptions, fieldName, isSectionFormat, columnFormat, formsFormat);
                            if (formatResult.fieldFormat == null) {
                                continue;
                            }
                            fieldFormat = formatResult.fieldFormat;
                            columnFormat = formatResult.columnFormat;
                            formsFormat = formatResult.formsFormat;

                            Map<String, Object> mpSection = deepCopy(mappings.getFormSectionFormat());
                            Map<String, Object> sectionProps = (Map<String, Object>) mpSection.get("properties");
                            sectionProps.put("label", "Section");
                            sectionProps.put("id", "section1");
                            Map<String, Object> mpColumn = deepCopy(mappings.getFormColumnFormat());
                            ((Map<String, Object>) mpColumn.get("properties")).put("width", "100%");
                            List<Object> colElements = (List<Object>) mpColumn.get("elements");
                            colElements.add(fieldFormat);
                            ((List<Object>) mpSection.get("elements")).add(mpColumn);
                            ((List<Object>) formsFormat.get("elements")).add(mpSection);
                            continue;
                        }

                        List<?> list = (List<?>) fieldTypeObj;
                        if (!list.isEmpty()) {
                            // For any other list, the first item becomes the type. It is written
                            // back into fields so later lookups, such as the date check on
                            // calculation variables, see the scalar. An empty list stays a list,
                            // turns into the type "[]" and is skipped as unmapped.
                            fieldTypeObj = list.get(0);
                            fields.put(fieldName, fieldTypeObj);
                        }
                    }

                    if (fieldTypeObj instanceof Map) {
                        Map<String, Object> subFields = (Map<String, Object>) fieldTypeObj;
                        // A nested map is a sub-category. It becomes a whole section element
                        // placed inside the current column.
                        fieldFormat = getSubCategoryFieldFormat(fieldName, subFields, fields, formName);
                    } else {
                        Map<String, Object> fieldOptions = new HashMap<>();
                        String fieldType = String.valueOf(fieldTypeObj);
                        FieldOptionsResult optionsResult = getFieldOptionsAndFieldType(fieldOptions, fieldType, fields, formName);
                        if (optionsResult.isContinue) {
                            continue;
                        }
                        FieldFormatResult formatResult = getFieldFormat(optionsResult.fieldType, optionsResult.fieldOptions, fieldName, isSectionFormat, columnFormat, formsFormat);
                        if (formatResult.fieldFormat == null) {
                            continue;
                        }
                        fieldFormat = formatResult.fieldFormat;
                        columnFormat = formatResult.columnFormat;
                        formsFormat = formatResult.formsFormat;
                    }

                    if (isSectionFormat) {
                        List<Object> elements = (List<Object>) columnFormat.get("elements");
                        elements.add(fieldFormat);
                        // Records where a custom_html field was placed, so a failed or empty
                        // result can later be removed from that list.
                        linkFutureHtmlParent(fieldFormat, elements);
                    } else {
                        List<Object> formElements = (List<Object>) formsFormat.get("elements");
                        Map<String, Object> firstElement = (Map<String, Object>) formElements.get(0);
                        List<Object> innerElements = (List<Object>) firstElement.get("elements");
                        Map<String, Object> secondElement = (Map<String, Object>) innerElements.get(0);
                        List<Object> deepElements = (List<Object>) secondElement.get("elements");
                        deepElements.add(fieldFormat);
                        linkFutureHtmlParent(fieldFormat, deepElements);
                    }
                }

                // The section is added to the form only after all its fields are in its column.
                if (isSectionFormat && sectionFormat != null && !isMultiPageCategory) {
                    List<Object> sectionElements = (List<Object>) sectionFormat.get("elements");
                    sectionElements.add(columnFormat);
                    List<Object> formElements = (List<Object>) formsFormat.get("elements");
                    formElements.add(sectionFormat);
                } else if (!isSectionFormat) {
                    break;
                }
            }

            Map<String, Object> formData = (Map<String, Object>) prinevikDesignedForms.get(outputKey);
            formData.put("form", formsFormat);
            // List columns are built from the source categories, which comment removal and list
            // flattening have already changed.
            formData.put("list", buildListColumnsForForm(rawFormName, categories));

            List<String> activityNames = new ArrayList<>();
            // extractStepForm may return a String or a list. Non-string list items and any other
            // type are ignored.
            for (Map<String, Object> step : transitionSteps) {
                Object stepFormsObj = ProcessValidation.extractStepForm(step, new ArrayList<>());
                List<String> stepFormsList = new ArrayList<>();
                if (stepFormsObj instanceof String) {
                    stepFormsList.add((String) stepFormsObj);
                } else if (stepFormsObj instanceof List) {
                    for (Object obj : (List<?>) stepFormsObj) {
                        if (obj instanceof String) {
                            stepFormsList.add((String) obj);
                        }
                    }
                }

                // A step belongs to this form when its form matches the source form key,
                // or, for forms that are not multi-page children, the normalized display name.
                boolean matchesStepForm = false;
                for (String stepForm : stepFormsList) {
                    if (rawFormName.equals(stepForm)) {
                        matchesStepForm = true;
                        break;
                    }
                    // Multi-page children only match by their exact source key.
                    if (multiPageChildFormKeys.contains(rawFormName)) {
                        continue;
                    }
                    if (formName.equals(normalizeFormDisplayName(stepForm))) {
                        matchesStepForm = true;
                        break;
                    }
                }
                if (matchesStepForm) {
                    // The step name is stored slugified. A step can be counted for several forms.
                    activityNames.add(StringUtils.returnStringSlugify((String) step.get("name")));
                }
            }
            formData.put("activity_names", activityNames);
        }
        // Ownership must run after every form has its activity list. The start check runs after
        // ownership, so it sees the merged lists. Each custom HTML job is awaited only after all
        // forms are built, which lets the jobs run together, and pruning runs last, on the
        // resolved fields.
        enforceMultiPageActivityOwnership();
        ensureRunProcessFormHasStartActivity();
        resolveFutureHtmls();
        // Final cleanup: sections that contain only custom_html fields are pruned from form output.
        removeCustomHtmlOnlySections();
        return prinevikDesignedForms;
    }

    /**
     * Runs only when no form already lists "start". It takes the first step whose type is "start",
     * follows next_step to the step with that name, and appends "start" to that step's form. The
     * form is matched by exact output key and, for a list, by its first string. Every path returns
     * after the first start step.
     */
    private void ensureRunProcessFormHasStartActivity() {
        for (Object v : prinevikDesignedForms.values()) {
            Object an = ((Map<String, Object>) v).get("activity_names");
            if (an instanceof List && ((List<?>) an).contains("start")) {
                return;
            }
        }
        for (Map<String, Object> step : transitionSteps) {
            if (!"start".equals(step.get("type"))) {
                continue;
            }
            String nextStepName = (String) step.get("next_step");
            if (nextStepName == null) {
                return;
            }
            for (Map<String, Object> next : transitionSteps) {
                if (!nextStepName.equals(next.get("name"))) {
                    continue;
                }
                Object formObj = ProcessValidation.extractStepForm(next, null);
                String formName = null;
                if (formObj instanceof String) {
                    formName = (String) formObj;
                } else if (formObj instanceof List && !((List<?>) formObj).isEmpty()) {
                    Object first = ((List<?>) formObj).get(0);
                    if (first instanceof String) {
                        formName = (String) first;
                    }
                }
                if (formName != null && prinevikDesignedForms.containsKey(formName)) {
                    List<String> activityNames = (List<String>) ((Map<String, Object>) prinevikDesignedForms.get(formName)).get("activity_names");
                    if (activityNames != null) {
                        activityNames.add("start");
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Moves each child's activities onto its parent and leaves the child's list empty. The
     * parent's order comes first, followed by new child entries without repeats. With parent
     * [review] and child [submit, review], the parent becomes [review, submit] and the child [].
     */
    private void enforceMultiPageActivityOwnership() {
        if (multiPageChildToParent.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : multiPageChildToParent.entrySet()) {
            String childOutputKey = outputKeyByFormKey.get(entry.getKey());
            String parentOutputKey = outputKeyByFormKey.get(entry.getValue());
            // A child or parent whose output key or output entry is absent, for example a skipped
            // short-named form, is left alone.
            if (childOutputKey == null || parentOutputKey == null) {
                continue;
            }

            Map<String, Object> childFormData = (Map<String, Object>) prinevikDesignedForms.get(childOutputKey);
            Map<String, Object> parentFormData = (Map<String, Object>) prinevikDesignedForms.get(parentOutputKey);
            if (childFormData == null || parentFormData == null) {
                continue;
            }

            List<String> childActivities = childFormData.get("activity_names") instanceof List<?>
                    ? new ArrayList<>((List<String>) childFormData.get("activity_names"))
                    : new ArrayList<>();
            List<String> parentActivities = parentFormData.get("activity_names") instanceof List<?>
                    ? new ArrayList<>((List<String>) parentFormData.get("activity_names"))
                    : new ArrayList<>();

            if (childActivities.isEmpty()) {
                continue;
            }

            // Move the child's activities to its multi-page parent.
            LinkedHashSet<String> mergedActivities = new LinkedHashSet<>(parentActivities);
            mergedActivities.addAll(childActivities);
            parentFormData.put("activity_names", new ArrayList<>(mergedActivities));
            childFormData.put("activity_names", new ArrayList<>());
        }
    }

    /**
     * Removes any entry whose key contains "comment" in any case, such as "Manager Comments" or
     * "Commentary". It checks fields in category maps, fields one level down in sub-category maps
     * (the sub-category key itself is kept), and top-level string fields of linear forms. Each
     * loop iterates over a copy, so entries can be removed during the walk.
     */
    private void removeCommentFields() {
        for (Map.Entry<String, Object> formEntry : designedForms.entrySet()) {
            Map<String, Object> form = (Map<String, Object>) formEntry.getValue();
            for (Map.Entry<String, Object> categoryEntry : new HashMap<>(form).entrySet()) {
                String category = categoryEntry.getKey();
                Object fields = categoryEntry.getValue();
                if (fields instanceof Map) {
                    Map<String, Object> fieldsMap = (Map<String, Object>) fields;
                    for (String fieldKey : new ArrayList<>(fieldsMap.keySet())) {
                        Object fieldValue = fieldsMap.get(fieldKey);
                        if (fieldValue instanceof Map) {
                            Map<String, Object> subFields = (Map<String, Object>) fieldValue;
                            for (String subFieldKey : new ArrayList<>(subFields.keySet())) {
                                if (subFieldKey.toLowerCase().contains("comment")) {
                                    subFields.remove(subFieldKey);
                                }
                            }
                        } else {
                            if (fieldKey.toLowerCase().contains("comment")) {
                                fieldsMap.remove(fieldKey);
                            }
                        }
                    }
                } else if (fields instanceof String) {
                    if (category.toLowerCase().contains("comment")) {
                        form.remove(category);
                    }
                } else {
                    // Runs before any layout is built, so a category of another type fails the
                    // whole parse before any output exists.
                    throw new IllegalArgumentException("Unrecognized field type: " + fields.getClass());
                }
            }
        }
    }

    /**
     * One pending custom HTML job: the field map to remove if generation fails, its properties map
     * where the HTML goes, the list it was placed in, and the task.
     */
    private static class FutureHtml {

        Map<String, Object> fieldFormat;
        Map<String, Object> properties;
        List<Object> parentElements;
        CompletableFuture<String> future;

        FutureHtml(Map<String, Object> fieldFormat, Map<String, Object> properties, List<Object> parentElements, CompletableFuture<String> future) {
            this.fieldFormat = fieldFormat;
            this.properties = properties;
            this.parentElements = parentElements;
            this.future = future;
        }
    }

    /**
     * Only the newest job is linked, and only when its field is the same object that was just
     * placed. Placing ordinary fields therefore never changes a job's parent list.
     */
    private void linkFutureHtmlParent(Map<String, Object> fieldFormat, List<Object> elements) {
        if (futureHtmls.isEmpty()) {
            return;
        }
        FutureHtml last = futureHtmls.get(futureHtmls.size() - 1);
        if (last.parentElements == null && last.fieldFormat == fieldFormat) {
            last.parentElements = elements;
        }
    }

    /**
     * Waits on each job in creation order. A null or blank result, or a task exception, removes
     * the field from the list it was placed in. A job with no recorded parent is left in place
     * without a value.
     */
    private void resolveFutureHtmls() {
        for (FutureHtml future : futureHtmls) {
            try {
                String html = future.future.get();
                if (html == null || html.trim().isEmpty()) {
                    LogUtil.warn(TAG, "Skipping empty custom_html result");
                    if (future.parentElements != null) {
                        future.parentElements.remove(future.fieldFormat);
                    }
                    continue;
                }
                // The value is written into the properties map shared with the placed field, so
                // the form layout changes in place.
                future.properties.put("value", html);
            } catch (Exception e) {
                LogUtil.error(TAG, e, "Failed to resolve custom HTML");
                // Remove failed async CustomHTML field from parent section/column.
                if (future.parentElements != null) {
                    future.parentElements.remove(future.fieldFormat);
                }
            }
        }
    }

    /**
     * Removes custom_html-only sections from form definitions.
     * <p>
     * If a section contains only one or more {@code custom_html} fields, that entire section is excluded
     * from the final Prinevik form payload.
     * Sections containing mixed elements (e.g., custom_html + text/select) are preserved.
     */
    private void removeCustomHtmlOnlySections() {
        // Only top-level form elements are checked, so sections nested inside columns are never
        // pruned.
        for (Map.Entry<String, Object> formEntry : prinevikDesignedForms.entrySet()) {
            Map<String, Object> formData = (Map<String, Object>) formEntry.getValue();
            Map<String, Object> formsFormat = (Map<String, Object>) formData.get("form");
            if (formsFormat == null) {
                continue;
            }
            List<Object> formElements = (List<Object>) formsFormat.get("elements");
            if (formElements == null) {
                continue;
            }

            // Walks backwards, so remove(i) does not shift elements that have not been visited
            // yet.
            for (int i = formElements.size() - 1; i >= 0; i--) {
                Object element = formElements.get(i);
                if (!(element instanceof Map)) {
                    continue;
                }
                Map<String, Object> section = (Map<String, Object>) element;
                String className = (String) section.get("className");
                // Sections are recognized by this exact class name. Other top-level elements, such
                // as a linear layout, are skipped.
                if (!"org.prinevik.apps.form.model.Section".equals(className)) {
                    continue;
                }

                List<Object> sectionElements = (List<Object>) section.get("elements");
                if (sectionElements == null || sectionElements.isEmpty()) {
                    continue;
                }

                boolean hasOnlyCustomHtml = true;
                int customHtmlCount = 0;
                for (Object sectionChild : sectionElements) {
                    if (!(sectionChild instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> column = (Map<String, Object>) sectionChild;
                    List<Object> columnElements = (List<Object>) column.get("elements");
                    if (columnElements == null) {
                        continue;
                    }
                    for (Object field : columnElements) {
                        if (!(field instanceof Map)) {
                            continue;
                        }
                        Map<String, Object> fieldMap = (Map<String, Object>) field;
                        String fieldClassName = (String) fieldMap.get("className");
                        // The first field that is not custom HTML stops the scan and keeps the
                        // section.
                        if ("org.prinevik.apps.form.lib.CustomHTML".equals(fieldClassName)) {
                            customHtmlCount++;
                        } else {
                            hasOnlyCustomHtml = false;
                            break;
                        }
                    }
                    if (!hasOnlyCustomHtml) {
                        break;
                    }
                }

                // A section with no fields at all has a count of 0 and is kept. This includes one
                // whose custom HTML fields were all removed by resolveFutureHtmls.
                if (hasOnlyCustomHtml && customHtmlCount > 0) {
                    formElements.remove(i);
                    LogUtil.info(TAG, "Removed section containing only custom_html fields in form: " + formEntry.getKey());
                }
            }
        }
    }

    /**
     * Capitalizes the first letter of each word and lower-cases the rest, joining words with
     * single spaces. "unit PRICE" becomes "Unit Price". Null and empty strings are returned
     * unchanged.
     */
    private String titleCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        String[] words = input.split("\\s+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
                result.append(" ");
            }
        }
        return result.toString().trim();
    }

    /**
     * Lists the id, label and class name of every element already placed in the form. This gives
     * the HTML prompt a view of the fields around it.
     */
    private List<Map<String, String>> extractFieldMeta(Map<String, Object> formsFormat) {
        List<Map<String, String>> fields = new ArrayList<>();
        if (formsFormat == null) {
            return fields;
        }
        Object elements = formsFormat.get("elements");
        if (elements instanceof List<?>) {
            traverseElements((List<Object>) elements, fields);
        }
        return fields;
    }

    /**
     * Depth-first. Any element whose properties carry an id is listed, including sections. A
     * missing label becomes the string "null".
     */
    private void traverseElements(List<Object> elements, List<Map<String, String>> fields) {
        for (Object el : elements) {
            if (!(el instanceof Map<?, ?>)) {
                continue;
            }
            Map<String, Object> element = (Map<String, Object>) el;
            Map<String, Object> props = (Map<String, Object>) element.get("properties");
            if (props != null && props.get("id") != null) {
                Map<String, String> meta = new HashMap<>();
                meta.put("id", String.valueOf(props.get("id")));
                meta.put("label", String.valueOf(props.get("label")));
                meta.put("type", String.valueOf(element.get("className")));
                fields.add(meta);
            }
            Object inner = element.get("elements");
            if (inner instanceof List<?>) {
                traverseElements((List<Object>) inner, fields);
            }
        }
    }

    /**
     * Runs on the executor thread. It fills the prompt template's {fields}, {layout} and
     * {definition} placeholders with pretty-printed JSON and the definition text, then calls the
     * inherited helper's generateFromPrompt and reads its "html" entry. Every failure or blank
     * answer returns null, which resolveFutureHtmls treats as a field to remove.
     */
    private String generateContextAwareHtml(Map<String, Object> context) {
        try {
            Prompts prompts = new Prompts();
            String fieldsJson = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(context.get("allFields"));
            String layoutJson = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(context.get("formLayout"));
            String definition = String.valueOf(context.getOrDefault("definition", ""));
            String prompt = prompts.custom_html_prompt
                    .replace("{fields}", fieldsJson)
                    .replace("{layout}", layoutJson)
                    .replace("{definition}", definition);

            LogUtil.debug(TAG, "Generating custom HTML with LLM");
            // Logs the full prompt at debug level, including the form layout JSON.
            LogUtil.debug(TAG, prompt);
            Map<String, Object> result = this.helper.generateFromPrompt(prompt, "html");
            String html = null;
            if (result != null && result.containsKey("html")) {
                html = String.valueOf(result.get("html"));
            }
            if (html == null || html.trim().isEmpty()) {
                LogUtil.warn(TAG, "LLM returned empty custom HTML");
                return null;
            }
            return html.trim();
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Failed to generate custom HTML using LLM");
            return null;
        }
    }

    /**
     * True only when the name is a designedForms key whose value is a non-empty map. Blank and
     * null names are rejected first.
     */
    private boolean isValidChildForm(String formName) {
        if (formName == null || formName.trim().isEmpty()) {
            return false;
        }
        Object form = designedForms.get(formName);
        if (!(form instanceof Map<?, ?>)) {
            return false;
        }
        Map<String, Object> formMap = (Map<String, Object>) form;
        if (formMap.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the live result map, so changes made by callers affect this instance.
     */
    public Map<String, Object> getPrinevikDesignedForms() {
        return prinevikDesignedForms;
    }

    @Override
    public Object driver() throws Exception {
        return null;
    }

    /**
     * Carries a field element plus the column and form maps. A null fieldFormat means the caller
     * should skip the field.
     */
    public static class FieldFormatResult {

        public Map<String, Object> fieldFormat;
        public Map<String, Object> columnFormat;
        public Map<String, Object> formsFormat;

        public FieldFormatResult(Map<String, Object> fieldFormat, Map<String, Object> columnFormat, Map<String, Object> formsFormat) {
            this.fieldFormat = fieldFormat;
            this.columnFormat = columnFormat;
            this.formsFormat = formsFormat;
        }
    }

    /**
     * Carries the parsed options, the normalized field type, and whether the field should be
     * skipped.
     */
    public static class FieldOptionsResult {

        public Map<String, Object> fieldOptions;
        public String fieldType;
        public boolean isContinue;

        public FieldOptionsResult(Map<String, Object> fieldOptions, String fieldType, boolean isContinue) {
            this.fieldOptions = fieldOptions;
            this.fieldType = fieldType;
            this.isContinue = isContinue;
        }
    }
}
