/*
 * Covers the PrinevikAIAssistant plugin's configuration and rendering: the property page
 * definition, the editor's JSON service actions, the rendered agent and process pages, the web
 * service's request checks, and the two static rewrites of the template chooser script. Editor
 * requests go through TestPlatform to the service path in EDITOR with mode and action appended as
 * query parameters. Page requests go through the fixture's Page and Client, which carry the nonce
 * URL and the encrypted menu config. labelsAndValues rebuilds an options list in a fixed key order
 * so the comparison does not depend on how the JSON object orders its keys.
 */
package org.prinevik.ai.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.assistant.AssistantFixture.Client;
import org.prinevik.ai.assistant.AssistantFixture.Page;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.testing.TestPlatform;

class PrinevikAIAssistantTest {

    /**
     * Service path for app version 1 with _paramName=menu, ending in "&" so each request can
     * append its own parameters.
     */
    private static final String EDITOR = "/web/json/app/" + AssistantFixture.APP + "/1/plugin/"
            + PrinevikAIAssistant.class.getName() + "/service?_paramName=menu&";

    @Test
    void propertyPageAndEditorActions() throws Exception {
        AssistantFixture.llm();
        // Read inside the fixture's app context because the options embed app-specific URLs;
        // section 0 has mode as its third property and section 1 starts with the agent chooser,
        // whose options load by ajax from the plugin service.
        JSONArray sections = new JSONArray(AssistantFixture.inApp(Map.of(), () -> new PrinevikAIAssistant().getPropertyOptions()));
        JSONObject mode = sections.getJSONObject(0).getJSONArray("properties").getJSONObject(2);
        assertEquals("mode", mode.getString("name"));
        assertEquals(2, mode.getJSONArray("options").length());
        String agentOptions = sections.getJSONObject(1).getJSONArray("properties").getJSONObject(0).getString("options_ajax");
        assertTrue(agentOptions.contains("/web/json/app/" + AssistantFixture.APP + "/1/plugin/"), agentOptions);

        // The agent list opens with an empty entry, so no agent may be chosen, then lists Helper
        // and Planner.
        assertEquals("[{\"label\":\"\",\"value\":\"\"},{\"label\":\"Helper\",\"value\":\"helper\"},{\"label\":\"Planner\",\"value\":\"planner\"}]",
                labelsAndValues(TestPlatform.get(EDITOR + "mode=agentMode&_a=options").body()));
        // config lists all inputs of the agent named by value; fileConfig lists only its file
        // inputs, and an agent without any gives "[]".
        assertEquals("[{\"label\":\"Message\",\"value\":\"message\"},{\"label\":\"Tone\",\"value\":\"tone\"}]",
                TestPlatform.get(EDITOR + "mode=agentMode&_a=config&value=helper").body());
        assertEquals("[{\"label\":\"Document\",\"value\":\"doc\"}]",
                TestPlatform.get(EDITOR + "mode=agentMode&_a=fileConfig&value=helper").body());
        assertEquals("[]", TestPlatform.get(EDITOR + "mode=agentMode&_a=fileConfig&value=planner").body());
        // an unknown agent gives no list; the agent options belong to agent mode only
        assertEquals("", TestPlatform.get(EDITOR + "mode=agentMode&_a=config&value=nosuchagent").body());
        // The agent options action is refused with 400 outside agent mode.
        assertEquals(400, TestPlatform.get(EDITOR + "mode=processMode&_a=options").statusCode());

        // the chooser script comes from the platform's InformationTileComponent, which this installation lacks
        HttpResponse<String> templates = TestPlatform.get(EDITOR + "_a=welcomeTemplates");
        // Only the media type before any ";" parameter is compared, and the body must be a script
        // that reports an error.
        assertEquals("application/javascript", templates.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertTrue(templates.body().startsWith("console.error("), templates.body());
    }

    /** The options as {label, value} objects, keys in that order. */
    private static String labelsAndValues(String options) {
        JSONArray list = new JSONArray(options);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            // Values are appended without escaping; the labels compared here contain no characters
            // that would need it.
            sb.append(i > 0 ? "," : "").append("{\"label\":\"").append(o.getString("label")).append("\",\"value\":\"").append(o.getString("value")).append("\"}");
        }
        return sb.append("]").toString();
    }

    @Test
    void rendersTheAgentAndTheProcessPage() throws Exception {
        // The template uses {{key||default}} placeholders: welcomeTitle fills title, and the
        // absent subtitle falls back to "Ask away". The "$1" and backslash in the title must come
        // out literally, so the substitution must not treat them as regex replacement syntax.
        // promptMaxChars 0 falls back to a maxlength of 20000, and ".PDF; txt" becomes an accept
        // list in either order.
        Page agent = AssistantFixture.page(AssistantFixture.menu("welcomeSectionTemplate", "<h1>{{title||Hello}}</h1><p>{{subtitle||Ask away}}</p>",
                "welcomeTitle", "Ask $1 \\ me", "fileAllowedTypes", ".PDF; txt", "promptMaxChars", "0"));
        assertTrue(agent.url.startsWith("/web/json/app/" + AssistantFixture.APP + "/1/plugin/" + PrinevikAIAssistant.class.getName()
                + "/service?_nonce="), agent.url);
        assertTrue(agent.url.endsWith("&_paramName=assistMenu"), agent.url);
        // The page's config decrypts to JSON whose agentId is "helper" for the fixture's default
        // menu.
        assertEquals("helper", new JSONObject(SecurityUtil.decrypt(agent.config)).getString("agentId"));
        assertTrue(agent.html.contains("<h1>Ask $1 \\ me</h1><p>Ask away</p>"), agent.html);
        assertTrue(agent.html.contains("maxlength=\"20000\""), agent.html);
        assertTrue(agent.html.contains("accept=\".pdf,.txt\"") || agent.html.contains("accept=\".txt,.pdf\""), agent.html);
        // UI labels reach the page as JSON, such as "send":"Send".
        assertTrue(agent.html.contains("\"send\":\"Send\""), agent.html);

        Page process = AssistantFixture.page(AssistantFixture.menu("mode", "processMode"));
        // The process page posts a chatHistoryString and has no welcome heading.
        assertTrue(process.html.contains("chatHistoryString"), process.html);
        assertFalse(process.html.contains("<h1>"), process.html);
        // a mode without a page of its own gets the plain chat page
        String other = AssistantFixture.inApp(Map.of("menuId", "x"), AssistantFixture.menu("mode", "chatMode")::getRenderPage);
        assertTrue(other.contains("has no handler here"), other);
    }

    @Test
    void webServiceChecksNonceModeAndAction() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu());
        Client c = new Client();
        // Changing _paramName no longer matches the nonce, and a nonce rewritten to "1_x" fails as
        // well; both give 403.
        String forged = page.url.replace("_paramName=assistMenu", "_paramName=otherMenu");
        assertEquals(403, c.get(new Page(forged, page.config, ""), "agentMode", "_a", "conversations").statusCode());
        assertEquals(403, c.get(new Page(page.url.replaceAll("_nonce=[^&]+", "_nonce=1_x"), page.config, ""), "agentMode").statusCode());
        // chatMode can be rendered, but the web service rejects it with 400 and the message
        // "Invalid mode".
        HttpResponse<String> mode = c.post(page, "chatMode", "prompt", "hi");
        assertEquals(400, mode.statusCode());
        assertEquals("Invalid mode", new JSONObject(mode.body()).getString("message"));
        assertEquals(400, c.get(page, "agentMode", "_a", "nosuchaction").statusCode());
        // reads need GET and changes POST
        assertEquals(400, c.post(page, "agentMode", "_a", "conversations").statusCode());
        assertEquals(405, c.get(page, "agentMode").statusCode());
        // the history needs the menu's config
        assertEquals(400, c.get(new Page(page.url, "", ""), "agentMode", "_a", "inputs").statusCode());
    }

    @Test
    void templateChooserRewrites() {
        // The button line copies the hard-coded tag buttons the rewrite must remove; the editor
        // stub wraps them in start and end markers next to a loop capped at 20.
        String button = "        $(tags).append('<button type=\"button\" style=\"margin:2px;\" class=\"btn btn-outline-primary\" data-tag=\"%s\">%s</button> ');\n";
        String editor = "start\n" + String.format(button, "hero", "Hero") + String.format(button, "card-list", "Cards")
                + "for (; r < 20; r++) {\n t_container.find(\".dt-loading\").remove();\nend\n";
        // useConfiguredTemplateTags swaps the fixed buttons for a loop over
        // thisObj.properties.tags, and boundTemplateChooserLoop caps the loop at the number of
        // templates and looks up t_container within the object; text around them is unchanged.
        String rewritten = PrinevikAIAssistant.boundTemplateChooserLoop(PrinevikAIAssistant.useConfiguredTemplateTags(editor));
        assertFalse(rewritten.contains("data-tag=\"hero\""), rewritten);
        assertTrue(rewritten.contains("for (var ti in thisObj.properties.tags)"), rewritten);
        assertTrue(rewritten.startsWith("start\n") && rewritten.endsWith("end\n"), rewritten);
        assertTrue(rewritten.contains("r < Math.min(20, thisObj.templates.length)"), rewritten);
        assertTrue(rewritten.contains("t_container = $(object).find(\".templates\");"), rewritten);
        // a script without the fixed buttons is left as it is
        assertEquals("plain", PrinevikAIAssistant.useConfiguredTemplateTags("plain"));
    }
}
