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
 * Static event bus for dispatching live agent events to registered listeners.
 *
 * <p>Flow:</p>
 * <ol>
 *   <li>A caller {@link #register}s an {@link AgentEventListener} keyed by a runId.
 *       The returned UUID is kept so it can be unregistered later.</li>
 *   <li>{@link #publish} relays an event string to every listener of the run.</li>
 *   <li>When done, the caller {@link #unregister}s using the returned UUID, or {@link #clear}s the run.</li>
 * </ol>
 *
 * <h3>Garbage collection safety</h3>
 * A {@link ScheduledExecutorService} sweeps entries periodically and removes any runId (and
 * its listeners) whose last activity (registration or publish) is older than
 * {@code STALE_THRESHOLD_MINUTES}.
 *
 * <h3>Thread safety</h3>
 * All state is held in concurrent maps, so operations may be called from any thread.
 *
 * <h3>Child-to-parent event relay</h3>
 * Child runIds can be linked to a parent via {@link #registerParent}.
 * {@link #publishRelayed} then fans out the event to every ancestor in the chain,
 * so listeners of a parent receive events from its nested descendant runs.
 */
public class AgentEventBus {

	private static final String LOG_PREFIX = "[AgentEventBus] ";

	// ── Configuration constants ──────────────────────────────────────────

	/** Entries with no activity for this many minutes are eligible for GC. */
	private static final long STALE_THRESHOLD_MINUTES = 10L;

	/** GC scheduler initial delay in minutes. */
	private static final long CLEANUP_INITIAL_DELAY_MINUTES = 5L;

	/** GC scheduler period in minutes. */
	private static final long CLEANUP_INTERVAL_MINUTES = 5L;

	// ── Fields ───────────────────────────────────────────────────────────

	/**
	 * All registered listeners, keyed by agent runId.
	 * Outer map: runId → UUID-keyed map of listeners for that run.
	 */
	private static final Map<String, Map<UUID, AgentEventListener>> LISTENERS = new ConcurrentHashMap<>();

	/**
	 * Tracks the last activity (register or publish) epoch-second per runId.
	 * Used by the GC scheduler to detect stale entries.
	 */
	private static final Map<String, Long> LAST_ACTIVITY = new ConcurrentHashMap<>();

	/**
	 * Lazily-initialised background scheduler for garbage collection.
	 * Created on the first {@link #register} call; shut down via {@link #shutdown()}.
	 */
	private static volatile ScheduledExecutorService cleanupScheduler;

	// ── Initialisation ───────────────────────────────────────────────────

	/**
	 * Lazily start the background GC scheduler thread.
	 * No-op if already running.
	 */
	private static void ensureCleanupScheduler() {
		// Double-checked locking: the volatile read skips the lock once a scheduler exists, and
		// the second check under the lock stops two threads that both saw null from each starting
		// a scheduler.
		if (cleanupScheduler != null) {
			return;
		}
		synchronized (AgentEventBus.class) {
			if (cleanupScheduler != null) {
				return;
			}

			// The thread is a daemon so the sweeper never keeps the JVM alive on its own.
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "AgentEventBus-Cleanup");
				t.setDaemon(true);
				return t;
			});

			// The first sweep runs 5 minutes after the first registration, then every 5 minutes.
			// With the 10-minute threshold, an idle run is removed between 10 and 15 minutes after
			// its last activity.
			scheduler.scheduleAtFixedRate(
					AgentEventBus::sweepStaleEntries,
					CLEANUP_INITIAL_DELAY_MINUTES,
					CLEANUP_INTERVAL_MINUTES,
					TimeUnit.MINUTES);

			// Assigned only after the task is scheduled, so a thread passing the unlocked check
			// never sees a scheduler without its sweep.
			cleanupScheduler = scheduler;
			LogUtil.debug(AgentEventBus.class.getName(), LOG_PREFIX
					+ "Cleanup scheduler started (initialDelay=" + CLEANUP_INITIAL_DELAY_MINUTES + "min"
					+ ", interval=" + CLEANUP_INTERVAL_MINUTES + "min"
					+ ", threshold=" + STALE_THRESHOLD_MINUTES + "min)");
		}
	}

	/**
	 * Shut down the GC scheduler and release all tracked state.
	 */
	public static void shutdown() {
		synchronized (AgentEventBus.class) {
			if (cleanupScheduler != null) {
				// shutdownNow interrupts a sweep in progress. Nulling the field lets a later
				// register start a fresh scheduler.
				cleanupScheduler.shutdownNow();
				cleanupScheduler = null;
			}
		}
		LISTENERS.clear();
		LAST_ACTIVITY.clear();
	}

	// ── Public API ───────────────────────────────────────────────────────

	/**
	 * Registers a listener for the given run.
	 *
	 * <p>Each registration gets a unique identifier so that multiple listeners
	 * can coexist for the same run without overwriting each other.</p>
	 *
	 * <p>The first call also initialises the background GC scheduler thread.</p>
	 *
	 * @param runId    the agent execution id
	 * @param listener the listener to notify
	 * @return the unique registration id (pass to {@link #unregister} to deregister)
	 */
	public static UUID register(String runId, AgentEventListener listener) {
		ensureCleanupScheduler();
		UUID listenerId = UUID.randomUUID();
		// compute creates the per-run map, adds the listener and records activity atomically, so
		// concurrent registrations for one run share a single map that cannot be removed midway.
		LISTENERS.compute(runId, (k, m) -> {
			Map<UUID, AgentEventListener> runListeners = m != null ? m : new ConcurrentHashMap<>();
			runListeners.put(listenerId, listener);
			touch(k);
			return runListeners;
		});
		LogUtil.debug(AgentEventBus.class.getName(),
				LOG_PREFIX + "Listener registered | runId=" + runId + " | id=" + listenerId);
		return listenerId;
	}

	/**
	 * Unregisters a specific listener by its registration id.
	 *
	 * <p>If the run's listener map becomes empty, the run entry is also removed
	 * from the {@link #LISTENERS} map.</p>
	 *
	 * @param runId      the agent execution id
	 * @param listenerId the registration id returned by {@link #register}
	 */
	public static void unregister(String runId, UUID listenerId) {
		if (runId == null || listenerId == null) {
			return;
		}
		Map<UUID, AgentEventListener> listeners = LISTENERS.get(runId);
		if (listeners != null) {
			listeners.remove(listenerId);
			LISTENERS.computeIfPresent(runId, (k, m) -> {
				if (!m.isEmpty()) {
					return m;
				}
				// The activity entry goes with the run, so the sweeper has nothing left to track
				// for it.
				LAST_ACTIVITY.remove(k);
				return null;
			});
		}
		LogUtil.debug(AgentEventBus.class.getName(),
				LOG_PREFIX + "Listener removed | runId=" + runId + " | id=" + listenerId);
	}

	/**
	 * Publishes an event string to all listeners registered for the run.
	 *
	 * <p>Also updates the last-activity timestamp so the GC scheduler knows this entry
	 * is still active.</p>
	 *
	 * @param runId the agent execution id
	 * @param event the JSON event string
	 */
	public static void publish(String runId, String event) {
		Map<UUID, AgentEventListener> listeners = LISTENERS.get(runId);
		// A publish that no listener hears does not create or refresh an activity entry, so it
		// never keeps a run alive.
		if (listeners == null || listeners.isEmpty()) {
			// No listener attached — nothing to dispatch.
			return;
		}
		LISTENERS.computeIfPresent(runId, (k, m) -> {
			touch(k);
			return m;
		});
		// Iteration over a concurrent map is weakly consistent. Listeners added or removed during
		// dispatch may or may not get this event, and no ConcurrentModificationException is
		// thrown.
		for (AgentEventListener listener : listeners.values()) {
			try {
				listener.onEvent(event);
			} catch (Exception e) {
				// Listener errors must never crash the dispatch loop
				LogUtil.warn(AgentEventBus.class.getName(),
						LOG_PREFIX + "Listener error | runId=" + runId + " | reason=" + e.getMessage());
			}
		}
	}

	// ── Parent-child event relay ──────────────────────────────────────

	/**
	 * Registry mapping child runId → parent runId. Used to relay child events
	 * to the parent's listeners.
	 */
	private static final Map<String, String> PARENTS = new ConcurrentHashMap<>();

	/** Maximum supported depth for the parent-child chain to prevent infinite loops. */
	private static final int MAX_RELAY_DEPTH = 10;

	/**
	 * Registers a child → parent link so that {@link #publishRelayed} can fan out
	 * events from the child to the parent's listeners.
	 *
	 * <p>If the child already has a registered parent, the new parent replaces it
	 * (last-write-wins). Self-references (child == parent) are silently ignored.</p>
	 *
	 * @param childRunId  the sub-agent / child run id
	 * @param parentRunId the parent agent run id
	 */
	public static void registerParent(String childRunId, String parentRunId) {
		// An empty child id is accepted but an empty parent id is not. Only direct self-links are
		// rejected, so longer cycles such as A→B→A can be stored.
		if (childRunId == null || parentRunId == null || parentRunId.isEmpty()
				|| childRunId.equals(parentRunId)) {
			return;
		}
		PARENTS.put(childRunId, parentRunId);
	}

	/**
	 * Removes a child → parent link.
	 *
	 * @param childRunId the child run id to unlink
	 */
	public static void unregisterParent(String childRunId) {
		if (childRunId != null) {
			PARENTS.remove(childRunId);
		}
	}

	/**
	 * Returns the parent run id for the given child run id, or {@code null} if no
	 * parent is registered.
	 *
	 * @param runId the child run id
	 * @return the parent run id, or null
	 */
	public static String getParent(String runId) {
		return runId != null ? PARENTS.get(runId) : null;
	}

	/**
	 * Publishes an event to the listeners of the given run and of each of its ancestors.
	 *
	 * @param runId the agent execution id
	 * @param event the JSON event string
	 */
	public static void publishRelayed(String runId, String event) {
		// Publish to the run itself
		publish(runId, event);

		// Walk up the parent chain and publish the full event string to every ancestor
		String current = getParent(runId);
		int depth = 0;
		// The cap bounds the walk to 10 ancestors. In a two-run cycle each run keeps receiving the
		// event until the cap is reached.
		while (current != null && depth < MAX_RELAY_DEPTH) {
			publish(current, event);
			current = getParent(current);
			depth++;
		}
	}

	/**
	 * Clears all listeners for the run.
	 *
	 * <p>This removes the run from the listener and activity maps.</p>
	 *
	 * @param runId the agent execution id
	 */
	public static void clear(String runId) {
		// Parent links in PARENTS are left in place; only unregisterParent removes them.
		LISTENERS.remove(runId);
		LAST_ACTIVITY.remove(runId);
		LogUtil.debug(AgentEventBus.class.getName(), LOG_PREFIX + "Cleared listeners | runId=" + runId);
	}

	// ── Internal helpers ─────────────────────────────────────────────────

	/** Records current time as last-activity for the given runId. */
	private static void touch(String runId) {
		// Activity is kept in whole epoch seconds, so the staleness check has one-second
		// resolution.
		LAST_ACTIVITY.put(runId, Instant.now().getEpochSecond());
	}

	/**
	 * Garbage-collects entries whose last activity exceeds the stale threshold.
	 *
	 * <p>This is called periodically by the background scheduler. Any runId with no
	 * recent activity is removed together with its listeners.</p>
	 */
	private static void sweepStaleEntries() {
		// Every exception is caught here because an exception escaping a scheduleAtFixedRate task
		// cancels all its later runs.
		try {
			// Example: now = 10000 gives cutoff = 10000 - 600 = 9400, so a run last touched at
			// 9399 is removed.
			long cutoff = Instant.now().getEpochSecond()
					- TimeUnit.MINUTES.toSeconds(STALE_THRESHOLD_MINUTES);

			int removedCount = 0;
			// Removing entries while iterating is allowed on a ConcurrentHashMap and throws no
			// ConcurrentModificationException.
			for (Map.Entry<String, Long> entry : LAST_ACTIVITY.entrySet()) {
				if (entry.getValue() < cutoff) {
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

			if (removedCount > 0) {
				LogUtil.debug(AgentEventBus.class.getName(),
						LOG_PREFIX + "GC sweep complete | removed=" + removedCount
								+ " remaining=" + LISTENERS.size());
			}
		} catch (Exception e) {
			LogUtil.error(AgentEventBus.class.getName(), e,
					LOG_PREFIX + "GC sweep failed: " + e.getMessage());
		}
	}
}
