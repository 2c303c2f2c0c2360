/*
 * Tests the mail tool against a local mail service started once for the class. The tool sends to
 * the service's SMTP port, and the test reads received messages over its HTTP endpoint. Each test
 * drains the mailbox first, so its counts see only its own mail.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.standin.services.MailStandIn;
import org.prinevik.testing.TestPlatform;

class EmailAgentToolTest {

    private static String smtpPort;
    private static String mailbox;

    @BeforeAll
    static void mailServer() throws Exception {
        // The service listens for HTTP on this free port; the address it returns is cut after its
        // last colon to keep the SMTP port.
        int httpPort = ToolRun.freePort();
        smtpPort = TestPlatform.service(MailStandIn::main, String.valueOf(httpPort)).replaceAll(".*:", "");
        mailbox = "http://localhost:" + httpPort + "/messages";
    }

    /**
     * A DELETE on the mailbox returns the stored messages as a JSON array; the tests use it both
     * to drain the mailbox and to read it.
     */
    private static JSONArray takeMail() throws Exception {
        return new JSONArray(ToolRun.send(HttpRequest.newBuilder(URI.create(mailbox)).DELETE()));
    }

    /**
     * The three arguments the function takes.
     */
    private static JSONObject mail(String to, String subject, String message) {
        return new JSONObject().put("toEmail", to).put("subject", subject).put("message", message);
    }

    @Test
    void agentRunSendsTwoMails() throws Exception {
        takeMail();
        // No function name is configured, so the calls use send_email; the configured cc is added
        // to every mail.
        ToolRun.run(ToolRun.agent("Tell Ann and Bob the office is closed", ToolRun.element(EmailAgentTool.class,
                        "host", "localhost", "port", smtpPort, "from", "agent@example.com", "cc", "boss@example.com")),
                ToolRun.call("send_email", mail("ann@example.com", "Closed", "The office is closed today.")),
                ToolRun.call("send_email", mail("bob@example.com, carl@example.com", "Closed", "Closed, Bob.")));
        // Each successful send answers the model with "Function executed".
        assertEquals(new JSONArray().put("Function executed").put("Function executed").toString(), ToolRun.toolResults().toString());
        JSONArray mails = takeMail();
        assertEquals(2, mails.length(), mails::toString);
        JSONObject first = mails.getJSONObject(0);
        assertEquals("[\"agent@example.com\"]", first.getJSONArray("from").toString());
        assertEquals("[\"ann@example.com\"]", first.getJSONArray("to").toString());
        assertEquals("[\"boss@example.com\"]", first.getJSONArray("cc").toString());
        assertEquals("Closed", first.getString("subject"));
        assertTrue(first.getString("body").contains("The office is closed today."));
        assertEquals("[\"bob@example.com\",\"carl@example.com\"]", mails.getJSONObject(1).getJSONArray("to").toString());
    }

    @Test
    void aMailNeedsItsThreeArguments() throws Exception {
        // isHtml is set, so the HTML tags stay in the body the server receives.
        EmailAgentTool tool = ToolRun.with(new EmailAgentTool(), "host", "localhost", "port", smtpPort, "from", "agent@example.com", "isHtml", "true");
        assertTrue(tool.getPropertyOptions().contains("\"host\""));
        assertEquals("send_email", tool.getFunctions().get(0).getName());
        takeMail();
        // A missing message argument fails as a JSONException, not as an AgentException.
        assertThrows(JSONException.class, () -> ToolRun.exec(tool, "send_email", new JSONObject().put("toEmail", "ann@example.com").put("subject", "Hi")));
        // an empty recipient is refused by the mail server, so nothing is sent
        ToolRun.exec(tool, "send_email", mail("", "Hi", "<b>Hello</b>"));
        assertEquals(0, takeMail().length());
        ToolRun.exec(tool, "send_email", mail("ann@example.com", "Hi", "<b>Hello</b>"));
        assertTrue(takeMail().getJSONObject(0).getString("body").contains("<b>Hello</b>"));
    }
}
