/* Plain stand-in for the platform: the process tool that sends an email over SMTP. */
package org.prinevik.apps.app.lib;

import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.DefaultApplicationPlugin;

/**
 * Properties: host, port, security ("" | "TLS" | "SSL"), username, password (login when username is set), from
 * (default username), toSpecific, cc, bcc (comma-separated addresses), subject, message, isHtml ("true").
 */
public class EmailTool extends DefaultApplicationPlugin {

    public String getName() {
        return "EmailTool";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "Sends an email over SMTP";
    }

    public Object execute(Map properties) {
        try {
            Properties smtp = new Properties();
            smtp.put("mail.smtp.host", text(properties, "host"));
            smtp.put("mail.smtp.port", text(properties, "port").isEmpty() ? "25" : text(properties, "port"));
            String username = text(properties, "username");
            smtp.put("mail.smtp.auth", String.valueOf(!username.isEmpty()));
            if ("TLS".equalsIgnoreCase(text(properties, "security"))) {
                smtp.put("mail.smtp.starttls.enable", "true");
            } else if ("SSL".equalsIgnoreCase(text(properties, "security"))) {
                smtp.put("mail.smtp.ssl.enable", "true");
            }
            MimeMessage message = new MimeMessage(Session.getInstance(smtp));
            message.setFrom(new InternetAddress(text(properties, "from").isEmpty() ? username : text(properties, "from")));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(text(properties, "toSpecific")));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(text(properties, "cc")));
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(text(properties, "bcc")));
            message.setSubject(text(properties, "subject"), "UTF-8");
            message.setText(text(properties, "message"), "UTF-8",
                    "true".equalsIgnoreCase(text(properties, "isHtml")) ? "html" : "plain");
            if (username.isEmpty()) {
                Transport.send(message);
            } else {
                Transport.send(message, username, text(properties, "password"));
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Email could not be sent");
        }
        return null;
    }

    private static String text(Map properties, String key) {
        Object value = properties.get(key);
        return value != null ? value.toString().trim() : "";
    }
}
