/*
 * Declares lookup of a system agent by id and a save-or-update of one.
 */
package org.prinevik.ai.agent.dao;

import org.prinevik.ai.agent.model.SystemAgent;

public interface SystemAgentDao {
    SystemAgent findById(String id);
    void saveOrUpdateIfChanged(SystemAgent systemAgent);
}
