/*
 * Keeps, per runId, an in-memory list of compensation entries so that writes made during a run can
 * be undone. A run is tracked only between begin and end, and append drops entries for any other
 * runId, so begin must come first. replayReverse walks the entries newest first and undoes each
 * against form data or a workflow variable. It then clears them while leaving the run tracked. The
 * static map is shared across threads: the ConcurrentHashMap guards lookups, and each deque is
 * locked on itself for append, size and replay.
 */
package org.prinevik.ai.agent.rollback;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.service.WorkflowManager;

public final class RollbackJournal {

    private static final String CLASS_NAME = RollbackJournal.class.getName();

    /** runId → journal of compensation entries (ArrayDeque, appended at the tail). */
    private static final Map<String, Deque<CompensationEntry>> JOURNALS =
            new ConcurrentHashMap<String, Deque<CompensationEntry>>();

    private RollbackJournal() {
    }

    /** Opens an evaluation window for runId. */
    public static void begin(String runId) {
        // A null or whitespace-only runId never opens a window, so isTracked stays false and every
        // record call for it is ignored.
        if (isEmpty(runId)) {
            return;
        }
        // put replaces any existing deque, so calling begin again for the same runId discards
        // entries not yet replayed.
        JOURNALS.put(runId, new ArrayDeque<CompensationEntry>());
    }

    /** True only inside an active evaluation window. */
    public static boolean isTracked(String runId) {
        return !isEmpty(runId) && JOURNALS.containsKey(runId);
    }

    public static void append(String runId, CompensationEntry entry) {
        if (entry == null) {
            return;
        }
        Deque<CompensationEntry> journal = JOURNALS.get(runId);
        if (journal == null) {
            // Silently ignore untracked runs.
            return;
        }
        // ArrayDeque is not thread-safe; this same lock is taken by size and replay, so an append
        // arriving mid-replay waits until the journal is cleared.
        synchronized (journal) {
            journal.addLast(entry);
        }
    }

    /** Number of entries currently journaled for runId (0 if untracked). */
    public static int size(String runId) {
        Deque<CompensationEntry> journal = JOURNALS.get(runId);
        if (journal == null) {
            return 0;
        }
        synchronized (journal) {
            return journal.size();
        }
    }

    /** Undoes every journaled write, newest first, then clears the journal. Best-effort: a single undo failure is logged and the replay continues. */
    public static void replayReverse(String runId) {
        Deque<CompensationEntry> journal = JOURNALS.get(runId);
        if (journal == null || journal.isEmpty()) {
            return;
        }
        // Beans are looked up only when there is something to undo, because of the early return
        // above.
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        replayReverse(runId, appDef, appService, formDataDao, workflowManager);
    }

    /**
     * Takes its collaborators as arguments and repeats the empty check because it can be called
     * directly.
     */
    static void replayReverse(String runId, AppDefinition appDef, AppService appService, FormDataDao formDataDao, WorkflowManager workflowManager) {
        Deque<CompensationEntry> journal = JOURNALS.get(runId);
        if (journal == null || journal.isEmpty()) {
            return;
        }
        synchronized (journal) {
            LogUtil.warn(CLASS_NAME, "replayReverse: undoing " + journal.size() + " in-run write(s) for runId=" + runId + " (newest first).");
            // Newest first matters when one record has several entries: an INSERT then an UPDATE
            // of the same row replays as restore-to-inserted-values, then delete, leaving no row.
            Iterator<CompensationEntry> it = journal.descendingIterator();
            while (it.hasNext()) {
                CompensationEntry entry = it.next();
                try {
                    undo(entry, appDef, appService, formDataDao, workflowManager);
                } catch (Exception e) {
                    // Catching per entry lets the rest of the journal still be undone after one
                    // failure.
                    LogUtil.error(CLASS_NAME, e, "replayReverse: failed to undo " + entry + " for runId=" + runId + ". Original failure reason is preserved; continuing.");
                }
            }
            // The runId stays in the map, so the run is still tracked and later writes are
            // journaled until end is called.
            journal.clear();
        }
    }

    /** Overload without a workflow manager; VARIABLE entries are skipped. */
    static void replayReverse(String runId, AppDefinition appDef, AppService appService, FormDataDao formDataDao) {
        replayReverse(runId, appDef, appService, formDataDao, null);
    }

    /** Closes the evaluation window. */
    public static void end(String runId) {
        if (isEmpty(runId)) {
            return;
        }
        JOURNALS.remove(runId);
    }

    private static void undo(CompensationEntry entry, AppDefinition appDef, AppService appService, FormDataDao formDataDao, WorkflowManager workflowManager) {
        switch (entry.getOp()) {
            case INSERT: {
                String formDefId = entry.getFormDefId();
                String recordId = entry.getRecordId();
                String tableName = appService.getFormTableName(appDef, formDefId);
                // An inserted row is undone by deleting its record id from the form's table,
                // looked up through appService for the current app.
                formDataDao.delete(formDefId, tableName, new String[]{recordId});
                LogUtil.warn(CLASS_NAME, "replayReverse: deleted inserted record " + entry + ".");
                break;
            }
            case UPDATE:
            case DELETE: {
                String formDefId = entry.getFormDefId();
                String recordId = entry.getRecordId();
                FormRowSet before = entry.getBeforeImage();
                if (before == null || before.isEmpty()) {
                    LogUtil.warn(CLASS_NAME, "replayReverse: no before-image for " + entry + "; cannot restore. Skipping.");
                    // This return leaves only undo, so the entry is skipped and replay moves on to
                    // the next one.
                    return;
                }
                // UPDATE and DELETE are both undone by storing the saved pre-run row back under
                // the same record id, using the app id and version from appDef.
                appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formDefId, before, recordId);
                LogUtil.warn(CLASS_NAME, "replayReverse: restored record " + entry + " to its pre-run values.");
                break;
            }
            case VARIABLE: {
                if (workflowManager == null) {
                    LogUtil.warn(CLASS_NAME, "replayReverse: workflowManager not available; cannot undo " + entry + ". Skipping.");
                    return;
                }
                String activityId = entry.getFormDefId();
                String variableName = entry.getRecordId();
                String oldValue = entry.getOldValue();
                // A null old value, for example when no processId was available at record time, is
                // written back as an empty string.
                workflowManager.activityVariable(activityId, variableName, oldValue != null ? oldValue : "");
                LogUtil.warn(CLASS_NAME, "replayReverse: restored workflow variable " + variableName + " on activity " + activityId + " to pre-run value.");
                break;
            }
            default:
                // unreachable
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
