/*
 * Streams one run's trace events to an HTTP client as server-sent events, and publishes such
 * events from agent code. publishTraceEvent sends an event's text to a Hazelcast topic named by
 * its run id. webService subscribes to that same topic by runId and forwards each message as an
 * SSE frame. The listener writes on a Hazelcast thread while the request thread runs a
 * once-per-second keep-alive loop, and both lock the PrintWriter. A shared running flag is cleared
 * by an END status, a listener error or a failed write; the loop then exits, removes the listener
 * and closes the writer.
 */
package org.prinevik.ai.agent.lib;

import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.HazelcastManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginWebSupport;

public class AgentExecutionTrace extends ExtDefaultPlugin implements PluginWebSupport {
    private static final String EVENT_NAME = "agent-trace-event";

    public String getName() {
        return "AgentExecutionTrace";
    }

    public String getVersion() {
        return "8.1-SNAPSHOT";
    }

    public String getDescription() {
        return getName()+getName();
    }

    public void webService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null or empty runId gets a 400 before any stream headers are written.
        String runId = SecurityUtil.validateStringInput(request.getParameter("runId"));
        if (runId == null || runId.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing runId");
            return;
        }

        // The SSE headers and status must be set before getWriter and the first write commit the
        // response.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");

        // The topic name is the bare run id, the same name publishTraceEvent publishes to.
        ITopic<String> topic = HazelcastManager.getTopic(runId);
        PrintWriter pw = response.getWriter();

        // Send initial ping to keep connection alive
        pw.write(":ok\n\n");
        pw.flush();

        final AtomicBoolean running = new AtomicBoolean(true);
        final AtomicReference<UUID> listenerIdRef = new AtomicReference<>();

        UUID listenerId = topic.addMessageListener((Message<String> message) -> {
            try {
                // Locking pw keeps an event frame and a keep-alive comment from interleaving in
                // the output.
                synchronized (pw) {
                    String payload = message.getMessageObject();
                    pw.write("event: " + EVENT_NAME + "\n");
                    // Each frame ends with a blank line; for example, a payload P yields "event:
                    // agent-trace-event", "data: P" and an empty line.
                    pw.write("data: " + payload + "\n\n");
                    pw.flush();

                    // End the stream after receiving "status":"END"
                    if (payload.contains("\"status\":\"END\"")) {
                        pw.write("event: end\n");
                        pw.write("data: Stream completed\n\n");
                        pw.flush();

                        // Stop further message handling
                        running.set(false);
                        topic.removeMessageListener(listenerIdRef.get());
                    }
                }
            } catch (Exception e) {
                // Any error while writing stops the keep-alive loop, so the request thread
                // returns.
                running.set(false);
            }
        });

        listenerIdRef.set(listenerId);

        // Wait while the listener is active
        try {
            // The request thread has to stay in this method, because returning ends the response
            // stream.
            while (running.get()) {
                try {
                    // After END, the loop can take up to one more second to notice the cleared
                    // flag.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Keep-alive comment; a failed write means the client is gone
                synchronized (pw) {
                    pw.write(":\n\n");
                    // PrintWriter swallows IOExceptions, so checkError is the only way a
                    // disconnected client shows up here.
                    if (pw.checkError()) {
                        running.set(false);
                    }
                }
            }
        } finally {
            // Ensure cleanup on disconnect or termination
            topic.removeMessageListener(listenerIdRef.get());
            pw.close();
        }
    }

    /**
     * Publishes step info to a Hazelcast topic.
     */
    public static void publishTraceEvent(AgentTraceEvent event, boolean persist, boolean debug) {
        try {
            // The event's toString output is what subscribers receive as the SSE data line.
            String jsonEvent = event.toString();
            if (debug) {
                LogUtil.info(AgentExecutionTrace.class.getName(), String.format("%s - %s is %s%nRequest=%s%nResponse=%s%n", event.getType(), event.getLabel(), event.getStatus(), event.getRequest(), event.getResponse()));
            }
            // Events without a run id are at most logged; they are neither published nor
            // persisted.
            if (event.getRunId() != null && !event.getRunId().isEmpty()) {
                // Default: always publish to Hazelcast for SSE

                HazelcastManager.publish(event.getRunId(), jsonEvent);


                // Optionally persist to storage if required
                if (persist) {
                    DbHelper.saveAgentTraceEvent(event);
                }

            }
        } catch (Exception e) {
            // Failures are logged and never thrown, so publishing a trace cannot abort the caller.
            LogUtil.error(AgentExecutionTrace.class.getName(), e, e.getMessage());
        }
    }
}
