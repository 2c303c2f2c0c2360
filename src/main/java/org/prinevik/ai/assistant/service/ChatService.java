/*
 * Sends chat and suggestion requests to a remote AI API and writes the results into the servlet
 * response. A chat runs either as one blocking call or as a stream whose JSON objects are relayed
 * line by line as they arrive. In both cases the reply is then stored through the shared ChatUow.
 * The same ChatUow serves the stored sessions and messages back as JSON. API failures are turned
 * into error output instead of thrown exceptions, by ErrorHandler or by an ErrorResponse line.
 */
package org.prinevik.ai.assistant.service;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.assistant.dao.ChatUow;
import org.prinevik.ai.assistant.dto.ChatRequest;
import org.prinevik.ai.assistant.dto.ChatResponse;
import org.prinevik.ai.assistant.dto.ChatStreamChunkResponse;
import org.prinevik.ai.assistant.dto.ErrorResponse;
import org.prinevik.ai.assistant.dto.SuggestionResponse;
import org.prinevik.ai.assistant.model.AiChatMessage;
import org.prinevik.ai.assistant.model.AiChatSession;
import org.prinevik.ai.assistant.model.Constants;
import org.prinevik.ai.assistant.utils.ErrorHandler;
import org.prinevik.ai.assistant.utils.HttpUtils;
import org.prinevik.ai.core.AppContext;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class ChatService {

    /**
     * Looked up from the application context when the service is built, so the context must be
     * ready before the first ChatService is created.
     */
    private final ChatUow chatUow = AppContext.getInstance().getAppContext().getBean(ChatUow.class);

    /**
     * Blocking chat call: the whole reply is read as one string, stored, then serialized again for
     * the client. The API key goes in a Bearer Authorization header.
     */
    public void postChat(HttpServletResponse res, String domain,
            String apiKey, ChatRequest dto, AppDefinition appDef) {
        res.setContentType("application/json");
        try {
            String body = HttpUtils.toJson(dto);
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(HttpUtils.buildUri(domain, Constants.Endpoint.CHAT))
                    .timeout(Duration.ofSeconds(Constants.Http.TIMEOUT_SECONDS))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();

            HttpResponse<String> response = HttpUtils.client().send(httpRequest, HttpResponse.BodyHandlers.ofString());
            String responseBody = response.body();

            // Only 200 counts as success; any other status goes to the client with the API's body,
            // and nothing is stored.
            if (response.statusCode() != 200) {
                ErrorHandler.sendError(res, response.statusCode(),"Chat API returned error: " + responseBody, getClass().getSimpleName());
                return;
            }

            // A body that does not parse lands in the catch before anything is stored.
            ChatResponse chatResponse = HttpUtils.MAPPER.readValue(responseBody, ChatResponse.class);
            
            // Storing runs before the body is written, so a failure here still reaches
            // handleException with nothing written yet.
            chatUow.persistChatDataTxn(dto, chatResponse, appDef);

            // The content type is set again, this time with a UTF-8 charset.
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            try (PrintWriter out = res.getWriter()) {
                // Serializing through the getters includes any space that getSpace derived from a
                // URL.
                out.print(HttpUtils.toJson(chatResponse));
            }

        } catch (Exception e) {
            ErrorHandler.handleException(res, e, getClass().getSimpleName());
        }
    }

    /**
     * Streaming chat: each JSON object from the API is sent on as one flushed line, and the joined
     * answer is stored once the stream ends.
     */
    public void postChatStream(HttpServletResponse res, String domain,
            String apiKey, ChatRequest reqDto, AppDefinition appDef) {
        // These headers turn off caching and proxy buffering so each line reaches the client as
        // soon as it is flushed.
        res.setContentType("text/plain; charset=UTF-8");
        res.setHeader("X-Content-Type-Options", "nosniff");
        res.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        res.setHeader("Pragma", "no-cache");
        res.setHeader("Expires", "0");
        res.setHeader("Connection", "keep-alive");
        res.setHeader("X-Accel-Buffering", "no");
        res.setBufferSize(0);

        // These gather the pieces across all chunks so the complete reply can be stored after the
        // stream ends.
        StringBuilder fullAnswer = new StringBuilder();
        List<ChatResponse.Recommendation> finalRecs = new ArrayList<>();
        ChatResponse.Conversation conversation = null;

        try {
            PrintWriter writer = res.getWriter();
            String body = HttpUtils.toJson(reqDto);
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(HttpUtils.buildUri(domain, Constants.Endpoint.CHAT))
                    .timeout(Duration.ofMinutes(Constants.Http.STREAM_TIMEOUT_MINUTES))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();

            // The body is taken as an InputStream so chunks can be handled while the API is still
            // sending.
            HttpResponse<InputStream> response = HttpUtils.client().send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());

            // The HTTP status of this response is left as it is; the error goes to the client as a
            // JSON line in the body.
            if (response.statusCode() != 200) {
                String errBody = new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
                ErrorResponse error = new ErrorResponse(response.statusCode(), errBody);
                LogUtil.warn(getClass().getSimpleName(), "API returned error: " + errBody + "status: " + response.statusCode());
                writer.println(HttpUtils.toJson(error));
                writer.flush();
                return;
            }

            // Relay each streamed JSON object to the client while accumulating the full answer
            try (InputStream inputStream = response.body();
                 JsonParser parser = new JsonFactory().createParser(inputStream)) {

                parser.setCodec(HttpUtils.MAPPER);
                while (!parser.isClosed()) {
                    // Reading the API's objects one after another with one parser works whether
                    // they are separated by newlines or not.
                    JsonToken token = parser.nextToken();

                    // A null token means the input has ended.
                    if (token == null) {
                        break;
                    }
                    
                    if (token == JsonToken.START_OBJECT) {
                        // readValueAs reads the whole object and moves past its closing brace, so
                        // its nested objects are never reached as separate tokens. Other top-level
                        // tokens are skipped.
                        ChatStreamChunkResponse chunk = parser.readValueAs(ChatStreamChunkResponse.class);
                        
                        writer.println(HttpUtils.toJson(chunk)); 
                        writer.flush();

                        if (chunk.getResponse() != null) {
                            // Text pieces join in arrival order, for example "Hel" then "lo" gives
                            // "Hello". Recommendations from every chunk are added, duplicates
                            // included, and the last conversation that is not null wins.
                            fullAnswer.append(chunk.getResponse());
                        }
                        if (chunk.getRecommendations() != null) {
                            finalRecs.addAll(chunk.getRecommendations());
                        }
                        if (chunk.getConversation() != null) {
                            conversation = chunk.getConversation();
                        }
                    }
                }
            }
            
            // Only a stream that produced some answer text is stored; one that carried only
            // recommendations or a conversation is not.
            if (fullAnswer.length() > 0) {
                ChatResponse resDto = new ChatResponse();
                ChatResponse.Data data = new ChatResponse.Data();
                data.setAnswer(fullAnswer.toString());
                data.setRecommendations(finalRecs);
                data.setConversation(conversation);
                resDto.setData(data);
                
                chatUow.persistChatDataTxn(reqDto, resDto, appDef);
            }

        } catch (Exception e) {
            // The error is written as an ErrorResponse JSON line with code 500, and an IOException
            // while writing it is ignored.
            LogUtil.warn(getClass().getSimpleName(), "Streaming API call failed: " + e.getMessage());
            try (PrintWriter writer = res.getWriter()) {
                writer.println(HttpUtils.toJson(new ErrorResponse(500, "Streaming API call failed: " + e.getMessage())));
                writer.flush();
            } catch(IOException ignored) {}
        }
    }

    /**
     * The API key and domain come from the definition object; a missing key throws from getString
     * before the try, so it reaches the caller instead of ErrorHandler.
     */
    public void getSuggestions(HttpServletResponse res, JSONObject def, String prompt) {
        String key = def.getString("apiServerKey");
        String domain = def.getString("domain");

        // The prompt is URL-encoded and the filter is always "question"; for example "how to"
        // becomes "user_input=how+to&search_filter=question".
        String endpointUri = String.format(
                "%s?user_input=%s&search_filter=%s",
                Constants.Endpoint.SUGGESTIONS,
                URLEncoder.encode(prompt, StandardCharsets.UTF_8),
                URLEncoder.encode("question", StandardCharsets.UTF_8)
        );

        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(HttpUtils.buildUri(domain, endpointUri))
                .timeout(Duration.ofSeconds(Constants.Http.TIMEOUT_SECONDS))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + key)
                .GET()
                .build();

        try {
            HttpResponse<String> response = HttpUtils.client().send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                ErrorHandler.sendError(res, response.statusCode(), "Suggestion API returned error: " + response.body(), getClass().getSimpleName());
                return;
            }

            ObjectNode jsonResp = (ObjectNode) HttpUtils.MAPPER.readTree(response.body());
            // When the reply has no such array, path returns a missing node and the cast throws,
            // which lands in the catch.
            ArrayNode suggestions = (ArrayNode) jsonResp.path("data").path("suggestions");

            List<String> topSuggestions = new ArrayList<>();
            // Keeps at most the first three entries, so five suggestions become three; an entry
            // without "text" gives an empty string.
            for (int i = 0; i < suggestions.size() && i < Constants.Query.LIMIT_SUGGESTIONS; i++) {
                topSuggestions.add(suggestions.get(i).path("text").asText());
            }

            SuggestionResponse suggestionResponse = new SuggestionResponse(topSuggestions);

            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");

            try (PrintWriter writer = res.getWriter()) {
                writer.write(HttpUtils.toJson(suggestionResponse));
            }

        } catch (Exception e) {
            ErrorHandler.handleException(res, e, getClass().getSimpleName());
        }
    }
    
    /**
     * Writes the stored messages of one session as a JSON array.
     */
    public void getChatSessionMessages(HttpServletResponse res, String sessionId) {
        try {
            Collection<AiChatMessage> messages = chatUow.getChatSessionMessagesTxn(sessionId);
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            try (PrintWriter out = res.getWriter()) {
                out.print(HttpUtils.toJson(messages));
            }
        } catch (Exception e) {
            ErrorHandler.handleException(res, e, getClass().getSimpleName());
        }
    }
    
    /**
     * Writes the stored sessions of one user within the given app as a JSON array.
     */
    public void getAllChatSessions(HttpServletResponse res, String username, AppDefinition appDef) {
        try {
            Collection<AiChatSession> sessions = chatUow.getUserChatSessionsTxn(username, appDef);
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            try (PrintWriter out = res.getWriter()) {
                out.print(HttpUtils.toJson(sessions));
            }
        } catch (Exception e) {
            ErrorHandler.handleException(res, e, getClass().getSimpleName());
        }
    }
}
