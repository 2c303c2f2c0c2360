/* Plain stand-in for the platform's start: it does the platform's part and no more. */
package org.prinevik.standin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSocket;
import org.prinevik.plugin.base.PluginWebSupport;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

/**
 * Starts the stand-in platform, an OSGi framework whose bundle context is handed to the two
 * bundles' activators, and serves the registered plug-ins over HTTP on localhost:
 * web services, console pages, the app builder pages that plug-ins inject into, and a WebSocket
 * endpoint. Port and user come from the settings {@code prinevik.port} (default 8080) and
 * {@code prinevik.user} (default admin).
 */
public class Start {

    private static final Pattern APP_SERVICE = Pattern.compile("^/json/app/([^/]+)/([^/]+)/plugin/([^/]+)/service$");
    private static final Pattern SERVICE = Pattern.compile("^/json/plugin/([^/]+)/service$");
    private static final Pattern CONSOLE = Pattern.compile("^/console/plugin/([^/]+)(/.*)?$");
    private static final Pattern APP_PAGE = Pattern.compile("^/console/app/([^/]+)/([^/]+)/.*$");

    private Felix framework;

    public static void main(String[] args) throws Exception {
        new Start().start(Integer.getInteger("prinevik.port", 8080)).join();
    }

    /** Starts everything and returns the running HTTP server. */
    public Server start(int port) throws Exception {
        AppUtil.getApplicationContext();

        Map<String, Object> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("felix.service.urlhandlers", "false");
        framework = new Felix(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        PluginManager.setBundleContext(context);
        for (BundleActivator activator : new BundleActivator[] {
                new org.prinevik.ai.agent.Activator(), new org.prinevik.ai.designer.Activator()}) {
            activator.start(context);
        }
        for (ServiceReference<?> ref : context.getServiceReferences((String) null, null)) {
            if (context.getService(ref) instanceof Plugin plugin) {
                LogUtil.info(Start.class.getName(), "Registered plug-in: " + plugin.getName() + " (" + plugin.getClass().getName() + ")");
            }
        }

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        ServletHolder web = new ServletHolder(new WebServlet());
        web.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        handler.addServlet(web, "/web/*");
        handler.addServlet(new ServletHolder(new PopupPage()), "/WEB-INF/jsp/userview/popupTemplate.jsp");
        ServerContainer container = WebSocketServerContainerInitializer.configureContext(handler);
        container.addEndpoint(ServerEndpointConfig.Builder.create(PluginSocket.class, "/web/socket/plugin/{class}")
                .configurator(new ServerEndpointConfig.Configurator() {
                    @Override
                    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
                        if (request.getHttpSession() != null) {
                            sec.getUserProperties().put(HttpSession.class.getName(), request.getHttpSession());
                        }
                    }
                }).build());
        server.setHandler(handler);
        server.start();
        LogUtil.info(Start.class.getName(), "Serving on http://localhost:" + port + "/web/");
        return server;
    }

    /** The bundle context the activators were given. */
    public BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    static PluginManager pluginManager() {
        return (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
    }

    /** The plug-in of that class, if it is registered: plug-ins that no activator registered are not served. */
    static Plugin registered(String className) {
        for (Plugin plugin : pluginManager().list()) {
            if (plugin.getClass().getName().equals(className)) {
                return pluginManager().getPlugin(className);
            }
        }
        return null;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Dispatches /web/... requests to the registered plug-ins. */
    static class WebServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            // uploads reach the plug-ins as Spring multipart requests, as on the platform
            if (request.getContentType() != null && request.getContentType().startsWith("multipart/")) {
                request = new StandardMultipartHttpServletRequest(request);
            }
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
            try {
                Matcher m;
                if ((m = APP_SERVICE.matcher(path)).matches()) {
                    setCurrentApp(m.group(1), m.group(2));
                    webService(m.group(3), request, response);
                } else if ((m = SERVICE.matcher(path)).matches()) {
                    webService(m.group(1), request, response);
                } else if ((m = CONSOLE.matcher(path)).matches()) {
                    consolePage(decode(m.group(1)), m.group(2), request, response);
                } else if ((m = APP_PAGE.matcher(path)).matches()) {
                    setCurrentApp(m.group(1), m.group(2));
                    appPage(request, response);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (Exception e) {
                LogUtil.error(Start.class.getName(), e, path);
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                }
            } finally {
                AppUtil.setCurrentAppDefinition(null);
                RequestContextHolder.resetRequestAttributes();
            }
        }

        private void setCurrentApp(String appId, String version) {
            AppDefinitionDao dao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = dao.loadVersion(appId, Long.valueOf(version));
            AppUtil.setCurrentAppDefinition(appDef);
        }

        private void webService(String className, HttpServletRequest request, HttpServletResponse response) throws Exception {
            Plugin plugin = registered(className);
            if (!(plugin instanceof PluginWebSupport)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No web service plug-in " + className);
                return;
            }
            ((PluginWebSupport) plugin).webService(request, response);
        }

        private void consolePage(String name, String subPath, HttpServletRequest request, HttpServletResponse response) throws Exception {
            ConsolePagePlugin page = null;
            for (Plugin plugin : pluginManager().list()) {
                if (plugin instanceof ConsolePagePlugin && name.equals(plugin.getName())) {
                    page = (ConsolePagePlugin) plugin;
                }
            }
            if (page == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No console page " + name);
                return;
            }
            if (!page.isAuthorized()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if (subPath == null || subPath.equals("/")) {
                String html = page.render(request, response);
                if (html != null && !response.isCommitted()) {
                    response.setContentType("text/html; charset=UTF-8");
                    response.getWriter().write(html);
                }
                return;
            }
            for (Method method : page.getClass().getMethods()) {
                ConsolePagePlugin.Path p = method.getAnnotation(ConsolePagePlugin.Path.class);
                if (p != null && p.value().equals(subPath)) {
                    method.invoke(page, request, response);
                    return;
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler " + subPath);
        }

        /** A plain app builder page holding the HTML of the plug-ins that inject into its URL. */
        private void appPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
            String uri = request.getRequestURI();
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                    .append(uri).append("</title></head><body>\n");
            for (Plugin plugin : pluginManager().list()) {
                Method patterns = findMethod(plugin, "getInjectUrlPatterns");
                Method getHtml = findMethod(plugin, "getHtml", HttpServletRequest.class);
                if (patterns == null || getHtml == null) {
                    continue;
                }
                for (String pattern : (String[]) patterns.invoke(plugin)) {
                    if (uri.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"))) {
                        Object fragment = getHtml.invoke(plugin, request);
                        html.append(fragment == null ? "" : fragment).append('\n');
                        break;
                    }
                }
            }
            response.setContentType("text/html; charset=UTF-8");
            response.getWriter().write(html.append("</body></html>").toString());
        }

        private static Method findMethod(Object o, String name, Class<?>... types) {
            try {
                return o.getClass().getMethod(name, types);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }

    /** The platform's popup page that plug-ins forward to: the "content" request attribute in a plain page. */
    static class PopupPage extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/html; charset=UTF-8");
            response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>\n"
                    + request.getAttribute("content") + "\n</body></html>");
        }
    }

    /** Hands the WebSocket events of /web/socket/plugin/{class} to that plug-in. */
    public static class PluginSocket extends Endpoint {
        private PluginWebSocket plugin;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            Plugin found = registered(decode(session.getPathParameters().get("class")));
            if (!(found instanceof PluginWebSocket)) {
                try {
                    session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "No WebSocket plug-in"));
                } catch (IOException e) {
                    LogUtil.error(Start.class.getName(), e, "close");
                }
                return;
            }
            plugin = (PluginWebSocket) found;
            // Jetty 9.4 implements the WebSocket 1.0 API, so the handler is a typed class, not a lambda.
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String message) {
                    plugin.onMessage(message, session);
                }
            });
            plugin.onOpen(session);
        }

        @Override
        public void onClose(Session session, CloseReason reason) {
            if (plugin != null) {
                plugin.onClose(session);
            }
        }

        @Override
        public void onError(Session session, Throwable error) {
            if (plugin != null) {
                plugin.onError(session, error);
            }
        }
    }
}
