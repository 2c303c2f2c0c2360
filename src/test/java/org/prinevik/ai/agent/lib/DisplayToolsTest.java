/*
 * Tests five tools that do not compute an answer but ask the chat client to display something.
 * Each tool returns a short confirmation to the model and emits a DisplayUI event whose request
 * carries a mode, a type and a data payload. The agent run checks both the confirmations and the
 * five event payloads in call order. The second test calls getDisplayResult directly to check mode
 * fallbacks, how arguments are mapped into URLs and scripts, and the defaults.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.ToolExecution;

/** HtmlMarkupDisplayTool, AjaxDisplayTool, UrlDisplayTool, ScriptRunnerTool and FileViewerTool. */
class DisplayToolsTest {

    /**
     * The model sees these arguments with an "arg_" prefix, such as arg_city, and the tools map
     * them back to the bare names.
     */
    private static final JSONArray ARGS = new JSONArray()
            .put(new JSONObject().put("name", "city").put("type", "string").put("description", "City").put("required", "true"))
            .put(new JSONObject().put("name", "days").put("type", "integer").put("description", "Days").put("required", "false"));

    /**
     * The function name does not matter to getDisplayResult, so every direct call uses "f".
     */
    private static ToolExecution call(JSONObject args) {
        return new ToolExecution("f", args);
    }

    @Test
    void agentRunShowsFiveDisplays() throws Exception {
        // run returns the raw event stream, from which DisplayUI events are picked out below.
        String stream = ToolRun.run(ToolRun.agent("Show me everything",
                        ToolRun.element(HtmlMarkupDisplayTool.class, "name", "show_html", "description", "Shows HTML", "displayMode", "INLINE"),
                        ToolRun.element(AjaxDisplayTool.class, "name", "show_weather", "description", "Weather", "arguments", ARGS,
                                "url", "/web/json/weather", "method", "POST", "displayMode", "PANEL"),
                        ToolRun.element(UrlDisplayTool.class, "name", "open_url", "description", "Opens a page", "urlMode", "llm", "displayMode", "LINK"),
                        ToolRun.element(ScriptRunnerTool.class, "name", "run_js", "description", "Runs JS", "mode", "llm_generated", "messageMode", "none"),
                        ToolRun.element(FileViewerTool.class, "name", "view_file", "description", "Shows a file")),
                ToolRun.call("show_html", new JSONObject().put("html", "<b>Hi</b>").put("title", "Greeting")),
                ToolRun.call("show_weather", new JSONObject().put("arg_city", "Oslo").put("message", "Weather:")),
                ToolRun.call("open_url", new JSONObject().put("url", "https://example.com/a")),
                ToolRun.call("run_js", new JSONObject().put("script", "return 1;").put("message", "ignored")),
                ToolRun.call("view_file", new JSONObject().put("url", "/files/q3.pdf").put("filename", "q3.pdf")));
        // The model sees only short confirmations: the title or filename in quotes when given, the
        // opened URL, or a fixed text.
        assertEquals(new JSONArray().put("\"Greeting\" rendered.").put("Content loaded.").put("Opened: https://example.com/a")
                .put("Script executed.").put("\"q3.pdf\" ready to view.").toString(), ToolRun.toolResults().toString());
        // One DisplayUI event per call, in call order.
        JSONArray shown = ToolRun.events(stream, "DisplayUI");
        assertEquals(5, shown.length(), stream);
        // The ajax params map arg_city back to city, and its message moves to the top level. With
        // messageMode "none", run_js drops the "ignored" message and defaults to INLINE. The file
        // viewer defaults to PANEL and uses the filename as its title.
        String[] expected = {
            "{\"mode\":\"INLINE\",\"data\":{\"html\":\"<b>Hi</b>\"},\"type\":\"HTML\",\"title\":\"Greeting\"}",
            "{\"mode\":\"PANEL\",\"data\":{\"method\":\"POST\",\"params\":{\"city\":\"Oslo\"},\"url\":\"/web/json/weather\"},\"type\":\"AJAX\",\"message\":\"Weather:\"}",
            "{\"mode\":\"LINK\",\"data\":{\"url\":\"https://example.com/a\"},\"type\":\"URL\"}",
            "{\"mode\":\"INLINE\",\"data\":{\"script\":\"return 1;\"},\"type\":\"SCRIPT\"}",
            "{\"mode\":\"PANEL\",\"data\":{\"filename\":\"q3.pdf\",\"url\":\"/files/q3.pdf\"},\"type\":\"FILE\",\"title\":\"q3.pdf\"}"};
        for (int i = 0; i < expected.length; i++) {
            // Both sides are rebuilt through JSONObject, so key order in the literals does not
            // affect the comparison.
            assertEquals(new JSONObject(expected[i]).toString(), shown.getJSONObject(i).getJSONObject("request").toString());
        }
    }

    @Test
    void displayResultsFollowTheConfiguredModes() {
        // The unknown displayMode "sideways" falls back to PANEL, and css and message pass through
        // unchanged.
        HtmlMarkupDisplayTool html = ToolRun.with(new HtmlMarkupDisplayTool(), "name", "h", "displayMode", "sideways");
        assertTrue(html.getPropertyOptions().contains("displayMode"));
        JSONObject h = new JSONObject(html.getDisplayResult(call(new JSONObject().put("html", "<p>x</p>").put("css", "p{}").put("message", "See"))).toJson());
        assertEquals("PANEL p{} See", h.getString("mode") + " " + h.getJSONObject("data").getString("css") + " " + h.getString("message"));
        // predefined URL: the arguments become query parameters, the model gets no url parameter
        UrlDisplayTool url = ToolRun.with(new UrlDisplayTool(), "name", "u", "urlMode", "predefined", "url", "https://maps.example/?z=1",
                "arguments", ARGS, "displayMode", "INLINE");
        // In predefined mode the model gets the argument and layout parameters such as height, but
        // no url parameter.
        String params = url.getFunctions().get(0).getJSONObject("function").getJSONObject("parameters").getJSONObject("properties").keySet().toString();
        assertTrue(params.contains("arg_city") && params.contains("height") && !params.contains("\"url\""), params);
        JSONObject u = new JSONObject(url.getDisplayResult(call(new JSONObject().put("arg_city", "São Paulo").put("width", "50%"))).toJson());
        // Arguments are appended with "&" because the URL already has a query. The value is
        // form-encoded from UTF-8, so the space becomes "+" and "ã" becomes %C3%A3. The width does
        // not go into the URL.
        assertEquals("https://maps.example/?z=1&city=S%C3%A3o+Paulo", u.getJSONObject("data").getString("url"));
        // With no title, the model gets a generic confirmation.
        assertEquals("URL content opened.", ToolRun.exec(url, "u", new JSONObject()));
        // predefined script: only declared arguments reach it, and a fixed chat message
        ScriptRunnerTool js = ToolRun.with(new ScriptRunnerTool(), "name", "s", "mode", "predefined", "script", "show(args.city)",
                "arguments", ARGS, "messageMode", "custom", "customMessage", "Map drawn");
        // Only declared arguments reach the script as a JSON string: arg_evil is dropped, days is
        // absent because it was not given, and the custom message replaces "no".
        JSONObject s = new JSONObject(js.getDisplayResult(call(new JSONObject().put("arg_city", "Rome").put("arg_evil", "x").put("message", "no"))).toJson());
        assertEquals("{\"city\":\"Rome\"}", s.getJSONObject("data").getString("args"));
        assertEquals("predefined Map drawn", s.getJSONObject("data").getString("source") + " " + s.getString("message"));
        ScriptRunnerTool empty = ToolRun.with(new ScriptRunnerTool(), "name", "e", "mode", "predefined", "script", "");
        // A predefined script that is empty produces no display at all.
        assertNull(empty.getDisplayResult(new ToolExecution("e", new JSONObject())));
        // ajax: GET by default, no params without arguments; the file title falls back to nothing
        AjaxDisplayTool ajax = ToolRun.with(new AjaxDisplayTool(), "name", "a", "url", "/x");
        // The method defaults to GET, and with no arguments configured there is no params key; the
        // title does not enter the data.
        JSONObject a = new JSONObject(ajax.getDisplayResult(call(new JSONObject().put("title", "T"))).toJson());
        assertEquals("{\"method\":\"GET\",\"url\":\"/x\"}", a.getJSONObject("data").toString());
        FileViewerTool file = ToolRun.with(new FileViewerTool(), "name", "v");
        JSONObject f = new JSONObject(file.getDisplayResult(call(new JSONObject().put("url", "/a.png").put("mimeType", "image/png"))).toJson());
        // Without a title or filename the result has no title, and mimeType passes into the data.
        assertTrue(!f.has("title") && "image/png".equals(f.getJSONObject("data").getString("mimeType")), f::toString);
        // Without a filename the confirmation text is generic.
        assertEquals("File ready to view.", ToolRun.exec(file, "v", new JSONObject().put("url", "/a.png")));
    }
}
