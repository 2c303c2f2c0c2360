/*
 * Asks the LLM for a fixed number of example rows for one form and returns them as a list of maps.
 * The constructor builds the prompt once from the form id and field names. driver then repeats the
 * request-and-parse step with a growing pause until it yields a list of row maps or the attempts
 * run out.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * Generates realistic seed data rows for a form using an LLM.
 *
 * <p>It builds a prompt constrained to a fixed number of rows and a specific field
 * set, then parses the LLM response into a list of row maps suitable for seeding data.</p>
 */
public class SeedDataGenerator extends WorkflowManagerAbstract {
    private static final String TAG = SeedDataGenerator.class.getName();
    /**
     * Used both as the requested row count and as the number of rows in the example JSON inside
     * the prompt.
     */
    private static final int SEED_ROW_COUNT = 6;

    private final String prompt;

    public SeedDataGenerator(String formId, Set<String> fields) throws Exception {
        // The prompt is fixed here, so every attempt in driver sends identical text.
        this.prompt = SeedPromptBuilder.build(formId, fields, SEED_ROW_COUNT);
        LogUtil.info(TAG, "Initialized SeedDataGenerator");
    }

    private List<Map<String, Object>> generateSeedData() throws Exception {
        LogUtil.info(TAG, "Generating seed data via LLM");
        Map<String, Object> result = llmService.generateText(prompt, null, null);
        String response = (String) result.get("text");

        // The raw reply goes through LLM-assisted parsing, which is passed llmService, and the
        // parsed result must expose its rows under the "rows" key.
        Map<String, Object> parsed = StringUtils.parseTextWithLlmAssistance(llmService, response);
        Object rowsObj = parsed.get("rows");
        // Throwing here, as for a non-map row below, hands the failure to driver's retry loop.
        if (!(rowsObj instanceof List)) {
            throw new RuntimeException("LLM response 'rows' is not a list");
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object rowObj : (List<?>) rowsObj) {
            if (!(rowObj instanceof Map)) {
                throw new RuntimeException("Invalid row format from LLM");
            }
            // Each row is copied into a new HashMap, so callers can change the returned rows
            // without touching the parsed structure.
            rows.add(new HashMap<>((Map<String, Object>) rowObj));
        }

        return rows;
    }

    @Override
    public List<Map<String, Object>> driver() {
        // With maxAttempts of zero or less the loop never runs, and the final exception has a null
        // cause.
        final int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Seed data generation attempt " + attempt + " of " + maxAttempts);
                return generateSeedData();
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt failed: " + e.getMessage());

                if (attempt < maxAttempts) {
                    try {
                        // The pause grows with the attempt number: with three attempts the waits
                        // are 1000 ms and 2000 ms, and no wait follows the last failure.
                        long sleepTime = 1000L * attempt;
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before aborting so callers can still see
                        // that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Retry interrupted", ie);
                    }
                }
            }
        }

        throw new RuntimeException(
            "Failed to generate seed data after " + maxAttempts + " attempts",
            lastException
        );
    }

    public String getPrompt() {
        return prompt;
    }

    /** Builder responsible only for constructing the prompt. */
    public static class SeedPromptBuilder {

        private static final String PROMPT_TEMPLATE =
            "Generate realistic seed data for a Prinevik DX form with the following specifications:\n\n" +
            "Form ID: %s\n" +
            "Number of rows: %d\n\n" +
            "Fields:\n%s\n" +
            "Requirements:\n" +
            "1. Output must be valid JSON only following the RFC8259 standards, no additional text or explanation\n" +
            "2. Do NOT include an \"id\" field in the output\n" +
            "3. Use realistic, varied example values appropriate for each field name\n" +
            "4. All dates must use ISO format (YYYY-MM-DD)\n" +
            "5. Generate exactly %d rows of data\n\n" +
            "Expected JSON structure:\n%s\n\n" +
            "Begin JSON output:";

        private SeedPromptBuilder() {}

        /**
         * Builds the field list and an example JSON body, then fills the template, where rowCount
         * appears twice; field order follows the set's iteration order, and both loops walk the
         * same set.
         */
        static String build(String formId, Set<String> fields, int rowCount) {
            StringBuilder fieldBuilder = new StringBuilder();
            for (String field : fields) {
                fieldBuilder.append("- ").append(field).append("\n");
            }

            StringBuilder formatExample = new StringBuilder();
            formatExample.append("{\n");
            formatExample.append("  \"rows\": [\n");

            for (int i = 0; i < rowCount; i++) {
                formatExample.append("    {");
                int count = 0;
                for (String field : fields) {
                    formatExample.append("\"")
                                .append(field)
                                .append("\": \"example_value\"");
                    // A comma follows each field except the last, counted against fields.size();
                    // e.g. fields {name, email} give {"name": "example_value", "email":
                    // "example_value"}, and an empty set gives {}.
                    if (++count < fields.size()) {
                        formatExample.append(", ");
                    }
                }
                formatExample.append("}");
                // Rows are separated by commas except after the last, so rowCount 2 yields two
                // lines with only the first ending in a comma; rowCount 0 gives an empty rows
                // array.
                if (i < rowCount - 1) {
                    formatExample.append(",");
                }
                formatExample.append("\n");
            }

            formatExample.append("  ]\n");
            formatExample.append("}");

            return String.format(
                PROMPT_TEMPLATE,
                formId,
                rowCount,
                fieldBuilder.toString(),
                rowCount,
                formatExample.toString()
            );
        }
    }
}
