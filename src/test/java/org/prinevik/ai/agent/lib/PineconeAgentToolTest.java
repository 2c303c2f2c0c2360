/*
 * Tests PineconeAgentTool's query function against an index service that the test platform starts.
 * Setup creates two Central Config entries, one for embeddings and one for Pinecone. It embeds
 * three short documents at 64 dimensions through the LLM service's embedContent endpoint and
 * upserts them with topic and year metadata into namespace "kb". Queries then run with metadata
 * filters, both through an agent run and directly, and misconfigured properties must fail with
 * specific messages. Teardown deletes the two configs.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.standin.services.PineconeStandIn;
import org.prinevik.testing.TestPlatform;

class PineconeAgentToolTest {

    /**
     * Base URL of the index service. Setup sets it, and it is used both for the upsert and as the
     * tool's indexUrl.
     */
    private static String index;

    @BeforeAll
    static void indexWithThreeDocuments() throws Exception {
        index = TestPlatform.service(PineconeStandIn::main);
        // Each row holds config name, provider and API key. The tool later refers to the configs
        // by these names.
        for (String[] c : new String[][]{{"t9-gemini", "Google Gemini", "g-key"}, {"t9-pinecone", "Pinecone", "pc-key"}}) {
            JSONObject r = ToolRun.centralConfig("createNewAiConfig", "_createNewAiConfigData",
                    new JSONObject().put("configProvider", c[1]).put("aiConfigName", c[0]).put("apiKey", c[2]).toString());
            assertTrue(r.getBoolean("success"), r::toString);
        }
        JSONArray vectors = new JSONArray();
        // Ids become doc0 to doc2 from the array position. Topic and year are the metadata the
        // filters test.
        Object[][] docs = {{"Green tea is rich in antioxidants", "tea", 2021}, {"Black tea has more caffeine", "tea", 2019},
                {"Jazz started in New Orleans", "music", 2020}};
        for (int i = 0; i < docs.length; i++) {
            // Stored vectors come from the same embedding endpoint the tool queries, so query
            // vectors and stored vectors share a space.
            JSONObject embedded = new JSONObject(ToolRun.send(HttpRequest.newBuilder(URI.create(ToolRun.llm() + "/v1beta/models/text-embedding-004:embedContent"))
                    .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("outputDimensionality", 64)
                            .put("content", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", docs[i][0])))).toString()))));
            vectors.put(new JSONObject().put("id", "doc" + i).put("values", embedded.getJSONObject("embedding").getJSONArray("values"))
                    .put("metadata", new JSONObject().put("text", docs[i][0]).put("topic", docs[i][1]).put("year", docs[i][2])));
        }
        // The namespace must match the tool's "kb", or queries would find nothing.
        ToolRun.send(HttpRequest.newBuilder(URI.create(index + "/vectors/upsert"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("namespace", "kb").put("vectors", vectors).toString())));
    }

    @AfterAll
    static void deleteConfigs() throws Exception {
        for (String name : new String[]{"t9-gemini", "t9-pinecone"}) {
            ToolRun.centralConfig("deleteAiConfig", "_aiConfigName", name);
        }
    }

    private static JSONObject tool(JSONArray filters) throws Exception {
        // Dimension 64 matches the stored vectors. The limit is given padded with spaces, and the
        // filters are passed in per test.
        return ToolRun.element(PineconeAgentTool.class, "vectorDbConfigName", "t9-pinecone", "indexUrl", index, "pineconeApiVersion", "2025-01",
                "namespace", "kb", "limit", " 3 ", "pineconeFilters", filters, "embeddingConfigName", "t9-gemini",
                "embeddingModel", "text-embedding-004", "embeddingDimension", "64", "embeddingBaseUrl", ToolRun.llm() + "/v1beta");
    }

    private static JSONObject filter(String field, String op, String value) {
        // Every value is a string, even for the numeric year field.
        return new JSONObject().put("field", field).put("operator", op).put("value", value);
    }

    @Test
    void agentRunSearchesTheIndexWithTheFilters() throws Exception {
        // Trace of the filters: doc0 (tea, 2021) passes both. doc1 (tea, 2019) fails the year
        // test, and doc2 (music, 2020) fails the topic test, so one match is expected.
        ToolRun.run(ToolRun.agent("What is in green tea?", tool(new JSONArray().put(filter("topic", "$eq", "tea")).put(filter("year", "$gte", "2020")))),
                ToolRun.call("query", new JSONObject().put("query", "green tea antioxidants")));
        JSONArray matches = new JSONObject(ToolRun.toolResults().getString(0)).getJSONArray("matches");
        assertEquals(1, matches.length(), matches::toString);
        assertEquals("Green tea is rich in antioxidants", matches.getJSONObject(0).getJSONObject("metadata").getString("text"));
        // Request 0 is the agent's chat request and request 1 the tool's embedding call. The key
        // goes as a query parameter taken from the embedding config.
        JSONObject embed = ToolRun.llmRequests().getJSONObject(1);
        assertTrue(embed.getString("path").endsWith("/models/text-embedding-004:embedContent") && embed.getString("query").equals("key=g-key"), embed::toString);
    }

    @Test
    void queryRanksByMeaningAndNamesWhatIsMissing() throws Exception {
        // "$in" with "tea, music" covers all three topics. The year row has no operator, and the
        // three expected matches show it narrows nothing.
        PineconeAgentTool tool = ToolRun.with(new PineconeAgentTool(), tool(new JSONArray().put(filter("topic", "$in", "tea, music")).put(filter("year", "", "1"))));
        assertTrue(tool.getPropertyOptions().contains("pineconeFilters"));
        assertEquals("query", tool.getFunctions().get(0).getName());
        JSONArray matches = new JSONObject(ToolRun.exec(tool, "query", new JSONObject().put("query", "caffeine in black tea"))).getJSONArray("matches");
        assertEquals(3, matches.length());
        // Ranking is by vector similarity, so the caffeine query puts doc1 first.
        assertEquals("doc1", matches.getJSONObject(0).getString("id"));
        // An unknown function returns an error JSON string rather than throwing.
        assertEquals("{\"error\": \"Unknown function: upsert\"}", ToolRun.exec(tool, "upsert", new JSONObject()));
        // Each row gives the property to break, its bad value and the exact exception message.
        String[][] mistakes = {{"embeddingConfigName", "", "Embedding config name is required"},
                {"vectorDbConfigName", "t9-none", "Pinecone configuration not found: t9-none"},
                {"pineconeApiVersion", "", "Missing pinecone api version"}};
        for (String[] m : mistakes) {
            // A fresh element each round, so only one property is wrong at a time.
            JSONObject element = tool(new JSONArray());
            element.getJSONObject("properties").put(m[0], m[1]);
            PineconeAgentTool wrong = ToolRun.with(new PineconeAgentTool(), element);
            assertEquals(m[2], assertThrows(AgentException.class, () -> ToolRun.exec(wrong, "query", new JSONObject().put("query", "tea"))).getMessage());
        }
    }
}
