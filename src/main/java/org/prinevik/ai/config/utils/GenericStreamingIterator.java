/*
 * Sends a JSON POST, reads the server-sent-events response and exposes the text pieces it carries
 * as an iterator of strings. The constructor opens the connection, lets the caller's initializer
 * adjust it, writes the payload and checks the status before reading anything. advance reads ahead
 * to the next non-empty piece that the caller's parser pulls out of a data line and stores it in
 * nextLine; next returns the stored piece and then reads ahead again. The connection is closed
 * once the stream ends, fails or sends [DONE].
 */
package org.prinevik.ai.config.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.prinevik.commons.util.LogUtil;

public class GenericStreamingIterator implements Iterator<String> {

    public interface StreamChunkParser {
        String parseChunk(JsonObject json);
    }

    public interface RequestInitializer {
        void apply(HttpURLConnection connection) throws Exception;
    }

    private final StreamChunkParser parser;

    private BufferedReader reader;
    private HttpURLConnection connection;

    private String nextLine;
    private boolean hasMore = true;

    public GenericStreamingIterator(
            String endpoint,
            String jsonPayload,
            RequestInitializer initializer,
            StreamChunkParser parser
    ) throws Exception {

        this.parser = parser;

        init(endpoint, jsonPayload, initializer);
    }

    private void init(
            String endpoint,
            String payload,
            RequestInitializer initializer
    ) throws Exception {

        URL url = new URL(endpoint);
        connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(300000);

        // Runs after the default settings, so it can override them, and before the body is
        // written, while request properties can still be set.
        initializer.apply(connection);

        try (OutputStream os = connection.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        }

        int code = connection.getResponseCode();
        // Any status other than exactly 200 closes the connection and aborts construction.
        if (code != 200) {
            cleanup();
            throw new RuntimeException("Stream failed: " + code);
        }

        reader = new BufferedReader(
                new InputStreamReader(
                        connection.getInputStream(),
                        StandardCharsets.UTF_8
                )
        );

        // Fetches the first piece in advance, so hasNext is correct before the first call to next;
        // a stream with no pieces reports hasNext false at once.
        advance();
    }

    /* --------------------------------------------------
       SSE loop
       -------------------------------------------------- */
    private void advance() {

        try {
            String line;
            while ((line = reader.readLine()) != null) {

                line = line.trim();
                if (line.isEmpty() || line.startsWith(":")) continue;

                // Only lines that start with data, a colon and one space are used; substring(6)
                // strips exactly that prefix.
                if (!line.startsWith("data: ")) continue;

                String data = line.substring(6);

                if ("[DONE]".equals(data)) {
                    hasMore = false;
                    nextLine = "";
                    cleanup();
                    return;
                }

                try {
                    JsonObject json = JsonParser.parseString(data).getAsJsonObject();
                    String delta = parser.parseChunk(json);

                    if (delta != null && !delta.isEmpty()) {
                        nextLine = delta;
                        return;
                    }

                } catch (Exception e) {
                    // A malformed chunk is logged and skipped, and reading goes on with the next
                    // line.
                    LogUtil.error(getClass().getName(), e, "Bad chunk: " + data);
                }
            }

            hasMore = false;
            nextLine = "";
            cleanup();

        } catch (Exception e) {
            // A read failure ends the iteration without logging, and pieces already returned
            // stand.
            hasMore = false;
            cleanup();
        }
    }

    private void cleanup() {
        try {
            if (reader != null) reader.close();
        } catch (Exception ignored) {}
        if (connection != null) connection.disconnect();
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public String next() {
        if (!hasMore) throw new NoSuchElementException();
        String out = nextLine;
        advance();
        return out;
    }
}
