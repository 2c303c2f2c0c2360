/*
 * Drives the Central Config actions through ConfigTestSupport.json, which takes an action name and
 * its parameters. The skills test reads the composer options, then creates, edits, counts, syncs
 * and deletes skills with uniquely tagged names. Usage stats come from trace events saved straight
 * to the database. The tool template test registers a tool service if needed and keeps the
 * AI_TOOL_TEMPLATES setting around its run. It then checks validation, the hiding of secret
 * property values in storage and replies, and the rule that a returned secret may only be reused
 * unchanged.
 */
package org.prinevik.ai.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.config.ConfigTestSupport.json;
import static org.prinevik.ai.config.ConfigTestSupport.stored;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.lib.composer.ComposerTestSupport;
import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.testing.TestPlatform;

/** The skills library, the composer options and the tool templates of the Central Config page. */
class SkillsAndToolTemplatesTest {

    private static final String FORM = "org.prinevik.ai.agent.lib.composer.FormComposerChat";
    private static final String THEME = "org.prinevik.ai.agent.lib.composer.ThemeBuilderComposerChat";
    private static final String ORCH = "org.prinevik.ai.agent.lib.composer.OrchestratorChat";

    @Test
    void skillsAreCreatedEditedSyncedCountedAndDeleted() throws Exception {
        ComposerTestSupport.setUp();
        JSONArray options = json("getComposerOptions").getJSONArray("composerOptions");
        // AGENT_BUILDER must come first among the options, and the FORM composer class must be one
        // of the option values.
        assertEquals("AGENT_BUILDER", options.getJSONObject(0).getString("value"));
        assertTrue(options.toString().contains("\"value\":\"" + FORM + "\""), options::toString);

        // An eight-character random tag makes the skill names unique for each run, so leftovers
        // from an earlier run cannot cause SKILL_NAME_EXISTS.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String style = "h7-style-" + tag;
        String review = "h7-review-" + tag;
        List<String> created = new ArrayList<>();
        String bundled = "prinevik-theme-builder";
        try {
            // The composers list names the form composer twice, once by a short name and once by
            // class; it is stored as the single class name, as the next assertions show.
            created.add(id(skill("createSkill", new JSONObject().put("name", style).put("description", "House style")
                    .put("instructions", "Use short labels.").put("composers", new JSONArray().put("Form").put(FORM)).put("status", "draft")), style));
            // An unknown status value is stored as active, and AGENT_BUILDER is accepted as a
            // composer.
            created.add(id(skill("createSkill", new JSONObject().put("name", review).put("description", "0042").put("composers", new JSONArray().put("AGENT_BUILDER"))
                    .put("status", "h7-bogus")), review));
            JSONObject stored = find(json("loadSkills"), style);
            assertEquals("[\"" + FORM + "\"]", stored.getJSONArray("composers").toString());
            assertEquals("draft", stored.getString("status"));
            assertEquals("Use short labels.", stored.getString("instructions"));
            assertEquals("active", find(json("loadSkills"), review).getString("status"));
            // a digit-only text comes back as the same text, leading zeros kept
            assertEquals("0042", find(json("loadSkills"), review).get("description"));

            assertEquals("SKILL_NAME_EXISTS", skill("createSkill", new JSONObject().put("name", style)).getString("errorCode"));
            // Everything after "Known composers: " is cut off, so the assertion does not depend on
            // which composers are installed.
            assertEquals("Unknown composer: h7-spaceship. Known composers: ",
                    skill("createSkill", new JSONObject().put("name", "h7-x-" + tag).put("composers", new JSONArray().put("h7-spaceship")))
                            .getString("error").replaceAll("Known composers: .*", "Known composers: "));
            // A name that is only blank space fails.
            assertFalse(skill("createSkill", new JSONObject().put("name", " ")).getBoolean("success"));

            // The edit keeps the skill's own name, which does not count as a duplicate of itself.
            JSONObject edited = skill("editSkill", new JSONObject().put("id", created.get(0)).put("name", style)
                    .put("instructions", "Use very short labels.").put("status", "deprecated"));
            assertTrue(edited.getBoolean("success"), edited::toString);
            assertEquals("Use very short labels.", find(edited, style).getString("instructions"));
            assertEquals("deprecated", find(edited, style).getString("status"));
            // Renaming the first skill to the second skill's name is refused.
            assertEquals("SKILL_NAME_EXISTS", skill("editSkill", new JSONObject().put("id", created.get(0)).put("name", review)).getString("errorCode"));
            assertEquals("The skill was not found.", skill("editSkill", new JSONObject().put("id", "h7-none").put("name", "x")).getString("error"));
            assertEquals("The skill id is required.", skill("editSkill", new JSONObject().put("name", "x")).getString("error"));

            // usage counted from the skill tools' trace events
            org.prinevik.ai.agent.utils.DbHelper.saveAgentTraceEvent(trace(style, AgentTraceStatus.SUCCESS));
            org.prinevik.ai.agent.utils.DbHelper.saveAgentTraceEvent(trace(style, AgentTraceStatus.FAILED));
            // Stats are matched to the skill by the name inside the trace's arguments JSON: one
            // SUCCESS and one FAILED event give 2 invocations, 1 success and 1 failure.
            JSONObject stats = find(json("getSkillUsageStats").getJSONArray("stats"), "skillName", style);
            assertEquals(2, stats.getInt("invocations"));
            assertEquals(1, stats.getInt("successes"));
            assertEquals(1, stats.getInt("failures"));

            // bundled skills, and a stored one reset from the bundle
            JSONObject bundle = json("getBundledSkills").getJSONObject("bundledSkills");
            // The bundle must hold exactly seven skills.
            assertEquals(7, bundle.length());
            String themeText = bundle.getJSONObject(bundled).getString("instructions");
            assertFalse(themeText.isEmpty());
            // When the bundled skill is not stored yet, it is created with other instructions so
            // that the sync has something to reset. It is then added to created, so the finally
            // block deletes it; a skill that was already stored is left in place.
            if (org.prinevik.ai.config.utils.SkillStore.findByName(bundled) == null) {
                created.add(id(skill("createSkill", new JSONObject().put("name", bundled).put("instructions", "old")), bundled));
            }
            JSONObject synced = json("syncSkillFromBundle", "_skillName", bundled);
            // Leading and trailing whitespace is ignored when comparing the synced instructions
            // with the bundle's.
            assertEquals(themeText.strip(), find(synced, bundled).getString("instructions").strip());
            // The synced composers come from the bundle, as exactly the theme builder class
            // followed by the orchestrator class.
            assertEquals("[\"" + THEME + "\",\"" + ORCH + "\"]", find(synced, bundled).getJSONArray("composers").toString());
            // Syncing a name that is stored but not bundled gives this error text.
            assertEquals("There is no bundled skill named " + style + ".", json("syncSkillFromBundle", "_skillName", style).getString("error"));
        } finally {
            // Cleanup runs even when an assertion above fails; the check after it confirms that
            // the tagged skill is gone.
            for (String id : created) {
                json("deleteSkill", "_skillId", id);
            }
        }
        assertTrue(json("loadSkills").toString().indexOf(style) < 0);
    }

    @Test
    void toolTemplatesAreCreatedEditedOfferedAndDeleted() throws Exception {
        // If no service is registered under this class name, one is created through its
        // no-argument constructor and registered, so that it is offered as a tool class.
        String tool = "org.prinevik.ai.agent.lib.BeanShellAgentTool";
        if (TestPlatform.context().getServiceReference(tool) == null) {
            TestPlatform.context().registerService(tool, Class.forName(tool).getDeclaredConstructor().newInstance(), null);
        }
        // keepSettings restores AI_TOOL_TEMPLATES when the block closes, and clearing it lets the
        // option and count checks below start from an empty list.
        try (AutoCloseable kept = TestPlatform.keepSettings("AI_TOOL_TEMPLATES")) {
            ConfigTestSupport.clear("AI_TOOL_TEMPLATES");
            JSONArray classes = json("getAvailableToolClasses").getJSONArray("toolClasses");
            JSONObject beanShell = find(classes, "className", tool);
            // Parsing throws JSONException unless propertyOptions is JSON array text.
            new JSONArray(beanShell.getString("propertyOptions"));
            assertFalse(classes.toString().contains("SkillComposerTool"));

            JSONObject kb = template("createToolTemplate", new JSONObject().put("name", "h7-kb").put("displayName", "Knowledge base")
                    .put("toolClass", tool).put("properties", new JSONObject().put("url", "http://127.0.0.1:18192/kb").put("token", "%%%%kb-secret%%%%")));
            assertTrue(kb.getBoolean("success"), kb::toString);
            template("createToolTemplate", new JSONObject().put("name", "h7-draft").put("toolClass", tool).put("status", "draft"));
            // The stored setting must not hold the token's plain text.
            assertFalse(stored("AI_TOOL_TEMPLATES").contains("kb-secret"));
            // Only the active template is offered: the draft one is left out, and the label comes
            // from displayName.
            assertEquals("[{\"label\":\"Knowledge base\",\"value\":\"h7-kb\"}]", json("getToolTemplateOptions").getJSONArray("options").toString());

            // A name with capitals and a space is invalid; the next checks cover a missing tool
            // class, a missing name and a duplicate name.
            assertEquals("The tool template name is not valid.", template("createToolTemplate", new JSONObject().put("name", "H7 Bad").put("toolClass", tool)).getString("error"));
            assertEquals("Choose a tool.", template("createToolTemplate", new JSONObject().put("name", "h7-notool")).getString("error"));
            assertEquals("Enter the tool template name.", template("createToolTemplate", new JSONObject().put("toolClass", tool)).getString("error"));
            assertEquals("A tool template with this name already exists.", template("createToolTemplate", new JSONObject().put("name", "h7-kb").put("toolClass", tool)).getString("error"));

            JSONObject stored = find(templates(), "name", "h7-kb");
            String id = stored.getString("id");
            // The token as the load reply returns it, which the checks below reuse.
            String token = stored.getJSONObject("properties").getString("token");
            // Copying a returned token into a different template is refused with the re-enter
            // message.
            assertEquals(ConfigTestSupport.REENTER, template("createToolTemplate", new JSONObject().put("name", "h7-copy").put("toolClass", tool)
                    .put("properties", new JSONObject().put("token", token))).getString("error"));
            String before = stored("AI_TOOL_TEMPLATES");
            // The same URL with the returned token unchanged is accepted, and the stored secrets
            // must be the same before and after.
            JSONObject edited = template("editToolTemplate", new JSONObject().put("id", id).put("name", "h7-kb").put("description", "Searches the KB")
                    .put("properties", new JSONObject().put("url", "http://127.0.0.1:18192/kb").put("token", token)));
            assertTrue(edited.getBoolean("success"), edited::toString);
            assertEquals("Searches the KB", find(templates(), "name", "h7-kb").getString("description"));
            assertEquals(ConfigTestSupport.secrets(before), ConfigTestSupport.secrets(stored("AI_TOOL_TEMPLATES")));
            // Changing the URL while reusing the returned token requires the secret to be entered
            // again, and so does changing the tool class on the next check.
            assertEquals(ConfigTestSupport.REENTER, template("editToolTemplate", new JSONObject().put("id", id).put("name", "h7-kb")
                    .put("properties", new JSONObject().put("url", "http://127.0.0.1:18191/kb").put("token", token))).getString("error"));
            assertEquals(ConfigTestSupport.REENTER, template("editToolTemplate", new JSONObject().put("id", id).put("name", "h7-kb")
                    .put("toolClass", "org.prinevik.ai.agent.lib.JsonApiAgentTool").put("properties", new JSONObject().put("token", token))).getString("error"));
            assertEquals("A tool template with this name already exists.",
                    template("editToolTemplate", new JSONObject().put("id", id).put("name", "h7-draft")).getString("error"));
            assertEquals("The tool template was not found.", template("editToolTemplate", new JSONObject().put("id", "h7-none")).getString("error"));

            // The delete reply lists the remaining templates: only the draft one is left, so the
            // option list is empty.
            JSONObject deleted = json("deleteToolTemplate", "_toolTemplateId", id);
            assertEquals(1, deleted.getJSONObject("aiToolTemplates").getJSONObject("properties").getJSONArray("aiToolTemplates").length());
            assertEquals("[]", json("getToolTemplateOptions").getJSONArray("options").toString());
        }
    }

    /**
     * The Invoke Skill trace event carries the skill name under arguments.name, and its creation
     * time is set to now.
     */
    private static AgentTraceEvent trace(String skill, AgentTraceStatus status) {
        AgentTraceEvent e = new AgentTraceEvent("h7-run", "n1", "h7-agent", null, "Tool", "Invoke Skill", status,
                new JSONObject().put("arguments", new JSONObject().put("name", skill)).toString(), "");
        e.setCreatedAt(new Date());
        return e;
    }

    /**
     * Sends the skill JSON as text in the _skillData parameter; template below does the same with
     * _toolTemplateData.
     */
    private static JSONObject skill(String action, JSONObject data) throws Exception {
        return json(action, "_skillData", data.toString());
    }

    private static JSONObject template(String action, JSONObject data) throws Exception {
        return json(action, "_toolTemplateData", data.toString());
    }

    /**
     * Digs the templates array out of the nested aiToolTemplates.properties path of the load
     * reply.
     */
    private static JSONArray templates() throws Exception {
        return json("loadToolTemplates").getJSONObject("aiToolTemplates").getJSONObject("properties").getJSONArray("aiToolTemplates");
    }

    /** The id of the named skill in a skills reply that must be a success. */
    private static String id(JSONObject reply, String name) {
        assertTrue(reply.getBoolean("success"), reply::toString);
        return find(reply, name).getString("id");
    }

    /**
     * Looks up a skill by name in the aiSkills.properties.aiSkills array of any skills reply.
     */
    private static JSONObject find(JSONObject skillsReply, String name) {
        return find(skillsReply.getJSONObject("aiSkills").getJSONObject("properties").getJSONArray("aiSkills"), "name", name);
    }

    /**
     * optString is used so that items without the key are passed over instead of throwing. A value
     * that is not found fails with the whole array in the message.
     */
    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + array);
    }
}
