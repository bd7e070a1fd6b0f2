package fr.crt.com.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class SendMail {

    /**
     * Sends a plain-text mail over SMTP, logged in with user and password, with STARTTLS when the
     * server offers it. Cc and bcc are left out when null. A failure is printed, not thrown.
     */
    public static void sendMail(String from, String to, String subject, String body, String host, String port, String user, String password, String cc, String bcc) {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            // A null list of addresses sets no header.
            message.setRecipients(Message.RecipientType.TO, to);
            message.setRecipients(Message.RecipientType.CC, cc);
            message.setRecipients(Message.RecipientType.BCC, bcc);
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            Transport.send(message, user, password);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }
}
