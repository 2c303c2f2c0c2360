package org.prinevik.ai.agent.eval.dao;

import java.util.List;

import org.prinevik.ai.agent.eval.model.EvalRun;

/**
 * DAO for {@link EvalRun} — tracks evaluation execution results.
 */
public interface EvalRunDao {

    void save(EvalRun run);

    EvalRun findById(String evalRunId);

    List<EvalRun> findBySuiteId(String evalSuiteId);

    List<EvalRun> findByAppId(String appId, Integer offset, Integer limit);

    /**
     * Total number of runs for the app, independent of the offset and limit used for paging.
     */
    Long countByAppId(String appId);

    /**
     * Runs of every app, newest first.
     */
    List<EvalRun> findAll(int offset, int limit);

    Long countAll();
}
