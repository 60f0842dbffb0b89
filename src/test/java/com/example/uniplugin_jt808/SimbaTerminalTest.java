package com.example.uniplugin_jt808;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The jobs that need the terminal, against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SimbaTerminalTest extends Jobs {

    static String playback(int port) {
        return "[{\"serverIP\":\"127.0.0.1\",\"tcpPort\":" + port + ",\"udpPort\":0,\"logicalChannel\":1,"
                + "\"streamType\":0,\"storageType\":0,\"playbackMode\":0,\"playbackSpeed\":0,\"status\":true,"
                + "\"startTime\":\"24-05-01-10-00-00\",\"endTime\":\"24-05-01-10-30-00\",\"fileSize\":\"4 KB\"}]";
    }

    @Test
    public void connectSendsHeartbeatsAndCloseEndsTheConnection() throws Exception {
        connect();
        awaitTerminal("got 0x0002");
        call("clientClose", "[]");
        awaitTerminal("module closed");
    }

    @Test
    public void textCommandGoesOutInGbkAndTheAnswerReachesJs() throws Exception {
        connect();
        call("clientSend", "[33536, \"你好\"]");
        awaitTerminal("got 0x8300 serial 1000 body c4e3bac3");
        await("data response success");
    }

    @Test
    public void historyListReachesJsAs204() throws Exception {
        connect();
        call("clientSend", "[37381, {\"logicalChannel\":2,\"startTime\":\"24-05-01-10-00-00\",\"endTime\":\"24-05-01-11-00-00\","
                + "\"alarmFlag\":0,\"resourceType\":0,\"streamType\":1,\"storageType\":0}]");
        await("\"code\":\"204\"");
        String line = results().lines().filter(l -> l.contains("\"204\"")).findFirst().get();
        JSONObject first = JSON.parseArray(JSON.parseObject(line.substring(line.indexOf('{'))).getString("data")).getJSONObject(0);
        assertEquals(2, first.getIntValue("logicalChannel"));
        assertEquals("24-05-01-10-00-00", first.getString("startTime"));
        assertEquals("24-05-01-10-30-00", first.getString("endTime"));
        assertEquals(1, first.getIntValue("streamType"));
        assertEquals(JT808Module.convertFileSize(video.length()), first.getString("fileSize"));
    }

    @Test
    public void configReadAndImport() throws Exception {
        connect();
        call("clientSend", "[36616, \"\"]");
        await("\"code\":\"203\"");
        File[] written = dir("file").listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().matches("UserCfg_\\d\\d_\\d\\d_\\d\\d\\.ini"));
        assertTrue(new String(Files.readAllBytes(written[0].toPath())).startsWith("[Device]"));

        char[] filler = new char[1200];
        Arrays.fill(filler, 'x');
        File ini = temp.newFile("new.ini");
        Files.write(ini.toPath(), ("[Net]\nIP=1.2.3.4\nNote=" + new String(filler) + "\n").getBytes(Charset.forName("GBK")));
        call("clientSend", "[36615, \"\"]");
        Host.pick(activity, simba, ini);
        await("\"code\":202");
        await("\"code\":\"202\"");
        awaitTerminal("config imported:\n[Net]\nIP=1.2.3.4\nNote=" + new String(filler) + "\n");
    }

    @Test
    public void liveVideoPacketsReachJsAsHexWithTheirStreamType() throws Exception {
        connect();
        int port = freePort();
        call("serverCreate", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"channel\":\"1\"}]");
        await("\"streamType\"");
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
        for (int i = 0; i < 100 && h4.exists(); i++) {
            Host.turn(50);
        }
        assertFalse(h4.exists());
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=nb_frames", "-of", "csv=p=0", mp4.getPath()).start();
        assertEquals("10", new String(probe.getInputStream().readAllBytes()).trim());
        call("dowloadVideoClose", "[]");
    }

    @Test
    public void testStartVideoFileSplitsAndLogsTheTerminalsFrames() throws Exception {
        connect();
        simba.testStartVideoFile(JSON.parseArray(playback(freePort())).getJSONObject(0), null);
        int frames = (int) ((video.length() + 949) / 950);
        java.util.function.LongSupplier logged = () -> ShadowLog.getLogsForTag("Server.TCPServer").stream()
                .filter(l -> l.type == Log.ERROR && l.msg.startsWith("channel=1")).count();
        for (int i = 0; i < 200 && logged.getAsLong() < frames; i++) {
            Host.turn(50);
        }
        assertEquals(frames, logged.getAsLong());
    }
}
