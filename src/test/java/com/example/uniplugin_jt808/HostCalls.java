package com.example.uniplugin_jt808;

import android.app.Activity;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

import static org.junit.Assert.fail;

/** Loads Simba as the host does (Host.load) and makes its JavaScript calls; the terminal is stubs/Terminal.java. */
public abstract class HostCalls {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * These are static so the terminal process, its port and its video outlive a single test.
     */
    static Process terminal;
    static int terminalPort;
    static File video;
    /**
     * This holds the length of terminalOut when the test connected; awaitTerminal reads only what
     * comes after it.
     */
    int terminalMark;
    /**
     * A StringBuffer is used because the reader thread appends while tests read.
     */
    static final StringBuffer terminalOut = new StringBuffer();

    Activity activity;
    Simba simba;
    File storage;
    /**
     * Collects the RESULT lines of every call. Tests reset it to look at later calls on their own.
     */
    final ByteArrayOutputStream results = new ByteArrayOutputStream();

    @Before
    public void load() throws Exception {
        storage = temp.newFolder("storage");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        simba = Host.load(activity, storage);
        Host.wifi(activity, "TestNet", "127.0.0.1");
    }

    @After
    public void close() throws Exception {
        // clientClose runs before destroy, and then a turn lets both finish their main-thread work
        // before the next test builds a new module.
        simba.clientClose();
        simba.destroy();
        Host.turn(0);
    }

    @AfterClass
    public static void stopTerminal() {
        if (terminal != null) {
            terminal.destroy();
            terminal = null;
        }
    }

    /** Starts the terminal stand-in (once a class) with a one-second video, then connects the module to it. */
    void connect() throws Exception {
        if (terminal == null) {
            terminalPort = freePort();
            terminal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Terminal.java",
                    String.valueOf(terminalPort), video().getPath()).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(terminal.getInputStream()));
            // The first output line is read and dropped before connecting, so the connect waits
            // until the process has printed it.
            in.readLine();
            // The reader is a daemon thread, so it does not keep the JVM alive once the tests end.
            Thread reader = new Thread(() -> in.lines().forEach(line -> terminalOut.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
        }
        terminalMark = terminalOut.length();
        // The port goes in as a JSON string; await then waits for the code 0 answer.
        call("clientConnect", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + terminalPort + "\"}]");
        await("\"code\":\"0\"");
    }

    /** The one-second video of this class, made once. */
    static File video() throws Exception {
        if (video == null) {
            video = File.createTempFile("video", ".h264");
            video.deleteOnExit();
            makeVideo(video);
        }
        return video;
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes before returning so the
        // caller can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** A one-second H.264 stream of ten frames, made by Debian's ffmpeg. */
    static void makeVideo(File file) throws Exception {
        // testsrc at 10 frames a second for one second gives ten frames, the count PartsTest
        // checks. -f h264 writes a raw stream without a container.
        new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-f", "h264", file.getPath()).inheritIO().start().waitFor();
    }

    void call(String method, String args) throws Exception {
        // Each call gets a fresh auto-flushing UTF-8 printer, and all of them write into the one
        // results buffer.
        Host.call(simba, method, JSON.parseArray(args), new PrintStream(results, true, "UTF-8"));
        Host.turn(0);
    }

    String results() {
        return new String(results.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Turns the main looper until the results hold the text; fails after 20 s. */
    void await(String text) throws Exception {
        awaitIn(this::results, text);
    }

    static void awaitIn(java.util.function.Supplier<String> source, String text) throws Exception {
        // 400 rounds of 50 ms give the 20 s limit.
        for (int i = 0; i < 400; i++) {
            if (source.get().contains(text)) {
                return;
            }
            Host.turn(50);
        }
        fail("no \"" + text + "\" in:\n" + source.get());
    }

    /** Waits until the terminal has printed the text since this test connected. */
    void awaitTerminal(String text) throws Exception {
        awaitIn(() -> terminalOut.substring(terminalMark), text);
    }

    File dir(String name) {
        return new File(storage, "Documents/SimbaVMS/" + name);
    }
}
