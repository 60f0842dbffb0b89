/*
 * Drives the module's terminal calls end to end. Each test invokes a module method through call
 * with JSON arguments, then lets the host run with Host.turn or await. It checks the RESULT lines
 * JS would receive, the lines the local terminal prints (awaitTerminal), and files written under
 * dir(...). Video tests feed the recorded video either through the terminal or directly from
 * sendVideo, then check the raw .h4 file and the MP4 whose frames ffprobe counts.
 */
package com.example.uniplugin_jt808;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The calls that need the terminal, against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SimbaTerminalTest extends HostCalls {

    /** A recorded video's download arguments; its size is the size of the video. */
    static String playback(int port) throws Exception {
        // Times use the yy-MM-dd-HH-mm-ss form, which is why the tests below expect files named
        // AV1_240501-100000_240501-103000; fileSize is the byte count followed by " B".
        return "[{\"serverIP\":\"127.0.0.1\",\"tcpPort\":" + port + ",\"udpPort\":0,\"logicalChannel\":1,"
                + "\"streamType\":0,\"storageType\":0,\"playbackMode\":0,\"playbackSpeed\":0,\"status\":true,"
                + "\"startTime\":\"24-05-01-10-00-00\",\"endTime\":\"24-05-01-10-30-00\",\"fileSize\":\"" + video().length() + " B\"}]";
    }

    /** Sends the video to the module's media server as the terminal does, in frames of at most 950 bytes. */
    static Socket sendVideo(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        byte[] bytes = Files.readAllBytes(video().toPath());
        // Chunks the file into 950-byte slices with a shorter last one, so 2000 bytes go out as
        // 950, 950 and 100.
        for (int at = 0; at < bytes.length; at += 950) {
            // The second frame argument is 0 for the first slice and 1 for every later one.
            socket.getOutputStream().write(PartsTest.frame(0, at == 0 ? 0 : 1,
                    Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 950))));
        }
        // The socket is returned still open, so the caller chooses whether the module sees the
        // stream end now or later.
        return socket;
    }

    @Test
    public void connectSendsHeartbeatsAndCloseEndsTheConnection() throws Exception {
        connect();
        awaitTerminal("got 0x0002");
        call("clientClose", "[]");
        awaitTerminal("module closed");
    }

    @Test
    public void aSecondConnectWhileTheFirstIsConnectingKeepsTheFirst() throws Exception {
        // The accept queue of this server is full, so the module's connect waits until it is emptied.
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Socket queued = new Socket("127.0.0.1", server.getLocalPort());
             Socket queuedToo = new Socket("127.0.0.1", server.getLocalPort())) {
            String args = "[{\"ip\":\"127.0.0.1\",\"port\":\"" + server.getLocalPort() + "\"}]";
            call("clientConnect", args);
            call("clientConnect", args);
            // After a second of waiting nothing has been reported, because the pending connect is
            // stuck behind the full accept queue.
            Host.turn(1000);
            assertEquals("", results());
            // Accepting the two filler sockets makes room, so the module's pending connection is
            // the third one accepted.
            server.accept().close();
            server.accept().close();
            try (Socket module = server.accept()) {
                await("\"code\":\"0\"");
                // A 500 here would mean the second clientConnect disturbed the first.
                assertFalse(results().contains("\"500\""));
            }
        }
    }

    @Test
    public void aMessageThatArrivesInTwoReadsReachesJsOnceAndWhole() throws Exception {
        // The body is a 2-byte serial and a 4-byte count, where body[5] = 1 makes the count 1,
        // followed by one 28-byte record: channel, BCD start and end, 8 alarm bytes, 3 type bytes
        // and a 4-byte size.
        byte[] body = new byte[6 + 28];
        body[5] = 1;
        System.arraycopy(new JT808Module().hexStringToByteArray("01" + "240501100000" + "240501103000" + "0000000000000000" + "000000" + "00001000"),
                0, body, 6, 28);
        byte[] message = new JT808Module().packData(0x1205, body);
        try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
            call("clientConnect", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + server.getLocalPort() + "\"}]");
            try (Socket socket = server.accept()) {
                await("\"code\":\"0\"");
                // Only the first 20 bytes are written, so the module's first read holds an
                // incomplete message; the pause lets that read happen before the rest arrives.
                socket.getOutputStream().write(Arrays.copyOf(message, 20));
                Host.turn(300);
                socket.getOutputStream().write(Arrays.copyOfRange(message, 20, message.length));
                await("\"code\":\"204\"");
                Host.turn(300);
            }
        }
        assertFalse(results().contains("\"400\""));
        // Splitting with limit -1 gives n + 1 pieces for n occurrences, so this asserts exactly
        // one 204 result.
        assertEquals(1, results().split("\"204\"", -1).length - 1);
        // The record's size 0x00001000 is 4096 bytes, which is shown as 4.00 KB.
        assertTrue(results().contains("4.00 KB"));
    }

    @Test
    public void textCommandGoesOutInGbkAndTheAnswerReachesJs() throws Exception {
        connect();
        // 33536 is 0x8300; the GBK bytes of 你好 are c4e3bac3, which is what the terminal must
        // print.
        call("clientSend", "[33536, \"你好\"]");
        awaitTerminal("got 0x8300 serial 1000 body c4e3bac3");
        await("data response success");
    }

    @Test
    public void historyListReachesJsAs204() throws Exception {
        connect();
        // 37381 is 0x9205, the history query.
        call("clientSend", "[37381, {\"logicalChannel\":2,\"startTime\":\"24-05-01-10-00-00\",\"endTime\":\"24-05-01-11-00-00\","
                + "\"alarmFlag\":0,\"resourceType\":0,\"streamType\":1,\"storageType\":0}]");
        await("\"code\":\"204\"");
        // Takes the first line carrying a 204 and parses the JSON that starts at its first brace.
        String line = results().lines().filter(l -> l.contains("\"204\"")).findFirst().get();
        JSONObject first = JSON.parseArray(JSON.parseObject(line.substring(line.indexOf('{'))).getString("data")).getJSONObject(0);
        assertEquals(2, first.getIntValue("logicalChannel"));
        assertEquals("24-05-01-10-00-00", first.getString("startTime"));
        // The terminal splits the asked hour in two, so the first recording ends at the midpoint,
        // 10:30.
        assertEquals("24-05-01-10-30-00", first.getString("endTime"));
        assertEquals(1, first.getIntValue("streamType"));
        assertEquals(JT808Module.convertFileSize(video.length()), first.getString("fileSize"));
    }

    @Test
    public void configImportAndRead() throws Exception {
        connect();
        // 1200 filler characters make the imported file more than a thousand bytes long.
        char[] filler = new char[1200];
        Arrays.fill(filler, 'x');
        String config = "[Net]\nIP=1.2.3.4\nName=车载终端\nNote=" + new String(filler) + "\n";
        File ini = temp.newFile("new.ini");
        Files.write(ini.toPath(), config.getBytes(Charset.forName("GBK")));
        // 36615 is 0x8F07. The first request is answered with a cancelled pick (request code 100),
        // and only the second request gets a file.
        call("clientSend", "[36615, \"\"]");
        simba.onActivityResult(100, Activity.RESULT_CANCELED, null);
        call("clientSend", "[36615, \"\"]");
        Host.pick(activity, simba, ini);
        // Both the numeric and the string form of 202 must arrive.
        await("\"code\":202");
        await("\"code\":\"202\"");
        awaitTerminal("config imported:\n" + config);

        // 36616 is 0x8F08, which reads the config back.
        call("clientSend", "[36616, \"\"]");
        await("\"code\":\"203\"");
        File[] written = dir("file").listFiles();
        assertEquals(1, written.length);
        // Exactly one file is written, named UserCfg followed by three two-digit groups.
        assertTrue(written[0].getName().matches("UserCfg_\\d\\d_\\d\\d_\\d\\d\\.ini"));
        // The file read back must equal the imported GBK bytes exactly.
        assertArrayEquals(config.getBytes(Charset.forName("GBK")), Files.readAllBytes(written[0].toPath()));
    }

    @Test
    public void liveVideoPacketsReachJsAsHexWithTheirStreamType() throws Exception {
        connect();
        int port = freePort();
        call("serverCreate", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"channel\":\"1\"}]");
        await("\"streamType\"");
        // The first live packet carries the first 950 bytes of the video.
        byte[] first = Arrays.copyOf(Files.readAllBytes(video.toPath()), 950);
        assertTrue(results().contains("{\"msg\":\"" + String.join("", JT808Module.buf2hex(first)) + "\",\"code\":200,\"streamType\":\"1\"}"));
        call("serverStop", "[{\"port\":" + port + "}]");
        await("close success");
    }

    @Test
    public void recordedVideoIsWrittenAndMadeIntoMp4() throws Exception {
        connect();
        call("dowloadVideoFile", playback(freePort()));
        File mp4 = new File(dir("videos"), "AV1_240501-100000_240501-103000.mp4");
        File h4 = new File(dir("videos"), "AV1_240501-100000_240501-103000.h4");
        await("\"msg\":\"100\"");
        // Waits up to 100 × 50 ms for the .h4 file to be removed after conversion.
        for (int i = 0; i < 100 && h4.exists(); i++) {
            Host.turn(50);
        }
        assertFalse(h4.exists());
        assertEquals(10, frames(mp4));
        call("dowloadVideoClose", "[]");
        // Finds the smallest progress percentage reported with code 200.
        int first = results().lines().filter(l -> l.startsWith("RESULT dowloadVideoFile {\"msg\":\"") && l.contains("\"code\":200"))
                .mapToInt(l -> Integer.parseInt(JSON.parseObject(l.substring(l.indexOf('{'))).getString("msg"))).min().getAsInt();
        // For a 20000-byte video this is (int) 4.75 = 4; Math.max keeps it at 1 or more for videos
        // larger than 95000 bytes.
        assertEquals(Math.max(1, (int) (950 * 100.0 / video.length())), first);
    }

    static int frames(File mp4) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=nb_frames", "-of", "csv=p=0", mp4.getPath()).start();
        // The output is parsed as a single integer, which assumes the file has one stream.
        return Integer.parseInt(new String(probe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void recordedVideoIsConvertedOnceAndAFailedConversionKeepsTheRawFile() throws Exception {
        // The assertion requires that the videos folder does not exist yet. No connect is made,
        // because the test itself supplies the video through sendVideo.
        assertTrue(dir("videos").mkdirs());
        File mp4 = new File(dir("videos"), "AV1_240501-100000_240501-103000.mp4");
        File h4 = new File(dir("videos"), "AV1_240501-100000_240501-103000.h4");
        int port = freePort();
        call("dowloadVideoFile", playback(port));
        await("\"msg\":\"1\"");
        try (Socket socket = sendVideo(port)) {
            // Keeps the socket open until the .h4 file holds every byte, up to 5 seconds.
            for (int i = 0; i < 100 && h4.length() < video.length(); i++) {
                Host.turn(50);
            }
            call("dowloadVideoClose", "[]");
        }
        await("\"msg\":\"100\"");
        // The extra wait and the count of 1 show that a second conversion did not report 100
        // again.
        Host.turn(1500);
        assertEquals(1, results().split("\"msg\":\"100\"", -1).length - 1);
        assertFalse(h4.exists());
        assertEquals(10, frames(mp4));

        results.reset();
        port = freePort();
        call("dowloadVideoFile", playback(port));
        await("\"msg\":\"1\"");
        // The second download writes to the same file names, and its socket is closed as soon as
        // the video is sent.
        sendVideo(port).close();
        // This time conversion must fail, and the raw .h4 file must be kept at full length.
        await("MP4转换失败");
        assertFalse(results().contains("\"msg\":\"100\""));
        assertEquals(video.length(), h4.length());
    }

    @Test
    public void testStartVideoFileSplitsAndLogsTheTerminalsFrames() throws Exception {
        connect();
        simba.testStartVideoFile(JSON.parseArray(playback(freePort())).getJSONObject(0), null);
        // This is the ceiling of length / 950; for example, 2000 bytes give 3 frames.
        int frames = (int) ((video.length() + 949) / 950);
        java.util.function.LongSupplier logged = () -> ShadowLog.getLogsForTag("Server.TCPServer").stream()
                .filter(l -> l.type == Log.ERROR && l.msg.startsWith("channel=1")).count();
        // Waits up to 200 × 50 ms until one error-level log per frame appears under
        // Server.TCPServer.
        for (int i = 0; i < 200 && logged.getAsLong() < frames; i++) {
            Host.turn(50);
        }
        assertEquals(frames, logged.getAsLong());
    }
}
