package org.prinevik.ai.agent.model;

import org.prinevik.ai.config.dao.LLMCallsDao;

/**
 * Static holder for the LLMCallsDao used by LLM implementations.
 */
public class AgentLLMRegistry {
    /**
     * volatile so a DAO set on one thread is seen by readers on others. It is null until set.
     */
    private static volatile LLMCallsDao llmCallsDao;

    public static void setLLMCallsDao(LLMCallsDao dao) {
        llmCallsDao = dao;
    }

    public static LLMCallsDao getLLMCallsDao() {
        return llmCallsDao;
    }
}
