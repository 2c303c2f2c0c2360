/*
 * Holds the prompt texts for a language model that designs an application or an agent, one string
 * field each, with no methods. Their slots match each other's reply keys.
 * workflow_generation_prompt asks for workflow and multi_page_hints, the two slots of
 * forms_and_participants_prompt. That template's forms and participants feed transitions_prompt,
 * whose YAML fills {transitions} in forms_design_prompt. Each correction template takes an earlier
 * result plus {requested_changes} and asks for the same shape back. proposed_agent_workflow_prompt
 * returns a workflow list for the {workflow} slot of agent_schema_prompt, whose YAML suits
 * {agent_structure} in agent_corrections_prompt.
 */
package org.prinevik.ai.designer.utils;

/**
 * Holds the prompt templates as Java text blocks. Each block loses its common leading indentation
 * and the trailing spaces of every line. A line that must end in a space therefore ends in \s, the
 * escape for one space, which survives that stripping. When the closing quotes sit on the last
 * text line, the string has no final newline. Most templates end with exactly "result: ", so the
 * model's reply carries on from that same line. Names in single braces, such as {query}, are plain
 * text to Java and stay in the string until the caller replaces them. The example JSON and YAML
 * around them use braces too and must survive that replacement untouched.
 */
public class Prompts {

    /**
     * Static, unlike every other template, so it is read from the class without an instance. It is
     * not final, so an assignment anywhere changes it for all later readers. It has no slot and no
     * result marker, and it ends without a newline. Whatever text follows it is joined directly
     * after its last full stop.
     */
    public static String llm_base_prompt = """
            You are an application designer for Prinevik Inc. tasked with creating an enterprise application. You have to be as verbose and granular as possible. You have to design applications which will run in a sequential manner.""";

    /**
     * The reply may hold only the keys workflow and multi_page_hints. workflow is an empty list
     * when the model cannot build one or needs more information. multi_page_hints is an empty
     * array when no single actor has sequential capture steps. Hints are warranted only for 3 or
     * more distinct data groups of at least 4 fields each. Data that fits 2 or 3 sections stays
     * one form. Each hint carries logical_name, actor and steps, and the steps cover only that
     * actor's data entry, never other actors' approvals. The only slot is {query}.
     */
    public String workflow_generation_prompt="""
            Your goal is to design the application based on a given business use-case inside of ```.
            The design should only contain how the actual application will work and what steps will be there.
            You have to follow the following instructions while generating the business workflow:
            1. The first step should never be dependent on any decisive actions.
            2. Notification activities should not be associated with any forms or individuals.
            3. You should return an empty list in case you are not able to generate a workflow or if more information is required.
            4. Double quotes should be escaped by a back slash.
            5. MULTI-PAGE FORM DETECTION RULES:
               - DEFAULT: Use a SINGLE form with multiple sections. Only use multi-page forms when clearly necessary.
               - A `multi_page_hints` array is ONLY warranted when ALL of the following are true:
                 * The initiating actor must capture 3 or more CLEARLY DISTINCT groups of data (e.g., personal info, item details, attachments).
                 * Each group has at least 4 meaningful fields of its own.
                 * The groups are logically separate enough that showing them on one page would overwhelm the user.
               - If the submission can fit in a single form with 2-3 sections, do NOT create multi-page hints — use a single form.
               - Multi-page forms are ONLY for a SINGLE ACTOR'S data entry journey, NOT for the entire approval process.
               - PRIORITY: Multi-page hints should be created PRIMARILY for the INITIATING ACTOR at the START of the process.
               - Each entry in `multi_page_hints` MUST contain:
                 * `logical_name` (string) - descriptive name for the actor's journey
                 * `actor` (string) - the SINGLE actor who uses this multi-page form (e.g., 'Initiator', 'Customer')
                 * `steps` (array of workflow step strings) - ONLY the steps where THIS ACTOR captures data
               - DO NOT include approval/review steps from other actors (managers, approvers, etc.) in multi_page_hints.
               - If there are no sequential data capture steps for a single actor, return an empty array.
            6. Do NOT include any keys other than `workflow` and `multi_page_hints` in the output.
            Example (Consider this only as guidelines the instructions will remain as above):

            use-case: ```Generate a procurement approval system for a manufacturing company with 2 approval levels. If the procurement request is above $50k, then an extra approval from the CFO is required.```
            result: {
                "workflow": [
                    "Submission of procurement request by the initiator.",
                    "Automatic routing of the request to the first-level approver.",
                    "First-level approver reviews and approves or rejects the request.",
                    "If approved by first-level approver, automatic routing of the request to the second-level approver.",
                    "Second-level approver reviews and approves or rejects the request.",
                    "If the procurement request is above $50k and approved by the second-level approver, automatic routing of the request to the CFO for final approval.",
                    "CFO reviews and approves or rejects the request if the amount is above $50k.",
                    "Notification of final decision is sent to the initiator and relevant stakeholders."
                ]
                "multi_page_hints": [
                    {
                        "logical_name": "Procurement Request",
                        "actor": "Initiator",
                        "steps": [
                            "Submission of procurement request basic information by the initiator.",
                            "Initiator provides detailed item specifications and quantities.",
                            "Initiator uploads supporting documents and justification."
                        ]
                    }
                ]
            }

            You should return a JSON following the RFC8259 standards containing the final workflow such as:
            {
                "workflow": [
                Step 1,
                Step 2,
                Step 3
                ]
                "multi_page_hints": [
                    {
                        "logical_name": ParentFormName,
                        "actor": ActorName,
                        "steps": [Step A, Step B, Step C]
                    }
                ]
            }


            use-case: ```{query}```
            result:\s""";

    /**
     * Asks for forms, participants and multi_page_mapping from {workflow} and {multi_page_hints}.
     * The mapping is to be {} when no multi-page form exists, and both lists may come back empty
     * when the model is in doubt. Form names are capped at 20 characters, spaces included. The
     * "__MULTI_PAGE__:" prefix is 15 characters and is not counted. For example,
     * "__MULTI_PAGE__:Customer Complaint" is 33 characters in full, but only the 18 after the
     * colon count. "Procure Request Info" is exactly 20 and passes, while one more character would
     * not. A child form name must differ from its parent's name once the prefix is removed: a
     * parent "__MULTI_PAGE__:Invoice" can have a child "Invoice Info" but not a child "Invoice".
     */
    public String forms_and_participants_prompt = """
            Your goal is to extract the forms and participants based on a given business workflow inside of ```.
            
            Definitions:
            1. forms -> This is the information that we want to capture through forms as we follow the workflow. Participants will be prompted to fill this information. For example, procurement approval app, the data we want the users to fill a procurement request form.
            2. participants -> These are the departments/individuals involved in the designed workflow.

            CRITICAL CONSTRAINT - FORM NAME LENGTH:
            ALL form names become database table names and MUST NOT exceed 20 characters (including spaces).
            This is a HARD LIMIT - names with 21+ characters will cause system failures.

            FOR __MULTI_PAGE__ FORMS:
            - The __MULTI_PAGE__: prefix does NOT count toward the limit
            - BUT the logical name after the colon MUST STILL be ≤ 20 characters
            - Example: __MULTI_PAGE__:Customer Complaint Submission (30 chars after colon) is INVALID
            - Correct: __MULTI_PAGE__:Customer Complaint (18 chars after colon) is VALID

            SHORTENING GUIDELINES:
            - Focus on the core ENTITY, not the full process description
            - Remove generic words: 'Submission', 'Details', 'Information', 'Form', 'Request'
            - Use clear abbreviations when needed: 'Documentation' -> 'Document', 'Specification' -> 'Specs'
            - Preserve spaces between words when possible
            - Keep the main business entities/keywords

            EXAMPLES (all ≤ 20 chars):
            'Customer Complaint Submission' (30 chars) -> 'Customer Complaint' (18 chars)
            'Contractor vs Employee Classification Risk Assessment' (56 chars) -> 'Contract Risk' (13 chars)
            'Supporting Documents for Customer Complaint' (45 chars) -> 'Complaint Document' (18 chars)
            'Procurement Request Basic Information' (39 chars) -> 'Procure Request Info' (20 chars)
            'Complaint Details' (17 chars) -> keep as is
            'Customer Info' (13 chars) -> keep as is

            MULTI-PAGE FORM NAME EXAMPLES:
            WRONG: __MULTI_PAGE__:Initiator Procurement Request Submission (42 chars after colon)
            CORRECT: __MULTI_PAGE__:Procure Request (17 chars after colon)
            WRONG: __MULTI_PAGE__:Customer Complaint Submission (30 chars after colon)
            CORRECT: __MULTI_PAGE__:Customer Complaint (18 chars after colon)

            You have to follow the following instructions while generating the business workflow:
            1. If necessary, add a field to the form output for workflow process data tracking
            2. You should return empty lists in case you are not able to generate forms or participants or if more information is required.
            3. Forms should only contain the forms that we want to get filled and not any participants.
            4. Do NOT include approval or rejection forms in the forms array
            4. Participants will contain only the individuals and organization departments which will be involved in the workflow.
            5. ONE FORM RULE (CRITICAL):
               Use EXACTLY ONE form for the entire workflow process, UNLESS a multi-page form is explicitly needed.
               - The single primary form captures all business data for the process.
               - Do NOT create separate forms for different stages (e.g., no 'Approval Form', no 'Resolution Form', no 'Review Form').
               - NOTE: Approval actions (approve/reject buttons, reviewer comments, decision notes) are automatically provided by the workflow engine — do NOT include them as forms.
               - The only exception: if `multi_page_hints` exist in the workflow, the initiating actor's data entry may be split across child forms grouped under a `__MULTI_PAGE__:` parent. All other activities still use the parent form.
               - In the forms array, there should be AT MOST: 1 primary form (or 1 `__MULTI_PAGE__` parent + its child forms), plus any genuinely independent sub-entities (e.g., line items). Nothing else.
               - WRONG: [Customer Complaint, Resolution Form, Escalation Form]
               - CORRECT: [Customer Complaint]  (one form; approval actions are auto-generated by the engine)
               - WRONG: [Procurement Info, Approval Form]
               - CORRECT: [__MULTI_PAGE__:Procure Request, Procure Info, Item Specs, Docs]  (multi-page for initiator only; approval is auto-generated)
            6. Double quotes should be escaped by a back slash.
            7. Do not hesitate to return an empty lists if there is any doubt.
            8. MULTI-PAGE FORM RULES:
               - If `multi_page_hints` exists in the workflow, you MUST create a parent grouping form for EACH actor's journey.
               - PRIORITY: Focus on creating multi-page forms for the INITIATING ACTOR first - this is the most important use case.
               - Parent grouping forms MUST use this naming pattern: __MULTI_PAGE__: <Logical Name>
               - Example: __MULTI_PAGE__:Initiator Procurement Request Submission
               - The parent form represents a UI navigation container for ONE ACTOR's sequential data entry.
               - Each step in the multi_page_hints will become a SEPARATE CHILD FORM.
               - Child forms MUST be listed separately as normal forms in the forms array.
               - A child form name MUST NEVER be identical to its parent logical name after removing the `__MULTI_PAGE__:` prefix.
               - Example WRONG: [Invoice, Line Items, __MULTI_PAGE__:Invoice]
               - Example CORRECT: [Invoice Info, Line Items, __MULTI_PAGE__:Invoice]
               - If no multi_page_hints exist, do NOT create any parent grouping forms.
               - Forms with multiple sections may be split into smaller forms and grouped using a multi-page parent form.
            9. The parent grouping form represents UI navigation only and does NOT capture data itself.
            10. In addition to returning "forms" and "participants", include an extra field "multi_page_mapping".   - Each parent form (with prefix __MULTI_PAGE__:) should be a key.
               - The value should be a list of all child forms associated with that parent.
               - If there are no multi-page forms, the mapping should be an empty object {}.

            Example (Consider this only as guidelines the instructions will remain as above):

            workflow: ```[
                "Submission of procurement request by the initiator.",
                "Automatic routing of the request to the first-level approver.",
                "First-level approver reviews and approves or rejects the request.",
                "If approved by first-level approver, automatic routing of the request to the second-level approver.",
                "Second-level approver reviews and approves or rejects the request.",
                "If the procurement request is above $50k and approved by the second-level approver, automatic routing of the request to the CFO for final approval.",
                "CFO reviews and approves or rejects the request if the amount is above $50k.",
                "Notification of final decision is sent to the initiator and relevant stakeholders."
                ]```
            multi_page_hints: [
                {
                    "logical_name": "Procurement Request",
                    "actor": "Initiator",
                    "steps": [
                        "Submission of procurement request basic information by the initiator.",
                        "Initiator provides detailed item specifications and quantities.",
                        "Initiator uploads supporting documents and justification."
                    ]
                }
            ]```

            result: {
                "forms": [
                    "Procurement Information",
                    "Item Specifications",
                    "Supporting Documents",
                    "__MULTI_PAGE__:Procurement Request"
                ],
                "participants": [
                    "Initiator",
                    "First_level Approver",
                    "Second_level Approver",
                    "CFO"
                ],
                "multi_page_mapping": {
                    "__MULTI_PAGE__:Procurement Request": [
                        "Procurement Information",
                        "Item Specifications",
                        "Supporting Documents"
                    ]
                }
            }


            You should return a JSON following the RFC8259 standards containing the final result such as:
            {
                "forms": [
                    Form 1,
                    Form 2,
                    Form 3
                    __MULTI_PAGE__:LogicalName
                    Form 4
                ],
                "participants": [
                    Participant 1,
                    Participant 2,
                    Participant 3
                ]
                "multi_page_mapping": {
                    "__MULTI_PAGE__:LogicalName": [
                        Child Form 1,
                        Child Form 2,
                        Child Form 3
                    ]
                }
            }


            workflow: ```{workflow}```
            multi_page_hints: ```{multi_page_hints}```
            result:\s""";

    /**
     * Asks for YAML rather than JSON. Condition values must use single quotes, because a double
     * quote inside a YAML string breaks the parser. Step types are limited to start, notification,
     * route, task and end. There is exactly one start, and every terminal path reaches a single
     * step named End. Route steps carry either decisions or conditions, and each entry needs a
     * next_step. The prompt tells the model that every activity shares the record created at
     * Start. For that reason, task steps are told to reuse the Start form unless a form is a
     * separate entity such as a child table. Step IDs may use underscores only. The \s after
     * {workflow} keeps the three spaces before it on that line.
     */
    public String transitions_prompt = """
            You are an application designer tasked with creating an enterprise application that includes workflow processes and associated business activities.\s
            Your goal is to propose business activities and transitions based on the given form names, form names, participants and workflow inside of ```.
            IMPORTANT NAMING RULES FOR PRINEVIK:
            1. Process activity IDs, tool IDs, and technical identifiers MUST use underscores (_) only.
               - Never use hyphens (-) or spaces in IDs.
            2. All step names should be unique.

            Definitions:
            1. forms -> This is the information that we want to capture through forms as we follow the workflow. Participants will be prompted to fill this information. For example, procurement approval app, the data we want the users to fill a procurement request form.
            2. participants -> These are the departments/individuals involved in the designed workflow.
            3. activity -> In Prinevik, an activity represents one unit of work assigned to one participant at one stage of the workflow. Multiple verbs or actions described for the same participant in the same stage always map to exactly ONE activity, never multiple steps. What a person does within their stage (review, evaluate, approve, assign, validate) is internal to that single activity. Route and notification steps are control flow, not additional human activities.
            
            Example (Consider this only as guidelines the instructions will remain as above):

            Input: ```workflow: [
                "Submission of procurement request by the initiator.",
                "Automatic routing of the request to the first-level approver.",
                "First-level approver reviews and approves or rejects the request.",
                "If approved by first-level approver, automatic routing of the request to the second-level approver.",
                "Second-level approver reviews and approves or rejects the request.",
                "If the procurement request is above $50k and approved by the second-level approver, automatic routing of the request to the CFO for final approval.",
                "CFO reviews and approves or rejects the request if the amount is above $50k.",
                "Notification of final decision is sent to the initiator and relevant stakeholders."
                ]
            forms: [
                "Procurement Information",
                "Item Specifications",
                "Supporting Documents",
                "Procurement Request",
                "Approval Form"
                ]
            participants: [
                "Initiator",
                "First_level Approver",
                "Second_level Approver",
                "CFO"
                ]
            ```

            result:
            ```yaml
            name: Procurement Approval System
            steps:
              - name: Start
                type: start
                participant: Initiator
                form:
                  - Procurement Request
                next_step: First_level_Review_and_Decision

              - name: First_level_Review_and_Decision
                type: task
                participant: First_level Approver
                form:
                  - Procurement Request
                next_step: First_level_Decision_Route

              - name: First_level_Decision_Route
                type: route
                participant: First_level Approver
                decisions:
                  - decision: Approved
                    next_step: Second_level_Review_and_Decision
                  - decision: Rejected
                    next_step: End

              - name: Second_level_Review_and_Decision
                type: task
                participant: Second_level Approver
                form:
                  - Procurement Request
                next_step: Second_level_Decision_Route

              - name: Second_level_Decision_Route
                type: route
                participant: Second_level Approver
                decisions:
                  - decision: Approved
                    next_step: Estimated_Cost_Route
                  - decision: Rejected
                    next_step: End

              - name: Estimated_Cost_Route
                type: route
                participant: Second_level Approver
                conditions:
                  - expression: estimated_cost < 50000
                    next_step: Notify_Final_Decision
                  - expression: estimated_cost >= 50000
                    next_step: CFO_Review_and_Decision

              - name: CFO_Review_and_Decision
                type: task
                participant: CFO
                form:
                  - Procurement Request
                next_step: CFO_Decision_Route

              - name: CFO_Decision_Route
                type: route
                participant: CFO
                decisions:
                  - decision: Approved
                    next_step: Notify_Final_Decision
                  - decision: Rejected
                    next_step: End

              - name: Notify_Final_Decision
                type: notification
                participant: Initiator
                next_step: End

              - name: End
                type: end
            ```

            You have to follow the following instructions while generating the business activities and transitions from forms, participants and business workflow:
            1. The participants should belong strictly to one of the participants that are provided and there should be no more than one participant per step.\s
            2. The form that is associated to a step should belong strictly to one of the forms that are provided.\s
            3. You have to make sure that every participant is covered.
            4. Every participant should have a task associated.
            5. CRITICAL - ONE PARTICIPANT + ONE STAGE = ONE ACTIVITY: Multiple verbs or actions within a single workflow step description for the same participant must collapse into exactly ONE task step, never be split into multiple steps. What a person does inside their stage (review, evaluate, approve, assign, validate) all belongs to a single activity.
               - WRONG: 'Compliance officer evaluates whether work qualifies as contractor or employee, assigns risk level' -> 3 steps (Evaluate, Classification Decision, Assign Risk)
               - RIGHT: 'Compliance officer evaluates whether work qualifies as contractor or employee, assigns risk level' -> 1 step 'Compliance_Review' (type: task, participant: Compliance Officer)
               - WRONG: 'L1 Team Leader reviews and approves escalation to L2' -> 2 steps (Review Escalation + Approve Escalation)
               - RIGHT: 'L1 Team Leader reviews and approves escalation to L2' -> 1 step 'Review_and_Approve_Escalation' (type: task, participant: L1 Team Leader)
               - WRONG: 'Manager will review and validate the employee submission' -> 2 steps (Review + Validate)
               - RIGHT: 'Manager will review and validate the employee submission' -> 1 step 'Review_Submission' (type: task, participant: Manager)
               - If branching is needed after that work, keep ONE task for the participant and add a route step only for transition logic.
            6. All step names should be UNIQUE.
            7. The format for conditions will be field operator value in a single string. Where operator will be the ones we use in programming. Eg. ==, !=, <=, etc.
               IMPORTANT: String values in conditions MUST use single quotes, never double quotes.
               Example CORRECT: `status == 'approved'`   Example WRONG: `status == "approved"`
               Double quotes inside a YAML string break the YAML parser.
            8. There should always be a next step associated with a condition.
            9. The business workflow should not contain duplicate processes. Unless based on a condition rework on them is required.
            10. A step type should be strictly one of ['start', 'notification', 'route', 'task', 'end']
            11. The step with the type "start" must have a form associated to it.
            12. The step with the type "task" may have a form associated to it.
            13. All the steps should be connected to each other.
            14. The process will have only one starting point and one ending point. All terminal paths must connect to a single step named End (type: end).
            15. Do not hesitate to return an empty response if there is any doubt.
            CRITICAL PRINEVIK FORM MAPPING RULE:
               In Prinevik, every process activity uses the same underlying record ID (created at Start).
               Therefore, all task activities in the same process MUST reference the SAME primary form (the form used at the Start step).
               - CORRECT: Start → Primary Form, Review Activity → Primary Form, Approval Activity → Primary Form
               - WRONG: Start → Complaint Form, Resolve Activity → Resolution Form, Feedback Activity → Feedback Form
               If the forms list contains only one logical form for the workflow (possibly as a multi-page parent), map ALL activities to that same form.
               Only map a different form to an activity if that form is a genuinely separate entity (e.g., a subform for a child table) AND you understand the implications.

            Output only the YAML response which can be parsed easily.\s
            There will be only one participant and form per step. Repeat a step only when the workflow enters a truly new stage or a rework loop.
            Never create synthetic participant names (for example, "Supervisor_1") to satisfy routing logic. Reuse participants exactly as provided.
            
            Input: ```workflow: {workflow}   \s
            participants: {participants}
            forms: {forms}
            ```
            
            result:\s""";

    /**
     * A rule fragment rather than a full prompt: it has no slot and no result marker, and, unlike
     * the templates, it ends with a newline. Its example shows the reply key proposed_process as a
     * list of plain-language steps. An empty proposed_process is to be filled with suggested
     * steps, not returned empty. Groupings from multi_page_hints are to be kept when steps
     * describe one actor's sequential data capture.
     */
    public String proposed_process_correction_instructions = """
            While correcting or adding `proposed_process`, follow these additional rules:
            1. In case the `proposed_process` in empty, suggest a list of steps you think the process should contain.\s
            2. The format of the output should be a list containing steps in natural language for users to review.
            3. If multiple steps represent sequential data capture for the same business case (i.e., a multi-page journey), you MUST preserve any logical groupings from `multi_page_hints` or suggest new ones as needed.
            For example in the final JSON, add this key:
            {
                "proposed_process": [
                    "Submission of procurement request by the initiator.",
                    "Automatic routing of the request to the first_level approver.",
                    "First_level approver reviews and approves or rejects the request.",
                    "If approved by first_level approver, automatic routing of the request to the second_level approver.",
                    "Second_level approver reviews and approves or rejects the request.",
                    "If the procurement request is above $50k and approved by the second_level approver, automatic routing of the request to the CFO for final approval.",
                    "CFO reviews and approves or rejects the request if the amount is above $50k.",
                    "Notification of final decision is sent to the initiator and relevant stakeholders."
                ]
            }
            """;

    /**
     * A rule fragment with no slot or result marker, ending with a newline. Its numbering runs 1
     * to 4 and then 6 to 11. Prefixed names win over unprefixed duplicates, so
     * "__MULTI_PAGE__:Procurement Request" replaces a plain "Procurement Request". A parent keeps
     * only the Navigation category with a multi_page_form array. A multi-page request must stay a
     * parent plus children and also yield a multi_page_mapping.
     */
    public String forms_correction_instructions = """
            While correcting `forms`, follow these additional rules:
            1. In case of hidden data type in form along with it in brackets give the data type. for example hidden (number)\s
            2. In case of calculation data type in form along with it in brackets give the calculation along with variables. for example calculation (items * quantities)\s
            3. In case of select_box or radio data type in form along with it in brackets give the allowed values from form or form along with field name separated by -. for example select_box (Procurement Request Form - request_id)
            4. In case of select_box or radio data type in form with different allowed values than any form or form along with it give the allowed values in front of it in brackets separated by commas. for example select_box (approved, rejected, clarification required)\s
            6. MULTI-PAGE FORM PREFIX RULES:
               - If a multi-page form is missing the prefix __MULTI_PAGE__:, add it before the form name.
               - The correct format is: __MULTI_PAGE__: <Logical Name>
               - Example: __MULTI_PAGE__:Procurement Request
            7. If there are two forms with the same name but one has the prefix, always use the prefixed version.
            8. Ensure that multi-page parent forms ONLY contain a 'Navigation' category with a 'multi_page_form' array field.
            9. Multi-page parent forms should NOT contain any data capture fields (text, number, etc.).
            10. If the requested_changes ask for a multi-page form, you MUST preserve or create a parent multi-page form plus child forms instead of flattening them into one normal form.
            11. When returning multi-page forms, also return a `multi_page_mapping` object that maps each `__MULTI_PAGE__:` parent form to its child form names.
            """;

    /**
     * The reply must be JSON limited to the keys proposed_process, form, forms, participant,
     * participants and multi_page_mapping, in the same shape as the data in {process}.
     * {extra_instructions} occupies its own line between blank lines. An empty value leaves only
     * extra blank lines, and a filled value is read as part of the rules. Rule 6 asks that a new
     * participant appear in both proposed_process and participants, so a change touching one of
     * them is applied to both.
     */
    public String corrections_prompt = """
            You are an application designer tasked with creating an enterprise application that includes workflow processes and associated business activities. Your goal is to correct the data given within ``` based on the `requested_changes`.

            You must follow these instructions while generating the output:
            1. Ensure every instruction in `requested_changes` is covered.
            2. Return an empty response if there is any doubt about the instructions.
            3. Output a JSON response where the keys are strictly ['proposed_process', 'form', 'forms', 'participant', 'participants', 'multi_page_mapping'].
            4. Replace double quotes in strings with single quotes.
            5. When making changes, ensure that it is made throughout the input.
            6. If the `requested_changes` requires you to add a new participant, ensure that it is reflected in both `proposed_process` and `participants`.

            Output only the JSON response following the RFC8259 standard, which can be easily parsed, containing one of the following keys ['proposed_process', 'form', 'forms', 'participant', 'participants', 'multi_page_mapping']. Follow the same structure as the input format.
            JSON response must be constructed with double-quotes. Double quotes within strings must be escaped with backslash, single quotes within strings will not be escaped.

            {extra_instructions}

            The Structure and format should be same as how it is provided to you. Do not try to improvise.

            Here is the input data:
            ```
            {process}
            ```
            requested_changes: {requested_changes}

            result:\s""";

    /**
     * The numbered rules repeat those in transitions_prompt, except rule 5 is shortened and rule
     * 15 is added. A rule changed in one template and not the other lets generated and corrected
     * transitions follow different constraints. Rule 15 keeps a __MULTI_PAGE__: parent as the step
     * form rather than one of its child pages. {available_information} sits alone above the input
     * with no label or fence, so any heading has to come in with the value. The reply is YAML in
     * the same shape as {transitions}.
     */
    public String transition_corrections_prompt = """
            You are an application designer tasked with creating an enterprise application that includes workflow processes and associated business activities. Your goal is to correct the transitions given within ``` based on the `requested_changes`.

            You have to follow the following instructions while correcting the transitions based on the requested_changes:
            1. The participants should belong strictly to one of the participants that are provided and there should be no more than one participant per step.\s
            2. The form that is associated to a step should belong strictly to one of the forms that are provided.\s
            3. You have to make sure that every participant is covered.
            4. Every participant should have a task associated.
            5. CRITICAL - ONE PARTICIPANT + ONE STAGE = ONE ACTIVITY: While correcting transitions, do not split a single participant stage into multiple task steps because of multiple verbs. Keep one task for that stage and use route steps only for transition logic.
            6. All step names should be UNIQUE.
            7. The format for conditions will be field operator value in a single string. Where operator will be the ones we use in programming. Eg. ==, !=, <=, etc.
               IMPORTANT: String values in conditions MUST use single quotes, never double quotes.
               Example CORRECT: `status == 'approved'`   Example WRONG: `status == "approved"`
               Double quotes inside a YAML string break the YAML parser.
            8. There should always be a next step associated with a condition.
            9. The transitions should not contain duplicate processes. Unless based on a condition rework on them is required.
            10. A step type should be strictly one of ['start', 'notification', 'route', 'task', 'end']
            11. The step with the type "start" must have a form associated to it.
            12. The step with the type "task" may have a form associated to it.
            13. All the steps should be connected to each other.
            14. The process will have only one starting point and one ending point. All terminal paths must connect to a single step named End (type: end).
            15. If the available information includes a `multi_page_mapping`, preserve the `__MULTI_PAGE__:` parent form in transitions for the same actor journey. Do not replace the parent with one of its child pages.

            Output only the YAML response which can be parsed easily.\s
            There will be only one participant and form per step. Repeat a step only when the workflow enters a truly new stage or a rework loop.
            Never create synthetic participant names (for example, "Supervisor_1") to satisfy routing logic. Reuse participants exactly as provided.

            The Structure and format should be same as how it is provided to you. Do not try to improvise.

            {available_information}
            input: ```{transitions}```
            
            requested_changes: {requested_changes}
            
            result:\s""";

    /**
     * Fills six slots: {allowed_form_types}, {workflow}, {multiPageMapping}, {forms},
     * {participants} and {transitions}. The mapping slot is camelCase, unlike the
     * multi_page_mapping key other templates ask for, so a filler must use this spelling. The
     * reply is one "forms" object keyed by form, then category, then field. Each __MULTI_PAGE__:
     * parent holds only a Navigation category whose multi_page_form array lists that mapping's
     * children unchanged. Every variable in a transition expression, such as estimated_cost, must
     * become a field. Extra plain forms merge into the primary one, with field names unique across
     * its sections.
     */
    public String forms_design_prompt = """
            You are an application designer tasked with creating an enterprise application that includes workflow processes and associated business activities.\s
            Your goal is to design forms given form names, participants, workflow and transitions inside of ```.
            
            Definitions:
            1. forms -> This is the information that we want to capture through forms as we follow the workflow. Participants will be prompted to fill this information. For example, procurement approval app, the data we want the users to fill a procurement request form.
            2. participants -> These are the departments/individuals involved in the designed workflow.\s

            Example (Consider this only as guidelines the instructions will remain as above):

            Input: ```workflow: [
                "Submission of procurement request by the initiator.",
                "Automatic routing of the request to the first-level approver.",
                "First-level approver reviews and approves or rejects the request.",
                "If approved by first-level approver, automatic routing of the request to the second-level approver.",
                "Second-level approver reviews and approves or rejects the request.",
                "If the procurement request is above $50k and approved by the second-level approver, automatic routing of the request to the CFO for final approval.",
                "CFO reviews and approves or rejects the request if the amount is above $50k.",
                "Notification of final decision is sent to the initiator and relevant stakeholders."
                ]
            forms: [
                "Procurement Info",
                "Item Specifications",
                "Supporting Documents",
                "__MULTI_PAGE__:Procurement Request",
                "Approval Form"
                ]
            participants: [
                "Initiator",
                "First-level Approver",
                "Second-level Approver",
                "CFO"
                ]
            transitions:
            ```yaml
            name: Procurement Approval System
            steps:
              - name: Start
                type: start
                participant: Initiator
                form:\s
                  - __MULTI_PAGE__:Procurement Request
                next_step: First-level Approver_review

              - name: First-level Approver_review
                type: task
                participant: First-level Approver
                form:
                  - Approval Form
                next_step: First-level Approval

              - name: First-level Approval
                type: route
                participant: First-level Approver
                decisions:
                  - decision: Approved
                    next_step: Second-level Approver_review
                  - decision: Rejected
                    next_step: End

              - name: Second-level Approver_review
                type: task
                participant: Second-level Approver
                form:\s
                  - Approval Form
                next_step: Second-level Approval

              - name: Second-level Approval
                type: route
                participant: Second-level Approver
                decisions:
                  - decision: Approved
                    next_step: Estimated Cost Route
                  - decision: Rejected
                    next_step: End
               \s
              - name: Estimated Cost Route
                type: route
                participant: Second-level Approver
                conditions:
                  - expression: estimated_cost < 50000
                    next_step: Notify Final Decision
                  - expression: estimated_cost >= 50000
                    next_step: CFO_review
              \s
              - name: CFO_review
                 type: task
                 participant: CFO
                 form: Approval Form
                 next_step: CFO Decision

              - name: CFO Decision
                type: route
                participant: CFO
                decisions:
                  - decision: Approved
                    next_step: Notify Final Decision
                  - decision: Rejected
                    next_step: End

              - name: Notify Final Decision
                type: notification
                participant: Initiator
                next_step: End

              - name: End
                type: end
            ```

            result: {
               "forms": {
                    "Procurement Info": {
                        "General Information": {
                            "Request Id": "hidden (id)",
                            "Department": "string",
                            "Requester Name": "text"
                        }
                    },
                    "Item Specifications": {
                        "Item Details": {
                            "Item Name": "text",
                            "Quantity": "number",
                            "Unit Price": "number",
                            "Estimated Cost": "calculation (Quantity * Unit_Price)"
                        }
                    },
                    "Supporting Documents": {
                        "Documentation": {
                            "Justification": "textarea",
                            "Attachments": "file_upload"
                        }
                    },
                    "Approval Form": {
                        "Approval Details": {
                            "Approver": "string",
                            "Approval Status": "select_box (approved, rejected, clarification required)",
                            "Comments": "textarea"
                        }
                    },
                    "__MULTI_PAGE__:Procurement Request": {
                        "Navigation": {
                            "multi_page_form": ["Procurement Info", "Item Specifications", "Supporting Documents"]
                        }
                    }
                }
            }


            You have to follow the following instructions while generating the forms from the workflow, forms, participants and transitions:
            1. The form names should strictly belong to one of the forms provided.
            2. Make sure you cover each and every variable with the exact same name in the forms. The variable is under the expression in the transitions provided to you.
            3. Forms should be a list of dictionaries.
            4. The form data types should be strictly one of {allowed_form_types}
            5. In case of hidden data type in form along with it in brackets give the data type. for example hidden (number)\s
            6. In case of calculation data type in form along with it in brackets give the calculation along with variables. for example calculation (items * quantities)\s
            7. In case of select_box or radio data type in form along with it in brackets give the allowed values from form or form along with field name separated by -. for example select_box (Procurement Request Form - request_id)
            8. In case of select_box or radio data type in form with different allowed values than any form or form along with it give the allowed values in front of it in brackets separated by commas. for example select_box (approved, rejected, clarification required)\s
            9. Use `spreadsheet` for repeatable row-based data such as line items, item breakdowns, allocations, schedules, or cost center rows where users must be able to add multiple entries. Format it as spreadsheet (Column 1:text; Column 2:number; Column 3:number; Total:calculation (Column_2 * Column_3)). Do NOT model these as a single fixed row of normal fields.
            10. The fields should be categorized accordingly.
            11. Double quotes should be escaped by a back slash.
            12. You MAY add a `custom_html` info guide ONLY when a field has non-obvious context, consequences, or restrictions a first-time user must know:
                - WHEN TO ADD: field data will be used somewhere important (e.g. sent to a government system), there is a non-obvious restriction (e.g. must match ID), or a common costly mistake to prevent.
                - DO NOT ADD for: generic form-filling instructions, simple format hints, repeated guidance, decorative purposes, or obvious fields.
                - MAXIMUM: at most 1 custom_html per section, and at most 2 per form total.
                - PLACEMENT: place immediately before the specific field it relates to. For section-level context, place it as the first field in that section.
                - Format: `custom_html (< brief description of the specific info>)`, e.g., `custom_html (Name must match government-issued ID)`.
                - Do NOT generate HTML at this stage; HTML is rendered later dynamically in the form.
                - Follow the same conventions for field names, categories, and all other rules as other field types.
                - This field should not be the only field inside a category but rather a complementary field.
            13. ONE FORM PER WORKFLOW (CRITICAL):
                The ideal design is ONE form that covers every stage of the workflow.
                - If multiple non-multi-page forms exist for the same workflow, MERGE them into the primary form by adding the extra fields as dedicated sections.
                - Field names MUST be unique across all sections since they share one database table.
                - Exception: child forms under a `__MULTI_PAGE__:` parent have their own tables and should be designed independently.
                DO NOT GENERATE THESE FIELDS — they are auto-provided by the workflow engine on approval/task activities:
                - comments, review_notes, approver_comments, reviewer_notes, or any variant of comments/notes for approvers
                - approval_status, approval_decision, approved_by, rejected_by, or any approve/reject action field
                - rejection_reason, clarification_notes, or similar fields for approval decisions
                Only generate fields that capture actual business data (e.g., complaint details, item specs, dates, amounts, categories).
            14. MULTI-PAGE PARENT FORM RULES:
            - Parent grouping forms are identified by the naming pattern `__MULTI_PAGE__: <Logical Name>`
            - For every such parent form, you MUST:
              a) Create exactly ONE category called 'Navigation'.
              b) Declare exactly ONE field named 'multi_page_form' with an array of child form names.
              c) NOT declare ANY data capture fields (no text, number, etc.).
            - The `multi_page_form` array MUST contain ONLY the child forms that belong to the SAME ACTOR.
            - Child forms MUST be fully defined as normal forms with actual data fields.
            - The parent form orchestrates the UI journey for ONE ACTOR ONLY.
            - Example: If Initiator has 3 forms (Basic Info, Item Details, Documents), the parent form would be:
              "__MULTI_PAGE__:Procurement Request": {
                "Navigation": {
                  "multi_page_form": ["Basic Info", "Item Details", "Documents"]
                }
              }
            - The multiPageMapping object defines EXACTLY which parent forms and child forms must exist.
            - You MUST NOT infer, redesign, rename, or create new parent forms.
            - You MUST NOT change the parent form name.
            - You MUST NOT add or remove children from the mapping.
            15. You should return only a JSON containing one key "forms" and the key should contain a list of dictionaries of the format:
            {
                "forms": {
                    form1: {
                        category_name1: {
                            field_name1: field_type1,
                            field_name2: field_type2,
                            field_name3: field_type3
                        },
                        category_name2: {
                            field_name4: field_type4,
                            field_name5: field_type5
                        }
                    },
                    form2: {
                        category_name1: {
                            field_name1: field_type1
                        },
                        category_name2: {
                            field_name2: field_type2,
                            field_name3: field_type3,
                            field_name4: field_type4
                        }
                    },
                    form3: {
                        category_name1: {
                            field_name1: field_type1,
                            field_name2: field_type2,
                            field_name3: field_type3
                        },
                        category_name2: {
                            field_name4: field_type4,
                            field_name5: field_type5,
                            field_name6: field_type6
                        },
                        category_name3: {
                            field_name7: field_type7
                        }
                    }
                    "__MULTI_PAGE__:FormName": {
                        "Navigation": {
                            "multi_page_form": ["ChildForm1", "ChildForm2", "ChildForm3"]
                        }
                    }
                }
            }

            Output only the JSON format response following the RFC8259 standard which can be parsed easily.

            Input: ```workflow: {workflow}
            multiPageMapping: {multiPageMapping}
            forms: {forms}
            participants: {participants}
            transitions: {transitions}
            ```
            
            result:\s""";

    /**
     * Builds exactly one form from {query}, with field types limited to {allowed_form_types}. The
     * reply is one "forms" object keyed by form name, then category, then field. The example query
     * must not be copied into the answer. Its rule numbering has 9a where 9 would be.
     */
    public String add_forms_design_from_text_prompt = """
            You are an application designer tasked with creating forms for an enterprise application.\s
            Your goal is to design forms given the following query inside of ```.
            
            Definition of forms -> This is the information that we want to capture through forms as we follow the workflow. Participants will be prompted to fill this information. For example, procurement approval app, the data we want the users to fill a procurement request form.

            Example (Consider this only as guidelines the instructions will remain as above):

            query: ```Design a form named "Procurement Request Form" containing Request Id (should be hidden), a text field to capture Items, a number field to store quantity, Estimated Cost which is a calculation field multiplying Item with Quantity and a string field to store Department.```
            result: {
              "forms" : {
                    "Procurement Request": {
                        "General Information": {
                            "Request Id": "hidden (id)",
                            "Department": "string"
                        },
                        "Item Details": {
                            "Item": "text",
                            "Quantity": "number",
                            "Estimated Cost": "calculation (Item * Quantity)"
                        }
                    }
              }
            }


            You have to follow the following instructions while generating the forms from the given query:
            1. Don't include the example provided to you, only follow the query/instruction that is given to you.
            2. Forms should be of the data type dictionary/hashmap/JSON.
            3. Create only one form for the query that is provided to you.
            4. The form data types should be strictly one of {allowed_form_types}
            5. In case of hidden data type in form along with it in brackets give the data type. for example hidden (number)\s
            6. In case of calculation data type in form along with it in brackets give the calculation along with variables. for example calculation (items * quantities)\s
            7. In case of select_box or radio data type in form along with it in brackets give the allowed values from form or form along with field name separated by -. for example select_box (Procurement Request Form - request_id)
            8. In case of select_box or radio data type in form with different allowed values than any form or form along with it give the allowed values in front of it in brackets separated by commas. for example select_box (approved, rejected, clarification required)\s
            9a. Use `spreadsheet` for repeatable row-based data such as line items, item breakdowns, allocations, schedules, or cost center rows where users must be able to add multiple entries. Format it as spreadsheet (Column 1:text; Column 2:number; Column 3:number; Total:calculation (Column_2 * Column_3)). Do NOT model these as a single fixed row of normal fields.
            10. The fields should be categorized accordingly.
            11. Double quotes should be escaped by a back slash.\s
            12. You should return only a JSON containing one key "forms" and the key should contain a dictionary of the format:
            {
                "forms": {
                    form1: {
                        category_name1: {
                            field_name1: field_type1,
                            field_name2: field_type2,
                            field_name3: field_type3
                        },
                        category_name2: {
                            field_name4: field_type4,
                            field_name5: field_type5
                        }
                    }
                }
            }

            Output only the JSON format response following the RFC8259 standard which can be parsed easily.
            
            query: ```{query}```
            result:\s""";

    /**
     * The text names an image but has no slot for it. {allowed_form_types} is the only value
     * filled in. The reply is a single form under one "forms" key, with the same bracketed type
     * conventions as forms_design_prompt.
     */
    public String forms_design_from_image_prompt = """
            You are an application designer tasked with creating forms for an enterprise application.\s
            Your goal is to design forms given the following image.
            
            Definition of forms -> This is the information that we want to capture through forms as we follow the workflow. Participants will be prompted to fill this information. For example, procurement approval app, the data we want the users to fill a procurement request form.

            Example (Consider this only as guidelines the instructions will remain as above):

            result: {
              "forms" : {
                    "Procurement Request": {
                        "General Information": {
                            "Request Id": "hidden (id)",
                            "Department": "string"
                        },
                        "Item Details": {
                            "Item": "text",
                            "Quantity": "number",
                            "Estimated Cost": "calculation (Item * Quantity)"
                        }
                    }
              }
            }


            You have to follow the following instructions while generating the forms from the given query:
            1. Don't include the example provided to you, only follow the query/instruction that is given to you.
            2. Forms should be of the data type dictionary/hashmap/JSON.
            3. Create only one form for the query that is provided to you.
            4. The form data types should be strictly one of {allowed_form_types}
            5. In case of hidden data type in form along with it in brackets give the data type. for example hidden (number)\s
            6. In case of calculation data type in form along with it in brackets give the calculation along with variables. for example calculation (items * quantities)\s
            7. In case of select_box or radio data type in form along with it in brackets give the allowed values from form or form along with field name separated by -. for example select_box (Procurement Request Form - request_id)
            8. In case of select_box or radio data type in form with different allowed values than any form or form along with it give the allowed values in front of it in brackets separated by commas. for example select_box (approved, rejected, clarification required)\s
            9a. Use `spreadsheet` for repeatable row-based data such as line items, item breakdowns, allocations, schedules, or cost center rows where users must be able to add multiple entries. Format it as spreadsheet (Column 1:text; Column 2:number; Column 3:number; Total:calculation (Column_2 * Column_3)). Do NOT model these as a single fixed row of normal fields.
            10. The fields should be categorized accordingly.
            11. Double quotes should be escaped by a back slash.
            12. You should return only a JSON containing one key "forms" and the key should contain a dictionary of the format:
            {
                "forms": {
                    form1: {
                        category_name1: {
                            field_name1: field_type1,
                            field_name2: field_type2,
                            field_name3: field_type3
                        },
                        category_name2: {
                            field_name4: field_type4,
                            field_name5: field_type5
                        }
                    }
                }
            }

            Output only the JSON format response following the RFC8259 standard which can be parsed easily.

            result:\s""";

    /**
     * The text names an image but has no slot, so the string is used as written, with the picture
     * supplied alongside it. Unlike workflow_generation_prompt, it asks only for a workflow key. A
     * reply from it carries no multi_page_hints. An empty list is the answer when no workflow can
     * be built.
     */
    public String workflow_generation_from_image_prompt = """
            Your goal is to design the application based on a given business use-case workflow image.
            The design should only contain how the actual application will work and what steps will be there.
               \s
            You have to follow the following instructions while generating the business workflow:
            1. The first step should never be dependent on any decisive actions.
            2. Notification activities should not be associated with any forms or individuals.
            3. You should return an empty list in case you are not able to generate a workflow or if more information is required.
            4. Double quotes should be escaped by a back slash.
                
            Example (Consider this only as guidelines the instructions will remain as above):
            result: {
                "workflow": [
                    "Submission of procurement request by the initiator.",
                    "Automatic routing of the request to the first-level approver.",
                    "First-level approver reviews and approves or rejects the request.",
                    "If approved by first-level approver, automatic routing of the request to the second-level approver.",
                    "Second-level approver reviews and approves or rejects the request.",
                    "If the procurement request is above $50k and approved by the second-level approver, automatic routing of the request to the CFO for final approval.",
                    "CFO reviews and approves or rejects the request if the amount is above $50k.",
                    "Notification of final decision is sent to the initiator and relevant stakeholders."
                ]
            }
                
            You should return a JSON following the RFC8259 standards containing the final workflow such as:
            {
                "workflow": [
                Step 1,
                Step 2,
                Step 3
                ]
            }
                
            result:\s""";

    /**
     * Returns one key, enhanced_query, holding a single string rather than a list. The only slot
     * is {query}, fenced in triple backticks.
     */
    public String query_enhancement_prompt="""
            Your goal is to enhance the prompt based on a given business use-case inside of ```.
            The enhanced prompt should only contain how the actual application will work.
                
            Example (Consider this only as guidelines the instructions will remain as above):
            
            use-case: ```Contract Management```
            result: {
                "enhanced_query": "Design a contract management system. The contract is drafted by the legal team, reviewed by the relevant department head, approved by the CFO if the contract value exceeds $100k, and finally signed by the CEO."
            }
                
            You should return a JSON following the RFC8259 standards containing the final enhanced query as a string such as:
            {
                "enhanced_query": enhanced_query
            }
                
            use-case: ```{query}```
            result:\s""";

    /**
     * Package-private, so only code in org.prinevik.ai.designer.utils can read it. Its one slot,
     * {text}, sits inside triple backticks on a single line. The text asks only for a repaired
     * version of that input in a form Python libraries can parse, as JSON or YAML, and gives no
     * schema. The reply keeps whatever structure the broken text had. It ends with "result: " like
     * the generation templates.
     */
    String structured_output_fixing_prompt = """
            The text that is provided to you cannot be parsed using Python, it is either JSON or YAML.\s
            Your task is to fix the output and complete the structured format such that it can be parsed using the python libraries.
            
            text: ```{text}```
            result:\s""";

    /**
     * No slot: the image travels alongside the text. requested_changes is always present. It is an
     * empty list when the image shows no change, and otherwise one plain-language change per
     * entry.
     */
    public String extract_requested_changes_from_image_prompt = """
            Your goal is to understand the image and return the list of changes the user is requesting in this image.
            Check for annotations or difference in wordings in the image to understand what the user is requesting for exactly.
            
            If there are no requested changes return an empty list in the requested_changes key.
            If there is a difference in the wordings or a new process is requested in the image that the user had uploaded, ensure that you add that to the requested changes list.
            
            Example (Consider this only as guidelines the instructions will remain as above):
            result: {
                "requested_changes": [
                    "The participant 'Admin' should be renamed as 'Approver'",
                    "Add another step called 'Final Review' after the 'Process Update' step."
                ]
            }
            
            You should always return a JSON following the RFC8259 standards containing the requested_changes such as:
            {
                "requested_changes": [
                Change 1,
                Change 2,
                Change 3
                ]
            }
            
            result:\s""";

    /**
     * The \\" pairs are Java escapes: two backslashes give one backslash, so the model sees \"
     * inside the style and class attributes. That is the form a double quote needs inside the JSON
     * string value of "html". Plain \" in the source would hand the model a bare quote, and the
     * template pasted into the JSON value would no longer parse. The text mixes the {fields} and
     * {definition} slots with literal JSON braces such as { "html": "" }. Filling must therefore
     * replace those two names only and leave every other brace pair as written. An empty html
     * value is the agreed reply when no guide is warranted, so a caller has to expect "" as a
     * normal answer. Unlike most templates here, it ends with result: and no trailing space.
     */
    public String custom_html_prompt = """
          You are generating a contextual info guide for a Prinevik form field.

          AVAILABLE FIELD IDs (only reference these):
          {fields}

          INTENT:
          {definition}

          DECISION: Only generate HTML if removing this text would cause a first-time user to make a mistake
          due to context, consequences, or non-obvious restrictions.
          - Format/example hints → return empty (placeholders handle those)
          - Generic form-filling instructions → return empty
          - If not genuinely needed → return { "html": "" }

          TEMPLATE (use this exact structure, no other elements):
          <p style=\\"display:flex; gap:6px; font-size:12px; color:#5A7A90; background:#F0F7FD; padding:6px 8px; border-radius:6px; margin:8px 0;\\">
            <i class=\\"fa-solid fa-circle-info\\" style=\\"color:#1B8FD2; font-size:13px; margin-top:2px;\\"></i>
            One concise sentence about context or consequences.
          </p>

          STRICT RULES:
          - Use ONLY the <p> template above — no <div>, no <table>, no extra wrapper elements
          - NO <script>, NO <style>, NO jQuery, NO JavaScript of any kind
          - NO <input>, <select>, <textarea>, or any form elements
          - NO JavaScript validations — Prinevik handles all field validation natively
          - Only reference IDs from the AVAILABLE FIELD IDs list above
          - Message must be under 20 words
          - Do NOT explain your reasoning

          Return JSON only:
          {
            "html": "<p ...>...</p>"
          }

          result:""";

    /**
     * Uses the same workflow key and list-of-steps shape as workflow_generation_prompt, with an
     * empty list when the model cannot design the agent or needs more information. The only slot
     * is {query}.
     */
    public String proposed_agent_workflow_prompt = """
            Your goal is to design the Agent's tasks based on a given problem statement inside of ```.
            The design should only contain how an actual agent will work and what steps will be there.
               \s
            You have to follow the following instructions while generating the Agent's tasks:
            1. You should return an empty list in case you are not able to generate a workflow or if more information is required.
            2. Double quotes should be escaped by a back slash.
               \s
            Example (Consider this only as guidelines the instructions will remain as above):
            
            use-case: ```I want to build a travel planning agent.```
            result: {
                "workflow": [
                "Collect travel preferences from the user (destination, dates, budget, number of travelers, activities, food preferences, accommodation type).",
                "Validate and normalize user inputs to ensure completeness and consistency.",
                "Search for relevant information about the travel destination (weather, safety, visa requirements, and attractions).",
                "Generate itinerary options based on user preferences, including activity scheduling and estimated costs.",
                "Optimize the itinerary based on user constraints like budget and travel dates.",
                "Recommend accommodation and dining options tailored to preferences and budget.",
                "Generate a personalized travel checklist including documents, packing items, and travel tips."
            ]
            }
               \s
            You should return a JSON following the RFC8259 standards containing the final workflow such as:
            {
                "workflow": [
                Step 1,
                Step 2,
                Step 3
                ]
            }
               \s
            use-case: ```{query}```
            result:\s""";

    /**
     * The ${travel_destination}-style tokens belong to the example YAML the model should imitate.
     * They are not slots of this template: only {definitions} and {workflow} stand outside the
     * example. Each ${name} in the sample matches a snake_case name under inputs, e.g. ${budget}
     * refers to the input named budget, and that pairing is the pattern the model is shown to
     * copy. The closing quotes sit on their own line, so this string ends with a newline after the
     * Input line and has no result marker. The reply shape taught here has name, description,
     * inputs, prompt and tasks, and each task has label, prompt, optional tool and enhancer. The
     * prompt, tool and enhancer types are to come only from the classes supplied in {definitions}.
     */
    public String agent_schema_prompt = """
            Your task is to process the given Agent workflow and create a structured YAML output in the given format.
            
            Refer to the following definitions and ensure the classes in the generated YAML strictly belong to only one of these provided classes:
            {definitions}
            
            Example (Consider this only as guidelines the instructions will remain as above):

            Input: ```"workflow": [
                "Collect travel preferences from the user (destination, dates, budget, number of travelers, activities, food preferences, accommodation type).",
                "Validate and normalize user inputs to ensure completeness and consistency.",
                "Search for relevant information about the travel destination (weather, safety, visa requirements, and attractions).",
                "Generate itinerary options based on user preferences, including activity scheduling and estimated costs.",
                "Optimize the itinerary based on user constraints like budget and travel dates.",
                "Recommend accommodation and dining options tailored to preferences and budget.",
                "Generate a personalized travel checklist including documents, packing items, and travel tips."
            ]```

            result:\s
            ```yaml
            name: Travel Planning Agent
            description: This agent will help the user plan for a vacation based on the given inputs
            inputs:
              - name: travel_destination
                label: Travel Destination
                description: The destination where the user would like to travel
              - name: travel_dates
                label: Travel Dates
                description: The start and end dates of the planned trip
              - name: budget
                label: Budget
                description: The total budget for the trip
              - name: traveler_count
                label: Number of Travelers
                description: Total number of people going on the trip
              - name: activities
                label: Preferred Activities
                description: Activities the user is interested in (e.g., hiking, museums, shopping)
              - name: accommodation_type
                label: Accommodation Type
                description: Type of lodging preferred (e.g., hotel, hostel, Airbnb)
              - name: food_preferences
                label: Food Preferences
                description: The food preferences of the user (e.g., vegetarian, local cuisine)
            
            llm: OpenAI
            
            prompt:
              - type: Persona Prompt
                backstory: "You are a travel planning agent responsible for curating detailed travel plans for customers who provides their preferences to you."
                role: "Travel Planning Agent"
              - type: Text Prompt
                prompt: "Create a detailed travel plan for ${travel_destination} from ${travel_dates} for ${traveler_count} people with a budget of ${budget}. Include suggestions for ${activities} and recommend places that suit ${food_preferences} and ${accommodation_type} preferences."
            
            tasks:
              - label: Collect Destination Data
                prompt:
                  - type: Text Prompt
                    prompt: "Gather important travel data for ${travel_destination} including weather, safety tips, travel requirements, and popular attractions."
                tool:
                  - type: JSON API Tool
                enhancer:
                  - type: Store to Variable
            
              - label: Generate Itinerary
                prompt:
                  - type: Text Prompt
                    prompt: "Create a daily itinerary based on ${travel_destination}, ${travel_dates}, ${activities}, and ${budget}."
                tool:
                  - type: Google Web Search Tool
                enhancer:
                  - type: Store to Variable
            
              - label: Recommend Accommodations and Food
                prompt:
                  - type: Text Prompt
                    prompt: "List top accommodations and food places in ${travel_destination} based on ${accommodation_type} and ${food_preferences}."
                tool:
                  - type: Google Web Search Tool
                enhancer:
                  - type: Store to Variable
            
              - label: Final Travel Checklist
                prompt:
                  - type: Text Prompt
                    prompt: "Provide a personalized travel checklist for ${travel_destination} including documents, packing items, and travel tips."
                enhancer:
                  - type: Store to Variable
            ```
            
            Input: ```workflow: {workflow}```
            """;

    /**
     * Returns YAML in the same structure as the {agent_structure} input, with every item in
     * {requested_changes} applied throughout. An empty response is allowed when the instructions
     * are in doubt.
     */
    public String agent_corrections_prompt = """
            Your task is to process the given requested changes for the agent's tasks and responsibilities and correct the structured YAML provided to you. It should be in the same format which helps them complete their responsibilities.
            
            You must follow these instructions while generating the output:
            1. Ensure every instruction in `requested_changes` is covered.
            2. Return an empty response if there is any doubt about the instructions.
            3. When making changes, ensure that it is made throughout the input.
            
            Output only the YAML response, which can be easily parsed. Follow the same structure as the input format.
            The Structure and format should be same as how it is provided to you. Do not try to improvise.
            
            Here is the input data:
            ```
            {agent_structure}
            ```
            requested_changes: {requested_changes}
            
            result:\s""";
}
