// Plain stand-in for the platform: the current user (bean "workflowUserManager"). A user bound to
// the thread wins; otherwise the signed-in user is the system property "prinevik.user"
// (default "admin"). The users and their roles: admin (ROLE_ADMIN) and cat (a plain user);
// "roleAnonymous" is the anonymous user and "roleSystem" the system user.
package org.prinevik.workflow.model.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WorkflowUserManager {

    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    private static final Map<String, List<String>> ROLES = Map.of("admin", List.of(ROLE_ADMIN), "cat", List.of());

    private final ThreadLocal<String> currentThreadUser = new ThreadLocal<>();

    public void setCurrentThreadUser(String username) {
        currentThreadUser.set(username);
    }

    public String getCurrentThreadUser() {
        return currentThreadUser.get();
    }

    public void clearCurrentThreadUser() {
        currentThreadUser.remove();
    }

    public String getCurrentUsername() {
        String username = currentThreadUser.get();
        return username != null ? username : System.getProperty("prinevik.user", "admin");
    }

    public boolean isCurrentUserAnonymous() {
        return "roleAnonymous".equals(getCurrentUsername());
    }

    public boolean isSystemUser() {
        return "roleSystem".equals(getCurrentUsername());
    }

    public boolean isCurrentUserInRole(String role) {
        return ROLES.getOrDefault(getCurrentUsername(), Collections.emptyList()).contains(role);
    }
}
