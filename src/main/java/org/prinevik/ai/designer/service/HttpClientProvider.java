/*
 * Shares one HTTP client, built once at class load and preferring HTTP/2, across every caller.
 */
package org.prinevik.ai.designer.service;

import java.net.http.HttpClient;

public class HttpClientProvider {

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .build();

    public static HttpClient getClient() {
        return HTTP_CLIENT;
    }
}
