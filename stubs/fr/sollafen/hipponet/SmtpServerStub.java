// Stand-in for the mail server: GreenMail's SMTP server on 127.0.0.1, taking any login, printing
// each mail it receives.
package fr.sollafen.hipponet;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

public class SmtpServerStub {

    /** Argument: port. */
    public static void main(String[] args) throws Exception {
        GreenMail greenMail = start(Integer.parseInt(args[0]));
        System.out.println("SMTP stand-in on 127.0.0.1:" + args[0]);
        for (int printed = 0; ; Thread.sleep(500)) {
            MimeMessage[] mails = greenMail.getReceivedMessages();
            for (; printed < mails.length; printed++) {
                MimeMessage m = mails[printed];
                System.out.println("From: " + m.getFrom()[0] + "\nTo: " + InternetAddress.toString(m.getAllRecipients())
                        + "\nSubject: " + m.getSubject() + "\n\n" + m.getContent() + "\n");
            }
        }
    }

    public static GreenMail start(int port) {
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        return greenMail;
    }
}
