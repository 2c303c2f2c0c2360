package org.prinevik.ai.agent.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;

/**
 * Request guards for servlet endpoints. Each guard sends the error response itself, so callers
 * must stop handling the request when a guard returns false.
 */
public class AuthenticationUtils {
    public static boolean isAuthorized(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // Either role alone is enough.
        boolean isAuthorized = wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");

        if (!isAuthorized) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }

        return isAuthorized;
    }

    /**
     * Verifies the CSRF token on a request. The token is read from the
     * request header named by the CSRF token name, falling back to the
     * request parameter of that name, and compared in constant time with the
     * expected value.
     *
     * @param request HTTP request
     * @param response HTTP response (receives 403 on rejection)
     * @return true if the token is present and matches
     */
    public static boolean isCsrfTokenValid(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean valid = false;

        try {
            String tokenName = SecurityUtil.getCsrfTokenName();
            String expected = SecurityUtil.getCsrfTokenValue(request);

            // Without a token name or an expected value, the request is refused.
            if (tokenName != null && !tokenName.isEmpty() && expected != null && !expected.isEmpty()) {
                String submitted = request.getHeader(tokenName);
                // The header takes precedence, and an empty header falls back to the parameter.
                if (submitted == null || submitted.isEmpty()) {
                    submitted = request.getParameter(tokenName);
                }

                // Tokens of different lengths never match.
                valid = submitted != null && !submitted.isEmpty()
                        && MessageDigest.isEqual(submitted.getBytes(StandardCharsets.UTF_8),
                        expected.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any exception leaves the request refused with 403.
            LogUtil.debug(AuthenticationUtils.class.getName(), "Unable to validate the CSRF token: " + e.getMessage());
        }

        if (!valid) {
            LogUtil.info(AuthenticationUtils.class.getName(), "Refused " + request.getMethod() + " " + request.getRequestURI()
                    + ": missing or invalid CSRF token");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }

        return valid;
    }
}
