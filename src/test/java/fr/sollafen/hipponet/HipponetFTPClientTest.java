/*
 * Runs HipponetFTPClient against an FTP server started on a free port with its root in the
 * temporary folder's ftp directory, into which write() puts the remote files. The tests cover
 * downloading by name pattern and age, a missing day folder, and main(), which takes its settings
 * from system properties and mails tomorrow's meetings to a GreenMail SMTP server. The default
 * time zone is set to UTC and stays set for the rest of the JVM.
 */
package fr.sollafen.hipponet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;

import fr.sollafen.hippsystems.RecordingCallBack;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.TimeZone;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HipponetFTPClientTest {

    private static final String USER = "ftp-user";
    private static final String PASS = "FTP_PASSWORD_PLACEHOLDER";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private int port;
    private File local;

    /**
     * Binds port 0 to get a port the system reports free, then closes it so a server can take it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void startServer() throws Exception {
        // The FTP server lists times in GMT; Commons Net reads them in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        local = new File(tmp.getRoot(), "local");
        port = freePort();
        server = FtpServerStub.start(port, tmp.getRoot() + "/ftp", USER, PASS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), "ftp/" + path);
        // Creates the day folder as needed, and returns the file so the caller can set its
        // modification time.
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes(UTF_8)).toFile();
    }

    @Test
    public void downloadsOnlyMatchingFilesNewerThanThreshold() throws Exception {
        // Rounded down to a whole minute, then one hour back, so the time read from the listing
        // can equal it exactly, as the last assertion needs. Example: 10:37:42.5 becomes 09:37:00.
        long hourAgo = System.currentTimeMillis() / 60000 * 60000 - 3600000L;
        write("20261218/20261218_R1.json", "new").setLastModified(hourAgo);
        // Three days older than R1, so older than the threshold of one day before R1.
        write("20261218/20261218_R2.json", "old").setLastModified(hourAgo - 3 * 86400000L);
        // Its name does not match the pattern as a whole, and the listing assertion expects it to
        // be skipped.
        write("20261218/notes_20261218_R3.json.txt", "other");
        local.mkdir();
        RecordingCallBack cb = new RecordingCallBack();
        // Day folder 20261218, names matching 20261218.*\.json, and only files newer than one day
        // before hourAgo.
        HipponetFTPClient client = new HipponetFTPClient("127.0.0.1", port, USER, PASS, local.getPath(), "20261218", "20261218.*\\.json", hourAgo - 86400000L, cb);
        client.run();
        assertArrayEquals(new String[] {"20261218_R1.json"}, local.list());
        assertTrue(cb.calls.contains("onProgress"));
        assertEquals("onSuccess", cb.calls.get(cb.calls.size() - 1));
        // The timestamp kept is R1's modification time, the only file downloaded.
        assertEquals(hourAgo, client.getDonwloadedFileTimestamp());
    }

    @Test
    public void missingDayFolderFails() throws Exception {
        RecordingCallBack cb = new RecordingCallBack();
        // No file is written in this test, so the day folder the client looks for is absent; it
        // fails without calling onStart.
        new HipponetFTPClient("127.0.0.1", port, USER, PASS, local.getPath(), ".*", 0L, cb).run();
        assertEquals("[onFail]", cb.calls.toString());
        assertTrue(cb.last.getFailReason().contains("Day directory doesn't exist"));
    }

    @Test
    public void mainMailsTomorrowsMeetings() throws Exception {
        // Tomorrow as yyyy-MM-dd for the JSON, and as yyyyMMdd for the day folder and file name.
        String date = LocalDate.now().plusDays(1).toString();
        String day = date.replace("-", "");
        // The sample's date is replaced so that its meeting falls tomorrow; the path is relative
        // to the working directory.
        String sample = new String(Files.readAllBytes(Paths.get("stubs/meeting.json")), UTF_8).replace("2026-12-18", date);
        write(day + "/" + day + "_R1.json", sample);
        int smtpPort = freePort();
        GreenMail smtp = SmtpServerStub.start(smtpPort);
        // System properties stay set for the rest of the JVM.
        System.setProperty("hipponet.ftp.host", "127.0.0.1");
        System.setProperty("hipponet.ftp.port", "" + port);
        System.setProperty("hipponet.smtp.host", "127.0.0.1");
        System.setProperty("hipponet.smtp.port", "" + smtpPort);
        System.setProperty("hipponet.dir", local.getPath());
        HipponetFTPClient.main(new String[0]);
        // Waits up to 20 s for one mail to arrive.
        assertTrue(smtp.waitForIncomingEmail(20000, 1));
        MimeMessage[] mails = smtp.getReceivedMessages();
        smtp.stop();
        assertEquals(1, mails.length);
        assertEquals("Les réunions de demain", mails[0].getSubject());
        String body = (String) mails[0].getContent();
        // Fields in the body are tab-separated; the race lines begin with a tab.
        for (String line : new String[] {"13:55:00\tVINCENNES", "\tR1C1\tTROT\tATTELE\t2700\tPRIX DE BRETAGNE",
                "\tR1C2\tTROT\tMONTE\t2175\tPRIX DE LISIEUX"}) {
            assertTrue(line, body.contains(line));
        }
    }
}
