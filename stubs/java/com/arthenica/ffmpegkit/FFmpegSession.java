/*
 * Stand-in for FFmpegKit (not served): one ffmpeg run, its return code and, when it failed, what
 * went wrong.
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    ReturnCode returnCode;
    String failStackTrace;

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
