/*
 * Persistence contract for audit entries: save one, or page through and count them by a query
 * condition with positional parameters.
 */
package org.prinevik.ai.designer.dao;

import java.util.Collection;

import org.prinevik.ai.designer.model.AiDesignerAuditEntry;

public interface AiDesignerAuditEntryDao {
    public void save(AiDesignerAuditEntry entry);
    public Collection<AiDesignerAuditEntry> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Long count(String condition, Object[] params);
}
