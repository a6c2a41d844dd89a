/*
 * A stand-in for a camera (a device, not part of the app). It speaks the PTP/IP subset that the
 * app's PtpIp transport and UsbCameraReceiver use on the generic-maker path, or with --usb the same
 * over USB framing, so the Wi-Fi and USB camera jobs can run end to end on this machine without a
 * real camera.
 *
 * Run (JDK 17, nothing else):  java stubs/PtpIpCamera.java <folder> [--usb] [--nikon] [port]
 * It listens on 127.0.0.1 only, port 15740 by default, and prints one line per command and event.
 *
 * --usb: the same camera on a USB cable instead (port 15741 by default), for the tests' loopback
 * shadow of UsbDeviceConnection. PTP's USB containers ([u32 length][u16 type: 1 command, 2 data,
 * 3 response, 4 event][u16 code][u32 transaction id][params or payload]) travel over loopback TCP,
 * one connection per pipe, named by its first byte: 'B' bulk (both ways), 'I' interrupt (events,
 * camera to host) and 'C' control (one request: its 8-byte setup packet, answered with an s32,
 * 0 for done or -1 for stalled; the PTP class DEVICE_RESET closes the session, CLEAR_FEATURE
 * ENDPOINT_HALT is done at once). Each USB transfer on a pipe is one frame: [u32 length][bytes].
 *
 * --nikon: the camera answers as a Nikon, in either mode: vendor extension id 10 and manufacturer
 * "Nikon" in DeviceInfo, and the live-view operations StartLiveView 0x9201, EndLiveView 0x9202,
 * GetLiveViewImage 0x9203 (a 64-byte header, then a numbered JPEG frame, about 20 a second;
 * 0xA00B while live view is off) and DeviceReady 0x90C8 (never busy).
 *
 * The folder is the memory card. Files in it at start are old shots: they get handles and are
 * listed, but not announced. A file put there later (taken once its size held still between two
 * polls ~300 ms apart), or one made by InitiateCapture, is a new shot: it gets a new handle and an
 * ObjectAdded event on the connected client's event channel. Names ending in .jpg/.jpeg are EXIF
 * JPEG, anything else has the undefined format (like a RAW file); hidden files are ignored.
 * One client at a time; after it disconnects the next one is accepted.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.imageio.ImageIO;

public class PtpIpCamera {
    // PTP/IP packet types
    static final int INIT_CMD_REQ = 1, INIT_CMD_ACK = 2, INIT_EVT_REQ = 3, INIT_EVT_ACK = 4, INIT_FAIL = 5,
        CMD_REQ = 6, CMD_RESP = 7, EVENT = 8, START_DATA = 9, DATA = 10, END_DATA = 12, PING = 13, PONG = 14;
    // PTP response and event codes
    static final int OK = 0x2001, GENERAL_ERROR = 0x2002, SESSION_NOT_OPEN = 0x2003, NOT_SUPPORTED = 0x2005,
        INVALID_STORAGE = 0x2008, INVALID_HANDLE = 0x2009, INVALID_PARAM = 0x201D;
    static final int OBJECT_ADDED = 0x4002, CAPTURE_COMPLETE = 0x400D, NIKON_NOT_LIVE_VIEW = 0xA00B;
    // USB container types
    static final int USB_COMMAND = 1, USB_DATA = 2, USB_RESPONSE = 3, USB_EVENT = 4;
    static final int STORAGE = 0x00010001, JPEG = 0x3801, UNDEFINED = 0x3000;
    static final String NAME = "PTP/IP Camera";
    static final int CHUNK = 256 * 1024; // data-in goes out in Data packets of this size, the last as EndData

    /** The operations of every camera; a Nikon adds NIKON_OPS. */
    static final Map<Integer, String> OPS = new TreeMap<>(Map.of(
        0x1001, "GetDeviceInfo", 0x1002, "OpenSession", 0x1003, "CloseSession", 0x1004, "GetStorageIDs",
        0x1007, "GetObjectHandles", 0x1008, "GetObjectInfo", 0x1009, "GetObject", 0x101B, "GetPartialObject",
        0x100E, "InitiateCapture"));
    static final Map<Integer, String> NIKON_OPS = Map.of(0x90C8, "DeviceReady", 0x9201, "StartLiveView",
        0x9202, "EndLiveView", 0x9203, "GetLiveViewImage");
    static final Map<Integer, String> RESPONSES = Map.of(OK, "OK", GENERAL_ERROR, "GeneralError",
        SESSION_NOT_OPEN, "SessionNotOpen", NOT_SUPPORTED, "OperationNotSupported", INVALID_STORAGE, "InvalidStorageID",
        INVALID_HANDLE, "InvalidObjectHandle", INVALID_PARAM, "InvalidParameter", NIKON_NOT_LIVE_VIEW, "NotLiveView");
    static final DateTimeFormatter PTP_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(ZoneId.systemDefault());
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    final File folder;
    final boolean usb, nikon;
    /** The operations answered; DeviceInfo lists exactly these. */
    final Map<Integer, String> ops = new TreeMap<>(OPS);
    final byte[] guid = new byte[16];
    /** The card: handle → file and file name → handle, both under lock. */
    final Object lock = new Object();
    final Map<Integer, File> objects = new TreeMap<>();
    final Map<String, Integer> byName = new HashMap<>();
    int nextHandle = 1, shots = 0, connNo = 0;
    /** Event channel of the connected client, null when none. */
    volatile OutputStream events;
    // The current session's command channel and state (one client at a time)
    OutputStream out;
    volatile boolean open, live;
    int frames;
    long frameAt;

    public static void main(String[] args) throws IOException {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        boolean usb = a.remove("--usb"), nikon = a.remove("--nikon");
        if (a.isEmpty()) { System.err.println("usage: java stubs/PtpIpCamera.java <folder> [--usb] [--nikon] [port]"); System.exit(2); }
        System.setProperty("java.awt.headless", "true");
        File folder = new File(a.get(0));
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot make the folder " + folder);
        new PtpIpCamera(folder, usb, nikon).run(a.size() > 1 ? Integer.parseInt(a.get(1)) : usb ? 15741 : 15740);
    }

    PtpIpCamera(File folder, boolean usb, boolean nikon) {
        this.folder = folder;
        this.usb = usb;
        this.nikon = nikon;
        if (nikon) ops.putAll(NIKON_OPS);
        UUID u = UUID.nameUUIDFromBytes("PtpIpCamera stand-in".getBytes()); // the same GUID on every run
        ByteBuffer.wrap(guid).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
    }

    void run(int port) throws IOException {
        for (File f : files()) add(f, false); // old shots: listed, not announced
        Thread poller = new Thread(this::pollFolder, "folder");
        poller.setDaemon(true);
        poller.start();
        try (ServerSocket server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"))) {
            log((nikon ? "Nikon " : "") + NAME + (usb ? " over USB" : "") + " on 127.0.0.1:" + port + ", card " + folder
                + " with " + objects.size() + " file(s)");
            while (true) {
                Socket cmd = server.accept();
                if (usb) { // each pipe on its own thread: the bulk one blocks while the host is connected
                    Thread pipe = new Thread(() -> usbPipe(cmd), "usb-pipe");
                    pipe.setDaemon(true);
                    pipe.start();
                    continue;
                }
                try { session(server, cmd); } catch (IOException | RuntimeException e) { log("Session ended: " + e); }
            }
        }
    }

    /** Both init handshakes, then commands until the client goes away. */
    void session(ServerSocket server, Socket cmd) throws IOException {
        Socket evt = null;
        try {
            cmd.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(cmd.getInputStream()));
            out = new BufferedOutputStream(cmd.getOutputStream());
            Packet req = read(in);
            if (req.type != INIT_CMD_REQ || req.data.length < 20) {
                refuse(out, "expected InitCommandRequest, got type " + req.type); return;
            }
            int conn = ++connNo;
            // The client takes the connection number, skips the GUID and reads the name from offset 20.
            send(out, INIT_CMD_ACK, new Buf().u32(conn).bytes(guid).utf16z(NAME).u32(0x00010000));

            // The event channel is a second connection to the same port.
            server.setSoTimeout(10_000);
            try { evt = server.accept(); } finally { server.setSoTimeout(0); }
            evt.setTcpNoDelay(true);
            DataInputStream ein = new DataInputStream(evt.getInputStream());
            OutputStream eout = new BufferedOutputStream(evt.getOutputStream());
            Packet ereq = read(ein);
            if (ereq.type != INIT_EVT_REQ || ereq.data.length < 4 || le(ereq.data).getInt() != conn) {
                refuse(eout, "expected InitEventRequest for connection " + conn); return;
            }
            send(eout, INIT_EVT_ACK, new Buf());
            log("Client \"" + utf16z(req.data, 16) + "\" connected (connection " + conn + ")");
            open = live = false;
            events = eout;
            // Answers pings on the event channel; when that channel closes, the session ends too.
            Thread reader = new Thread(() -> {
                try { while (true) if (read(ein).type == PING) send(eout, PONG, new Buf()); }
                catch (IOException e) { closeQuietly(cmd); }
            }, "events");
            reader.setDaemon(true);
            reader.start();

            while (true) {
                Packet p;
                try { p = read(in); } catch (IOException e) { log("Client disconnected"); return; }
                if (p.type == PING) { send(out, PONG, new Buf()); continue; }
                if (p.type != CMD_REQ) continue; // a stray packet: skip it
                ByteBuffer b = le(p.data);
                int phase = b.getInt(), code = b.getShort() & 0xFFFF, tid = b.getInt();
                int[] par = new int[b.remaining() / 4];
                for (int i = 0; i < par.length; i++) par[i] = b.getInt();
                if (phase == 2) discardDataOut(in); // data-out: the client sends StartData, then one EndData
                command(code, tid, par);
            }
        } finally {
            events = null;
            if (evt != null) closeQuietly(evt);
            closeQuietly(cmd);
        }
    }

    /** USB mode: one pipe, named by its first byte, until the host closes it. */
    void usbPipe(Socket s) {
        OutputStream o = null;
        try (s) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            o = new BufferedOutputStream(s.getOutputStream());
            int pipe = in.read();
            if (pipe == 'B') usbBulk(in, o);
            else if (pipe == 'I') { events = o; in.read(); } // the host only reads this pipe: wait for it to close
            else if (pipe == 'C') usbControl(in, o);
            else if (pipe >= 0) log("Refused a connection: no pipe named " + pipe);
        } catch (IOException e) {
            log("USB pipe ended: " + e);
        } finally {
            if (o != null && events == o) events = null;
        }
    }

    /** The bulk pipe: command containers in, data and response containers out. */
    void usbBulk(DataInputStream in, OutputStream o) throws IOException {
        out = o;
        open = live = false;
        log("Host connected over USB");
        while (true) {
            byte[] t;
            try { t = frame(in); } catch (EOFException e) { log("Host disconnected"); return; }
            ByteBuffer b = le(t);
            // A data-out container is dropped: no operation answered here takes one.
            if (t.length < 12 || b.getShort(4) != USB_COMMAND) continue;
            int code = b.getShort(6) & 0xFFFF, tid = b.getInt(8);
            int[] par = new int[(t.length - 12) / 4];
            for (int i = 0; i < par.length; i++) par[i] = b.getInt(12 + 4 * i);
            command(code, tid, par);
        }
    }

    /** A control request on the default pipe: the setup packet, answered with 0 (done) or -1 (stall). */
    void usbControl(DataInputStream in, OutputStream o) throws IOException {
        ByteBuffer setup = le(frame(in));
        int type = setup.get(0) & 0xFF, request = setup.get(1) & 0xFF, index = setup.getShort(4) & 0xFFFF;
        int rc = 0;
        if (type == 0x21 && request == 0x66) { open = live = false; log("Device reset: session closed"); }
        else if (type == 0x02 && request == 0x01 && setup.getShort(2) == 0) log(String.format("Clear halt of endpoint 0x%02X", index));
        else { rc = -1; log(String.format("Control request 0x%02X/0x%02X stalled", type, request)); }
        frame(o, new Buf().u32(rc));
    }

    void command(int code, int tid, int[] par) throws IOException {
        StringJoiner op = new StringJoiner(", ", ops.getOrDefault(code, String.format("Operation 0x%04X", code)) + "(", ")");
        for (int p : par) op.add(String.format("0x%X", p));
        boolean byHandle = code == 0x1008 || code == 0x1009 || code == 0x101B;
        File f = byHandle ? object(arg(par, 0)) : null;
        int rc = OK;
        String note = "";
        if (!ops.containsKey(code)) rc = NOT_SUPPORTED;
        else if (!open && code != 0x1001 && code != 0x1002) rc = SESSION_NOT_OPEN;
        else if (byHandle && f == null) rc = INVALID_HANDLE;
        else switch (code) {
            case 0x1001 -> sendData(code, tid, deviceInfo());
            case 0x1002 -> open = true; // already open is fine too
            case 0x1003 -> open = false;
            case 0x1004 -> sendData(code, tid, new Buf().u32(1).u32(STORAGE).toByteArray());
            case 0x1007 -> { // params: storage id (or all), format (0 = any), parent (ignored: the card is flat)
                int storage = arg(par, 0), format = arg(par, 1);
                if (storage != STORAGE && storage != -1) { rc = INVALID_STORAGE; break; }
                List<Integer> handles = new ArrayList<>();
                synchronized (lock) { objects.forEach((h, o) -> { if (format == 0 || format == format(o)) handles.add(h); }); }
                Buf b = new Buf().u32(handles.size());
                handles.forEach(b::u32);
                sendData(code, tid, b.toByteArray());
                note = handles.size() + " handle(s)";
            }
            case 0x1008 -> { sendData(code, tid, objectInfo(f)); note = f.getName() + ", " + f.length() + " bytes"; }
            case 0x1009, 0x101B -> { // GetPartialObject params: handle, offset, max bytes (unsigned)
                long offset = code == 0x101B ? arg(par, 1) & 0xFFFFFFFFL : 0;
                long max = code == 0x101B ? arg(par, 2) & 0xFFFFFFFFL : f.length();
                byte[] d = null;
                try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                    if (offset > r.length()) rc = INVALID_PARAM;
                    else { d = new byte[(int) Math.min(max, r.length() - offset)]; r.seek(offset); r.readFully(d); }
                } catch (IOException e) { rc = GENERAL_ERROR; note = e.toString(); }
                if (d != null) { sendData(code, tid, d); note = d.length + " bytes"; }
                if (d != null && code == 0x101B) { respond(op, tid, rc, note, d.length); return; } // param: bytes sent
            }
            case 0x100E -> { // the shot is announced after the response, as real cameras do
                File shot;
                try { shot = capture(); } catch (IOException e) { respond(op, tid, GENERAL_ERROR, e.toString()); return; }
                respond(op, tid, OK, shot.getName());
                add(shot, true);
                event("CaptureComplete(tid " + tid + ")", CAPTURE_COMPLETE, tid);
                return;
            }
            case 0x90C8 -> { } // DeviceReady: never busy
            case 0x9201 -> live = true;
            case 0x9202 -> live = false;
            case 0x9203 -> {
                if (!live) { rc = NIKON_NOT_LIVE_VIEW; break; }
                sendData(code, tid, liveFrame());
                if (frames % 100 != 1) { respond(null, tid, OK, ""); return; } // one line per 100 frames
                note = "frame " + frames;
            }
        }
        respond(op, tid, rc, note);
    }

    /** The response; logged unless [op] is null. */
    void respond(StringJoiner op, int tid, int rc, String note, int... params) throws IOException {
        if (usb) frame(out, container(USB_RESPONSE, rc, tid, params, new byte[0]));
        else {
            Buf b = new Buf().u16(rc).u32(tid);
            for (int p : params) b.u32(p);
            send(out, CMD_RESP, b);
        }
        if (op != null) log(op + " -> " + RESPONSES.getOrDefault(rc, String.format("0x%04X", rc)) + (note.isEmpty() ? "" : ", " + note));
    }

    /** Data-in phase: StartData with the total, then Data packets, the last one as EndData; over USB one data container. */
    void sendData(int code, int tid, byte[] d) throws IOException {
        if (usb) { frame(out, container(USB_DATA, code, tid, new int[0], d)); return; }
        send(out, START_DATA, new Buf().u32(tid).u64(d.length));
        int off = 0;
        do {
            int n = Math.min(CHUNK, d.length - off);
            Buf b = new Buf().u32(tid);
            b.write(d, off, n);
            off += n;
            send(out, off == d.length ? END_DATA : DATA, b);
        } while (off < d.length);
    }

    /** Reads and drops a data-out phase: StartData, any Data packets, then EndData. */
    static void discardDataOut(DataInputStream in) throws IOException {
        for (Packet p = read(in); p.type != END_DATA; p = read(in)) {
            if (p.type != START_DATA && p.type != DATA) throw new IOException("expected a data phase, got type " + p.type);
        }
    }

    byte[] deviceInfo() {
        return new Buf().u16(100).u32(nikon ? 10 : 0).u16(nikon ? 100 : 0).str("").u16(0) // PTP 1.00, vendor extension
            .u16s(ops.keySet().stream().mapToInt(Integer::intValue).toArray())
            .u16s(OBJECT_ADDED, CAPTURE_COMPLETE).u16s() // events; no device properties
            .u16s(JPEG).u16s(JPEG, UNDEFINED) // capture formats, image formats
            .str(nikon ? "Nikon" : "Stand-in").str(NAME).str("1.0").str("0001").toByteArray();
    }

    byte[] objectInfo(File f) {
        String date = PTP_DATE.format(Instant.ofEpochMilli(f.lastModified()));
        return new Buf().u32(STORAGE).u16(format(f)).u16(0).u32(Math.min(f.length(), 0xFFFFFFFFL))
            .u16(0).u32(0).u32(0).u32(0) // no thumbnail
            .u32(0).u32(0).u32(0).u32(0).u16(0).u32(0).u32(0) // image size, depth, parent, association, sequence
            .str(f.getName()).str(date).str(date).str("").toByteArray();
    }

    /** A new shot: a small solid-colour JPEG with its number, written into the folder. */
    File capture() throws IOException {
        File f;
        do f = new File(folder, String.format("CAP_%04d.JPG", ++shots)); while (f.exists());
        // Written under a hidden name, then renamed, so the folder poll never sees half a file.
        File tmp = new File(folder, "." + f.getName() + ".tmp");
        if (!ImageIO.write(picture("#" + shots, shots, 640, 480), "jpg", tmp)) throw new IOException("no JPEG writer");
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return f;
    }

    /** A live-view frame as a Nikon sends it: a 64-byte header (frame number, JPEG size), then the JPEG. */
    byte[] liveFrame() throws IOException {
        long wait = frameAt + 50 - System.currentTimeMillis(); // the sensor gives about 20 frames a second
        if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { throw new InterruptedIOException(); }
        frameAt = System.currentTimeMillis();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!ImageIO.write(picture("LV " + ++frames, frames, 320, 240), "jpg", jpeg)) throw new IOException("no JPEG writer");
        Buf b = new Buf().u32(frames).u32(jpeg.size());
        b.write(new byte[56], 0, 56);
        jpeg.writeTo(b);
        return b.toByteArray();
    }

    /** A solid colour picked by [n], with [label] on it. */
    static BufferedImage picture(String label, int n, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(n * 0.13f % 1f, 0.55f, 0.85f));
        g.fillRect(0, 0, w, h);
        try { // the label is a nicety: a JDK without fonts throws an Error here
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 3));
            g.drawString(label, w / 10, h * 5 / 8);
        } catch (Throwable ignored) { }
        g.dispose();
        return img;
    }

    /** Every ~300 ms: takes files whose size held still since the last poll, drops files that went away. */
    void pollFolder() {
        Map<String, Long> sizes = new HashMap<>(); // files not taken yet: size at the last poll
        while (true) {
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            Set<String> present = new HashSet<>();
            for (File f : files()) {
                String name = f.getName();
                present.add(name);
                synchronized (lock) { if (byName.containsKey(name)) continue; }
                long size = f.length();
                Long before = sizes.put(name, size);
                if (before != null && before == size && size > 0) { sizes.remove(name); add(f, true); }
            }
            sizes.keySet().retainAll(present);
            synchronized (lock) {
                for (String gone : new ArrayList<>(byName.keySet())) if (!present.contains(gone)) {
                    log(String.format("Removed 0x%08X %s (gone from the folder)", byName.get(gone), gone));
                    objects.remove(byName.remove(gone));
                }
            }
        }
    }

    /** Gives a file a handle; a new shot is announced to the connected client. */
    void add(File f, boolean announce) {
        int h;
        synchronized (lock) {
            if (byName.containsKey(f.getName())) return;
            h = nextHandle++;
            objects.put(h, f);
            byName.put(f.getName(), h);
        }
        if (announce) event(String.format("ObjectAdded(0x%08X) %s", h, f.getName()), OBJECT_ADDED, 0, h);
    }

    /** An Event packet on the client's event channel: code, tid, params. */
    void event(String what, int code, int tid, int... params) {
        OutputStream o = events;
        if (o == null) { log(what + " (no client: listed for the next card read)"); return; }
        try {
            if (usb) frame(o, container(USB_EVENT, code, tid, params, new byte[0]));
            else {
                Buf b = new Buf().u16(code).u32(tid);
                for (int p : params) b.u32(p);
                send(o, EVENT, b);
            }
            log("Event " + what);
        }
        catch (IOException e) { log("Event " + what + " not sent: " + e.getMessage()); }
    }

    File object(int handle) {
        synchronized (lock) { File f = objects.get(handle); return f != null && f.isFile() ? f : null; }
    }

    List<File> files() {
        File[] all = folder.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        List<File> list = new ArrayList<>(Arrays.asList(all == null ? new File[0] : all));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    static int format(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? JPEG : UNDEFINED;
    }

    static int arg(int[] par, int i) { return i < par.length ? par[i] : 0; }

    /** InitFail with reason 1 (rejected); the connection is then dropped. */
    static void refuse(OutputStream o, String why) throws IOException {
        log("Refused a connection: " + why);
        send(o, INIT_FAIL, new Buf().u32(1));
    }

    // ---- PTP/IP framing: [u32 length incl. the 8-byte header][u32 type][payload], little-endian ----

    record Packet(int type, byte[] data) {}

    static Packet read(DataInputStream in) throws IOException {
        int length = Integer.reverseBytes(in.readInt()), type = Integer.reverseBytes(in.readInt());
        if (length < 8 || length > 64 << 20) throw new IOException("bad packet length " + length);
        byte[] d = new byte[length - 8];
        in.readFully(d);
        return new Packet(type, d);
    }

    static void send(OutputStream o, int type, Buf payload) throws IOException {
        synchronized (o) { // the event channel is written from several threads
            o.write(new Buf().u32(payload.size() + 8).u32(type).toByteArray());
            payload.writeTo(o);
            o.flush();
        }
    }

    // ---- USB mode: a container [u32 length][u16 type][u16 code][u32 tid][params or payload] in a frame [u32 length][bytes] ----

    static Buf container(int type, int code, int tid, int[] params, byte[] payload) {
        Buf b = new Buf().u32(12 + 4 * params.length + payload.length).u16(type).u16(code).u32(tid);
        for (int p : params) b.u32(p);
        return b.bytes(payload);
    }

    static byte[] frame(DataInputStream in) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        if (length < 0 || length > 64 << 20) throw new IOException("bad frame length " + length);
        byte[] d = new byte[length];
        in.readFully(d);
        return d;
    }

    static void frame(OutputStream o, Buf b) throws IOException {
        synchronized (o) { // the interrupt pipe is written from several threads
            o.write(new Buf().u32(b.size()).toByteArray());
            b.writeTo(o);
            o.flush();
        }
    }

    static ByteBuffer le(byte[] d) { return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN); }

    static String utf16z(byte[] d, int from) {
        ByteBuffer b = le(d);
        StringBuilder sb = new StringBuilder();
        for (int o = from; o + 1 < d.length && b.getChar(o) != 0; o += 2) sb.append(b.getChar(o));
        return sb.toString();
    }

    static void closeQuietly(Closeable c) { try { c.close(); } catch (IOException ignored) { } }

    static void log(String s) { System.out.println(CLOCK.format(Instant.now()) + "  " + s); }

    /** Little-endian builder for payloads and PTP datasets. */
    static final class Buf extends ByteArrayOutputStream {
        Buf u16(int v) { write(v); write(v >>> 8); return this; }
        Buf u32(long v) { u16((int) v); return u16((int) (v >>> 16)); }
        Buf u64(long v) { u32(v); return u32(v >>> 32); }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
        Buf u16s(int... a) { u32(a.length); for (int v : a) u16(v); return this; }
        /** NUL-terminated UTF-16LE, as in the init packets. */
        Buf utf16z(String s) { for (char c : s.toCharArray()) u16(c); return u16(0); }
        /** PTP string: u8 length in UTF-16 chars including the NUL (0 when empty), then the chars. */
        Buf str(String s) {
            if (s.isEmpty()) { write(0); return this; }
            s = s.substring(0, Math.min(s.length(), 254));
            write(s.length() + 1);
            return utf16z(s);
        }
    }
}
