package org.prinevik.testing;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.ServerConnector;
import org.osgi.framework.BundleContext;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.standin.Start;
import org.springframework.transaction.support.TransactionTemplate;

/** The running program for the tests: one start per test JVM, and an HTTP client that keeps its session. */
public final class TestPlatform {

    /**
     * Also serves as the started flag. It is set only after start(0) returns, so a failed start
     * leaves it null and the next call tries again.
     */
    private static Start start;
    private static String baseUrl;
    /**
     * Set once every plug-in is registered, so later calls return at once.
     */
    private static boolean enterprise;
    /**
     * One client with a CookieManager for every request, so the session cookie from one request is
     * sent with the next ones in the same JVM.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private TestPlatform() {
    }

    /** Starts the program once and returns its base URL, e.g. http://localhost:12345 */
    public static synchronized String url() {
        if (start == null) {
            // Keeps a value already given as a system property, otherwise sets 3600, before the
            // program is created.
            System.setProperty("agent.async.pollInterval", System.getProperty("agent.async.pollInterval", "3600"));
            try {
                Start s = new Start();
                // Port 0 lets the server take any free port, and the real port is read back from
                // its first connector.
                int port = ((ServerConnector) s.start(0).getConnectors()[0]).getLocalPort();
                start = s;
                baseUrl = "http://localhost:" + port;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return baseUrl;
    }

    /** The bundle context the activators were given, to register plug-ins as the platform would. */
    public static BundleContext context() {
        // Makes sure the program has started, since start is null until then.
        url();
        return start.getBundleContext();
    }

    /**
     * Installs the enterprise edition's platform plug-ins (their plain stand-ins) in the running registry, as a
     * platform past the edition check has them; the community start has none.
     */
    public static synchronized void enterprisePlatformPlugins() {
        if (enterprise) {
            return;
        }
        for (String name : new String[] {"AdminUserviewPermission", "AdvancedFormRowDataListBinder",
                "AnonymousUserviewPermission", "BeanShellFormatter", "ColumnDataListTemplate", "ConditionFormatter",
                "CsvImportTool", "DatabaseWizardOptionsBinder", "DatalistGenerator", "DateDataListFilterType",
                "DateFormatter", "DepartmentOptionsBinder", "FormDataUpdateTool", "GradeOptionsBinder",
                "GroupOptionsBinder", "JdbcOptionsBinder", "MultirowFormBinder", "OptionsValueFormatter",
                "OrganizationOptionsBinder", "PresetFormDataTool", "SelectBoxDataListFilterType", "SimpleListTemplate",
                "SoapTool", "UserOptionsBinder"}) {
            try {
                Class<?> c = Class.forName("org.prinevik.plugin.enterprise." + name);
                // Each plug-in is registered under its class name with no properties. If a class
                // is missing, the call throws before enterprise is set, so a later call starts the
                // list again.
                context().registerService(c.getName(), c.getDeclaredConstructor().newInstance(), null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        enterprise = true;
    }

    /** Saves a setting, or removes it when the value is null; returns its former value (null when there was none). */
    public static String setting(String property, String value) {
        SetupManager sm = setupManager();
        Setting s = sm.getSettingByProperty(property);
        // Both branches return this value, null when the property did not exist.
        String former = s != null ? s.getValue() : null;
        if (value == null) {
            // The delete runs inside a transaction from the transactionTemplate bean. Removing a
            // property that does not exist does nothing.
            if (s != null) {
                ((TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate"))
                        .executeWithoutResult(t -> sm.delete("Setting", s));
            }
            return former;
        }
        // An existing setting is updated in place rather than added as a second one with the same
        // property.
        Setting saved = s != null ? s : new Setting();
        saved.setProperty(property);
        saved.setValue(value);
        sm.saveSetting(saved);
        return former;
    }

    private static SetupManager setupManager() {
        return (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
    }

    /** Remembers settings and puts them back (removing those that did not exist) when closed. */
    public static AutoCloseable keepSettings(String... properties) {
        Map<String, String> former = new HashMap<>();
        for (String p : properties) {
            // An absent property is recorded as null, so on close setting(p, null) removes it
            // again.
            former.put(p, setupManager().getSettingValue(p));
        }
        // Values are written back only on close, so settings changed several times meanwhile still
        // return to the recorded values.
        return () -> former.forEach(TestPlatform::setting);
    }

    public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs the parameters form-encoded. */
    public static HttpResponse<String> post(String path, Map<String, String> params, String... headers)
            throws IOException, InterruptedException {
        // Each key and value is URL-encoded as UTF-8 and joined with &. For example, _a=createApp
        // and appName=" Visitor Log " give _a=createApp&appName=+Visitor+Log+.
        String body = params.entrySet().stream()
                .map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // Headers are name, value pairs. HttpRequest.Builder.headers rejects an odd count, and the
        // call is skipped when there are none.
        if (headers.length > 0) {
            b.headers(headers);
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Runs a stand-in service's main on a free port (passed as its first argument) and returns its URL. */
    public static String service(MainMethod main, String... moreArgs) {
        int port = freePort();
        String[] args = new String[moreArgs.length + 1];
        args[0] = String.valueOf(port);
        System.arraycopy(moreArgs, 0, args, 1, moreArgs.length);
        Thread t = new Thread(() -> {
            try {
                main.run(args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // As a daemon thread, the server does not keep the JVM alive. An exception from main ends
        // only this thread, and the caller sees it only as the timeout below.
        t.setDaemon(true);
        t.start();
        // Tries to connect up to 100 times, 100 ms apart (about 10 seconds), and returns the URL
        // on the first connection accepted.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return "http://localhost:" + port;
            } catch (IOException e) {
                sleep();
            }
        }
        throw new IllegalStateException("service did not start on " + port);
    }

    public interface MainMethod {
        void run(String[] args) throws Exception;
    }

    private static int freePort() {
        // Binding port 0 lets the system pick a free port, and the socket is closed again before
        // the number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the polling loop goes on but the caller can still
            // see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
