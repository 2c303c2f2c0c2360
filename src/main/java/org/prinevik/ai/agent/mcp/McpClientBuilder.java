/*
 * Collects a server URL, a transport choice and a timeout, then creates a CustomMcpClient from
 * them in build. Setters return the builder for chaining. Defaults are the streamable HTTP
 * transport and a 60-second timeout.
 */
package org.prinevik.ai.agent.mcp;

import java.time.Duration;

public class McpClientBuilder {

    public static final String TRANSPORT_STREAM_HTTP = "streamHttp";
    public static final String TRANSPORT_SSE = "sse";
    public static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private String sseUrl;
    private Duration timeout = Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS);
    private CustomMcpClient.TransportMode transportMode = CustomMcpClient.TransportMode.STREAM_HTTP;

    public McpClientBuilder sseUrl(String sseUrl) {
        this.sseUrl = sseUrl;
        return this;
    }

    /**
     * Only "streamHttp", in any letter case, selects STREAM_HTTP; every other value, including
     * "sse", null or a typo, selects LEGACY_SSE.
     */
    public McpClientBuilder transportType(String transportType) {
        if (TRANSPORT_STREAM_HTTP.equalsIgnoreCase(transportType)) {
            this.transportMode = CustomMcpClient.TransportMode.STREAM_HTTP;
        } else {
            this.transportMode = CustomMcpClient.TransportMode.LEGACY_SSE;
        }
        return this;
    }

    public McpClientBuilder timeout(Integer seconds) {
        if (seconds == null) return this;
        return this.timeout(Duration.ofSeconds(seconds));
    }

    /**
     * Null, zero or negative falls back to 60 seconds instead of failing: timeout(0) or
     * timeout(-5) give 60s, timeout(30) gives 30s. The Integer overload with null keeps the
     * current value.
     */
    public McpClientBuilder timeout(Duration timeout) {
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            this.timeout = Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS);
        } else {
            this.timeout = timeout;
        }
        return this;
    }

    public McpClient build() {
        // Only null is rejected; an empty URL is passed on to the client.
        if (sseUrl == null) {
            throw new IllegalArgumentException("SSE URL is required");
        }

        if (timeout == null || timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("Timeout must be a positive, non-null value");
        }


        return new CustomMcpClient(sseUrl, timeout, transportMode);
    }
}
