/*
 * Serves files over HTTP on port 8080 from two folders that FileSystem names: the videos folder
 * and the file folder. The constructor has the main looper build the FileSystem and blocks until
 * it exists. start binds the port and logs a failure instead of throwing it. serve answers GET
 * /<folder>/<name> with the file's bytes, and anything else with 404.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP服务：提供 Documents/SimbaVMS 下 videos 与 file 文件夹中的文件
 * GET /videos/NAME、GET /file/NAME 返回文件内容，文件不存在返回404
 */
public class Http extends NanoHTTPD {
    private static final String TAG = "Http";
    private static final int PORT = 8080;

    private final FileSystem fileSystem;

    public Http(Context context) {
        super(PORT);
        // FileSystem 是 Activity，只能在主线程创建；startHttp 在后台线程中创建本类
        FutureTask<FileSystem> task = new FutureTask<>(FileSystem::new);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // get() waits until the main looper has run the task, so this constructor must not be
            // called on the main thread itself, where that wait could never end.
            fileSystem = task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 启动失败（如端口被占用）只记录日志，不向外抛出
     */
    @Override
    public void start() {
        try {
            super.start();
            Log.e(TAG, "http server start ->" + PORT);
        } catch (IOException e) {
            Log.e(TAG, "http server start fail ->" + e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // With a limit of 3, "/videos/a.mp4" splits into "", "videos" and "a.mp4", and any further
        // slashes stay in the third part. "/videos" alone gives only two parts and falls through
        // to 404.
        String[] parts = session.getUri().split("/", 3);
        if (session.getMethod() == Method.GET && parts.length == 3
                && (fileSystem.NEW_DIR_VIDEO_NAME.equals(parts[1]) || fileSystem.NEW_DIR_FILE_NAME.equals(parts[1]))) {
            try {
                // An IllegalArgumentException from getDirPath is caught below and ends as 404, the
                // same as a name that is not a regular file.
                File file = fileSystem.getDirPath(parts[2], parts[1]);
                if (file.isFile()) {
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                            new FileInputStream(file), file.length());
                }
            } catch (IllegalArgumentException | IOException e) {
                Log.e(TAG, "http file error ->" + e);
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
