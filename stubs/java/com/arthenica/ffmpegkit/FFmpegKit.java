/*
 * Stand-in for FFmpegKit (not served): runs Debian's ffmpeg program with the given arguments on a
 * thread of its own, never reading standard input, and calls back when it ends, with its exit
 * code as the session's return code.
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        // Splits on whitespace only, so a quoted argument containing spaces becomes several
        // arguments, unlike FFmpegKit, which keeps quoted text together.
        return executeWithArgumentsAsync(command.trim().split("\\s+"), callback);
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession();
        Thread thread = new Thread(() -> {
            run(session, arguments);
            if (callback != null) {
                callback.apply(session);
            }
        }, "FFmpegKit");
        thread.start();
        return session;
    }

    private static void run(FFmpegSession session, String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            int code = process.waitFor();
            session.returnCode = new ReturnCode(code);
            if (code != 0) {
                session.failStackTrace = output.toString();
            }
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            session.returnCode = new ReturnCode(-1);
            session.failStackTrace = trace.toString();
        }
    }
}
