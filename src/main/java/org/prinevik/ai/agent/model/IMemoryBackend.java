/*
 * Contract for a memory store addressed by scope and run id, plus removal by single or multiple
 * ids. Every operation returns a backend-chosen type T and may throw. Func's toString gives the
 * matching method name, such as "deleteById".
 */
package org.prinevik.ai.agent.model;

import java.util.List;

public interface IMemoryBackend<T> {
    
    public enum Func {
        STORE("store"),
        RECALL("recall"),
        QUERY("query"),
        CLEAR("clear"),
        DELETE_BY_ID("deleteById"),
        BATCH_DELETE("batchDelete");
        
        private final String value;
        Func(String value) { this.value = value; }
        @Override
        public String toString() { return String.valueOf(value); }
    }
    
    T store(String scope, String runId, Messages messages) throws Exception;
    
    T recall(String scope, String runId) throws Exception;
    
    T query(String scope, String runId, String query) throws Exception;
    
    T clear(String scope, String runId) throws Exception;
    
    T deleteById(String id) throws Exception;
    
    T batchDelete(List<String> ids) throws Exception;
}
