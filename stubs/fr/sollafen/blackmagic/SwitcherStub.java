// Stand-in for the video switcher, a device: the switcher's side of a still upload, resending
// nothing. It writes each still to still-<slot>.raw in the folder and prints whether its MD5 matched.
package fr.sollafen.blackmagic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

public class SwitcherStub extends BMDSession {

    private static final int STILL_SLOTS = 20;
    private static final int CHUNK_SIZE = 1396;
    private static final int CHUNK_COUNT = 20;

    private final File folder;
    private int transferId;
    private int slot;
    private int length;
    private int chunksLeft;
    private String name;
    private byte[] md5;
    private ByteArrayOutputStream data;

    public SwitcherStub(int port, File folder) throws IOException {
        // Binds only to the loopback address, so only clients on this machine reach it, unlike a
        // switcher on the network, which the example reaches by host and port.
        super(new DatagramSocket(port, InetAddress.getLoopbackAddress()), null);
        this.folder = folder;
    }

    /** Arguments: port, folder for the stills. */
    public static void main(String[] args) throws IOException {
        System.out.println("Switcher stand-in on 127.0.0.1:" + args[0] + ", stills in " + args[1]);
        new SwitcherStub(Integer.parseInt(args[0]), new File(args[1])).receive();
    }

    @Override
    void handlePacket(DatagramPacket datagram, ByteBuffer p) throws Exception {
        if ((flags(p) & SYN) == 0) {
            super.handlePacket(datagram, p);
            return;
        }
        peer = datagram.getSocketAddress();
        sessionId = p.getShort(2) & 0xFFFF;
        send(packet(SYN, sessionId, 0, 0, new byte[] {2, 0, 0, 0, 0, 0, 0, 0}));
        sessionId |= 0x8000;
        lastPacketId = 0;
        expectedPacketId = 1;
        // The state dump, here only its end.
        sendReliable(command("InCm", new byte[4]));
    }

    @Override
    void handleCommand(String command, ByteBuffer body) throws Exception {
        int id = body.getShort(0) & 0xFFFF;
        switch (command) {
            case "LOCK":
                if (body.get(2) == 1) {
                    sendReliable(command("LKST", body4(id, 1)), command("LKOB", body4(id, 0)));
                } else {
                    sendReliable(command("LKST", body4(id, 0)));
                }
                break;
            case "FTSD":
                transferId = id;
                slot = body.getShort(6) & 0xFFFF;
                length = body.getInt(8);
                data = new ByteArrayOutputStream(length);
                if (slot >= STILL_SLOTS) {
                    sendReliable(command("FTDE", body4(id, 2)));
                } else {
                    askForChunks();
                }
                break;
            case "FTFD":
                name = new String(body.array(), body.arrayOffset() + 2, 64, StandardCharsets.UTF_8).trim();
                md5 = Arrays.copyOfRange(body.array(), body.arrayOffset() + 194, body.arrayOffset() + 210);
                break;
            case "FTDa":
                data.write(body.array(), body.arrayOffset() + 4, body.getShort(2) & 0xFFFF);
                if (data.size() >= length) {
                    storeStill();
                } else if (--chunksLeft == 0) {
                    askForChunks();
                }
                break;
            default:
        }
    }

    private void askForChunks() throws IOException {
        chunksLeft = CHUNK_COUNT;
        sendReliable(command("FTCD", ByteBuffer.allocate(12).putShort((short) transferId).putInt(0)
                .putShort((short) CHUNK_SIZE).putShort((short) CHUNK_COUNT).array()));
    }

    private void storeStill() throws Exception {
        byte[] still = data.toByteArray();
        boolean matched = Arrays.equals(MessageDigest.getInstance("MD5").digest(still), md5);
        Files.write(new File(folder, "still-" + slot + ".raw").toPath(), still);
        System.out.println("Still in slot " + slot + ": \"" + name + "\", " + still.length + " bytes, MD5 " + (matched ? "matched" : "did not match"));
        sendReliable(command(matched ? "FTDC" : "FTDE", body4(transferId, matched ? 0 : 1)));
    }
}
