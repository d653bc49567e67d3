// Stand-in for the Bluetooth speaker device, used by the tests and the start commands (see the class comment).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Bluetooth speaker device (no real speaker or firmware is used). It is bonded and
 * A2DP-connected to the app under Robolectric, answers the app's RFCOMM frames from the state kept
 * in its fields, and decodes and encodes the bytes itself: CBW/CSW frames, data blocks with tags,
 * folder packages, the 0x92 check (CRC-16/XMODEM, as the native stand-in). Tests and the start
 * program call attach() before any activity starts, settle() to let frames and handlers run, and
 * drop() to cut the link (leave() ends its audio link too). Each RFCOMM connection is a Session
 * answering on its own thread.
 */
public class Speaker {

    public static final String NAME = "JL Speaker";
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    /** The speaker attached last; ShadowSpeakerDevice routes sockets to it. */
    static volatile Speaker current;

    /**
     * Mode names; the index is the mode number sent on the wire, in the app's numbering (0 wireless
     * music, 1 card music, 2 light, 3 radio, 4 line-in, 5 U-disk; MainFragment, MainActivity,
     * MainTaskActivity).
     */
    public final List<String> modes = new ArrayList<String>(
            Arrays.asList("bt_case", "music", "light", "radio", "linein", "udisk", "main"));
    /** Current mode (index into modes). */
    public int mode = 0;
    /** Playing (true) or paused; in radio, FM playing or paused. */
    public boolean playing;
    /** Volume, 0..maxVolume. */
    public int volume = 20;
    /** Highest volume. */
    public int maxVolume = 30;
    /** Battery in tenths of a volt, sent in byte 10 of every status block. */
    public int battery = 38;
    /** ID returned for command 0x80. */
    public String id = "JLSPEAKER";
    /** The card: a folder tree with numbered files. */
    public final Entry card;
    /** Whether a card is inserted; music mode without one reports "media not ready". */
    public boolean cardPresent = true;
    /** Storage devices present (0 SD1, 1 SD2, 2 USB) and the one in use. */
    public final List<Integer> storages = new ArrayList<Integer>(Collections.singletonList(0));
    public int storage = 0;
    /** Number of the file playing (-1 none), its name, position, length and start time in s. */
    public int playingFile = -1;
    public String playingName;
    public int currentTime;
    public int totalTime;
    public int startTime;
    /** Music play mode: 0 sequential, 1 device loop, 2 single, 3 random, 4 folder loop. */
    public int playMode = 0;
    /** FM frequency (MHz x 10), saved stations (frequencies, index = position + 1), station playing. */
    public int fmFrequency = 875;
    public final List<Integer> stations = new ArrayList<Integer>();
    public int stationIndex = 0;
    /** Frequencies a scan finds. */
    public final List<Integer> airwaves = new ArrayList<Integer>(Arrays.asList(881, 915, 1017, 1043));
    /** Six EQ presets of ten gains (-12..12) and the current one (one-hot, 0 = off). */
    public final List<byte[]> eqPresets = new ArrayList<byte[]>();
    public int eq = 1;
    /** Light: on/off, mode (1 white, 2 colour, 3 effect, 0xFF00 + n scene n + 1), values. */
    public boolean lightOn = true;
    public int lightMode = 2;
    public int white = 255;
    public int red = 255;
    public int green = 128;
    public int blue = 0;
    public int brightness = 80;
    public int effect = 1;
    public int flicker = 1;
    /** Firmware upgrade state (8 = upgrade wanted), reported with the mode list. */
    public int upgradeState = 0;
    /** Busy (e.g. reading the card), reported in status reports. */
    public boolean busy;
    /** Every frame the app sent, in order (CBWs and CSWs). */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The command of every CBW the app sent: the OP, or the two-byte code (0x562B "V+"...). */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
    /** The next CBW to the app goes out in this many pieces, each read on its own (0 = whole). */
    public int splitNext;

    private final List<Session> sessions = new ArrayList<Session>();
    private BluetoothA2dp a2dp;
    private boolean reportPending = true;
    private long clock;
    private final Random random = new Random();

    /** A folder (children != null) or a file on the card. */
    public static class Entry {
        public final String name;
        public final int cluster;
        /** Play number of a file; a folder's number is its cluster. */
        public final int number;
        public final int seconds;
        public final List<Entry> children;

        Entry(String name, int cluster, int number, int seconds, List<Entry> children) {
            this.name = name;
            this.cluster = cluster;
            this.number = number;
            this.seconds = seconds;
            this.children = children;
        }
    }

    private int nextCluster = 2;
    private int nextNumber = 1;

    private Entry folder(String name, Entry... children) {
        int cluster = nextCluster++;
        return new Entry(name, cluster, cluster, 0, new ArrayList<Entry>(Arrays.asList(children)));
    }

    private Entry file(String name, int seconds) {
        return new Entry(name, nextCluster++, nextNumber++, seconds, null);
    }

    public Speaker() {
        Entry pop = folder("Pop", file("Sunny Day.mp3", 200), file("Blue Sky.mp3", 180), file("Night Drive.mp3", 240));
        Entry rock = folder("Rock", file("Thunder.mp3", 210), folder("Live", file("Encore.mp3", 300)));
        card = new Entry("ROOT", 0, 0, 0, new ArrayList<Entry>(Arrays.asList(pop, rock, file("Morning.mp3", 150),
                file("Evening.mp3", 170), file("Rain.wav", 95), file("Ocean.mp3", 130), file("Forest.mp3", 160))));
        for (int p = 0; p < 6; p++) {
            byte[] gains = new byte[10];
            for (int i = 0; i < 10; i++) {
                gains[i] = (byte) (p == 0 ? 0 : ((i * p) % 13) - 6);
            }
            eqPresets.add(gains);
        }
    }

    /**
     * Makes the speaker the phone's bonded, A2DP-connected device (Bluetooth on) and routes RFCOMM
     * sockets to it. Call inside a Robolectric test before any activity starts.
     */
    public static Speaker attach() {
        Speaker old = current;
        if (old != null) {
            old.drop();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(Collections.singleton(device));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        Speaker speaker = new Speaker();
        speaker.a2dp = a2dp;
        current = speaker;
        return speaker;
    }

    /**
     * Lets ms of real time pass in 10 ms steps, running the main looper (its clock moves along).
     */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The speaker drops the connection: its socket closes and the app reads the end of the stream.
     */
    public void drop() {
        List<Session> open;
        synchronized (sessions) {
            open = new ArrayList<Session>(sessions);
        }
        for (Session session : open) {
            session.end();
        }
    }

    /** The speaker goes away: its audio (A2DP) link ends, then its control link drops. */
    public void leave() {
        shadowOf(a2dp).removeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        drop();
    }

    /**
     * Reports the whole state (its mode, then the status) at the next 0x90 inquiry, as after a
     * change on the speaker itself.
     */
    public synchronized void changed() {
        reportPending = true;
    }

    Session open(PipedInputStream fromApp, OutputStream toApp, InputStream appIn) {
        Session session = new Session(fromApp, toApp, appIn);
        synchronized (sessions) {
            sessions.add(session);
        }
        session.start();
        return session;
    }

    /** One RFCOMM connection: reads the app's frames and answers them, one at a time. */
    final class Session extends Thread {
        private final PipedInputStream fromApp;
        private final OutputStream toApp;
        private final InputStream appIn;
        private volatile boolean open = true;

        Session(PipedInputStream fromApp, OutputStream toApp, InputStream appIn) {
            super("SpeakerSession");
            setDaemon(true);
            this.fromApp = fromApp;
            this.toApp = toApp;
            this.appIn = appIn;
        }

        /**
         * Answers frames in order. Reading goes on in a thread of its own, so the app's writes never
         * wait on the speaker's.
         */
        @Override
        public void run() {
            final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
            Thread reader = new Thread("SpeakerRead") {
                @Override
                public void run() {
                    ByteArrayOutputStream pending = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    try {
                        while (open) {
                            int n = fromApp.available();
                            if (n == 0) {
                                Thread.sleep(2);
                                continue;
                            }
                            n = fromApp.read(buf, 0, Math.min(n, buf.length));
                            pending.write(buf, 0, n);
                            byte[] frame;
                            while ((frame = takeFrame(pending)) != null) {
                                frames.add(frame);
                            }
                        }
                    } catch (IOException e) {
                        end();
                    } catch (InterruptedException e) {
                        end();
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
            try {
                while (open) {
                    byte[] frame = frames.poll(10, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        handle(this, frame);
                    }
                }
            } catch (IOException e) {
                // the app's side closed
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            end();
        }

        /** Writes one frame once the app has read everything before it, so it arrives in its own read. */
        void send(byte[] frame) throws IOException {
            int pieces = 1;
            if (sig(frame, 0, "JLBT")) {
                pieces = Math.max(1, Math.min(splitNext, frame.length));
                splitNext = 0;
            }
            int at = 0;
            for (int i = 0; i < pieces; i++) {
                int next = i == pieces - 1 ? frame.length : at + frame.length / pieces;
                long deadline = System.currentTimeMillis() + 2000;
                while (open && appIn.available() > 0 && System.currentTimeMillis() < deadline) {
                    sleepQuietly();
                }
                if (!open) {
                    throw new IOException("closed");
                }
                toApp.write(frame, at, next - at);
                toApp.flush();
                at = next;
            }
        }

        void end() {
            open = false;
            synchronized (sessions) {
                sessions.remove(this);
            }
            try {
                toApp.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void sleepQuietly() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Cuts one whole CBW or CSW off the front of pending, skipping bytes that start neither. */
    private static byte[] takeFrame(ByteArrayOutputStream pending) {
        byte[] b = pending.toByteArray();
        int start = 0;
        while (start + 4 <= b.length && !sig(b, start, "JLBT") && !sig(b, start, "BTST")) {
            start++;
        }
        int length;
        if (start + 4 > b.length) {
            length = -1;
        } else if (sig(b, start, "BTST")) {
            length = 13;
        } else {
            length = start + 12 <= b.length ? 31 + le(b, start + 8, 4) : -1;
        }
        if (length < 0 || start + length > b.length) {
            pending.reset();
            pending.write(b, start, b.length - start);
            return null;
        }
        pending.reset();
        pending.write(b, start + length, b.length - start - length);
        return Arrays.copyOfRange(b, start, start + length);
    }

    private static boolean sig(byte[] b, int at, String s) {
        return new String(b, at, 4, StandardCharsets.US_ASCII).equals(s);
    }

    static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }

    static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    /** CRC-16/XMODEM (polynomial 0x1021, initial 0), as the native library stand-in computes. */
    static int crc16(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    // ------------------------------------------------------------------ answering frames

    private synchronized void handle(Session s, byte[] frame) throws IOException {
        received.add(frame);
        if (sig(frame, 0, "BTST")) {
            return; // the app's acknowledgement
        }
        int tag = le(frame, 4, 4);
        int cbLength = frame[14] & 0xff;
        int op = frame[15] & 0xff;
        int code = op;
        int paramAt = 16;
        if (cbLength >= 2 && ((op == 'V' && (frame[16] == '+' || frame[16] == '-')) || (op == 'F' && frame[16] == 'M'))) {
            code = op << 8 | (frame[16] & 0xff);
            paramAt = 17;
        }
        commands.add(code);
        byte[] p = Arrays.copyOfRange(frame, paramAt, 15 + Math.max(cbLength, paramAt - 15));
        byte[] block = frame.length > 31 ? Arrays.copyOfRange(frame, 31, frame.length) : null;
        if (op == 1 && block != null
                && (block.length < 6 || crc16(block, 6, Math.min(block.length, 6 + le(block, 4, 2))) != le(block, 2, 2))) {
            s.send(csw(tag, 1, 0, 0));
            return;
        }
        tick();
        switch (code) {
            case 0x80:
                s.send(csw(tag, 0, 0, 0));
                byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
                byte[] data = new byte[idBytes.length + 1];
                data[0] = (byte) data.length;
                System.arraycopy(idBytes, 0, data, 1, idBytes.length);
                s.send(cbw(0x80, new byte[0], data));
                s.send(cbw(0x92, checkBytes(), null));
                return;
            case 0x85:
                s.send(csw(tag, 0, 0, 0));
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (int i = 0; i < modes.size(); i++) {
                    byte[] name = modes.get(i).getBytes(StandardCharsets.US_ASCII);
                    list.write(i);
                    list.write(name.length);
                    list.write(name, 0, name.length);
                }
                s.send(cbw(0x85, new byte[0], block(tlv("MLST", list.toByteArray()),
                        upgradeState != 0 ? tlv("UPDT", u8(upgradeState)) : new byte[0])));
                s.send(cbw(0x89, new byte[]{(byte) (lightOn ? 1 : 0)}, null));
                // then the mode it is in, as after a change of mode
                s.send(cbw(0x84, new byte[]{(byte) mode}, null));
                return;
            case 0x90:
                s.send(csw(tag, 0, reportPending ? 1 : 0, 0));
                if (reportPending) {
                    reportPending = false;
                    s.send(cbw(0x84, new byte[]{(byte) mode}, null));
                    s.send(report(statusTag(), modeValues()));
                }
                return;
            case 0x84:
                if (p.length < 1 || (p[0] & 0xff) >= modes.size()) {
                    s.send(csw(tag, 1, 0, 0));
                    return;
                }
                s.send(csw(tag, 0, 0, 0));
                enterMode(s, p[0] & 0xff);
                return;
            case 0x83:
                setVolume(s, tag, arg(p, 0));
                return;
            case 0x81:
                setVolume(s, tag, volume + Math.max(1, arg(p, 0)));
                return;
            case 0x82:
                setVolume(s, tag, volume - Math.max(1, arg(p, 0)));
                return;
            case 0x562B:
                setVolume(s, tag, p.length > 0 ? arg(p, 0) : volume + 1);
                return;
            case 0x562D:
                setVolume(s, tag, p.length > 0 ? arg(p, 0) : volume - 1);
                return;
            case 0x88:
                equalizer(s, tag, p);
                return;
            case 0x464D:
                s.send(csw(tag, 0, 0, 0));
                s.send(report(tlv("MODE", u8(mode)), tlv("STAT", u8(status())), tlv("SEND", u8(1))));
                return;
            case 0:
            case 2:
                transport(s, tag, code == 0 ? -1 : 0);
                return;
            case 1:
                if (cbLength < 3) {
                    transport(s, tag, 1);
                } else {
                    modeCommand(s, tag, frame[16] & 0xff, frame[17] & 0xff, Arrays.copyOfRange(p, 2, p.length), block);
                }
                return;
            case 7:
                s.send(csw(tag, 0, 0, 0));
                s.send(report(lightValues()));
                return;
            case 0x86:
                fileCommand(s, tag, frame);
                return;
            case 0x8B:
                // Firmware upgrade: done (status 0) when one is wanted, refused otherwise.
                s.send(csw(tag, upgradeState == 8 ? 0 : 1, 0, 0));
                upgradeState = 0;
                return;
            default:
                s.send(csw(tag, 1, 0, 0));
        }
    }

    private static int arg(byte[] p, int i) {
        return p.length > i ? p[i] & 0xff : 0;
    }

    /** Eight check bytes for OP 0x92: b0..b3 at random, then CRC16(b0,b1) and CRC16(b2,b3) LE, inverted. */
    private byte[] checkBytes() {
        byte[] b = new byte[8];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) random.nextInt(256);
        }
        System.arraycopy(le(crc16(b, 0, 2), 2), 0, b, 4, 2);
        System.arraycopy(le(crc16(b, 2, 4), 2), 0, b, 6, 2);
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) ~b[i];
        }
        return b;
    }

    /** Status code: 0 playing, 1 paused, 5 FM scanning, 8/9 FM playing/paused. */
    private int status() {
        if ("radio".equals(modes.get(mode))) {
            return playing ? 8 : 9;
        }
        return playing ? 0 : 1;
    }

    /** Moves the play position on by the real time passed while playing. */
    private void tick() {
        long now = System.currentTimeMillis();
        if (playing && playingFile >= 0 && clock > 0) {
            currentTime = Math.min(totalTime, currentTime + (int) ((now - clock) / 1000));
            now -= (now - clock) % 1000;
        }
        clock = now;
    }

    private void enterMode(Session s, int newMode) throws IOException {
        mode = newMode;
        String name = modes.get(mode);
        playing = "music".equals(name) ? playingFile >= 0 : !"main".equals(name) && !"light".equals(name);
        if ("music".equals(name) && playingFile < 0 && cardPresent) {
            startFile(files().get(0), false);
        }
        s.send(cbw(0x84, new byte[]{(byte) mode}, null));
        s.send(report(statusTag(), modeValues()));
    }

    /** Mode, status and volume, then the values of the current mode. */
    private byte[][] modeValues() {
        List<byte[]> t = new ArrayList<byte[]>();
        t.add(tlv("MODE", u8(mode)));
        t.add(tlv("VOLU", u8(volume)));
        t.add(tlv("VMAX", u8(maxVolume)));
        if (busy) {
            t.add(tlv("BUSY", u8(1)));
        }
        String name = modes.get(mode);
        if ("music".equals(name)) {
            if (!cardPresent) {
                t.add(tlv("MNRD", u8(1)));
            } else {
                t.addAll(Arrays.asList(musicValues()));
            }
        } else if ("radio".equals(name)) {
            t.addAll(Arrays.asList(radioValues()));
        } else if ("light".equals(name)) {
            t.addAll(Arrays.asList(lightValues()));
        }
        return t.toArray(new byte[0][]);
    }

    private byte[][] musicValues() {
        return new byte[][]{tlv("NAME", playingName == null ? new byte[0] : playingName.getBytes(StandardCharsets.UTF_8)),
                tlv("FNUM", le(playingFile, 4)), tlv("CURT", le(currentTime, 4)), tlv("TOTT", le(totalTime, 4)),
                tlv("STRT", le(startTime, 4)), tlv("PMOD", u8(1 << playMode)), tlv("PDEV", u8(storage))};
    }

    private byte[][] radioValues() {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (int i = 0; i < stations.size(); i++) {
            list.write(i + 1);
            list.write(le(stations.get(i), 2), 0, 2);
        }
        return new byte[][]{tlv("FREQ", le(fmFrequency, 2)), tlv("SIDX", u8(stationIndex)),
                tlv("SNUM", u8(stations.size())), tlv("SLST", list.toByteArray())};
    }

    private byte[][] lightValues() {
        List<byte[]> t = new ArrayList<byte[]>();
        t.add(tlv("LMOD", le(lightOn ? lightMode : 0, 2)));
        if (lightMode == 1) {
            t.add(tlv("LWHI", u8(white)));
        } else if (lightMode == 2) {
            t.add(tlv("LRED", u8(red)));
            t.add(tlv("LGRR", u8(green)));
            t.add(tlv("LBLU", u8(blue)));
        } else if (lightMode == 3) {
            t.add(tlv("LEFF", u8(effect)));
        }
        t.add(tlv("LBRI", u8(brightness)));
        t.add(tlv("LFLK", u8(flicker)));
        return t.toArray(new byte[0][]);
    }

    private void setVolume(Session s, int tag, int v) throws IOException {
        volume = Math.max(0, Math.min(maxVolume, v));
        s.send(csw(tag, 0, 0, 0));
        s.send(report(tlv("VOLU", u8(volume)), tlv("VMAX", u8(maxVolume))));
    }

    private void equalizer(Session s, int tag, byte[] p) throws IOException {
        int sub = arg(p, 0);
        int preset = Integer.numberOfTrailingZeros(arg(p, 1));
        if (sub == 0) {
            eq = arg(p, 1);
        } else if ((sub == 1 || sub == 3) && preset < eqPresets.size()) {
            for (int i = 0; i < 10; i++) {
                eqPresets.get(preset)[i] = sub == 1 ? (byte) arg(p, 2 + i) : 0;
            }
        } else if (sub != 2) {
            s.send(csw(tag, 1, 0, 0));
            return;
        }
        s.send(csw(tag, 0, 0, 0));
        s.send(report(tlv("EQVL", eqValues()), tlv("EQCU", u8(eq))));
    }

    private byte[] eqValues() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] gains : eqPresets) {
            out.write(gains, 0, gains.length);
        }
        return out.toByteArray();
    }

    /** Play-bar commands 0 (-1 previous), 1 (+1 next) and 2 (0 play/pause) on the current mode. */
    private void transport(Session s, int tag, int step) throws IOException {
        s.send(csw(tag, 0, 0, 0));
        String name = modes.get(mode);
        if (step == 0) {
            playing = !playing;
        } else if ("music".equals(name) && cardPresent) {
            skip(step);
        } else if ("radio".equals(name) && !stations.isEmpty()) {
            tuneStation((stationIndex - 1 + step + stations.size()) % stations.size() + 1);
        }
        s.send(report(statusTag(), modeValues()));
        if ("music".equals(name) && step != 0 && cardPresent) {
            sendId3(s);
        }
    }

    private byte[] statusTag() {
        return tlv("STAT", u8(status()));
    }

    private void modeCommand(Session s, int tag, int modeNum, int cmd, byte[] p, byte[] block) throws IOException {
        String name = modes.get(mode);
        int a = arg(p, 0);
        if (cmd == 1) {
            s.send(csw(tag, 0, 0, 0));
            if (block == null) {
                s.send(report(lightValues()));
            } else {
                s.send(report(requested(block)));
            }
            return;
        }
        if (cmd == 2 && block != null) {
            setLight(s, tag, block);
            return;
        }
        if (cmd == 2 && modeNum == 1) {
            s.send(csw(tag, 0, 0, 0));
            skip(a == 0 ? -1 : 1);
            playing = true;
            s.send(report(statusTag(), modeValues()));
            sendId3(s);
            return;
        }
        if (cmd == 2 && modeNum == 0) {
            playing = a == 3;
        } else if (cmd == 2 && "radio".equals(name)) {
            if (a == 0) {
                scan(s, tag);
                return;
            }
            List<Integer> found = new ArrayList<Integer>(airwaves);
            Collections.sort(found);
            if (a == 2) {
                Collections.reverse(found);
            }
            for (int f : found) {
                if (a == 1 ? f > fmFrequency : f < fmFrequency) {
                    fmFrequency = f;
                    break;
                }
            }
            playing = true;
        } else if (cmd == 2) {
            if (a <= 1) {
                playing = a == 0;
            }
        } else if (cmd == 3 && modeNum == 1) {
            if (a <= 1) {
                playing = a == 0;
            } else {
                currentTime = Math.max(0, Math.min(totalTime, currentTime + (a == 2 ? 10 : -10)));
            }
        } else if (cmd == 3) {
            if (!radio(a, le(p.length >= 3 ? p : new byte[3], 1, 2))) {
                s.send(csw(tag, 1, 0, 0));
                return;
            }
        } else if (cmd == 6) {
            if (storages.size() < 2) {
                s.send(csw(tag, 1, 0, 0x20));
                return;
            }
            storage = storages.get((storages.indexOf(storage) + 1) % storages.size());
        } else if (cmd == 7) {
            playMode = Integer.numberOfTrailingZeros(a);
        } else {
            s.send(csw(tag, 1, 0, 0));
            return;
        }
        s.send(csw(tag, 0, 0, 0));
        s.send(report(statusTag(), modeValues()));
    }

    /** Radio command a with value v; false when it does not apply. */
    private boolean radio(int a, int v) {
        if (a <= 1 || a == 6) {
            if (stations.isEmpty() || (a == 6 && (v < 1 || v > stations.size()))) {
                return false;
            }
            tuneStation(a == 6 ? v : (stationIndex - 1 + (a == 0 ? -1 : 1) + stations.size()) % stations.size() + 1);
        } else if (a == 2 || a == 3) {
            fmFrequency = Math.max(875, Math.min(1080, fmFrequency + (a == 2 ? -1 : 1)));
            stationIndex = stations.indexOf(fmFrequency) + 1;
        } else if (a == 4 || a == 7) {
            if (v < 875 || v > 1080) {
                return false;
            }
            fmFrequency = v;
            if (a == 4 && !stations.contains(v)) {
                stations.add(v);
            }
            stationIndex = stations.indexOf(v) + 1;
        } else if (a == 5) {
            if (v < 1 || v > stations.size()) {
                return false;
            }
            stations.remove(v - 1);
            stationIndex = stations.indexOf(fmFrequency) + 1;
        } else if (a == 8 || a == 9) {
            playing = a == 8;
        } else {
            return false;
        }
        return true;
    }

    private void tuneStation(int index) {
        stationIndex = index;
        fmFrequency = stations.get(index - 1);
        playing = true;
    }

    /** Full scan: one report per station found (status 5), then the list and "search ended". */
    private void scan(Session s, int tag) throws IOException {
        s.send(csw(tag, 0, 0, 0));
        List<Integer> found = new ArrayList<Integer>(airwaves);
        Collections.sort(found);
        stations.clear();
        for (int f : found) {
            stations.add(f);
            s.send(report(tlv("MODE", u8(mode)), tlv("STAT", u8(5)), tlv("FREQ", le(f, 2)),
                    tlv("SIDX", u8(stations.size()))));
        }
        playing = true;
        if (!stations.isEmpty()) {
            tuneStation(1);
        }
        s.send(report(statusTag(), tlv("SEND", u8(1)), modeValues()));
    }

    /** Answers a JLID request block with the tags it names. */
    private byte[][] requested(byte[] block) {
        List<byte[]> t = new ArrayList<byte[]>();
        int end = Math.min(block.length, 6 + le(block, 4, 2));
        for (int pos = 6; pos + 8 <= end; ) {
            String tag = new String(block, pos, 4, StandardCharsets.US_ASCII);
            int len = le(block, pos + 4, 4);
            if ("JLID".equals(tag)) {
                for (int i = pos + 8; i + 4 <= Math.min(end, pos + 8 + len); i += 4) {
                    String want = new String(block, i, 4, StandardCharsets.US_ASCII);
                    if ("CURT".equals(want)) {
                        t.add(tlv("CURT", le(currentTime, 4)));
                    } else if ("TOTT".equals(want)) {
                        t.add(tlv("TOTT", le(totalTime, 4)));
                    } else if ("EQVL".equals(want)) {
                        t.add(tlv("EQVL", eqValues()));
                    } else if ("EQCU".equals(want)) {
                        t.add(tlv("EQCU", u8(eq)));
                    }
                }
            }
            pos += 8 + len;
        }
        return t.toArray(new byte[0][]);
    }

    /**
     * LMOD m with the mode's values switches the light on in mode m. LMOD alone, or LMOD 0 with
     * LWHI, is the master switch: off for 0 (LWHI 0), else on in the kept mode. A frame with LBRI
     * only sets the brightness; its LMOD names the mode it is for.
     */
    private void setLight(Session s, int tag, byte[] block) throws IOException {
        boolean wasOn = lightOn;
        int end = Math.min(block.length, 6 + le(block, 4, 2));
        int m = -1;
        int w = 0;
        int others = 0;
        boolean bri = false;
        for (int pos = 6; pos + 8 <= end; ) {
            String t = new String(block, pos, 4, StandardCharsets.US_ASCII);
            int len = le(block, pos + 4, 4);
            int v = pos + 8 < end ? block[pos + 8] & 0xff : 0;
            if ("LMOD".equals(t)) {
                m = le(block, pos + 8, 2);
            } else if ("LEFF".equals(t)) {
                effect = v & 0x3f;
                flicker = 4 - (v >> 6);
            } else if ("LBRI".equals(t)) {
                brightness = v;
                bri = true;
            } else if ("LWHI".equals(t)) {
                white = v;
                w = v;
            } else if ("LRED".equals(t)) {
                red = v;
            } else if ("LGRR".equals(t)) {
                green = v;
            } else if ("LBLU".equals(t)) {
                blue = v;
            } else if ("LSCE".equals(t)) {
                lightOn = true;
                lightMode = 0xFF00 + v;
            }
            others += "LMOD".equals(t) ? 0 : 1;
            pos += 8 + len;
        }
        if (m == 0 && !bri || m > 0 && others == 0) {
            lightOn = m != 0 || w != 0;
        } else if (m > 0 && !bri) {
            lightOn = true;
            lightMode = m;
        }
        s.send(csw(tag, 0, 0, 0));
        if (wasOn != lightOn) {
            s.send(cbw(0x89, new byte[]{(byte) (lightOn ? 1 : 0)}, null));
        }
        s.send(report(lightValues()));
    }

    // ------------------------------------------------------------------ the card

    private List<Entry> files() {
        List<Entry> all = new ArrayList<Entry>();
        collect(card, all);
        return all;
    }

    private static void collect(Entry folder, List<Entry> all) {
        for (Entry e : folder.children) {
            if (e.children == null) {
                all.add(e);
            } else {
                collect(e, all);
            }
        }
    }

    private void startFile(Entry file, boolean play) {
        playingFile = file.number;
        playingName = file.name;
        totalTime = file.seconds;
        currentTime = 0;
        startTime = 0;
        playing = play;
    }

    private void skip(int step) {
        List<Entry> all = files();
        int at = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).number == playingFile) {
                at = i;
            }
        }
        startFile(all.get((at + step + all.size()) % all.size()), true);
    }

    /** Sends the ID3 report and one ID3 package (title from the file name). */
    private void sendId3(Session s) throws IOException {
        s.send(report(tlv("NAME", playingName.getBytes(StandardCharsets.UTF_8)), tlv("FNUM", le(playingFile, 4)),
                tlv("ID3N", u8(1))));
        String title = playingName.contains(".") ? playingName.substring(0, playingName.lastIndexOf('.')) : playingName;
        s.send(block(tlv("TIT2", title.getBytes(StandardCharsets.UTF_8))));
    }

    /** OP 0x86: list a folder (path = clusters from the root) or play a file (path = its number). */
    private void fileCommand(Session s, int tag, byte[] frame) throws IOException {
        byte[] path = Arrays.copyOfRange(frame, 31, frame.length);
        if (!cardPresent || path.length < 4) {
            s.send(csw(tag, 1, 0, 0));
            return;
        }
        if (frame[16] == 0) {
            int number = le(path, 0, 4);
            for (Entry file : files()) {
                if (file.number == number) {
                    s.send(csw(tag, 0, 0, 0));
                    if (!"music".equals(modes.get(mode))) {
                        mode = modes.indexOf("music");
                        s.send(cbw(0x84, new byte[]{(byte) mode}, null));
                    }
                    startFile(file, true);
                    s.send(report(statusTag(), modeValues()));
                    sendId3(s);
                    return;
                }
            }
            s.send(csw(tag, 1, 0, 0));
            return;
        }
        Entry folder = le(path, 0, 4) == card.cluster ? card : null;
        for (int i = 4; folder != null && i + 4 <= path.length; i += 4) {
            int cluster = le(path, i, 4);
            Entry next = null;
            for (Entry e : folder.children) {
                if (e.children != null && e.cluster == cluster) {
                    next = e;
                }
            }
            folder = next;
        }
        if (folder == null) {
            s.send(csw(tag, 1, 0, 0));
            return;
        }
        s.send(csw(tag, 0, 0, 0));
        int crc = le(frame, 17, 2);
        int first = Math.max(1, le(frame, 19, 4));
        int count = le(frame, 25, 4);
        boolean flush = frame[30] != 0;
        List<Entry> entries = new ArrayList<Entry>();
        entries.add(folder);
        entries.addAll(folder.children.subList(Math.min(first - 1, folder.children.size()),
                Math.min(first - 1 + count, folder.children.size())));
        List<byte[]> bodies = new ArrayList<byte[]>();
        for (int i = 0; i < entries.size(); i += 4) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Entry e : entries.subList(i, Math.min(i + 4, entries.size()))) {
                byte[] name = e.name.getBytes(StandardCharsets.UTF_16LE);
                body.write(le(e.cluster, 4), 0, 4);
                body.write(le(e.number, 4), 0, 4);
                body.write(e.children != null ? 1 : 0);
                body.write(name.length);
                body.write(name, 0, name.length);
            }
            bodies.add(body.toByteArray());
        }
        int listingCrc = crc16(bodies.get(0), 0, bodies.get(0).length);
        if (crc != 0 && crc == listingCrc && !flush) {
            byte[] unchanged = packageOf(-1, le(folder.cluster, 4));
            System.arraycopy(le(listingCrc, 2), 0, unchanged, 2, 2);
            s.send(unchanged);
            return;
        }
        for (int i = 0; i < bodies.size(); i++) {
            s.send(packageOf(i == bodies.size() - 1 ? -1 : i + 1, bodies.get(i)));
        }
    }

    // ------------------------------------------------------------------ encoding

    static byte[] u8(int v) {
        return new byte[]{(byte) v};
    }

    static byte[] tlv(String tag, byte[] value) {
        byte[] t = new byte[8 + value.length];
        System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, t, 0, 4);
        System.arraycopy(le(value.length, 4), 0, t, 4, 4);
        System.arraycopy(value, 0, t, 8, value.length);
        return t;
    }

    /** A data block: flag, CRC16 of the body, body length, body. */
    static byte[] packageOf(int flag, byte[] body) {
        byte[] b = new byte[6 + body.length];
        System.arraycopy(le(flag, 2), 0, b, 0, 2);
        System.arraycopy(le(crc16(body, 0, body.length), 2), 0, b, 2, 2);
        System.arraycopy(le(body.length, 2), 0, b, 4, 2);
        System.arraycopy(body, 0, b, 6, body.length);
        return b;
    }

    /** A single (last) data block of the given tags; arrays of tags are flattened. */
    static byte[] block(Object... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[][] list = part instanceof byte[][] ? (byte[][]) part : new byte[][]{(byte[]) part};
            for (byte[] t : list) {
                body.write(t, 0, t.length);
            }
        }
        return packageOf(-1, body.toByteArray());
    }

    private int nextTag = 0x5000;

    byte[] cbw(int op, byte[] cbRest, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] b = new byte[31 + dataLength];
        System.arraycopy("JLBT".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        System.arraycopy(le(nextTag++, 4), 0, b, 4, 4);
        System.arraycopy(le(dataLength, 4), 0, b, 8, 4);
        b[14] = (byte) (1 + cbRest.length);
        b[15] = (byte) op;
        System.arraycopy(cbRest, 0, b, 16, cbRest.length);
        if (data != null) {
            System.arraycopy(data, 0, b, 31, dataLength);
        }
        return b;
    }

    /** A status report (OP 0x90) of the given tags. */
    byte[] report(Object... tags) {
        return cbw(0x90, new byte[]{0, 0}, block(tags));
    }

    /** A status block echoing tag: residue = pending flag, battery in byte 10, error in byte 11. */
    byte[] csw(int tag, int status, int pendingFlag, int error) {
        byte[] b = new byte[13];
        System.arraycopy("BTST".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        System.arraycopy(le(tag, 4), 0, b, 4, 4);
        System.arraycopy(le(pendingFlag, 2), 0, b, 8, 2);
        b[10] = (byte) battery;
        b[11] = (byte) error;
        b[12] = (byte) status;
        return b;
    }
}
