package org.prinevik.ai.agent.core;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.prinevik.commons.util.LogUtil;

/**
 * Lightweight in-JVM pub/sub bus for streaming agent events to listeners.
 *
 * <p>Callers use {@link #publish} to push events directly to every listener
 * subscribed to that run ID. Listeners are added with {@link #register} and
 * removed with {@link #unregister} or {@link #clear}.
 *
 * <h3>Memory management</h3>
 * <p>As a safety net, a {@link ScheduledExecutorService} sweeps the registry every
 * 5 minutes. Any run ID whose last activity (register or publish) is
 * older than {@value #STALE_THRESHOLD_MINUTES} minutes is evicted along with its
 * listeners. Runs that keep calling {@link #publish} keep their timestamp fresh.
 */
public class AgentEventBus {

  private static final String LOG_PREFIX = "[AgentEventBus] ";

  /** Evict run IDs inactive for longer than this many minutes. */
  private static final long STALE_THRESHOLD_MINUTES = 10;

  /** When the cleanup scheduler first runs and how often it runs after that. */
  private static final long CLEANUP_INITIAL_DELAY_MINUTES = 5;
  private static final long CLEANUP_INTERVAL_MINUTES = 5;

  /** runId -> (listenerId -> listener) */
  private static final Map<String, Map<UUID, AgentEventListener>> LISTENERS
      = new ConcurrentHashMap<>();

  /** runId -> last activity epoch second. Updated on register and publish. */
  private static final Map<String, Long> LAST_ACTIVITY = new ConcurrentHashMap<>();

  // Single daemon thread — sweeps stale entries on a fixed schedule.
  private static final ScheduledExecutorService CLEANUP_SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "AgentEventBus-Cleanup");
    // The daemon flag lets the JVM exit while the scheduler is still running.
    t.setDaemon(true); // Won't block JVM shutdown
    return t;
  });

  static {
    // The first sweep runs 5 minutes after class load and then every 5 minutes. With a 10 minute
    // threshold, an idle run can stay registered for up to about 15 minutes before it is evicted.
    CLEANUP_SCHEDULER.scheduleAtFixedRate(
        AgentEventBus::sweepStaleEntries,
        CLEANUP_INITIAL_DELAY_MINUTES,
        CLEANUP_INTERVAL_MINUTES,
        TimeUnit.MINUTES);
    LogUtil.debug(AgentEventBus.class.getName(),
        LOG_PREFIX + "Cleanup scheduler started (initialDelay=" + CLEANUP_INITIAL_DELAY_MINUTES
        + "min, interval=" + CLEANUP_INTERVAL_MINUTES + "min, threshold=" + STALE_THRESHOLD_MINUTES + "min)");
  }

  /**
   * Register a listener for the given run ID. Returns a unique subscription ID
   * that can be passed to {@link #unregister} to remove the listener.
   */
  public static UUID register(String runId, AgentEventListener listener) {
    UUID id = UUID.randomUUID();
    LISTENERS.compute(runId, (k, v) -> {
      Map<UUID, AgentEventListener> m = v != null ? v : new ConcurrentHashMap<>();
      m.put(id, listener);
      // The sweep only looks at run IDs in LAST_ACTIVITY. Without this touch, a run whose listeners
      // are never unregistered would never be evicted.
      touch(runId);
      return m;
    });
    LogUtil.debug(AgentEventBus.class.getName(),
        LOG_PREFIX + "Listener registered | runId=" + runId + " | id=" + id);
    return id;
  }

  /**
   * Unregister a previously registered listener. Safe to call even if the listener
   * has already been removed. When all listeners for a run ID are gone, the run ID
   * entry is also removed to free memory.
   */
  public static void unregister(String runId, UUID listenerId) {
    // ConcurrentHashMap rejects null keys, so a null runId must return here. The other entry
    // points would throw NullPointerException instead.
    if (runId == null || listenerId == null) {
      return;
    }
    LISTENERS.computeIfPresent(runId, (k, listeners) -> {
      listeners.remove(listenerId);
      // Both maps are dropped together when the last listener leaves, so the sweep has no stale
      // timestamp left to track.
      if (listeners.isEmpty()) {
        LAST_ACTIVITY.remove(runId);
        return null;
      }
      return listeners;
    });
    LogUtil.debug(AgentEventBus.class.getName(),
        LOG_PREFIX + "Listener removed | runId=" + runId + " | id=" + listenerId);
  }

  /**
   * Publish an event string to all listeners of the given run ID.
   * No-op if there are no listeners registered. When at least one listener exists,
   * updates the last-activity timestamp so this run is not evicted by the GC sweep.
   */
  public static void publish(String runId, String event) {
    Map<UUID, AgentEventListener> listeners = LISTENERS.get(runId);
    if (listeners != null && !listeners.isEmpty()) {
      // The timestamp is only refreshed when listeners exist. Publishing to an unknown run
      // therefore creates no entry that would linger until the sweep.
      LISTENERS.computeIfPresent(runId, (k, m) -> {
        touch(k);
        return m;
      });
      // This iterates a live concurrent view. A listener may unregister itself inside onEvent
      // without ConcurrentModificationException, and listeners added or removed mid-loop may or
      // may not get this event.
      for (AgentEventListener listener : listeners.values()) {
        // A failing listener is only logged, so the remaining listeners still receive the event.
        // Errors that are not Exceptions still reach the publisher.
        try {
          listener.onEvent(event);
        } catch (Exception e) {
          LogUtil.warn(AgentEventBus.class.getName(),
              LOG_PREFIX + "Listener error | runId=" + runId + " | reason=" + e.getMessage());
        }
      }
    }
  }

  /**
   * Remove all listeners for a run ID.
   */
  public static void clear(String runId) {
    // Listeners are dropped without being notified.
    LISTENERS.remove(runId);
    LAST_ACTIVITY.remove(runId);
    LogUtil.debug(AgentEventBus.class.getName(), LOG_PREFIX + "Cleared listeners | runId=" + runId);
  }

  // -------------------------------------------------------------------------
  // Internal helpers
  // -------------------------------------------------------------------------

  private static void touch(String runId) {
    LAST_ACTIVITY.put(runId, Instant.now().getEpochSecond());
  }

  /**
   * Sweeps the registry and evicts any run ID whose last activity is older than
   * {@value #STALE_THRESHOLD_MINUTES} minutes. Runs that keep publishing events
   * refresh their timestamp via {@link #touch} and are not evicted.
   */
  private static void sweepStaleEntries() {
    try {
      // Timestamps are in whole seconds. For example, at now = 1000 the cutoff is 1000 - 600 =
      // 400, and any run last active before second 400 is evicted.
      long cutoffEpochSecond = Instant.now().getEpochSecond()
          - TimeUnit.MINUTES.toSeconds(STALE_THRESHOLD_MINUTES);

      int removedCount = 0;
      // Removing entries from a ConcurrentHashMap while iterating its entry set is permitted and
      // does not throw.
      for (Map.Entry<String, Long> entry : LAST_ACTIVITY.entrySet()) {
        if (entry.getValue() < cutoffEpochSecond) {
          String runId = entry.getKey();
          Long stale = entry.getValue();
          boolean[] removed = {false};
          LISTENERS.compute(runId, (k, m) -> {
            if (LAST_ACTIVITY.remove(k, stale)) {
              removed[0] = true;
              return null;
            }
            return m;
          });
          if (removed[0]) {
            removedCount++;
            LogUtil.warn(AgentEventBus.class.getName(),
                LOG_PREFIX + "GC: removed stale runId=" + runId
                + " (last activity=" + entry.getValue() + ")");
          }
        }
      }

      // Nothing is logged when nothing was removed, which keeps sweeps quiet.
      if (removedCount > 0) {
        LogUtil.debug(AgentEventBus.class.getName(),
            LOG_PREFIX + "GC sweep complete | removed=" + removedCount
            + " remaining=" + LISTENERS.size());
      }
    } catch (Exception e) {
      // Must not propagate — a crash here would cancel all future scheduled executions.
      LogUtil.error(AgentEventBus.class.getName(), e,
          LOG_PREFIX + "GC sweep failed: " + e.getMessage());
    }
  }
}
