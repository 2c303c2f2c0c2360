/*
 * Lazily builds an HttpClient from the supplied builder on first get() and caches it, using
 * double-checked locking on a volatile field. release() clears the cached client so the next get()
 * builds a fresh one. Every instance registers itself at construction, which lets releaseAll()
 * release each holder.
 */
package org.prinevik.ai.agent.utils;

import java.lang.reflect.Method;
import java.net.http.HttpClient;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.prinevik.commons.util.LogUtil;

/**
 * {@link HttpClient} owner whose client can be released, and its executor shut down where the
 * JDK offers {@code shutdownNow}, on demand instead of only when the process ends. The client is
 * built with the system classloader as the thread context classloader.
 */
public final class ReleasableHttpClient {

    private static final Set<ReleasableHttpClient> ALL = ConcurrentHashMap.newKeySet();

    private final Supplier<HttpClient.Builder> builder;
    /**
     * volatile so the unlocked fast-path read in get sees a client fully published by another
     * thread.
     */
    private volatile HttpClient client;

    public ReleasableHttpClient(Supplier<HttpClient.Builder> builder) {
        this.builder = builder;
        ALL.add(this);
    }

    public HttpClient get() {
        HttpClient current = client;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (client == null) {
                client = build();
            }
            return client;
        }
    }

    public void release() {
        HttpClient released;
        // The field is cleared under the lock, but shutdown runs after leaving it, so a slow
        // shutdown never blocks a get that is building the next client.
        synchronized (this) {
            released = client;
            client = null;
        }
        if (released != null) {
            shutdownNow(released);
        }
    }

    public static void releaseAll() {
        for (ReleasableHttpClient holder : ALL) {
            holder.release();
        }
    }

    private HttpClient build() {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The context classloader is restored in finally, even when the builder throws.
        thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        try {
            return builder.get().build();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static void shutdownNow(HttpClient client) {
        Method shutdownNow;
        try {
            // When HttpClient has no shutdownNow, release only drops the reference.
            shutdownNow = HttpClient.class.getMethod("shutdownNow");
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            shutdownNow.invoke(client);
        } catch (Exception e) {
            LogUtil.debug(ReleasableHttpClient.class.getName(),
                    "Could not shut down an HttpClient: " + e.getMessage());
        }
    }
}
