/*
 * Checks SearchKnowledgeTool's search_knowledge function over the rules of the composers
 * registered by ComposerTestSupport.setUp(), which must run before the first search.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.lib.composer.ComposerTestSupport;
import org.prinevik.ai.agent.model.ToolExecution;

class SearchKnowledgeToolTest {

    private static JSONObject search(String query) throws Exception {
        // Both leading arguments are null, because the search only needs the query.
        return new JSONObject(new SearchKnowledgeTool().execute(null, null,
                new ToolExecution("search_knowledge", new JSONObject().put("query", query))));
    }

    @Test
    void findsTheTermInTheComposersRulesAndNamesTheComposersWhenNothingMatches() throws Exception {
        ComposerTestSupport.setUp();
        JSONObject found = search("EDIT_USERVIEW");
        assertTrue(found.getBoolean("found"));
        String excerpt = found.getJSONArray("matches").getJSONObject(0).getJSONArray("excerpts").getString(0);
        // A match's excerpt marks the matching line with ">>> ".
        assertTrue(excerpt.contains(">>> "), excerpt);

        JSONObject none = search("zebra crossing");
        assertFalse(none.getBoolean("found"));
        // With no match, the note names the composers instead.
        assertTrue(none.getString("note").contains("edit_form"), none.getString("note"));

        // A blank query gives an error member rather than an exception.
        assertEquals("query parameter is required", search("  ").getString("error"));
    }
}
