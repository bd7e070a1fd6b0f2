/*
 * Runs UploadImageRunnable against a SwitcherStub listening on a loopback UDP port, with the
 * stub's receive loop on its own thread. Each test checks the order of callback calls; the stub
 * writes stills into the temporary folder, where they are compared with the BMDStatic conversion.
 */
package fr.sollafen.blackmagic;

import static org.junit.Assert.*;

import fr.sollafen.hippsystems.RecordingCallBack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadImageRunnableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SwitcherStub switcher;
    private final BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);

    @Before
    public void startSwitcher() throws Exception {
        // One coloured pixel on black, so a conversion that drops detail would not match byte for
        // byte.
        image.setRGB(5, 5, 0x3366CC);
        // Port 0 lets the system choose a free port, which upload() reads back through
        // getLocalPort().
        switcher = new SwitcherStub(0, tmp.getRoot());
        new Thread(switcher::receive).start();
    }

    @After
    public void stopSwitcher() {
        // Closing the socket ends the stub's receive loop and its thread.
        switcher.socket.close();
    }

    private RecordingCallBack upload(int slot, boolean cancel) throws Exception {
        RecordingCallBack cb = new RecordingCallBack();
        UploadImageRunnable upload = new UploadImageRunnable("127.0.0.1", switcher.socket.getLocalPort(), image, slot, 7, cb);
        if (cancel) {
            upload.cancelBeforeUploadIsAsked();
        }
        upload.run();
        return cb;
    }

    @Test
    public void uploadsStillToSlot() throws Exception {
        // The assertions right after run() expect it to return only after the outcome is known.
        assertEquals("[onStart, onSuccess]", upload(3, false).calls.toString());
        byte[] still = Files.readAllBytes(new File(tmp.getRoot(), "still-3.raw").toPath());
        // The 64 x 36 image is scaled to 1920 x 1080, at 4 bytes per pixel: 8,294,400 bytes.
        assertEquals(1920 * 1080 * 4, still.length);
        assertArrayEquals(BMDStatic.prepImageForSwitcher(image, 1920, 1080), still);
    }

    @Test
    public void switcherErrorFails() throws Exception {
        // Slot 40 is beyond the stub's 20 slots, so the stub answers FTSD with FTDE.
        RecordingCallBack cb = upload(40, false);
        assertEquals("[onStart, onFail]", cb.calls.toString());
        assertEquals("L'ATEM à renvoyé une erreur pendant le transfert", cb.last.getFailReason());
    }

    @Test
    public void lockReleasedBeforeCompletionFails() throws Exception {
        switcher.socket.close();
        switcher = new SwitcherStub(0, tmp.getRoot()) {
            @Override
            void handleCommand(String command, ByteBuffer body) throws Exception {
                if (command.equals("FTSD")) {
                    // Answers the upload request with an LKST of state 0 for store 0, releasing
                    // the lock before any chunk is asked for.
                    sendReliable(command("LKST", body4(0, 0)));
                } else {
                    super.handleCommand(command, body);
                }
            }
        };
        new Thread(switcher::receive).start();
        assertEquals("[onStart, onFail]", upload(3, false).calls.toString());
    }

    @Test
    public void cancelBeforeStartOnlyStarts() throws Exception {
        // Cancelled before the upload is asked for: no success and no failure is reported.
        assertEquals("[onStart]", upload(3, true).calls.toString());
    }

    @Test
    public void stillFormatIsYCbCrWithAlpha() {
        image.setRGB(0, 0, 0xFF0000);
        image.setRGB(1, 0, 0xFF0000);
        ByteBuffer still = ByteBuffer.wrap(BMDStatic.prepImageForSwitcher(image, 64, 36));
        // Red with full alpha: Y' = 0.2126 gives 64 + 876 x 0.2126 = 250 (0xFA), alpha gives 940
        // (0x3AC), Pb = -0.1146 gives Cb 409 (0x199); 940 << 20 | 409 << 10 | 250 = 0x3AC664FA. In
        // the second word, Pr = 0.5 gives Cr 960 (0x3C0).
        assertEquals(0x3AC664FA, still.getInt(0));
        assertEquals(0x3ACF00FA, still.getInt(4));
    }
}
