/*
 * Accepts one terminal media connection on a given port and logs each packet that PacketSplitter
 * cuts from the stream. The socket is bound on the caller's thread, and reading happens on a named
 * background thread.
 */
package com.example.uniplugin_jt808.Server;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * 媒体接收服务：接受终端的一个媒体连接，按 PacketSplitter 拆包并记录每一包
 */
public class TCPServer {
    private static final String TAG = "Server.TCPServer";
    private final int port;

    public TCPServer(int port) {
        this.port = port;
    }

    /**
     * 端口绑定成功后返回，接收在单独线程中进行，直到对方关闭连接
     */
    public void start() throws IOException {
        // The socket is bound here, before the thread starts, so a port already in use throws from
        // start() to the caller.
        ServerSocket serverSocket = new ServerSocket(port);
        Log.e(TAG, "TCP服务启动，端口：" + port);
        new Thread(() -> {
            PacketSplitter splitter = new PacketSplitter();
            // Only one connection is accepted. When it ends, the try closes both sockets, so later
            // connections are refused.
            try (ServerSocket server = serverSocket; Socket socket = server.accept();
                 InputStream input = socket.getInputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    // The buffer is reused on every read, so only the len bytes just read are
                    // copied out. The splitter keeps partial frames between calls.
                    splitter.splitPacketsByDelimiter(Arrays.copyOf(buffer, len), packet ->
                            Log.e(TAG, "channel=" + packet.channel + ", dataType=" + packet.dataType
                                    + ", length=" + packet.streamData.length));
                }
                Log.e(TAG, "媒体连接已关闭");
            } catch (IOException e) {
                Log.e(TAG, "媒体接收异常", e);
            }
        }, "Server-TCPServer").start();
    }
}
