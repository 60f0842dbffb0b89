/*
 * Stand-in for the JT808 vehicle terminal (a device that can't be had here). It listens on
 * 127.0.0.1:PORT and speaks the module's framing: 0x7E, id (2), properties (2, body length),
 * serial (2), body, XOR checksum, 0x7E, with 0x7E and 0x7D escaped as 7D 02 and 7D 01; it writes
 * one message at a time and prints every message that it gets. It answers:
 *   0x0002 heartbeat      0x8001 (its serial, id 0x0002, result 0)
 *   0x9205 history query  0x1205 with two recordings within the asked span, one the size of VIDEO
 *   0x9101 live video     0x8001, then connects to the given ip:port and sends a few media frames
 *   0x9201 playback       0x8001, then connects to serverIP:port and sends all of VIDEO as frames
 *   0x8F07 config import  0x8001 for each chunk; the joined file becomes the config it holds
 *   0x8F08 config read    0x0F08 in one package, laid out as 0x8F07's: package count 1, length,
 *                         package number 1, length, 0x0B, "UserCfg.ini", the config it holds (GBK)
 *   anything else         0x8001 result 0
 * Media frames: "01cd", stream type, channel, data type, 8-byte time, 4 bytes, 4-byte length, data.
 * Run: java stubs/Terminal.java PORT [VIDEO.h264]   (no VIDEO: frames of counting bytes)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

public class Terminal {
    static final Charset GBK = Charset.forName("GBK");
    static byte[] video;
    static volatile String config = "[Device]\nName=Terminal\nChannels=4\n";
    static int serial;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            video = Files.readAllBytes(Paths.get(args[1]));
        } else {
            video = new byte[4000];
            for (int i = 0; i < video.length; i++) {
                video[i] = (byte) i;
            }
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("terminal listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        System.out.println("terminal: module connected");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        boolean inFrame = false;
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0x7E) {
                    frame.write(b);
                } else if (!inFrame || frame.size() == 0) {
                    inFrame = true;
                } else {
                    handle(unescape(frame.toByteArray()), out, chunks);
                    frame.reset();
                    inFrame = false;
                }
            }
        } catch (IOException e) {
            System.out.println("terminal: " + e);
        }
        System.out.println("terminal: module closed");
    }

    static byte[] unescape(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == 0x7D && i + 1 < raw.length) {
                out.write(raw[++i] == 0x02 ? 0x7E : 0x7D);
            } else {
                out.write(raw[i]);
            }
        }
        return out.toByteArray();
    }

    static void handle(byte[] msg, OutputStream out, ByteArrayOutputStream chunks) throws IOException {
        int check = 0;
        for (int i = 0; i < msg.length - 1; i++) {
            check ^= msg[i];
        }
        if (msg.length < 7 || (byte) check != msg[msg.length - 1]) {
            System.out.println("terminal: bad message " + hex(msg));
            return;
        }
        ByteBuffer m = ByteBuffer.wrap(msg);
        int id = m.getShort(0) & 0xFFFF;
        int length = Math.min(m.getShort(2) & 0x7FFF, msg.length - 7);
        int seq = m.getShort(4) & 0xFFFF;
        byte[] body = Arrays.copyOfRange(msg, 6, 6 + length);
        System.out.printf("terminal got 0x%04X serial %d body %s%n", id, seq, hex(body));
        ByteBuffer reply = ByteBuffer.allocate(5).putShort((short) seq).putShort((short) id).put((byte) 0);
        switch (id) {
            case 0x9205:
                send(out, 0x1205, history(seq, body));
                break;
            case 0x9101:
            case 0x9201:
                send(out, 0x8001, reply.array());
                ByteBuffer b = ByteBuffer.wrap(body);
                String ip = new String(body, 1, body[0], GBK);
                b.position(1 + body[0]);
                int port = b.getShort() & 0xFFFF;
                b.getShort();
                int channel = b.get();
                b.get();
                int stream = b.get();
                boolean live = id == 0x9101;
                new Thread(() -> media(ip, port, channel, stream, live)).start();
                break;
            case 0x8F07:
                send(out, 0x8001, reply.array());
                ByteBuffer c = ByteBuffer.wrap(body);
                int total = c.get() & 0xFF;
                c.getInt();
                int index = c.get() & 0xFF;
                int size = c.getInt();
                c.position(c.position() + 1 + (c.get(c.position()) & 0xFF));
                chunks.write(body, c.position(), size);
                if (index == total) {
                    config = new String(chunks.toByteArray(), GBK);
                    chunks.reset();
                    System.out.println("terminal: config imported:\n" + config);
                }
                break;
            case 0x8F08:
                byte[] text = config.getBytes(GBK);
                byte[] name = "UserCfg.ini".getBytes(GBK);
                send(out, 0x0F08, ByteBuffer.allocate(11 + name.length + text.length).put((byte) 1).putInt(text.length)
                        .put((byte) 1).putInt(text.length).put((byte) name.length).put(name).put(text).array());
                break;
            default:
                send(out, 0x8001, reply.array());
        }
    }

    /** 0x1205: reply serial, count, then two recordings that split the asked span in two. */
    static byte[] history(int seq, byte[] query) {
        byte[] start = Arrays.copyOfRange(query, 1, 7);
        byte[] end = Arrays.copyOfRange(query, 7, 13);
        byte[] middle = start;
        try {
            LocalDateTime from = time(start);
            middle = bcd(from.plus(Duration.between(from, time(end)).dividedBy(2)));
        } catch (RuntimeException e) {
            System.out.println("terminal: no span in the query, recordings keep its times");
        }
        ByteBuffer b = ByteBuffer.allocate(6 + 2 * 28).putShort((short) seq).putInt(2);
        byte[][] spans = {start, middle, middle, end};
        int[] sizes = {video.length, 512 * 1024};
        for (int i = 0; i < 2; i++) {
            b.put(query[0]).put(spans[2 * i]).put(spans[2 * i + 1]).putLong(0)
                    .put(query[21]).put(query[22]).put(query[23]).putInt(sizes[i]);
        }
        return b.array();
    }

    static LocalDateTime time(byte[] bcd) {
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = ((bcd[i] >> 4) & 0x0F) * 10 + (bcd[i] & 0x0F);
        }
        return LocalDateTime.of(2000 + v[0], v[1], v[2], v[3], v[4], v[5]);
    }

    static byte[] bcd(LocalDateTime t) {
        int[] v = {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) ((v[i] / 10) << 4 | v[i] % 10);
        }
        return out;
    }

    /** Live: a few frames; playback: all of the video, payloads of at most 950 bytes. */
    static void media(String ip, int port, int channel, int stream, boolean live) {
        try (Socket s = new Socket(ip, port); OutputStream out = s.getOutputStream()) {
            int frames = 0;
            for (int at = 0; at < video.length && !(live && frames == 5); at += 950, frames++) {
                byte[] data = Arrays.copyOfRange(video, at, Math.min(video.length, at + 950));
                ByteBuffer f = ByteBuffer.allocate(23 + data.length).put("01cd".getBytes(GBK))
                        .put((byte) stream).put((byte) channel).put((byte) (frames == 0 ? 0 : 1))
                        .putLong(System.currentTimeMillis()).putInt(0).putInt(data.length).put(data);
                out.write(f.array());
                out.flush();
                Thread.sleep(live ? 100 : 2);
            }
            System.out.println("terminal: sent " + frames + " media frames to " + ip + ":" + port);
        } catch (Exception e) {
            System.out.println("terminal: media to " + ip + ":" + port + " failed: " + e);
        }
    }

    static synchronized void send(OutputStream out, int id, byte[] body) throws IOException {
        ByteBuffer m = ByteBuffer.allocate(7 + body.length).putShort((short) id).putShort((short) body.length)
                .putShort((short) serial++).put(body);
        byte check = 0;
        for (int i = 0; i < m.position(); i++) {
            check ^= m.get(i);
        }
        m.put(check);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7E);
        for (byte x : m.array()) {
            if (x == 0x7E || x == 0x7D) {
                frame.write(0x7D);
                frame.write(x == 0x7E ? 0x02 : 0x01);
            } else {
                frame.write(x);
            }
        }
        frame.write(0x7E);
        out.write(frame.toByteArray());
        out.flush();
        System.out.printf("terminal sent 0x%04X body %s%n", id, hex(body));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
