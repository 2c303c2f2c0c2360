package org.prinevik.ai.agent.utils;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.PluginThread;
import org.prinevik.workflow.model.service.WorkflowUserManager;

/**
 * Carries the Prinevik thread user onto {@link java.util.concurrent} threads, so a task run
 * on a worker thread keeps the initiating user's identity.
 *
 * <p>The value-returning wrappers for {@link Callable} and {@link Supplier} are built on
 * {@link #wrapRunnable}.
 *
 * <p>In the fallback path the identity is snapshotted once at decoration time, on the
 * originating thread, and a binding is opened for the duration of the wrapped task via
 * try-with-resources, so the worker thread's previous identity is restored afterwards.
 */
public final class ThreadUserUtil {

    private ThreadUserUtil() {}

    /**
     * {@code PluginThread.wrapWithCurrentUserIdentity(Runnable)}, looked up reflectively;
     * {@code null} when the platform does not provide it.
     */
    private static final Method WRAP_WITH_IDENTITY = resolveWrapWithIdentity();

    /**
     * Wraps a {@link Runnable} so the initiating thread's user identity is applied around
     * its execution. Prefers the {@link #WRAP_WITH_IDENTITY} method when available, and
     * falls back to a minimal try-with-resources identity binding otherwise.
     */
    public static Runnable wrapRunnable(Runnable task) {
        if (WRAP_WITH_IDENTITY != null) {
            try {
                // Any failure invoking the platform wrapper falls through to the local binding
                // below rather than running the task without an identity.
                return (Runnable) WRAP_WITH_IDENTITY.invoke(null, task);
            } catch (Exception e) {
                LogUtil.debug(ThreadUserUtil.class.getName(),
                        "PluginThread identity wrap failed, using fallback: " + e.getMessage());
            }
        }
        // Fallback: snapshot the current identity here, then open a binding around the task with
        // try-with-resources so the worker thread inherits it and its prior state is restored.
        final String username = capture();
        return () -> {
            try (Binding ignored = bind(username)) {
                task.run();
            }
        };
    }

    /**
     * Wraps a {@link Callable} so it runs with the initiating thread's user identity.
     * Captured here and re-applied via {@link #wrapRunnable(Runnable)} on the worker thread;
     * an exception thrown by the task is rethrown unchanged.
     */
    public static <T> Callable<T> wrapCallable(Callable<T> task) {
        // wrapRunnable only takes a Runnable, so the result and any checked exception are passed
        // out through these per-thread holders and surfaced after delegate.run().
        final ThreadLocal<T> result = new ThreadLocal<>();
        final ThreadLocal<Exception> error = new ThreadLocal<>();
        final Runnable delegate = wrapRunnable(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        return () -> {
            try {
                delegate.run();
                if (error.get() != null) {
                    throw error.get();
                }
                return result.get();
            } finally {
                error.remove();
                result.remove();
            }
        };
    }

    /**
     * Wraps a {@link Supplier} so it runs with the initiating thread's user identity
     * (e.g. a {@code CompletableFuture.supplyAsync} task). Captured here and re-applied via
     * {@link #wrapRunnable(Runnable)} on the worker thread.
     */
    public static <T> Supplier<T> wrapSupplier(Supplier<T> task) {
        final AtomicReference<T> result = new AtomicReference<>();
        // A Supplier can only throw unchecked exceptions, and those propagate straight through the
        // Runnable, so no error holder is needed.
        final Runnable delegate = wrapRunnable(() -> result.set(task.get()));
        return () -> {
            delegate.run();
            return result.get();
        };
    }
    
    private static Method resolveWrapWithIdentity() {
        try {
            // LinkageError is caught as well, so a platform without PluginThread leaves the method
            // null instead of failing class initialisation.
            return PluginThread.class.getMethod("wrapWithCurrentUserIdentity", Runnable.class);
        } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static String capture() {
        try {
            WorkflowUserManager wum = getWorkflowUserManager();
            // The system user and "roleAnonymous" both capture as null, which bind treats as a
            // no-op, so the worker keeps its own identity.
            if (wum.isSystemUser()) {
                return null;
            }
            String username = wum.getCurrentUsername();
            return "roleAnonymous".equals(username) ? null : username;
        } catch (Exception e) {
            LogUtil.debug(ThreadUserUtil.class.getName(), "Could not capture current user: " + e.getMessage());
            return null;
        }
    }

    /**
     * A scoped thread-user binding whose {@code close()} throws no checked exception.
     */
    private interface Binding extends AutoCloseable {
        @Override void close();
    }

    /** Shared {@link Binding} for the no-op branches so each {@link #bind} call allocates nothing. */
    private static final Binding NO_OP = () -> { };

    /**
     * Opens a binding that sets the current thread's user to {@code username} and returns a
     * {@link Binding} whose {@code close()} restores whatever was there before, held by the
     * caller's try-with-resources. When a thread user was bound, the previous username is
     * re-bound; otherwise the thread user is cleared. A {@code null} {@code username} — no
     * identity on the initiating thread — or a username that is already current leaves the
     * thread untouched.
     */
    private static Binding bind(final String username) {
        if (username == null) {
            return NO_OP;
        }
        try {
            WorkflowUserManager wum = getWorkflowUserManager();
            // The identity is already in place, so nothing is set and close() has nothing to
            // restore.
            if (username.equals(wum.getCurrentUsername())) {
                return NO_OP;
            }
            // Read before overwriting, so close() can put back exactly what the worker thread had.
            final String previous = wum.getCurrentThreadUser();
            wum.setCurrentThreadUser(username);
            return new Binding() {
                @Override
                public void close() {
                    try {
                        // Re-bind the prior username if one was bound, else clear the thread user.
                        if (previous != null) {
                            wum.setCurrentThreadUser(previous);
                        } else {
                            wum.clearCurrentThreadUser();
                        }
                    } catch (Exception restoreError) {
                        // Logged, not thrown, so a restore failure cannot replace an exception
                        // thrown by the task itself.
                        LogUtil.warn(ThreadUserUtil.class.getName(), "Failed to restore thread user: " + restoreError.getMessage());
                    }
                }
            };
        } catch (Exception e) {
            LogUtil.debug(ThreadUserUtil.class.getName(), "Could not set thread user: " + e.getMessage());
            // If the identity cannot be set, the task still runs, under whatever identity the
            // worker already has.
            return NO_OP;
        }
    }

    private static WorkflowUserManager getWorkflowUserManager() {
        return (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
    }
}
