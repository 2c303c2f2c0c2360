/*
 * Issues and later resolves per-session composer tokens. issueGrant mints a random token when a
 * logged-in administrator or app creator is on an app builder page. It stores the token in the
 * HTTP session's grant map, mapped to the app id, version and username. findGrant reaches that
 * same map through the HttpSession held in the websocket session's user properties, and answers
 * only while the same user is current. Both reach the map through grants(), so a token is found
 * only after issueGrant has run in that session.
 */
package org.prinevik.ai.agent.lib.composer;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;

/**
 * Issues composer tokens kept in the HTTP session, each scoped to one
 * app/version and the user who opened the app builder page, and looks them
 * up again for websocket messages.
 * <p>
 * The token is only issued on a {@code /web/console/app/{appId}/{version}/...}
 * page to an administrator or app creator, and only honoured for the same
 * logged-in user.
 */
public final class ComposerAccessUtil {

    /**
     * The session attribute name is the class name followed by ".grants", which keeps it apart
     * from other attributes.
     */
    static final String SESSION_GRANTS = ComposerAccessUtil.class.getName() + ".grants";
    public static final String TOKEN_FIELD = "composerToken";

    private static final int MAX_GRANTS_PER_SESSION = 50;
    /**
     * Group 1 is the app id and group 2 the version, so "/web/console/app/crm/3/builder" yields
     * crm and 3; the trailing slash is required, so a bare "/web/console/app/crm/3" does not
     * match.
     */
    private static final Pattern APP_PAGE =
            Pattern.compile("^/web/console/app/([^/]+)/([^/]+)/");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class Grant {
        public final String appId;
        public final String appVersion;

        Grant(String appId, String appVersion) {
            this.appId = appId;
            this.appVersion = appVersion;
        }
    }

    private ComposerAccessUtil() {
    }

    /** Issue an app/version-scoped composer token, or null if not offered on this page. */
    public static String issueGrant(HttpServletRequest request) {
        try {
            WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
            if (wum.isCurrentUserAnonymous()) { return null; }

            // The context path is stripped first so the pattern anchored at the start can match.
            String uri = pageUri(request);
            Matcher m = APP_PAGE.matcher(uri);
            if (!m.find()) {
                LogUtil.debug(ComposerAccessUtil.class.getName(),
                              "Composer not offered: " + uri + " is not an app builder page");
                return null;
            }

            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            AppDefinition appDef = appService.getAppDefinition(m.group(1), m.group(2));
            // A null definition means the id/version pair from the URI names no existing app.
            if (appDef == null || !(wum.isCurrentUserInRole("ROLE_ADMIN")
                                    || wum.isCurrentUserInRole("ROLE_APP_CREATOR"))) {
                return null;
            }

            // Formatting 32 bytes with %02x gives 64 lowercase hex characters; a negative byte is
            // printed unsigned, so -1 becomes "ff".
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            StringBuilder token = new StringBuilder(64);
            for (byte b : bytes) { token.append(String.format("%02x", b)); }

            Map<String, String[]> grants = grants(request.getSession(), true);
            // Locking the synchronized map is needed because iterating and removing spans several
            // calls.
            synchronized (grants) {
                grants.put(token.toString(), new String[]{
                        appDef.getAppId(),
                        appDef.getVersion().toString(),
                        wum.getCurrentUsername()
                });
                // drop the oldest grants beyond the per-session limit
                Iterator<String> oldest = grants.keySet().iterator();
                // Insertion order puts the oldest token first, and the token just added is last,
                // so it survives; a 51st grant evicts the first one issued.
                while (grants.size() > MAX_GRANTS_PER_SESSION && oldest.hasNext()) {
                    oldest.next();
                    oldest.remove();
                }
            }
            return token.toString();
        } catch (Exception e) {
            LogUtil.error(ComposerAccessUtil.class.getName(), e, "Unable to issue a composer grant");
            return null;
        }
    }

    /** Look up the grant for a token sent over a websocket, if it belongs to the current user. */
    public static Grant findGrant(Session wsSession, String token) {
        if (token == null || token.isEmpty() || wsSession == null) { return null; }
        Object httpSession = wsSession.getUserProperties().get(HttpSession.class.getName());
        if (!(httpSession instanceof HttpSession)) { return null; }

        Map<String, String[]> grants;
        try {
            // Passing false means a lookup never creates an empty map in the session.
            grants = grants((HttpSession) httpSession, false);
        } catch (IllegalStateException e) {
            return null;  // session has since been invalidated
        }
        String[] grant = grants != null ? grants.get(token) : null;
        if (grant == null) { return null; }

        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // The stored username in slot 2 must equal the user current on this thread, so a token
        // copied into another user's connection resolves to nothing.
        if (wum.isCurrentUserAnonymous() || !grant[2].equals(wum.getCurrentUsername())) {
            return null;
        }
        return new Grant(grant[0], grant[1]);
    }

    public static boolean isLoggedIn() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        return !wum.isCurrentUserAnonymous();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String[]> grants(HttpSession session, boolean create) {
        // Lock on the session so the map is created only once per session.
        synchronized (session) {
            // The unchecked cast relies on only grants() writing this attribute.
            Map<String, String[]> grants = (Map<String, String[]>) session.getAttribute(SESSION_GRANTS);
            if (grants == null && create) {
                grants = Collections.synchronizedMap(new LinkedHashMap<>());
                session.setAttribute(SESSION_GRANTS, grants);
            }
            return grants;
        }
    }

    private static String pageUri(HttpServletRequest request) {
        // On a forwarded request this attribute holds the URI the browser asked for, which is the
        // page to check rather than the forward target.
        String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
        if (uri == null) { uri = (String) request.getAttribute("jakarta.servlet.forward.request_uri"); }
        if (uri == null) { uri = request.getRequestURI(); }
        String contextPath = request.getContextPath();
        // With context "/jw", "/jw/web/console/app/crm/3/x" becomes "/web/console/app/crm/3/x".
        if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return uri;
    }
}
