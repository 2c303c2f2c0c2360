// Plain stand-in for the platform: workflow helpers (current user, current request, settings,
// hash variables).
package org.prinevik.workflow.util;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class WorkflowUtil {

    public static String getCurrentUsername() {
        return userManager().getCurrentUsername();
    }

    public static String getCurrentUserFullName() {
        User user = currentUser();
        return user != null ? (user.getFirstName() + " " + user.getLastName()).trim() : getCurrentUsername();
    }

    public static boolean isCurrentUserInRole(String role) {
        return userManager().isCurrentUserInRole(role);
    }

    /** The request the current thread serves (bound with Spring's RequestContextHolder), or null. */
    public static HttpServletRequest getHttpServletRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }

    public static String getSystemSetupValue(String property) {
        return ((SetupManager) AppUtil.getApplicationContext().getBean("setupManager")).getSettingValue(property);
    }

    /** The content with its hash variables replaced (see AppUtil.processHashVariable), values escaped per format. */
    public static String processVariable(String content, String format, WorkflowAssignment assignment) {
        return AppUtil.processHashVariable(content, assignment, format, null);
    }

    private static WorkflowUserManager userManager() {
        return (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
    }

    private static User currentUser() {
        ExtDirectoryManager directory = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        String username = getCurrentUsername();
        for (User user : directory.getUsers(null, null, null, null, null, null, null, null, false, null, null)) {
            if (user.getUsername().equals(username)) {
                return user;
            }
        }
        return null;
    }
}
