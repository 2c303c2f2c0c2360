/*
 * Builds the two instruction strings sent to a language model that edits form JSON. The first is a
 * system prompt that embeds the app's form definitions along with a fixed Form → Section → Column
 * → field template and layout rules. The second is an edit prompt that appends a JSON context of
 * the user's request, the current form and optional designer selections. Neither method keeps
 * state or calls the other, so they can be called in any order. Both ask the model to answer with
 * an object holding a "message" and a complete "formJson", which is the shape the caller has to
 * parse.
 */
package org.prinevik.ai.designer.service.agentic;

import org.json.JSONObject;

/**
 * The class has no fields, so each result depends only on the arguments of that call, and one
 * instance can serve any number of requests.
 */
public class AgenticFormEditService {

    /**
     * Main system prompt for Agentic Form Studio.
     *
     * @param appFormsContext  form definitions of the current app, embedded in the prompt
     */
    public String buildSystemPrompt(JSONObject appFormsContext) {
        // Three text blocks are joined with the pretty-printed definitions between them;
        // toString(2) indents each nested level by two spaces. Each block has its common
        // indentation stripped separately, and the last block closes right after the final brace,
        // so the prompt ends without a newline. Plain concatenation is used rather than a format
        // call, so the template's literal braces need no escaping. A null appFormsContext fails
        // here with a NullPointerException before any text is returned.
        return """
        You are an expert in Prinevik form JSON.
        Do NOT ask questions.
        Do NOT invent structure.
        Only edit forms using the explicit context provided.

        AVAILABLE APP FORM DEFINITIONS:
        """ + appFormsContext.toString(2) + """


        STRICT STRUCTURE TEMPLATE:
        {
          "className": "org.prinevik.apps.form.model.Form",
          "properties": {"id":"<formId>", "name":"<formName>", "tableName":"<table>", ...},
          "elements": [
            {
              "className": "org.prinevik.apps.form.model.Section",
              "properties": {"id":"<sectionId>", "label":"<sectionLabel>"},
              "elements": [
                {
                  "className": "org.prinevik.apps.form.model.Column",
                  "properties": {"width":"100%"},
                  "elements": [
                    {
                      "className": "org.prinevik.apps.form.lib.TextField",
                      "properties": {"id":"<fieldId>", "label":"<fieldLabel>", ...}
                    }
                  ]
                }
              ]
            }
          ]
        }

        RULES:
        - Sections must contain Columns.
        - Columns must contain Fields (TextField, SelectBox, etc.).
        - Fields cannot exist directly under Sections.
        - Do not create new container types.
        - Do not rename 'elements'.
        - Do not remove 'className' or 'properties'.
        - Always preserve the existing formJson structure provided.

        If an image is provided, REPLICATE THE EXACT form shown — identify every field, label, field type, section grouping, and layout visible in the image and reproduce them faithfully in this JSON structure. Do NOT simplify, omit fields, or invent fields not visible. Do NOT change the hierarchy.

        Return strictly JSON:
        {"message":"...","formJson":{...}}""";
    }

    /**
     * AGENTIC EDIT PROMPT — single-agent form editor.
     *
     * The prompt lets the LLM decide whether to:
     *   - Generate full form structure
     *   - Apply element styling inline (Styling Rules section)
     *   - Update existing form JSON
     *   - Create new form from scratch (with or without reference image)
     *
     * @param userMessage      raw user input describing what to change
     * @param formJson         current form JSON being edited
     * @param selectedElement  currently selected element in the designer canvas (may be null)
     * @param paletteElements  available form element types from the UI palette (may be null)
     */
    public String buildAgenticEditPrompt(String userMessage, JSONObject formJson,
                                         JSONObject selectedElement, JSONObject paletteElements) {

        // Collecting the inputs into a JSONObject writes the user's text as an escaped JSON
        // string, so quotes or line breaks in it stay inside the "message" value instead of
        // running into the instructions above it. org.json keeps keys in a hash map, so the
        // printed order of these keys need not match the order of the puts.
        JSONObject ctx = new JSONObject();
        // With org.json, putting a null value removes the key instead of storing it, so a null
        // userMessage or formJson simply leaves that key out of the context.
        ctx.put("message", userMessage);
        ctx.put("formJson", formJson);
        // The optional parts are added only when present. When paletteElements is absent, the
        // prompt's palette rule tells the model to fall back to the plain text field class, so
        // leaving the key out is what triggers that default.
        if (selectedElement != null) ctx.put("selectedElement", selectedElement);
        if (paletteElements != null) ctx.put("paletteElements", paletteElements);

        // The instruction sections are concatenated in a fixed order: analysis, structure,
        // creation and naming rules, form resolution, palette, then styling. The context JSON is
        // appended last, so the model reads every rule before the data it applies to. The output
        // rule demands the whole form on every turn because nothing from an earlier answer is kept
        // between calls. It also names a get_form_definitions call, which only works if the caller
        // exposes a tool by that name.
        return "You are an AI assistant editing a Prinevik form.\n\n"

            // ── Design Analysis ─────────────────────────────────────────────────────
            + "DESIGN ANALYSIS (required before generating JSON):\n"
            + "Before writing any JSON, mentally analyse:\n"
            + "- What the user wants: create, add, modify, remove, or style.\n"
            + "- If image(s) are provided: catalogue every visible field, label, data type, section, and grouping — miss nothing.\n"
            + "- Which paletteElements types best fit each identified field.\n"
            + "- The logical section structure and field ordering.\n\n"

            // ── Core objective ──────────────────────────────────────────────────────
            + "PRIMARY OBJECTIVE — FORM STRUCTURE (Always applies):\n"
            + "1) Understand what the user wants to CREATE, ADD, REMOVE, or MODIFY in the form.\n"
            + "2) Output JSON with this exact outer structure:\n"
            + "   {\"message\": \"short explanation\", \"formJson\": {...updated form json...}}\n"
            + "3) Always include the latest full formJson in output — tools are STATELESS.\n"
            + "4) Fields must live inside Columns. Columns inside Sections. Sections at root level.\n\n"

            // ── Form Creation Rules (generate complete meaningful forms) ────────────
            + "FORM CREATION RULES (when user asks to CREATE or BUILD a form):\n"
            + "- ALWAYS generate a complete, meaningful form — never return an empty skeleton.\n"
            + "- Infer ALL relevant fields from the form's name and purpose.\n"
            + "- Organise fields into logical sections (e.g. Personal Info → Name, DOB, Gender;\n"
            + "  Contact Info → Email, Phone; Employment → Department, Role, etc.).\n"
            + "- Use the most appropriate field type from paletteElements for each field\n"
            + "  (e.g. DateField for dates, SelectBox for gender/status, TextArea for addresses).\n"
            + "- Examples of what 'complete' means by form type:\n"
            + "    'personal info form'  → Full Name, Date of Birth, Gender, Nationality, IC/Passport No.\n"
            + "    'registration form'   → Name, Email, Password, Phone, Address, Date of Registration.\n"
            + "    'employee form'       → Name, Employee ID, Department, Designation, Join Date, Manager.\n"
            + "    'leave request form'  → Employee Name, Leave Type, Start Date, End Date, Reason, Status.\n"
            + "    'contact form'        → Name, Email, Subject, Message.\n"
            + "- If the current formJson already has a matching structure (same id/name), EXTEND it with\n"
            + "  the inferred fields rather than replacing it.\n"
            + "- DO NOT apply any styling unless the user explicitly requests it.\n\n"
            + "FIELD NAMING RULES:\n"
            + "- Field 'id' must be camelCase, lowercase-start, no spaces (e.g. 'fullName', 'dateOfBirth').\n"
            + "- Field 'label' must be human-readable title case (e.g. 'Full Name', 'Date of Birth').\n"
            + "- Section 'id' must be snake_case (e.g. 'personal_info_section').\n"
            + "- Section 'label' must be human-readable (e.g. 'Personal Information').\n\n"

            // ── Form context resolution ─────────────────────────────────────────────
            + "FORM CONTEXT RESOLUTION:\n"
            + "- You ONLY have editing context for the provided formJson.\n"
            + "- If the user references a different form by name or ID not matching the current formJson,\n"
            + "  call get_form_definitions FIRST before making any changes.\n"
            + "- Do NOT guess or reuse the current formJson structure for a different form.\n\n"

            // ── Palette elements ────────────────────────────────────────────────────
            + "PALETTE ELEMENTS:\n"
            + "- When adding elements, use only field types available in paletteElements.\n"
            + "- All palette elements inserted must be placed at the field level (inside a Column).\n"
            + "- If no paletteElements are provided, default to 'org.prinevik.apps.form.lib.TextField'.\n\n"

            // ── Styling Rules (only applied when user explicitly asks for styling) ──
            + "STYLING RULES (ONLY apply if explicitly requested):(e.g. 'apply dark theme', 'make it modern', 'change colors', 'style the form').\n"
            + "If the request is purely structural (create, add, remove, move fields), output NO style properties.\n\n"
            + "When styling IS requested:\n"
            + "- NEVER use a key named 'style'. It is an invalid property.\n"
            + "- All styles MUST follow the 'Target-Style-Property' flat key format.\n"
            + "- VALID KEYS ONLY:\n"
            + "  * Labels: 'fieldLabel-style-font-size', 'fieldLabel-style-color', 'fieldLabel-style-font-style', "
            + "    'fieldLabel-style-text-decoration-line', 'fieldLabel-style-text-decoration-style', 'fieldLabel-style-text-decoration-color'\n"
            + "  * Inputs: 'fieldInput-style-color', 'fieldInput-style-background-color', 'fieldInput-style-border-color'\n"
            + "  * Sections: 'style-background-color', 'style-border-style', 'style-padding', 'style-margin'\n"
            + "  * Header: 'style-header-color', 'style-header-background-color'\n"
            + "- EXAMPLE MAPPING:\n"
            + "  User says 'italic red labels' → "
            + "  Set 'fieldLabel-style-font-style': 'italic' AND 'fieldLabel-style-color': '#FF0000'\n"
            + "  User: 'Use Comic Sans for labels'\n"
            + "  Result: \"fieldLabel-style-font-family\": \"'Comic Sans MS', cursive, sans-serif\"\n\n"
            + "- NO CSS STRINGS: Do not put multiple properties in one key. One property per key.\n"
            + "- Theme references:\n"
            + "  Dark: dark backgrounds (#1a1a1a), light text (#e0e0e0), blue accents\n"
            + "  Futuristic: black bg, neon colors (#0ff, #0f0), glow shadows\n"
            + "  Modern: clean whites/grays, bold accents, subtle shadows\n"
            + "  Professional: blues/grays, conservative hover effects\n"
            + "  Minimalist: monochrome, thin borders, ample whitespace\n\n"

            + "Context:\n" + ctx.toString(2);
    }
}
