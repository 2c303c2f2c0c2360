package org.prinevik.ai.config.dao;

import java.util.Collection;
import java.util.List;

import org.prinevik.ai.config.model.LLMCalls;

/**
 * Data access for LLMCalls records. A single record is addressed by both id and credentialId.
 */
public interface LLMCallsDao {
    
    /**
     * Find LLM calls with conditions
     * 
     * @param condition SQL condition
     * @param params Parameters for condition
     * @param sort Sort field
     * @param desc Descending order
     * @param start Start position (nullable)
     * @param rows Number of rows (nullable)
     * @return Collection of LLM calls
     */
    Collection<LLMCalls> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    
    /**
     * Find LLM calls with conditions
     *
     * @param condition SQL condition
     * @param params    Parameters for condition
     * @param sort      Sort field
     * @param desc      Descending order
     * @param start     Start position (nullable)
     * @param rows      Number of rows (nullable)
     * @return Collection of LLM calls
     */
    Collection<LLMCalls> findById(String id,String credentialId,String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    
    /**
     * Count LLM calls with conditions
     * 
     * @param condition SQL condition
     * @param params Parameters for condition
     * @return Count
     */
    Long count(String condition, Object[] params);
    
    /**
     * Count LLM calls with conditions
     *
     * @param condition SQL condition
     * @param params    Parameters for condition
     * @return Count
     */
    Long countById(String appId, String version, String condition, Object[] params);
    
    /**
     * Get LLM call
     * 
     * @param id ID
     * @param credentialId Credential ID
     * @return LLM call data
     */
    LLMCalls get(String id, String credentialId);
    
    /**
     * Save LLM call
     * 
     * @param llmCall LLM call data
     */
    void save(LLMCalls llmCall);
    
    /**
     * Delete LLM call
     * 
     * @param id ID
     * @param credentialId Credential ID
     */
    void delete(String id, String credentialId);
        
    /**
     * Returns raw rows as Object arrays. The implementation fixes their column order. Start and
     * end dates arrive as strings, and the caller is responsible for their format.
     */
    List<Object[]> getUsageAnalytic(String startDateStr, String endDateStr, String groupBy, String type, String provider);
    
    /**
     * Same inputs as getUsageAnalytic, with the results broken down by both group and date.
     */
    List<Object[]> getUsageAnalyticByGroupAndDate(String startDateStr, String endDateStr, String groupBy, String type, String provider);
}
