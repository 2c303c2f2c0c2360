package org.prinevik.ai.agent.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.prinevik.ai.agent.model.AgentAbortedException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

/**
 * Manages what stays in the conversation context sent to the LLM.
 *
 * Every tool round-trip is appended to the message array, so the payload
 * grows with each iteration. This manager trims the oldest messages so the
 * context stays bounded.
 *
 * Configured from a JSONObject. All keys are optional (defaults shown):
 *
 * <pre>
 * {
 *   "contextWindowEnabled": true,
 *   "contextWindowStrategy": "TRUNCATE",
 *   "contextWindowMaxChars": 400000,
 *   "contextWindowMaxMessages": 0,
 *   "contextWindowPreserveSystem": true,
 *   "contextWindowPreserveFirst": true,
 *   "contextWindowWarnThresholdPct": 80
 * }
 * </pre>
 */
public class ContextWindowManager {

    /**
     * Available trimming strategies.
     */
    public enum Strategy {
        /** Drop oldest removable messages until under maxChars / maxMessages. Default. */
        TRUNCATE,
        /** Keep only the most recent maxMessages non-system messages (sliding window). */
        SLIDING_WINDOW,
        /** Replace the dropped oldest messages with one LLM-written summary. */
        SUMMARIZE
    }

    /**
     * Summarizes a block of transcript text for the
     * {@link Strategy#SUMMARIZE} strategy. See
     * {@link #llmSummarizer(AgentLLM, LLMConfig)} for the standard
     * implementation. Returns null or empty when it could not produce a
     * summary, in which case the manager drops the messages instead.
     */
    public interface Summarizer {
        /**
         * Any exception other than AgentAbortedException is logged, and the messages are dropped.
         */
        String summarize(String transcript) throws Exception;
    }

    private static final String LOG_TAG = ContextWindowManager.class.getName();

    /** Trace name used for the summarization LLM call. */
    public static final String SUMMARY_TRACE_NAME = "Context summarization";

    /** Maximum length of the summary text inserted by the SUMMARIZE strategy. */
    static final int SUMMARY_MAX_CHARS = 4000;

    /** Maximum length of the transcript sent to the summarizer. */
    static final int TRANSCRIPT_MAX_CHARS = 60000;

    /** Per-message cap, so one huge tool result cannot eat the budget. */
    static final int TRANSCRIPT_MESSAGE_MAX_CHARS = 2000;

    /** Budget (as a percentage of maxChars / maxMessages) the summarize pass frees to. */
    static final int SUMMARY_TARGET_PCT = 60;

    /** Smallest Max Messages setting the SUMMARIZE strategy works with. */
    static final int MIN_SUMMARIZE_MESSAGES = 4;

    /** Fixed label marking the summary message, so it is easy to recognize in prompts. */
    static final String SUMMARY_PREFIX = "[Summary of the earlier conversation, condensed to save space]\n";

    /**
     * Appended to the summarization request so the summarizing model only
     * summarizes the transcript instead of answering or continuing it.
     */
    static final String SUMMARY_GUARD = "Do not answer or continue the conversation above; only summarise it.";

    private static final String SUMMARY_INSTRUCTION =
            "You condense a conversation so that it can continue with less text. "
            + "Summarize the conversation below in at most 400 words. Keep the user's "
            + "goals, decisions made, names, identifiers, values and results of tool calls "
            + "that later turns may rely on, and any open questions. Write plain text only.";

    private final boolean enabled;
    private final Strategy strategy;
    private final int maxChars;
    private final int maxMessages;
    private final boolean preserveSystem;
    private final boolean preserveFirst;
    private final int warnThresholdPct;
    private final AgentLLM agentLLM;
    private final Summarizer summarizer;

    /**
     * Creates a ContextWindowManager from a JSON configuration object.
     *
     * @param config context window settings. Must be a JSONObject.
     * @param agentLLM  the LLM bridge used by {@link #extractToolCallIds} and
     *                  {@link #getToolCallId} to parse tool call IDs in the
     *                  provider's native message format. Null-safe -- tool-pair
     *                  passes are skipped when null.
     */
    public ContextWindowManager(JSONObject config, AgentLLM agentLLM) {
        this(config, agentLLM, null);
    }

    /**
     * Creates a ContextWindowManager from a JSON configuration object.
     *
     * @param config context window settings. Must be a JSONObject.
     * @param agentLLM  the LLM bridge used by {@link #extractToolCallIds} and
     *                  {@link #getToolCallId} to parse tool call IDs in the
     *                  provider's native message format. Null-safe -- tool-pair
     *                  passes are skipped when null.
     * @param summarizer writes the summary used by the {@code SUMMARIZE}
     *                   strategy. Null-safe -- without it the oldest messages
     *                   are dropped instead.
     */
    public ContextWindowManager(JSONObject config, AgentLLM agentLLM, Summarizer summarizer) {
        this.summarizer = summarizer;

        // config must be non-null. A maxChars or maxMessages of 0 turns that limit off.
        this.enabled = config.optBoolean("contextWindowEnabled", true);
        this.maxChars = config.optInt("contextWindowMaxChars", 400000);
        this.maxMessages = config.optInt("contextWindowMaxMessages", 0);
        this.preserveSystem = config.optBoolean("contextWindowPreserveSystem", true);
        this.preserveFirst = config.optBoolean("contextWindowPreserveFirst", true);
        this.warnThresholdPct = config.optInt("contextWindowWarnThresholdPct", 80);
        this.agentLLM = agentLLM;

        Strategy parsed = Strategy.TRUNCATE;
        try {
            // toUpperCase lets a lowercase name parse, and an absent key falls back to TRUNCATE.
            // An unrecognized name is logged and TRUNCATE is used.
            parsed = Strategy.valueOf(config.optString("contextWindowStrategy", "TRUNCATE").toUpperCase());
        } catch (IllegalArgumentException ignored) {
            LogUtil.warn(LOG_TAG, "Unknown contextWindowStrategy value '"
                    + config.optString("contextWindowStrategy") + "'; defaulting to TRUNCATE.");
        }
        this.strategy = parsed;
    }

    /**
     * Convenience constructor with null AgentLLM (disables tool-pair matching).
     */
    public ContextWindowManager(JSONObject config) {
        this(config, null);
    }

    /**
     * Creates a ContextWindowManager with the default settings.
     */
    public ContextWindowManager() {
        this(new JSONObject(), null);
    }

    /**
     * Trims the messages in-place according to the configured strategy.
     *
     * @return number of messages removed
     */
    public int trim(Messages messages) {
        // Disabled, null or empty input is left untouched and reports 0.
        if (!enabled || messages == null || messages.length() == 0) {
            return 0;
        }

        // Runs before trimming, so the warning reflects the size on entry.
        maybeWarn(messages);

        int removed = 0;

        // SLIDING_WINDOW with maxMessages 0 leaves only the char limit in effect.
        if (strategy == Strategy.SLIDING_WINDOW && maxMessages > 0) {
            removed += applySlideWindow(messages);
        }

        // SUMMARIZE condenses the oldest part of the conversation into one
        // message instead of dropping messages. Runs before the limits below
        // so their usual drop logic still guarantees the budget is met; a
        // failed summarization drops the messages as usual.
        if (strategy == Strategy.SUMMARIZE) {
            removed += applySummarize(messages);
        }

        // The char limit applies to every strategy and runs after SUMMARIZE, so a dropped or short
        // summary still ends within maxChars where anything is removable.
        if (maxChars > 0) {
            removed += applyCharLimit(messages);
        }

        // SLIDING_WINDOW already enforced the count itself, so this pass runs only for the other
        // two strategies.
        if ((strategy == Strategy.TRUNCATE || strategy == Strategy.SUMMARIZE)
                && maxMessages > 0) {
            removed += applyMessageCountLimit(messages);
        }

        if (removed > 0) {
            LogUtil.debug(LOG_TAG, "ContextWindowManager: trimmed " + removed
                    + " message(s) [strategy=" + strategy + ", remaining=" + messages.length()
                    + ", chars=" + totalChars(messages) + "]");
        }
        return removed;
    }

    /**
     * SLIDING_WINDOW: keep only the most recent {@link #maxMessages} non-system
     * messages, always keeping system messages and (when preserveFirst) the
     * first user message.
     */
    private int applySlideWindow(Messages messages) {
        // Build a list of system and non-system messages
        List<Message> systemMsgs = new ArrayList<>();
        List<Message> otherMsgs = new ArrayList<>();
        Message firstUserMsg = null;

        for (int i = 0; i < messages.length(); i++) {
            Message m = messages.get(i);
            String role = m.optString("role", "");
            // With preserveSystem false, system messages go into the slidable list and can be
            // dropped like any other.
            if (preserveSystem && "system".equalsIgnoreCase(role)) {
                systemMsgs.add(m);
            } else if (preserveFirst && firstUserMsg == null
                       && "user".equalsIgnoreCase(role)) {
                firstUserMsg = m;
                // The first user message stays in otherMsgs, so it counts toward maxMessages.
                otherMsgs.add(m); // include first user in other list for now
            } else {
                otherMsgs.add(m);
            }
        }

        // Keep the last maxMessages non-system messages
        int keepCount = maxMessages;
        if (otherMsgs.size() <= keepCount) {
            return 0; // already within budget
        }

        int dropCount = otherMsgs.size() - keepCount;
        List<Message> trimmed = new ArrayList<>();

        if (preserveFirst && firstUserMsg != null) {
            // Always keep first user message
            trimmed.add(firstUserMsg);
            // Keep the rest (skipping dropCount from the head of non-first messages)
            List<Message> slidable = otherMsgs.subList(1, otherMsgs.size());
            // Adjust dropCount to account for the first user message we kept
            int slidableDrop = Math.min(dropCount, slidable.size() - Math.max(0, keepCount - 1));
            trimmed.addAll(slidable.subList(Math.max(0, slidableDrop), slidable.size()));
        } else {
            trimmed.addAll(otherMsgs.subList(dropCount, otherMsgs.size()));
        }

        // Remove orphaned tool pairs
        removeOrphanedToolPairs(trimmed);

        // Rebuild messages array
        int originalTotal = messages.length();
        // System messages are put back at the head, so any system message that was interleaved
        // ends up in front of the rest.
        rebuildMessages(messages, systemMsgs, trimmed);
        return originalTotal - messages.length();
    }

    /**
     * SUMMARIZE: when the conversation is over budget, write an LLM summary of
     * the oldest messages and put it in their place.
     *
     * Removes the oldest removable messages until the conversation is down to
     * {@link #SUMMARY_TARGET_PCT} percent of {@code maxChars} / {@code maxMessages},
     * leaving room for the summary itself and never removing the current turn.
     * The removed messages are summarized; when that is not possible (the kept
     * messages already fill the window, no summarizer, failure or empty
     * summary) they are dropped without a summary.
     *
     * @return number of messages removed (the summary counts as one retained message)
     */
    private int applySummarize(Messages messages) {
        if (!isOverLimit(messages)) {
            return 0;
        }
        // Returning 0 here leaves the usual limits in trim to do the work, since
        // applyMessageCountLimit also runs for SUMMARIZE.
        if (maxMessages > 0 && maxMessages < MIN_SUMMARIZE_MESSAGES) {
            LogUtil.warn(LOG_TAG, "ContextWindowManager: SUMMARIZE needs a Max Messages of at least "
                    + MIN_SUMMARIZE_MESSAGES + " (configured " + maxMessages + "); truncating instead.");
            return 0;
        }
        int insertAt = oldestRemovableIndex(messages);
        if (insertAt < 0) {
            return 0;
        }
        // Computed once, before any removal, so it names the turn as it stood on entry.
        Set<Message> tail = currentTurn(messages);

        // messages.remove keeps object identity, so the removed messages are
        // found afterwards by comparing against this copy.
        List<Message> before = toList(messages);
        int charTarget = maxChars > 0 ? (maxChars * SUMMARY_TARGET_PCT) / 100 : 0;
        // Leave room for the summary text, at most a quarter of the target.
        int charReserve = maxChars > 0 ? Math.min(SUMMARY_MAX_CHARS + 200, charTarget / 4) : 0;
        // Math.max keeps the count target at 1 or more. Example: maxMessages 4 gives 4 * 60 / 100
        // = 2, minus the reserve of 1, so 1 non-system message.
        int countTarget = maxMessages > 0 ? Math.max(1, (maxMessages * SUMMARY_TARGET_PCT) / 100) : 0;
        // Leave room for the summary message itself when maxMessages is in play.
        int countReserve = maxMessages > 0 ? 1 : 0;
        // Removes until under the target minus the reserve. Example: maxChars 400000 gives a
        // target of 240000 and a reserve of min(4200, 60000) = 4200, so it stops at 235800 chars
        // or less. maxMessages 10 gives a count target of 6 and a reserve of 1, so it stops at 5
        // non-system messages or fewer.
        while ((maxChars > 0 && totalChars(messages) > charTarget - charReserve)
                || (maxMessages > 0 && nonSystemCount(messages) > countTarget - countReserve)) {
            List<Message> snapshot = toList(messages);
            if (removeOldestRemovablePair(messages) == 0) {
                break;
            }
            // A pair removal can reach into the current turn, for example a tool pair whose
            // assistant call is protected. The snapshot holds the same Message objects, so
            // restoring it keeps the identity comparison with before valid.
            if (lostAny(messages, tail)) {
                // The current turn must stay: undo the last removal and stop.
                while (messages.length() > 0) {
                    messages.remove(0);
                }
                for (Message m : snapshot) {
                    messages.add(m);
                }
                break;
            }
        }
        // The set compares by reference, so two messages with equal content are still told apart.
        Set<Message> kept = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < messages.length(); i++) {
            kept.add(messages.get(i));
        }
        List<Message> removedMsgs = new ArrayList<>();
        for (Message m : before) {
            if (!kept.contains(m)) {
                removedMsgs.add(m);
            }
        }
        if (removedMsgs.isEmpty()) {
            // Nothing older was removable -- the current turn alone fills
            // the context window.
            return 0;
        }

        String summary = null;
        // Checked after removal with >=, because the summary adds a message and chars of its own.
        // If the protected messages alone reach either limit, the removed messages stay dropped.
        if ((maxChars > 0 && totalChars(messages) >= maxChars)
                || (maxMessages > 0 && nonSystemCount(messages) >= maxMessages)) {
            // No room for a summary when the messages kept already fill the window.
            LogUtil.warn(LOG_TAG, "ContextWindowManager: the messages that are always kept "
                    + "already fill the context window; dropping " + removedMsgs.size()
                    + " message(s) without summarizing.");
        } else if (summarizer == null) {
            LogUtil.warn(LOG_TAG, "ContextWindowManager: SUMMARIZE strategy has no LLM to "
                    + "summarize with; dropping " + removedMsgs.size() + " oldest message(s) instead.");
        } else {
            try {
                summary = summarizer.summarize(transcriptOf(removedMsgs));
            } catch (AgentAbortedException e) {
                throw e;
            } catch (Exception e) {
                LogUtil.warn(LOG_TAG, "ContextWindowManager: could not summarize "
                        + removedMsgs.size() + " message(s), dropping them instead: " + e.getMessage());
            }
            // A null summary after an exception skips this check and is handled below.
            if (summary != null && summary.trim().isEmpty()) {
                // A blank summary counts as a failed one.
                LogUtil.warn(LOG_TAG, "ContextWindowManager: the summary was empty, dropping "
                        + removedMsgs.size() + " message(s) instead.");
                summary = null;
            }
        }
        if (summary == null) {
            // The messages removed above stay dropped.
            return removedMsgs.size();
        }
        summary = summary.trim();
        // The stored summary is at most 4000 chars plus " [...]".
        if (summary.length() > SUMMARY_MAX_CHARS) {
            summary = summary.substring(0, SUMMARY_MAX_CHARS) + " [...]";
        }
        // insertAt was taken before any removal. Only preserved system and first-user messages sit
        // in front of it, and those are never removed, so it still points just past the preserved
        // head.
        insertSummary(messages, insertAt, SUMMARY_PREFIX + summary, tail);
        // The summary is counted as one retained message, whether it was prepended to an existing
        // user message or inserted as a new one.
        return removedMsgs.size() - 1;
    }

    /**
     * The messages of the current turn that must not be removed: the last
     * message, the assistant tool call it answers together with that call's
     * other results, and the latest user message.
     */
    private Set<Message> currentTurn(Messages messages) {
        Set<Message> tail = Collections.newSetFromMap(new IdentityHashMap<>());
        int n = messages.length();
        if (n == 0) {
            return tail;
        }
        Message last = messages.get(n - 1);
        tail.add(last);
        String lastResultId = getToolCallId(last);
        if (lastResultId != null) {
            for (int j = n - 2; j >= 0; j--) {
                Message m = messages.get(j);
                if ("assistant".equalsIgnoreCase(m.optString("role", ""))
                        && extractToolCallIds(m).contains(lastResultId)) {
                    Set<String> ids = extractToolCallIds(m);
                    tail.add(m);
                    // Sibling results are collected from anywhere after the call, not just from
                    // the messages next to it.
                    for (int k = j + 1; k < n; k++) {
                        String tid = getToolCallId(messages.get(k));
                        if (tid != null && ids.contains(tid)) {
                            tail.add(messages.get(k));
                        }
                    }
                    break;
                }
            }
        }
        // The latest user message may be the same object as last; adding it again to the identity
        // set changes nothing.
        for (int i = n - 1; i >= 0; i--) {
            if ("user".equalsIgnoreCase(messages.get(i).optString("role", ""))) {
                tail.add(messages.get(i));
                break;
            }
        }
        return tail;
    }

    /**
     * Compares by reference, matching how the protected set was built.
     */
    private static boolean lostAny(Messages messages, Set<Message> protectedMsgs) {
        Set<Message> present = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < messages.length(); i++) {
            present.add(messages.get(i));
        }
        for (Message m : protectedMsgs) {
            if (!present.contains(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepends the summary to the user message at {@code index} when that
     * message can be edited, otherwise inserts a new user message there.
     */
    private void insertSummary(Messages messages, int index, String text, Set<Message> currentTurn) {
        if (index < messages.length()) {
            Message next = messages.get(index);
            Object content = next.opt("content");
            // Only a plain-text user message outside the current turn is edited.
            if (!currentTurn.contains(next)
                    && "user".equalsIgnoreCase(next.optString("role", ""))
                    && content instanceof String
                    && extractToolCallIds(next).isEmpty()) {
                next.put("content", text + "\n\n" + content);
                return;
            }
        }
        // The tail is removed and re-appended because the list is only changed here by index
        // removal and appending at the end.
        List<Message> tail = new ArrayList<>();
        while (messages.length() > index) {
            tail.add(messages.get(index));
            messages.remove(index);
        }
        messages.add(new Message(Message.Role.USER, text));
        for (Message m : tail) {
            messages.add(m);
        }
    }

    private boolean isOverLimit(Messages messages) {
        return (maxChars > 0 && totalChars(messages) > maxChars)
                || (maxMessages > 0 && nonSystemCount(messages) > maxMessages);
    }

    private static List<Message> toList(Messages messages) {
        List<Message> list = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            list.add(messages.get(i));
        }
        return list;
    }

    /**
     * Flattens messages into role-prefixed lines for the summarizer, capping
     * each message and the whole transcript so the summarization request
     * itself cannot blow the context limit. Tool calls/results appear as their
     * raw JSON, which keeps identifiers and tool outputs intact for the
     * summary to reference.
     */
    static String transcriptOf(List<Message> msgs) {
        StringBuilder sb = new StringBuilder();
        for (Message m : msgs) {
            Object c = m.opt("content");
            // Non-string content, such as tool calls, is sent as the message's full JSON.
            String text = (c instanceof String) ? (String) c : m.toString();
            // An earlier summary gets a larger cap than a raw message.
            int cap = text.startsWith(SUMMARY_PREFIX)
                    ? TRANSCRIPT_MESSAGE_MAX_CHARS + SUMMARY_PREFIX.length() + SUMMARY_MAX_CHARS + 10
                    : TRANSCRIPT_MESSAGE_MAX_CHARS;
            if (text.length() > cap) {
                text = text.substring(0, cap) + " [...]";
            }
            sb.append(m.optString("role", "user")).append(": ")
              .append(text.replace('\n', ' ')).append('\n');
            // The transcript is cut at 60000 chars plus " [...]", and later messages are left out.
            if (sb.length() > TRANSCRIPT_MAX_CHARS) {
                sb.setLength(TRANSCRIPT_MAX_CHARS);
                sb.append(" [...]");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Builds the standard {@link Summarizer}: a tool-free LLM call using the
     * given model and a small token cap.
     *
     * @param llm the LLM bridge
     * @param config the model settings the summarization config is derived from
     * @return the summarizer, or null when llm or config is null
     */
    public static Summarizer llmSummarizer(AgentLLM llm, LLMConfig config) {
        return llmSummarizer(llm, config, null);
    }

    /**
     * {@link #llmSummarizer(AgentLLM, LLMConfig)} plus a callback receiving
     * the summarization call's {@link Response}, so the caller can count the
     * tokens it consumed.
     */
    public static Summarizer llmSummarizer(AgentLLM llm, LLMConfig config,
                                           Consumer<Response> onResponse) {
        if (llm == null || config == null) {
            return null;
        }
        return transcript -> {
            LLMConfig summaryConfig = summaryConfig(config);
            Messages request = summaryRequest(transcript);
            // Traced as its own LLM call, with the request payload recorded.
            Response response = AgentTrace.trace("LLM", llm, SUMMARY_TRACE_NAME,
                    summaryConfig, request,
                    () -> {
                        // A new Functions instance is passed, keeping the call tool-free as
                        // described above.
                        Response r = llm.getResponse(summaryConfig, request, new Functions());
                        if (r != null && r.getRequestPayload() != null) {
                            AgentTrace.recordRequest(r.getRequestPayload());
                        }
                        return r;
                    });
            // A callback failure does not fail the summarization.
            if (onResponse != null && response != null) {
                try {
                    onResponse.accept(response);
                } catch (Exception e) {
                    LogUtil.debug(LOG_TAG, "ContextWindowManager: could not count summary tokens: " + e.getMessage());
                }
            }
            // A null response or null content reaches applySummarize as a failed summary, and the
            // messages are dropped.
            return response != null ? response.getContent() : null;
        };
    }

    /**
     * Config keys copied from the given config onto the summarization config.
     */
    private static final String[] SUMMARY_CONFIG_KEYS = {
            "_task_model"
    };

    /** Output budget for the summary -- comfortably above the 400-word target. */
    private static final int SUMMARY_MAX_TOKENS = 1024;

    static LLMConfig summaryConfig(LLMConfig config) {
        // Task copy of the config, then the summary keys and the token cap.
        LLMConfig copy = LLMConfig.cloneForTask(config);
        for (String key : SUMMARY_CONFIG_KEYS) {
            // These keys are copied explicitly so they are present on the clone whatever
            // cloneForTask keeps.
            if (config.has(key)) {
                copy.put(key, config.get(key));
            }
        }
        // The summary output is capped at 1024 tokens.
        copy.put("_task_maxTokens", SUMMARY_MAX_TOKENS);
        return copy;
    }

    static Messages summaryRequest(String transcript) {
        Messages request = new Messages();
        request.add(new Message(Message.Role.SYSTEM, SUMMARY_INSTRUCTION));
        request.add(new Message(Message.Role.USER, "Conversation to summarize:\n\n" + transcript
                + "\n\n" + SUMMARY_GUARD));
        return request;
    }

    // ---- Private trimming helpers ----

    /**
     * Removes the oldest removable messages until total characters are within {@link #maxChars}.
     *
     * @param messages  the live message array
     * @return  number of messages removed
     */
    private int applyCharLimit(Messages messages) {
        int removed = 0;
        while (maxChars > 0 && totalChars(messages) > maxChars) {
            int count = removeOldestRemovablePair(messages);
            if (count == 0) {
                break;
            }
            removed += count;
        }
        return removed;
    }

    /**
     * Removes the oldest removable messages until the non-system message count is within {@link #maxMessages}.
     *
     * @param messages  the live message array
     * @return  number of messages removed
     */
    private int applyMessageCountLimit(Messages messages) {
        int removed = 0;
        while (maxMessages > 0 && nonSystemCount(messages) > maxMessages) {
            int count = removeOldestRemovablePair(messages);
            if (count == 0) {
                break;
            }
            removed += count;
        }
        return removed;
    }

    /**
     * Removes the oldest "removable" message along with any paired tool/assistant messages.
     *
     * Tool pairs: an assistant message containing tool_calls must be removed together with
     * all following tool result messages that reference the same tool call IDs.
     * A tool result must be removed together with its originating assistant tool-call message.
     *
     * @param messages  the live message array
     * @return  number of messages removed (0 if nothing removable found)
     */
    private int removeOldestRemovablePair(Messages messages) {
        int idx = oldestRemovableIndex(messages);
        if (idx < 0) {
            return 0; // only system/first-user messages remain
        }

        Message candidate = messages.get(idx);
        String role = candidate.optString("role", "");

        // If it's an assistant message with tool calls, also remove subsequent tool result messages
        if ("assistant".equalsIgnoreCase(role)) {
            Set<String> callIds = extractToolCallIds(candidate);
            if (!callIds.isEmpty()) {
                List<Integer> toRemove = new ArrayList<>();
                toRemove.add(idx);
                // Results are matched anywhere after the call, not only in the messages directly
                // after it.
                for (int j = idx + 1; j < messages.length(); j++) {
                    String tid = getToolCallId(messages.get(j));
                    if (tid != null && callIds.contains(tid)) {
                        toRemove.add(j);
                    }
                }
                // Indices are removed in descending order, so the ones still pending stay valid.
                for (int k = toRemove.size() - 1; k >= 0; k--) {
                    messages.remove(toRemove.get(k).intValue());
                }
                return toRemove.size();
            }
            // No tool calls -- remove just this one
            messages.remove(idx);
            return 1;
        }

        // If it's a tool result, try to find and remove its originating assistant message too
        if ("tool".equalsIgnoreCase(role)) {
            String toolCallId = getToolCallId(candidate);
            // Without an AgentLLM the id is null, so a tool result is removed on its own.
            if (toolCallId != null) {
                // Search backwards for the assistant message containing this call
                int assistantIdx = -1;
                for (int j = idx - 1; j >= 0; j--) {
                    Message m = messages.get(j);
                    if ("assistant".equalsIgnoreCase(m.optString("role", ""))
                            && extractToolCallIds(m).contains(toolCallId)) {
                        assistantIdx = j;
                        break;
                    }
                }
                if (assistantIdx >= 0) {
                    // Remove the assistant message and all its tool results
                    Set<String> callIds = extractToolCallIds(messages.get(assistantIdx));
                    List<Integer> toRemove = new ArrayList<>();
                    toRemove.add(assistantIdx);
                    for (int j = assistantIdx + 1; j < messages.length(); j++) {
                        String tid = getToolCallId(messages.get(j));
                        if (tid != null && callIds.contains(tid)) {
                            toRemove.add(j);
                        }
                    }
                    for (int k = toRemove.size() - 1; k >= 0; k--) {
                        messages.remove(toRemove.get(k).intValue());
                    }
                    return toRemove.size();
                }
            }
            // No paired assistant found -- remove just this tool result
            messages.remove(idx);
            return 1;
        }

        // Plain message -- remove just this one
        messages.remove(idx);
        return 1;
    }

    /**
     * Returns the index of the oldest message that is safe to remove - i.e. not a
     * system message (when preserveSystem) and not the first user message
     * (when preserveFirst).
     *
     * @param messages  the live message array
     * @return  index of the removable message, or -1 if none found
     */
    private int oldestRemovableIndex(Messages messages) {
        boolean seenFirstUser = false;
        for (int i = 0; i < messages.length(); i++) {
            Message m = messages.get(i);
            String role = m.optString("role", "");
            // System messages are skipped wherever they appear, but only the first user message is
            // skipped. The oldest removable message can therefore lie beyond interleaved system
            // messages.
            if (preserveSystem && "system".equalsIgnoreCase(role)) {
                continue;
            }
            if (preserveFirst && !seenFirstUser && "user".equalsIgnoreCase(role)) {
                seenFirstUser = true;
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Extracts tool call IDs from an assistant message via the AgentLLM bridge.
     */
    private Set<String> extractToolCallIds(Message m) {
        return (agentLLM != null) ? agentLLM.extractToolCallIds(m) : Collections.emptySet();
    }

    /**
     * Gets the tool call ID from a tool result message via the AgentLLM bridge.
     */
    private String getToolCallId(Message m) {
        return (agentLLM != null) ? agentLLM.getToolResultId(m) : null;
    }

    /**
     * After a sliding-window drop, removes orphaned tool pairs from the list.
     *
     * An orphaned tool pair is either:
     * - A tool result referencing a tool call ID from a dropped assistant message
     * - An assistant message with tool_calls but zero surviving matching tool results
     */
    private void removeOrphanedToolPairs(List<Message> msgs) {
        // 1. Collect all tool call IDs declared by assistant messages
        Set<String> declaredCallIds = new HashSet<>();
        for (Message m : msgs) {
            if ("assistant".equalsIgnoreCase(m.optString("role", ""))) {
                declaredCallIds.addAll(extractToolCallIds(m));
            }
        }

        // 2. Collect all tool call IDs that have a matching tool-result message
        Set<String> answeredCallIds = new HashSet<>();
        for (Message m : msgs) {
            String tid = getToolCallId(m);
            if (tid != null) {
                answeredCallIds.add(tid);
            }
        }

        // 3. Remove tool result messages whose callId was never declared by a surviving assistant
        Iterator<Message> it = msgs.iterator();
        while (it.hasNext()) {
            Message m = it.next();
            String tid = getToolCallId(m);
            if (tid != null && !declaredCallIds.contains(tid)) {
                it.remove();
            }
        }

        // 4. Remove assistant messages with tool_calls that have zero surviving tool-result messages
        it = msgs.iterator();
        while (it.hasNext()) {
            Message m = it.next();
            if ("assistant".equalsIgnoreCase(m.optString("role", ""))) {
                Set<String> callIds = extractToolCallIds(m);
                if (!callIds.isEmpty()) {
                    // Check if at least one call-id has a surviving tool-result
                    boolean anyAnswered = callIds.stream().anyMatch(answeredCallIds::contains);
                    if (!anyAnswered) {
                        it.remove();
                    }
                }
            }
        }
    }

    private int nonSystemCount(Messages messages) {
        int count = 0;
        for (int i = 0; i < messages.length(); i++) {
            String role = messages.get(i).optString("role", "");
            // System messages are never counted here, even when preserveSystem is false.
            if (!"system".equalsIgnoreCase(role)) {
                count++;
            }
        }
        return count;
    }

    private int totalChars(Messages messages) {
        int total = 0;
        for (int i = 0; i < messages.length(); i++) {
            // Counts the length of each message's string form, keys and escaping included, not the
            // content text or tokens.
            total += messages.get(i).toString().length();
        }
        return total;
    }

    /**
     * Rebuilds the messages array from the preserved system list and the trimmed message list.
     * This replaces the entire content of the live Messages object.
     */
    private void rebuildMessages(Messages messages, List<Message> systemMsgs, List<Message> otherMsgs) {
        // Clear existing messages by removing from the head
        while (messages.length() > 0) {
            messages.remove(0);
        }
        // Re-add system messages first, then other messages
        for (Message m : systemMsgs) {
            messages.add(m);
        }
        for (Message m : otherMsgs) {
            messages.add(m);
        }
    }

    private void maybeWarn(Messages messages) {
        if (warnThresholdPct <= 0 || maxChars <= 0) {
            return;
        }
        int chars = totalChars(messages);
        // Example: maxChars 400000 at 80 gives a threshold of 320000 chars. A threshold of 0 or
        // less, or maxChars of 0, turns the warning off.
        int threshold = (int) (maxChars * (warnThresholdPct / 100.0));
        if (chars >= threshold) {
            LogUtil.warn(LOG_TAG, "ContextWindowManager: message context is at "
                    + chars + " chars (" + warnThresholdPct + "% of " + maxChars + " limit). "
                    + "Consider enabling/tightening context window settings.");
        }
    }

    // ---- Public introspection ----

    public boolean isEnabled() {
        return enabled;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public int getMaxChars() {
        return maxChars;
    }

    public int getMaxMessages() {
        return maxMessages;
    }

    public boolean isPreserveSystem() {
        return preserveSystem;
    }

    public boolean isPreserveFirst() {
        return preserveFirst;
    }

    public int getWarnThresholdPct() {
        return warnThresholdPct;
    }
}
