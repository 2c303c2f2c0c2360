/*
 * Tests SkillAgentTool serving skills stored through Central Config. Setup creates three skills
 * whose instructions are an intro followed by "## " sections, and teardown finds each skill by
 * name and deletes it. Calling invoke_skill with a name gives the intro and a list of sections
 * with their first lines. Adding a section gives that section alone. enabledSkills limits which
 * skills are offered and served, and an empty value offers every stored skill.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.config.utils.SkillStore;

class SkillAgentToolTest {

    /**
     * Shared by setup and teardown, so every created skill is deleted.
     */
    private static final String[] SKILLS = {"t9-invoicing", "t9-shipping", "t9-hidden"};

    @BeforeAll
    static void createSkills() throws Exception {
        // Parallel to SKILLS: entry i is the instructions for skill i.
        String[] instructions = {"Billing rules.\n## Taxes\nAdd VAT at 20%.\n## Discounts\nTen percent off above 100.",
                "Shipping rules.\n## Rates\nFlat fee of 5.", "Secret.\n## Codes\nNone."};
        for (int i = 0; i < SKILLS.length; i++) {
            JSONObject created = ToolRun.centralConfig("createSkill", "_skillData", new JSONObject().put("name", SKILLS[i])
                    .put("description", "About " + SKILLS[i]).put("instructions", instructions[i])
                    .put("composers", new JSONArray().put("AGENT_BUILDER")).toString());
            assertTrue(created.getBoolean("success"), created::toString);
        }
    }

    @AfterAll
    static void deleteSkills() throws Exception {
        for (String name : SKILLS) {
            ToolRun.centralConfig("deleteSkill", "_skillId", SkillStore.findByName(name).getString("id"));
        }
    }

    @Test
    void agentRunReadsTheIndexThenASection() throws Exception {
        // enabledSkills is separated by ";". t9-hidden is left out, so the description must not
        // list it.
        ToolRun.run(ToolRun.agent("What discount applies?", ToolRun.element(SkillAgentTool.class, "enabledSkills", "t9-invoicing;t9-shipping")),
                ToolRun.call("invoke_skill", new JSONObject().put("name", "t9-invoicing")),
                ToolRun.call("invoke_skill", new JSONObject().put("name", "t9-invoicing").put("section", "disc")));
        String offered = ToolRun.offered();
        assertTrue(offered.contains("- t9-invoicing: About t9-invoicing") && offered.contains("- t9-shipping") && !offered.contains("t9-hidden"), offered);
        JSONArray results = ToolRun.toolResults();
        // Shows the index format: the intro, a call hint, then each section name with its first
        // line.
        assertEquals("Billing rules.\n\nCall invoke_skill(name, section) with a section name to get full content:\n"
                + "- Taxes — Add VAT at 20%.\n- Discounts — Ten percent off above 100.", results.getString(0));
        assertEquals("## Discounts\nTen percent off above 100.", results.getString(1));
    }

    @Test
    void onlyEnabledStoredSkillsAreServed() {
        // Padding and an empty trailing entry still enable only t9-shipping.
        SkillAgentTool tool = ToolRun.with(new SkillAgentTool(), "enabledSkills", " t9-shipping ; ");
        assertTrue(tool.getPropertyOptions().contains("enabledSkills"));
        // An unknown section comes back as text inside the result, not as an exception.
        assertTrue(ToolRun.exec(tool, "invoke_skill", new JSONObject().put("name", "t9-shipping").put("section", "zzz"))
                .endsWith("Section 'zzz' not found. Use a name from the list above."));
        // A skill that exists but is not enabled is refused.
        assertThrows(AgentException.class, () -> ToolRun.exec(tool, "invoke_skill", new JSONObject().put("name", "t9-hidden")));
        assertThrows(AgentException.class, () -> ToolRun.exec(tool, "invoke_skill", new JSONObject().put("name", " ")));
        // with none enabled every stored skill is offered, but an unknown one is not found
        SkillAgentTool all = ToolRun.with(new SkillAgentTool(), "enabledSkills", "");
        assertTrue(all.getFunctions().get(0).getDescription().contains("- t9-hidden"));
        assertEquals("## Codes\nNone.", ToolRun.exec(all, "invoke_skill", new JSONObject().put("name", "t9-hidden").put("section", "Codes")));
        AgentException unknown = assertThrows(AgentException.class, () -> ToolRun.exec(all, "invoke_skill", new JSONObject().put("name", "t9-none")));
        assertEquals("Skill not found: t9-none", unknown.getMessage());
        // The tool is not parallel safe.
        assertFalse(all.isParallelSafe());
    }
}
