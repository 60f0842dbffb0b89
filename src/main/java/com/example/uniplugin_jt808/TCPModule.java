/*
 * Keeps one TCP connection to a JT808-style server, through a shared instance that getInstance
 * reuses only while it is connected or connecting. connect opens the socket on a worker from a
 * five-thread pool. It then starts a timer that sends code 2 every five seconds, and a reader task
 * that collects bytes until their 0x7E flags pair up, decodes them with JT808Module and reports
 * the results as string codes to the Simba.Callback stored by the last connect. sendMessage,
 * sendMapMessage and send8F07 encode their data and write it on the pool; I/O errors on read or
 * write go through onConnectionLost, which clears isConnected and reports "500". close stops the
 * timer and the pool, closes the streams and clears the shared instance.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单例TCP连接管理器
 * 功能：单例连接、消息发送、心跳保持
 */
public class TCPModule {
    private static final String TAG = "TCPModule";

    // ==================== 单例实现 ====================
    private static TCPModule currentInstance;

    /**
     * An instance is reused while it is connected or its connect is still in progress. Any other
     * call closes it and builds a new one.
     */
    public static synchronized TCPModule getInstance(Context context) {
        // 检查实例是否已存在或连接是否有效（正在连接的实例同样保留）
        if (currentInstance == null || !(currentInstance.isConnected.get() || currentInstance.isConnecting.get())) {
            // 关闭旧实例
            if (currentInstance != null) {
                // close stops the old instance's timers and pool and releases its socket before
                // the replacement is built; it also sets currentInstance to null, which the next
                // line overwrites.
                currentInstance.close();
            }

            // The new instance starts disconnected, so the caller must still call connect on it.
            currentInstance = new TCPModule(context);
        }
        return currentInstance;
    }

    /**
     * One encoder/decoder is shared by the send tasks and the reader task.
     */
    JT808Module jt808 = new JT808Module();
    private Context context;
    private FileSystem fileSystem;
    // ==================== 成员变量 ====================
    private Socket socket;
    private String tcpIp;
    private int tcpPort;
    private OutputStream output;
    private InputStream input;
    /**
     * Connect timeout in milliseconds, passed to Socket.connect.
     */
    private int timeout = 5000; // 连接超时
    /**
     * Makes each blocking read return after 10 s without data, so the receiver loop can re-check
     * isConnected.
     */
    private int readTimeout = 10000; // 读取超时
    // ==================== 定时器管理 ====================
    private Timer heartbeatTimer;
    private Timer reconnectTimer;


    // ==================== 常量定义 ====================
    private final int HEARTBEAT_INTERVAL = 5000;     // 心跳间隔：5秒
    private final int RECONNECT_INTERVAL = 3000;     // 重连间隔：3秒
    private int maxReconnectTimes = 5;               // 最大重连次数
    private int reconnectCount = 0;
    // ==================== 状态管理 ====================
    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Both flags are atomic because the caller thread, the heartbeat timer thread and the pool
     * threads all read them. isConnecting is true from connect until its task ends; while either
     * flag is true, connect skips and getInstance keeps this instance.
     */
    private AtomicBoolean isConnected = new AtomicBoolean(false);
    // ==================== 回调接口 ====================
    private Simba.Callback callBack;


    // 线程池，用于处理任务
    private ExecutorService threadPool;


    /**
     * Holds bytes from earlier reads until the 0x7E count in them is even; only handleReceivedData
     * writes it.
     */
    private ByteArrayOutputStream byteArrayOutputStream;


    // 构造函数
    public TCPModule(Context context) {
        this.context = context;
        this.fileSystem = new FileSystem();
        this.byteArrayOutputStream = new ByteArrayOutputStream();
        // 创建一个固定大小为5的线程池
        this.threadPool = Executors.newFixedThreadPool(5, r -> {
            // Daemon threads do not keep the process alive by themselves. The reader task holds
            // one of the five threads for as long as the connection lasts.
            Thread t = new Thread(r);
            // 设置线程名称
            t.setName("TCPModule-Thread-" + t.getId());
            // 设置为守护线程
            t.setDaemon(true);
            return t;
        });
    }

    // ==================== 连接管理 ====================
    
    /**
     * 连接服务器
     * @param ip 服务器IP
     * @param port 服务器端口
     * @param callback 连接结果回调
     */
    public void connect(String ip, int port, Simba.Callback callback) {
        // These are stored before the duplicate check, so even a skipped call replaces the
        // callBack that later receive, loss and send events go to.
        this.tcpIp = ip;
        this.tcpPort = port;
        this.callBack = callback;

        // 检查是否已经连接或正在连接
        if (isConnecting.get() || isConnected.get()) {
            Log.w(TAG, "已有连接或正在连接中，跳过重复连接");
            // A live connection answers the new callback with "0" at once. While a connect is in
            // flight, this call gets nothing; the running task reports to the callback it
            // captured.
            if (isConnected.get()) {
                callback.onComplete("0");
            }
            return;
        }

        // Set before submitting, so a second connect made while the task is still queued sees it
        // and returns.
        isConnecting.set(true);
        reconnectCount = 0;


        // 提交连接任务到线程池
        threadPool.submit(() -> {
            try {
                // A new Socket on each attempt; socket, output and input are fields that the send,
                // reader and close paths read from other threads.
                socket = new Socket();
                // 设置连接超时
                socket.connect(new InetSocketAddress(tcpIp, tcpPort), timeout);
                // 设置读取超时，确保不会无限阻塞
                socket.setSoTimeout(readTimeout);

                // 获取输入输出流
                output = socket.getOutputStream();
                input = socket.getInputStream();

                // Set before the heartbeat and receiver start, because the receiver loop exits at
                // once while it is false. The first heartbeat, due at delay 0, may still find
                // isConnecting true (it is cleared only in finally) and skip, so the first beat
                // can be up to 5 s late.
                isConnected.set(true);
                reconnectCount = 0;

                // 启动心跳和数据监听
                startHeartbeat();
                startDataReceiver();

                Log.e(TAG, "连接成功");
                safeCallback(callback, "0");

            } catch (SocketTimeoutException e) {
                // Each failure path reports "501" to this call's callback. Afterwards the instance
                // is neither connected nor connecting, so the next getInstance replaces it.
                Log.e(TAG, "连接超时", e);
                safeCallback(callback, "501");
                startReconnect(callback);
            } catch (IOException e) {
                Log.e(TAG, "连接异常", e);
                safeCallback(callback, "501");
                startReconnect(callback);
            } catch (Exception e) {
                Log.e(TAG, "未知异常", e);
                safeCallback(callback, "501");
                startReconnect(callback);
            } finally {
                // Cleared on success and failure alike, so connect and getInstance see the attempt
                // as finished.
                isConnecting.set(false);
            }
        });
    }

    // ==================== 心跳机制 ====================

    /**
     * 启动心跳定时器
     */
    private void startHeartbeat() {
        // 先停止可能存在的心跳
        stopHeartbeat();

        // A cancelled Timer cannot be rescheduled, so each start builds a new one. It runs the
        // first tick at once and then one every 5000 ms.
        heartbeatTimer = new Timer("TCP-Heartbeat-Timer");
        heartbeatTimer.schedule(new HeartbeatTask(), 0, HEARTBEAT_INTERVAL);
    }

    /**
     * 心跳定时任务
     */
    public class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            // Skips the beat while disconnected or while a connect is still running.
            if (!isConnected.get() || isConnecting.get()) {

                return;
            }

            try {
                // sendMessage only queues the write and handles write errors inside its own task,
                // so this catch sees only failures while queuing.
                sendMessage(2, "");
            } catch (Exception e) {
                Log.e(TAG, "心跳发送失败", e);
                onConnectionLost();
            }
        }
    }

    /**
     * 停止心跳定时器
     */
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            try {
                // cancel stops future ticks; purge drops the cancelled task from the timer's
                // queue.
                heartbeatTimer.cancel();
                heartbeatTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "停止心跳定时器异常", e);
            } finally {
                heartbeatTimer = null;
            }
        }
    }

    private void startDataReceiver() {
        threadPool.submit(() -> {
            // 32 KiB per read; a message longer than that, or split by the network, is joined in
            // handleReceivedData.
            byte[] buffer = new byte[1024 * 32];

            try {
                // Re-checked after every read returns or times out, so clearing isConnected in
                // close or onConnectionLost ends the loop.
                while (isConnected.get()) {
                    try {
                        int len = input.read(buffer);

                        // -1 means the peer closed its end of the stream.
                        if (len == -1) {
                            Log.e(TAG, "服务器关闭了连接");
                            break;
                        }

                        if (len > 0) {
                            handleReceivedData(buffer, len);
                        }
                    } catch (SocketTimeoutException e) {
                        // 读取超时不认为是连接丢失，继续等待数据
                        Log.d(TAG, "读取超时，继续等待数据");

                    } catch (SocketException e) {
                        // The message test only picks the log text; both branches leave the loop.
                        if (e.getMessage().contains("Software caused connection abort")) {
                            Log.e(TAG, "连接被中止，可能是对方主动关闭", e);
                        } else {
                            Log.e(TAG, "Socket异常", e);
                        }
                        break;

                    } catch (IOException e) {
                        Log.e(TAG, "数据接收异常", e);
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "数据接收未知异常", e);
                        break;
                    }
                }
            } finally {
                // Runs once however the loop ends, including when close ends it, so the loss is
                // always reported through onConnectionLost.
                onConnectionLost();
            }
        });
    }
    /**
     * Example: reads of 7E 01 02 and then 03 7E. The first leaves one flag in the buffer and
     * returns; the second makes 7E 01 02 03 7E with two flags, which is decoded as one message.
     * Several whole messages that arrive together reach decode as one array.
     */
    private void handleReceivedData(byte[] buffer, int len) {
        try {
            // 添加到缓冲区

            byteArrayOutputStream.write(buffer, 0, len);
            // toByteArray returns every byte kept so far, not just this read.
            byte[] received = byteArrayOutputStream.toByteArray();

            // 一条消息可能分多次读到：标识位 0x7E 未成对时保留已收数据，等待后续数据
            int flags = 0;
            for (byte b : received) {
                if (b == 0x7E) {
                    flags++;
                }
            }
            // An odd flag count means a message is still open; the bytes stay buffered for the
            // next read.
            if (flags % 2 != 0) {
                return;
            }
            // The buffer is cleared once it holds whole messages, so each decode sees the bytes
            // received since the previous one, whether or not decode succeeds.
            byteArrayOutputStream.reset();

            // Hex of the whole message, which may have come in several reads; it is what the
            // callback receives for codes other than 0x1205 and 0x0F08.
            String hex = bytesToHex(received, received.length);

            // 处理完整数据包
            String decoded = jt808.decode(received);

            // A null or empty decode result reports nothing, and the bytes are already dropped
            // from the buffer.
            if(decoded!=null && !decoded.isEmpty()){

                JSONObject message =  JSONObject.parseObject(decoded);
                // decode must return JSON with an integer "code" and a string "data". If "code" is
                // missing, unboxing throws and the outer catch reports "400".
                int code = message.getInteger("code");
                String data = message.getString("data");
                // 0x0F08 is written to a file and reported as "203@" plus data; 0x1205 is reported
                // as "204@" plus data; any other code reports the raw hex.
                if(code == 0x1205 || code == 0x0F08) {
                    Log.i(TAG, "接收配置数据-CODE: " + code + ", 数据长度: " +  data.length());
                    if(code == 0x0F08){
                        try {
                            // Without permission, the data is neither written nor kept:
                            // permissions are requested and the callback gets "403".
                            if (fileSystem.checkPermissions(context)) {
                                // 文件写入逻辑
                                SimpleDateFormat dateFormat = new SimpleDateFormat("HH_mm_ss");
                                // At 14:03:09, for example, the name becomes UserCfg_14_03_09.ini.
                                String timeSuffix = dateFormat.format(new Date());

                                String fileName = "UserCfg_" +
                                        timeSuffix
                                        + ".ini";

                                fileSystem.writeGBKFile(fileName, data,fileSystem.NEW_DIR_FILE_NAME,false,1);
                                // "203@" is sent only after writeGBKFile returns; if it throws,
                                // the inner catch only logs and no code is reported.
                                safeCallback(callBack,"203@" +  data);

                            } else {
                                fileSystem.requestPermissions();
                                safeCallback(callBack,"403");
                            }
                        }catch (Exception e){
                            Log.e(TAG, "==========" + e);
                        }

                    }else{
                        safeCallback(callBack,"204@" +  data);
                    }

                } else {
                    safeCallback(callBack,hex);
                }


            }



        } catch (Exception e) {
            // Any failure in decoding, parsing or reporting becomes "400".
            safeCallback(callBack,"400");

        }

    }

    // 自动重连当前未启用
    private void startReconnect(Simba.Callback callback) {
    }

    // ==================== 连接丢失处理 ====================

    /**
     * 连接丢失处理
     */
    private void onConnectionLost() {
        // The reader, the heartbeat and each failing send can all call this, so one drop may
        // report "500" more than once. The heartbeat timer keeps running but skips while
        // isConnected is false.
        Log.e(TAG, "连接丢失，准备重连");
        // 设置连接状态
        isConnected.set(false);
        // 回调连接中断
        if (callBack != null) {
            safeCallback(callBack,"500");
        }
        startReconnect(callBack);
    }

    // ==================== 消息发送 ====================

    /**
     * 发送消息
     * @param code 消息码
     * @param data 消息数据
     */
    public void sendMessage(int code, String data) {
        // Checked on the caller's thread; if the link drops before the queued write runs, that
        // write fails and calls onConnectionLost.
        if (!isConnected.get()) {
            Log.w(TAG, "未连接，无法发送消息");
            if (callBack != null) {
                safeCallback(callBack,"500");
            }
            return;
        }

        // Sends are queued on the shared pool, so two quick calls may be written by different
        // threads and need not leave in call order.
        threadPool.submit(() -> {
            try {
                if (output != null) {
                    // The heartbeat uses this path with code 2 and empty data.
                    byte[] buff = jt808.encode(code, data);
                    Log.d(TAG, "发送消息-CODE: " + code + ", 数据长度: " + buff.length);

                    output.write(buff);
                    output.flush();
                } else {
                    Log.e(TAG, "输出流为空，无法发送");
                    safeCallback(callBack,"500");
                }
            } catch (SocketException e) {
                if (e.getMessage().contains("Software caused connection abort")) {
                    Log.e(TAG, "发送时连接被中止", e);
                } else {
                    Log.e(TAG, "Socket异常", e);
                }
                onConnectionLost();
            } catch (IOException e) {
                Log.e(TAG, "发送消息异常", e);
                onConnectionLost();
            } catch (Exception e) {
                Log.e(TAG, "发送消息未知异常", e);
                onConnectionLost();
            }
        });
    }


    /**
     * 发送消息
     * @param code 消息码
     */
    public void sendMapMessage(int code, JSONObject data) {
        // Same checks and error handling as sendMessage, but the frame is built from named JSON
        // fields chosen by the code.
        if (!isConnected.get()) {
            Log.w(TAG, "未连接，无法发送Map消息");
            if (callBack != null) {
                safeCallback(callBack,"500");
            }
            return;
        }

        threadPool.submit(() -> {
            try {
                if (output != null) {
                    Log.d(TAG, "发送Map消息-CODE: " + code + ", 数据: " + JSONObject.toJSONString(data));

                    byte[] buff;

                    // Any code other than 0x9205 uses the encode9201 layout, so the JSON must carry
                    // all the keys read there.
                    if(code == 0x9205){

                        // Fields are read from data by key name and passed to encode9205 in this
                        // order.
                        buff =   jt808.encode9205(code,
                                data.getInteger("logicalChannel"),
                                data.getString("startTime"),
                                data.getString("endTime"),
                                data.getInteger("alarmFlag"),
                                data.getInteger("resourceType"),
                                data.getInteger("streamType"),
                                data.getInteger("storageType")
                        );

                        Log.e(TAG, "9205" + " ===>" + jt808.bytesToHex(buff,buff.length));


                    }else {

                        // The sixth argument is fixed at 2 and is not read from data.
                        buff =   jt808.encode9201(code,
                                data.getString("serverIP"),
                                data.getInteger("tcpPort"),
                                data.getInteger("udpPort"),
                                data.getInteger("logicalChannel"),
                                2,
                                data.getInteger("streamType"),
                                data.getInteger("storageType"),
                                data.getInteger("playbackMode"),
                                data.getInteger("playbackSpeed"),
                                data.getString("startTime"),
                                data.getString("endTime")
                        );
                    }

                    Log.d(TAG, "发送Map消息-HEX: " + bytesToHex(buff, buff.length));
                    output.write(buff);
                    output.flush();
                } else {
                    Log.e(TAG, "输出流为空，无法发送Map消息");
                    safeCallback(callBack,"500");
                }
            } catch (SocketException e) {
                if (Objects.requireNonNull(e.getMessage()).contains("Software caused connection abort")) {
                    Log.e(TAG, "发送Map消息时连接被中止", e);
                } else {
                    Log.e(TAG, "Socket异常", e);
                }
                onConnectionLost();
            } catch (IOException e) {
                Log.e(TAG, "发送Map消息异常", e);
                onConnectionLost();
            } catch (Exception e) {
                Log.e(TAG, "发送Map消息未知异常", e);
                onConnectionLost();
            }
        });
    }

    /**
     * encode8F07 runs on the caller's thread, so its UnsupportedEncodingException reaches the
     * caller. The chunks are then written in order by one pool task, with 50 ms between chunks;
     * for three chunks that is write, sleep, write, sleep, write, then "202".
     */
    public void send8F07(JSONObject options,int code) throws UnsupportedEncodingException {
        String content = options.getString("content");
        // Missing or empty content sends nothing and reports "503".
        if (content != null && !content.isEmpty()) {
            Log.e(TAG, "导入配置文件-内容长度: " + content.length());
            List<byte[]>  msgBodys =   jt808.encode8F07(content,options.getString("fileName"),code);
            threadPool.submit(() ->  {
                int totalBytes = 0;
                for (int i = 0; i < msgBodys.size(); i++) {

                    byte[] byteData = msgBodys.get(i);

                    totalBytes += byteData.length;

                    // 发送数据块
                    try {
                        Log.e(TAG, "byteData =>" + byteData);
                        // 检查连接状态
                        if (!isConnected.get()) {
                            Log.e(TAG, "发送8F07时连接已断开");
                            safeCallback(callBack,"500");
                            return;
                        }

                        // 发送到Socket
                        if (output != null) {
                            output.write(byteData);
                            output.flush(); // 立即发送
                            // 短暂延迟
                            if (i < msgBodys.size() - 1) {
                                // 休眠50毫秒
                                Thread.sleep(50);
                            }
                            // Success jumps past the break below; every other path ends the loop
                            // at that break, so later chunks are not sent.
                            continue;
                        } else {
                            Log.e(TAG, "输出流为空，无法发送8F07数据");
                            safeCallback(callBack,"500");
                        }

                    } catch (InterruptedException e) {

                        // Restores the interrupt flag that Thread.sleep cleared.
                        Thread.currentThread().interrupt();
                        Log.e(TAG, "发送8F07数据被中断", e);

                    }


                    catch (SocketException e) {
                        if (e.getMessage().contains("Software caused connection abort")) {
                            Log.e(TAG, "发送8F07时连接被中止", e);
                        } else {
                            Log.e(TAG, "Socket异常", e);
                        }
                        onConnectionLost();

                    } catch (IOException e) {
                        Log.e(TAG, "发送8F07数据异常", e);
                        onConnectionLost();

                    } catch (Exception e) {
                        Log.e(TAG, "发送8F07数据未知异常", e);
                        onConnectionLost();
                    }
                    break;
                }
                // "202" is reported only if the connection is still up after the loop.
                if(isConnected.get()){
                    Log.e(TAG, "8F07数据发送完成");
                    safeCallback(callBack,"202");

                }
            });


        } else {
            Log.e(TAG, "导入配置文件内容为空");
            if (callBack != null) {
                safeCallback(callBack,"503");
            }
        }
    }

    // ==================== 资源关闭 ====================

    /**
     * 关闭连接，释放所有资源
     */
    public void close() {
        // Both flags are cleared first, so the reader loop and heartbeat stop at their next check,
        // and getInstance will not reuse this instance.
        isConnecting.set(false);
        isConnected.set(false);
        // 停止重连定时器
        stopReconnectTimer();


        // 停止心跳
        stopHeartbeat();

        // Runs before the streams are closed; a reader blocked in read is woken only when the
        // socket is closed below, which makes its read throw.
        shutdownThreadPool();




        // 关闭输入输出流
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }

            if(byteArrayOutputStream != null){
                byteArrayOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "关闭连接资源异常", e);
        } finally {
            output = null;
            input = null;
            socket = null;
            byteArrayOutputStream = null;

            callBack = null;
            // Lets the next getInstance build a new instance instead of returning this closed one.
            currentInstance = null; // 清除单例实例
            Log.e(TAG, "连接已完全关闭");
        }
    }

    /**
     * 停止重连定时器
     */
    private void stopReconnectTimer() {
        if (reconnectTimer != null) {
            try {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "停止重连定时器异常", e);
            } finally {
                reconnectTimer = null;
                reconnectCount = 0;
            }
        }
    }

    /**
     * 关闭线程池
     */
    private void shutdownThreadPool() {
        // shutdown lets queued tasks finish for up to 500 ms; after that, shutdownNow interrupts
        // them. close blocks the calling thread for that wait.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown();
            try {
                if (!threadPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    threadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                threadPool.shutdownNow();
                Thread.currentThread().interrupt();
                Log.e(TAG, "线程池关闭中断", e);
            }
        }
        // Nulled, so this instance cannot queue work after close.
        threadPool = null;
    }

    // ==================== 辅助方法 ====================

    /**
     * 判断是否已连接
     * @return 连接状态
     */
    public boolean isConnected() {
        // Combines the flag with the socket's own state; the code in this class tests only the
        // flag.
        return isConnected.get() && socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * 字节数组转十六进制
     * @param bytes 字节数组
     * @param len 长度
     * @return 十六进制字符串
     */
    public String bytesToHex(byte[] bytes, int len) {
        // Null bytes or a zero or negative length give "".
        if (bytes == null || len <= 0) {
            return "";
        }
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // & 0xFF turns signed bytes into 0–255, e.g. -1 becomes 255, giving "ff"; 0x0A gives
            // "a", padded below to "0a". Output is lowercase.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * 安全执行回调
     * @param callback 回调对象
     * @param result 结果数据
     */
    private void safeCallback(Simba.Callback callback, String result) {
        // A null callback is skipped. Exceptions thrown by onComplete are not caught here, so they
        // reach the calling code's own catch blocks.
        if (callback == null) {
            return;
        }

        callback.onComplete(result);
    }
}
