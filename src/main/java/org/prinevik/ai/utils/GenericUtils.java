package org.prinevik.ai.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Utility class providing generic helper methods.
 */
public class GenericUtils {
    
    public Boolean isDebug = false;
    public String className;

    /**
     * Constructor for initializing GenericUtils.
     *
     * @param isDebug     Boolean flag indicating whether debugging is enabled.
     * @param className   Name of the class where the utility is used.
     */
    public GenericUtils(Boolean isDebug, String className) {
        this.isDebug = isDebug;
        this.className = className;
    }

    /**
     * Logs debug information if debugging is enabled.
     *
     * @param message  Message to log.
     * @param json     Additional JSON data to log.
     */
    public void debug(String message, String json){
        // isDebug must be non-null. Output goes to info level, so it shows without debug logging
        // enabled.
        if (this.isDebug) {
            LogUtil.info(this.className, message);
            // Separator lines and JSON appear only when json is non-empty.
            if (json != null && !json.isEmpty()) {
                LogUtil.info(this.className, "-------------------------------------------------");
                LogUtil.info(this.className, json);
                LogUtil.info(this.className, "-------------------------------------------------");
            }
        }
    }
        
    /**
     * Checks if the current user is an admin.
     *
     * @param response  The HTTP servlet response.
     * @return          True if the current user is an admin, else false.
     * @throws IOException  If an error occurs while sending the response.
     */
    public static boolean isUserAdmin(HttpServletResponse response) throws IOException {
        // Check if currently logged user has admin roles
        if (!WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN")) {
                // Sends 401 before returning false, so the caller must not write to the response
                // afterwards.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
        }

        return true;
    }
}
