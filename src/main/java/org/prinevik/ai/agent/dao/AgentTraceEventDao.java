/*
 * Declares persistence for trace events: saving one, listing a run's events, and finding events of
 * one type by a single label or by a collection of labels.
 */
package org.prinevik.ai.agent.dao;

import java.util.Collection;
import java.util.List;

import org.prinevik.ai.agent.model.AgentTraceEvent;

public interface AgentTraceEventDao {
    void save(AgentTraceEvent event);

    List<AgentTraceEvent> findByRunId(String runId);

    List<AgentTraceEvent> findByTypeAndLabel(String type, String label);

    List<AgentTraceEvent> findByTypeAndLabels(String type, Collection<String> labels);
}
