/*
 * connect() draws a session id, starts the receiving thread and a one-second timer, and sends the
 * opening SYN. handlePacket runs on the receiving thread: it accepts the switcher's answer and
 * passes every other packet to the session logic, which hands each command to handleCommand.
 * Commands can be sent only after InCm has set connected, so callers must wait for connected()
 * before locking or uploading. Lock answers are written into mediaLocks, whose own listeners see
 * each change. An upload keeps its name, data, MD5 and progress in fields that later FTCD requests
 * read, so only one transfer is held and a new call replaces it.
 */
package fr.sollafen.blackmagic;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Client of the switcher: keeps a session alive, takes and releases media locks, uploads data to a
 * media store. Commands are handled on the receiving thread.
 */
public class BMDClient extends BMDSession {

    public interface BMDListener {
        void transfertFinished(int transfertId, BMDClient bmdClient);

        void transfertError(int transfertId, BMDClient bmdClient);

        void connected(BMDClient client);

        void disconnected(BMDClient client);
    }

    /**
     * Copy-on-write, so listeners can be added or removed while the receiving or timer thread is
     * calling them.
     */
    private final List<BMDListener> listeners = new CopyOnWriteArrayList<>();
    private final ObservableConcurrentHashMap<Integer, Boolean> mediaLocks = new ObservableConcurrentHashMap<>();
    /**
     * A single thread runs receive() for as long as the socket is open; handleCommand and the
     * listener calls it makes all run there.
     */
    private final ExecutorService receiver = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set on every packet received; tick() declares the connection lost once it is more than 5,000
     * ms old.
     */
    private volatile long lastReceived;
    /**
     * True from connect() until disconnect() or a timeout; while it is false, tick() resends
     * nothing.
     */
    private volatile boolean alive = false;
    // The state dump has ended: commands may be sent.
    private volatile boolean connected = false;
    /**
     * When true, the name of each command sent or received is printed.
     */
    private boolean serialOutput = false;
    // The upload under way.
    private String transferName;
    private byte[] transferData;
    private byte[] transferMd5;
    /**
     * Bytes of transferData sent so far; 0 means the FTFD description is still due.
     */
    private int transferSent;

    /**
     * The socket is bound to any free local port, and the host name is resolved at once; a null
     * listener is simply not added.
     */
    public BMDClient(String ip, int port, BMDListener listener) throws SocketException, UnknownHostException {
        super(new DatagramSocket(), new InetSocketAddress(InetAddress.getByName(ip), port));
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Says hello; connected() follows at the end of the switcher's state dump. */
    public void connect() {
        // A value from 0 to 0x7FFF, used only for the SYN: handlePacket replaces it with the id
        // the switcher's packets carry.
        sessionId = new Random().nextInt(0x8000);
        // Without this reset, the first tick could count the time before connect() as silence and
        // report a loss at once.
        lastReceived = System.currentTimeMillis();
        alive = true;
        receiver.execute(this::receive);
        timer.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        try {
            // The switcher accepts by answering with a SYN whose byte 12 is 2, which handlePacket
            // checks.
            send(packet(SYN, sessionId, 0, 0, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() throws IOException {
        // Clearing both flags stops tick() from resending, sending keepalives or reporting a
        // second loss; closing the socket ends the receive loop, but the executors run on until
        // stopAllExecutorService.
        alive = connected = false;
        socket.close();
        for (BMDListener l : listeners) {
            l.disconnected(this);
        }
    }

    public void stopAllExecutorService() {
        // Without this the timer thread keeps ticking after a disconnect.
        receiver.shutdownNow();
        timer.shutdownNow();
    }

    public void serialOutput(boolean on) {
        serialOutput = on;
    }

    public void addEventListener(BMDListener listener) {
        listeners.add(listener);
    }

    public void remEventListener(BMDListener listener) {
        listeners.remove(listener);
    }

    /** Store to true once its lock is granted to us, to false once it is free. */
    public ObservableConcurrentHashMap<Integer, Boolean> getMediaLocks() {
        return mediaLocks;
    }

    public void aquireMediaLock(int store, int transferId) throws IOException {
        System.out.println("BMDClient - transfer " + transferId + " asks for the lock of store " + store);
        // Body: the store as a u16, then 1 to ask for the lock; transferId is only logged.
        sendCommand("LOCK", body4(store, 1));
    }

    public void unlockMediaLock(int store) throws IOException {
        // State 0 releases the lock; the switcher's LKST with state 0 then sets the store to false
        // in mediaLocks.
        sendCommand("LOCK", body4(store, 0));
    }

    /** Returns once asked: the switcher then asks for the chunks, and a listener gets the outcome. */
    public void sendDataToSwitcher(int store, int slot, int transferId, String name, byte[] data, byte[] md5) throws IOException {
        transferName = name;
        transferData = data;
        transferMd5 = md5;
        transferSent = 0;
        // 16-byte body: transfer id, store, a zero u16, slot, data length as u32, 0x0100, two zero
        // bytes. Example: transfer 7, store 0, slot 3 and 1920 x 1080 x 4 = 8,294,400 bytes; the
        // stub reads the slot at offset 6 and the length at offset 8.
        sendCommand("FTSD", ByteBuffer.allocate(16).putShort((short) transferId).putShort((short) store).putShort((short) 0)
                .putShort((short) slot).putInt(data.length).putShort((short) 0x0100).array());
    }

    @Override
    void handlePacket(DatagramPacket datagram, ByteBuffer p) throws Exception {
        lastReceived = System.currentTimeMillis();
        if ((flags(p) & SYN) == 0) {
            // The switcher's packets carry a session id of its own.
            sessionId = p.getShort(2) & 0xFFFF;
            super.handlePacket(datagram, p);
        } else if (p.get(12) == 2) {
            send(packet(ACK, sessionId, 0, 0, new byte[0]));
        } else {
            System.err.println("BMDClient - the switcher refused the session: " + p.get(12));
        }
    }

    @Override
    void handleCommand(String name, ByteBuffer body) throws Exception {
        if (serialOutput) {
            System.out.println("BMDClient < " + name);
        }
        // The store for the lock commands, the transfer id for the others.
        int id = body.limit() >= 2 ? body.getShort(0) & 0xFFFF : 0;
        switch (name) {
            case "InCm":
                // InCm ends the state dump; from here sendCommand stops refusing.
                connected = true;
                for (BMDListener l : listeners) {
                    l.connected(this);
                }
                break;
            case "LKOB":
                mediaLocks.put(id, true);
                break;
            case "LKST":
                // Byte 2 is the lock state: 0 marks the store free; any other value is only
                // logged, since the grant itself comes as LKOB.
                if (body.get(2) == 0) {
                    mediaLocks.put(id, false);
                } else {
                    System.out.println("BMDClient - store " + id + " is locked");
                }
                break;
            case "FTCD":
                // Chunk size and chunk count are u16 at offsets 6 and 8; the stub asks for 20
                // chunks of 1,396 bytes.
                sendChunks(id, body.getShort(6) & 0xFFFF, body.getShort(8) & 0xFFFF);
                break;
            case "FTDC":
                // The transfer fields are not cleared here or on FTDE; they stay until the next
                // sendDataToSwitcher.
                for (BMDListener l : listeners) {
                    l.transfertFinished(id, this);
                }
                break;
            case "FTDE":
                for (BMDListener l : listeners) {
                    l.transfertError(id, this);
                }
                break;
            default:
        }
    }

    /** Answers an FTCD: the description first time, then up to count chunks. */
    private void sendChunks(int transferId, int chunkSize, int count) throws IOException {
        if (transferSent == 0) {
            // 212 bytes: transfer id, the UTF-8 name cut or zero-padded to 64 bytes, zeros, then
            // the MD5 from offset 194.
            ByteBuffer description = ByteBuffer.allocate(212).putShort((short) transferId)
                    .put(Arrays.copyOf(transferName.getBytes(StandardCharsets.UTF_8), 64)).position(194).put(transferMd5);
            sendCommand("FTFD", description.array());
        }
        // A multiple of 8 that keeps the packet under 1,500 bytes.
        int n = Math.min(chunkSize - 4, 1472) / 8 * 8;
        // Stops after count chunks or at the end of the data, so the last chunk can be shorter:
        // 8,294,400 bytes in 1,392-byte chunks make 5,958 full chunks and one of 864, asked for in
        // 298 rounds of 20.
        for (int i = 0; i < count && transferSent < transferData.length; i++) {
            int length = Math.min(n, transferData.length - transferSent);
            sendCommand("FTDa", ByteBuffer.allocate(4 + length).putShort((short) transferId).putShort((short) length)
                    .put(transferData, transferSent, length).array());
            transferSent += length;
        }
    }

    /** Each second: lost after 5 s without a packet; resends; a keepalive. */
    private void tick() {
        try {
            long now = System.currentTimeMillis();
            // Reported once: clearing alive keeps later ticks from reporting the loss again.
            if (alive && now - lastReceived > 5000) {
                alive = connected = false;
                System.err.println("BMDClient - connection lost");
                for (BMDListener l : listeners) {
                    l.disconnected(this);
                }
            }
            for (Map.Entry<Integer, Sent> e : unacked.entrySet()) {
                // Each packet unacked for at least 1 s is resent, and resend stamps it with the
                // new time, so each packet goes out at most once a second.
                if (alive && now - e.getValue().time() >= 1000) {
                    resend(e.getKey(), e.getValue());
                }
            }
            if (connected) {
                // With no commands this sends an empty reliable packet as a keepalive; the
                // switcher's ack refreshes lastReceived.
                sendReliable();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendCommand(String name, byte[] body) throws IOException {
        // Locks and uploads asked for before InCm fail here instead of being queued.
        if (!connected) {
            throw new IOException("Not connected to the switcher");
        }
        if (serialOutput) {
            System.out.println("BMDClient > " + name);
        }
        sendReliable(command(name, body));
    }
}
