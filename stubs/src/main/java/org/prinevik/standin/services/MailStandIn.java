/* Plain stand-in for an outside SMTP mail server: GreenMail's SMTP server, with the received messages readable over HTTP. */
package org.prinevik.standin.services;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;

/**
 * SMTP on localhost:smtpPort (any login is accepted); GET /messages on localhost:httpPort lists what it received
 * (from, to, cc, subject, body), DELETE /messages empties the mailboxes. Usage: MailStandIn smtpPort httpPort
 */
public class MailStandIn {

    public static void main(String[] args) throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(Integer.parseInt(args[0]), "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        System.out.println("SMTP stand-in listening on localhost:" + args[0]);
        StandInHttp.start("Mail reader", Integer.parseInt(args[1]), ex -> handle(ex, greenMail));
    }

    private static void handle(HttpExchange ex, GreenMail greenMail) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/messages")) {
            StandInHttp.send(ex, 404, new JSONObject().put("error", "Not found"));
            return;
        }
        try {
            JSONArray list = new JSONArray();
            Set<String> seen = new HashSet<>();
            for (MimeMessage m : greenMail.getReceivedMessages()) {
                if (!seen.add(m.getMessageID())) {
                    continue; // GreenMail keeps one copy per recipient
                }
                list.put(new JSONObject().put("from", addresses(m.getFrom())).put("to", addresses(m.getRecipients(MimeMessage.RecipientType.TO)))
                        .put("cc", addresses(m.getRecipients(MimeMessage.RecipientType.CC))).put("subject", m.getSubject())
                        .put("body", m.getContent() instanceof String ? m.getContent() : GreenMailUtil.getBody(m)));
            }
            if (ex.getRequestMethod().equals("DELETE")) {
                greenMail.purgeEmailFromAllMailboxes();
            }
            StandInHttp.send(ex, 200, list);
        } catch (MessagingException | FolderException e) {
            throw new IOException(e);
        }
    }

    private static JSONArray addresses(Address[] addresses) {
        return new JSONArray(addresses == null ? Arrays.asList() : Arrays.stream(addresses).map(Address::toString).toList());
    }
}
