/*
 * Sends a JSON POST and returns the response body as a string, retrying some failures with growing
 * pauses. post loops over attempts and calls executePost once per attempt; executePost turns any
 * non-2xx status into an HttpException that carries the status and body. shouldRetry decides from
 * the exception type and the attempt number whether another try is made, and the pause doubles
 * after each retry up to a cap.
 */
package org.prinevik.ai.config.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpClientUtil {
    private static final Log logger = LogFactory.getLog(HttpClientUtil.class);

    /**
     * Default attempt count, including the first attempt; with 3 attempts there are at most two
     * pauses.
     */
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 1000; // 1 second
    /**
     * Starting from 1000 ms and doubling, the seventh pause is the first to be capped, which takes
     * at least eight attempts.
     */
    private static final long MAX_BACKOFF_MS = 60000; // 60 seconds

    public static String post(String endpoint, String jsonBody, Map<String, String> headers) throws Exception {
        return post(endpoint, jsonBody, headers, MAX_RETRIES);
    }

    /**
     * HTTP POST with exponential backoff retry for 429/5xx errors and network errors
     * 
     * @param endpoint   Endpoint URL
     * @param jsonBody   JSON body
     * @param headers    HTTP headers
     * @param maxRetries Maximum number of attempts
     * @return Response body
     */
    public static String post(String endpoint, String jsonBody, Map<String, String> headers, int maxRetries)
            throws Exception {

        Exception lastException = null;
        long backoffMs = INITIAL_BACKOFF_MS;

        // With 3 attempts: attempt 0 fails and sleeps about 1000–1100 ms, attempt 1 fails and
        // sleeps about 2000–2200 ms, then attempt 2 fails and its own exception is rethrown by the
        // shouldRetry check.
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                return executePost(endpoint, jsonBody, headers);
            } catch (Exception e) {
                lastException = e;

                // Check if we should retry
                if (!shouldRetry(e, attempt, maxRetries)) {
                    // Errors that are not retried, and the failure of the last attempt, propagate
                    // unchanged, so callers can still catch HttpException and read its status.
                    throw e;
                }

                // Calculate backoff with jitter
                long jitter = (long) (Math.random() * backoffMs * 0.1);
                // The pause is the current backoff plus up to 10% of it, so a 2000 ms backoff
                // becomes about 2000–2200 ms.
                long sleepTime = backoffMs + jitter;

                logger.warn(String.format("Request failed (attempt %d/%d), retrying in %dms. Error: %s",
                        attempt + 1, maxRetries, sleepTime, e.getMessage()));

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before wrapping the exception, so code higher up
                    // can still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new Exception("Request interrupted during retry backoff", ie);
                }

                // Exponential backoff with max limit
                backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
            }
        }

        // Reached only when maxRetries is zero or less, since otherwise the last attempt either
        // returns or rethrows; in that case no request is made and the cause is null.
        throw new Exception("Request failed after " + maxRetries + " attempts", lastException);
    }

    /**
     * Execute the actual HTTP POST request
     */
    private static String executePost(String endpoint, String jsonBody, Map<String, String> headers) throws Exception {

        HttpURLConnection connection = null;

        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();

            // Setup Connection
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            // A response that stalls past 60 seconds fails with a timeout, which is an IOException
            // and so is retried.
            connection.setReadTimeout(60000);

            // Add Headers
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Write Body
            if (jsonBody != null) {
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }

            // Read Response
            int responseCode = connection.getResponseCode();

            // Handle Error/Success
            if (responseCode >= 200 && responseCode < 300) {
                return readStream(connection.getInputStream());
            } else {
                // A missing error stream gives an empty body in the exception.
                String errorResponse = readStream(connection.getErrorStream());

                // Create custom exception with status code
                throw new HttpException(responseCode, errorResponse);
            }
        } finally {
            if (connection != null) {
                // Runs only after readStream has consumed the whole response, because the return
                // value is computed before the finally block.
                connection.disconnect();
            }
        }
    }

    private static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null)
            return "";
        StringBuilder response = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                // Lines are joined without their line breaks, so a multi-line body comes back as a
                // single line.
                response.append(responseLine);
            }
        }
        return response.toString();
    }

    /**
     * Determine if we should retry based on the exception
     */
    private static boolean shouldRetry(Exception e, int attempt, int maxRetries) {
        // Don't retry if we've exhausted attempts
        if (attempt >= maxRetries - 1) {
            return false;
        }

        // Retry on network errors (timeout, connection refused, etc.)
        if (e instanceof IOException) {
            // Covers timeouts, refused connections and other I/O failures raised while connecting,
            // writing or reading.
            return true;
        }

        // Retry on specific HTTP status codes
        if (e instanceof HttpException) {
            HttpException httpEx = (HttpException) e;
            int statusCode = httpEx.getStatusCode();

            // Retry on 429 (Rate Limit) or 5xx (Server errors)
            return statusCode == 429 || (statusCode >= 500 && statusCode < 600);
        }

        // Don't retry on other errors
        return false;
    }

    /**
     * Thrown for any non-2xx status; its message embeds both values, for example HTTP 429 followed
     * by a colon and the body text.
     */
    public static class HttpException extends Exception {
        private final int statusCode;
        private final String responseBody;

        public HttpException(int statusCode, String responseBody) {
            super("HTTP " + statusCode + ": " + responseBody);
            this.statusCode = statusCode;
            this.responseBody = responseBody;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getResponseBody() {
            return responseBody;
        }
    }
}
