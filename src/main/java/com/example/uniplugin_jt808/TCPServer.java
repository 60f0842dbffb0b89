/*
 * Runs a TCP listener for a single client and splits the received stream into packets. In normal
 * mode each packet goes to the callback as a hex string with its load type; in download mode
 * packets are appended to a file, which is remuxed to MP4 once data stops arriving. create binds
 * the port and accepts the client on taskExecutor, then receiveData reads on the same pool until
 * the stream ends or fails, and it always finishes with close. init has to run before receiveData
 * starts, because the download mode and file come from fields it sets. Results, progress and
 * status codes reach the callback on the main thread through postToMainThread.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.example.uniplugin_jt808.Server.PacketSplitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class TCPServer extends JT808Module {
    private int port;
    private Simba.Callback callBack;
    private Context context;
    private ServerSocket serverSocket;
    /**
     * Only one client is accepted per create; input and output are its streams.
     */
    private Socket clientSocket;
    private InputStream input;
    private OutputStream output;
    private String ip;
    /**
     * Applies only to accept(); reads on the accepted client use their own 30-second timeout.
     */
    private int timeout = 15000; // 超时时间
    /**
     * Holds the bytes of a packet that processReceivedData is still assembling; 1 MB is only the
     * starting capacity.
     */
    private final ByteArrayOutputStream packageBuffer = new ByteArrayOutputStream(1024 * 1024);

    private static final String TAG = "TCPServer";
    private static final int BUFFER_THRESHOLD = 128 * 1024;
    /**
     * Applied to both the server and the client socket receive buffers.
     */
    private static final int RECEIVE_BUFFER_SIZE = 32 * 1024;
    /**
     * Delay in milliseconds between runs of the flush task in startFlushScheduler.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * Runs the accept task and the receive loop. When all 6 threads are busy and 30 tasks are
     * queued, DiscardOldestPolicy drops the oldest queued task to admit the new one.
     */
    private ExecutorService taskExecutor = new ThreadPoolExecutor(
            4,
            6,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(30),
            r -> {
                Thread thread = new Thread(r, "TCP-Task-Thread");
                thread.setPriority(Thread.NORM_PRIORITY + 1);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    private FileSystem fileSystem = new FileSystem();
    private byte[] dataPackage;
    /**
     * 1 means the next parse starts a packet and sets packageLeng; 2 means bytes are being
     * gathered until the buffer holds packageLeng of them.
     */
    private int isPackage = 1;
    /**
     * Expected packet length in bytes; 0 while unknown.
     */
    private int packageLeng = 0;
    private boolean dowloadStatus = false;
    /**
     * Has a single thread, so file writes and deletes run one at a time in submission order.
     */
    private ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TCP-IO-Thread");
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    });
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Also works as a once-only flag: close flips it to false and acts on the previous value.
     */
    private AtomicBoolean isReceiving = new AtomicBoolean(true);
    private String dowloadFileName = "";
    /**
     * Stays -1 when no size is configured or the size could not be parsed.
     */
    private long dowloadFileSize = -1L;
    private File dowloadFilePath;
    PacketSplitter splitter = new PacketSplitter();
    private VideoToAlbumSaver saver;
    /**
     * Chosen once, at the start of receiveData, from the download settings.
     */
    Consumer<PacketSplitter.PacketInfo> packetHandler;


    @Override
    public void init(JSONObject data) {

        // A null argument leaves the previous download settings in place.
        if (data == null) {
            Log.e(TAG, "初始化参数为空");
            return;
        }
        String start = data.getString("startTime");
        String end = data.getString("endTime");
        String fileSize = data.getString("fileSize");
        // logicalChannel and status must be present, because getInteger and getBoolean return
        // boxed values that are unboxed here.
        int channel = data.getInteger("logicalChannel");
        // Uses the context stored by create, so it is null if init runs before create.
        saver = new VideoToAlbumSaver(context);

        dowloadStatus = data.getBoolean("status");
        // When status is false, the file name and path keep their earlier values.
        if (dowloadStatus) {
            // For channel 1 the name is AV1_ followed by the two formatted times, joined by an
            // underscore.
            dowloadFileName = "AV" + channel + "_" + dateFromat(start) + "_" + dateFromat(end);
            dowloadFileSize = parseSizeToBytes(fileSize);
            Log.e(TAG, "下载配置：文件名=" + dowloadFileName + "，总大小=" + dowloadFileSize + "B");


            try {
                // If this throws, dowloadFilePath keeps its earlier value, and conversion is
                // skipped while it is null.
                dowloadFilePath = fileSystem.getDirPath(dowloadFileName + ".h4", fileSystem.NEW_DIR_VIDEO_NAME);
            } catch (Exception e) {
                Log.e(TAG, "初始化下载文件失败", e);
            }
        }
    }

    /**
     * Joins six dash-separated fields into two groups, so a-b-c-d-e-f becomes abc-def and any
     * fields after the sixth are dropped. Input with fewer than six fields is returned unchanged;
     * null or empty input returns an empty string.
     */
    public String dateFromat(String dateInput) {
        if (dateInput == null || dateInput.isEmpty()) {
            Log.e(TAG, "日期输入为空");
            return "";
        }
        String[] parts = dateInput.split("-");
        if (parts.length < 6) {
            Log.e(TAG, "日期格式错误：" + dateInput);
            return dateInput;
        }
        String firstPart = parts[0] + parts[1] + parts[2];
        String secondPart = parts[3] + parts[4] + parts[5];
        return firstPart + "-" + secondPart;
    }

    @Override
    public void create(int port, Context con, Simba.Callback callback) {
        // Ports outside 1..65535 get 503 before the callback is stored, so the 503 goes straight
        // to the argument.
        if (port <= 0 || port > 65535) {
            Log.e(TAG, "端口无效：" + port);
            callback.onComplete("503");
            return;
        }

        this.callBack = callback;
        // context is stored before the network check because the check reads it.
        this.context = con;
        this.fileSystem = new FileSystem();
        Log.d(TAG, "TCP服务启动，端口：" + port);
        // Only Wi-Fi or Ethernet counts; otherwise 502 is reported and nothing is bound.
        if (!isNetworkConnected()) {
            Log.e(TAG, "无有效网络连接");
            callback.onComplete("502");
            return;
        }

        // Binding and the blocking accept run on taskExecutor, so create returns at once.
        taskExecutor.submit(() -> {
            try {
                this.port = port;
                serverSocket = new ServerSocket(this.port);
                serverSocket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
                serverSocket.setReuseAddress(true);
                Log.d(TAG, "TCP服务启动成功");
                ip = getAddress(serverSocket);
                Log.d(TAG, "TCP服务地址：" + ip + ":" + this.port);
                // 0 is sent as soon as the port is listening, before any client arrives, so an
                // accept timeout afterwards follows it with 501.
                postToMainThread(() -> callBack.onComplete("0"));

                // accept waits at most timeout ms (15 s by default) for the single client.
                serverSocket.setSoTimeout(timeout);
                Log.d(TAG, "等待客户端连接...");
                clientSocket = serverSocket.accept();
                clientSocket.setTcpNoDelay(true);
                clientSocket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
                // A read that stalls for 30 s throws SocketTimeoutException, which receiveData
                // handles as an IOException and reports as 505.
                clientSocket.setSoTimeout(30000);
                clientSocket.setKeepAlive(true);
                clientSocket.setSoLinger(false, 0);

                output = clientSocket.getOutputStream();
                input = clientSocket.getInputStream();

                // The receive loop runs as a separate task on the same pool, which frees this
                // task.
                taskExecutor.submit(this::receiveData);


            } catch (SocketTimeoutException e) {
                Log.e(TAG, "TCP连接超时", e);
                postToMainThread(() -> callBack.onComplete("501"));
            } catch (IOException e) {
                Log.e(TAG, "TCP服务创建失败", e);
                postToMainThread(() -> callBack.onComplete("500"));
            }
        });
    }

    private void startFlushScheduler() {
        // Runs PROGRESS_INTERVAL ms after the previous run ends and passes a non-empty cache to
        // flushCacheToDisk.
        flushFuture = scheduler.scheduleWithFixedDelay(() -> {
            if (cacheOutputStream.size() > 0) {
                flushCacheToDisk();
            }
        }, 0, PROGRESS_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private boolean isNetworkConnected() {
        if (context == null) {
            Log.e(TAG, "Context为空，无法检查网络");
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A missing or disconnected active network fails the check; one that is still connecting
        // passes.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return false;
        }
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    private void receiveData() {

        // Download mode writes raw packet payloads to the file; otherwise each packet goes to the
        // callback as hex with its load type.
        if (dowloadStatus && !dowloadFileName.isEmpty()) {
            packetHandler = packet -> {
                writeDownloadData(packet.streamData);
            };
        } else {
            packetHandler = packet -> {
                List<String> pack = buf2hex(packet.streamData);
                sendCall(pack, packet.loadType);
            };
        }

        try {
            // A local 1024-byte buffer, separate from the 32 KB field with the same name.
            byte[] reusableBuffer = new byte[1024];
            int bytesRead;
            // A close from another thread is seen here only between reads. A read that is already
            // blocked ends through the SocketException that the socket close raises.
            while (isReceiving.get() &&
                    !serverSocket.isClosed() &&
                    !clientSocket.isClosed() &&
                    clientSocket.isConnected() &&
                    (bytesRead = input.read(reusableBuffer)) != -1) {

                // Copied into an array of the exact length, because the splitter receives only the
                // array and no byte count.
                byte[] actualData = new byte[bytesRead];
                System.arraycopy(reusableBuffer, 0, actualData, 0, bytesRead);
                splitter.splitPacketsByDelimiter(actualData, packetHandler);

            }
            Log.d(TAG, "数据接收正常结束");
        } catch (SocketException e) {
            // isReceiving is false only once close has started, which tells a shutdown apart from
            // a dropped connection.
            if (isReceiving.get()) {
                Log.w(TAG, "Socket意外关闭");
            } else {
                Log.d(TAG, "Socket已主动关闭");
            }
        } catch (IOException e) {
            Log.e(TAG, "数据接收异常", e);
            postToMainThread(() -> callBack.onComplete("505"));
        } finally {
            // Every exit, including a normal end of stream, closes the whole server; a later
            // external close then finds firstClose false.
            close();
        }
    }


    /**
     * Reassembles packets that span several reads: each chunk is appended to packageBuffer and the
     * whole buffer is parsed again. The first parse sets packageLeng to result[0] + 46, so 1000
     * gives 1046. If the content already has that length it is dispatched; otherwise state 2 waits
     * until the buffer holds packageLeng bytes.
     */
    private void processReceivedData(byte[] data, int length) {
        if (length <= 0) {
            Log.e(TAG, "接收数据长度为0，跳过处理");
            return;
        }

        try {
            packageBuffer.write(data, 0, length);
            byte[] allData = packageBuffer.toByteArray();
            int allLength = allData.length;

            List<Object> result = encodePackage(allData);
            // Fewer than two entries means there is no content, so the buffered bytes are dropped.
            if (result == null || result.size() < 2) {
                Log.e(TAG, "数据解析为空");
                packageBuffer.reset();
                return;
            }
            byte[] content = (byte[]) result.get(1);

            if (isPackage == 1) {
                if (packageLeng == 0) {
                    packageLeng = (int) result.get(0) + 46;
                    Log.d(TAG, "初始化分包长度：" + packageLeng);
                }
                if (packageLeng == content.length) {
                    Log.d(TAG, "收到完整数据包");
                    packageLeng = 0;
                    isPackage = 1;
                    packageBuffer.reset();
                    handleCompleteData(content, result);
                } else {
                    isPackage = 2;
                }
            }

            if (isPackage == 2 && allLength >= packageLeng) {
                processCompletePackage(allData, allLength);
            }

        } catch (Exception e) {
            // Any failure, such as a bad cast, discards the buffer and returns to state 1.
            Log.e(TAG, "数据处理异常", e);
            packageBuffer.reset();
            packageLeng = 0;
            isPackage = 1;
        }
    }

    /**
     * Cuts packageLeng - 23 bytes off the front as one packet (1046 gives 1023) and carries the
     * rest into the next packet. Types 0, 1 and 2 are dispatched as in handleCompleteData; any
     * other type is dropped.
     */
    private void processCompletePackage(byte[] allData, int allLength) {
        int targetLength = packageLeng - 23;
        // Keeps the copies below from using a negative or out-of-range length.
        if (targetLength <= 0 || targetLength > allLength) {
            Log.e(TAG, "分包长度计算错误");
            resetPackageState(new byte[0]);
            return;
        }

        dataPackage = new byte[targetLength];
        System.arraycopy(allData, 0, dataPackage, 0, targetLength);

        int remainingLength = allLength - targetLength;
        byte[] nextPackage = new byte[remainingLength];
        System.arraycopy(allData, targetLength, nextPackage, 0, remainingLength);

        List<Object> header = encodePackage(dataPackage);
        if (header == null || header.size() < 4) {
            Log.e(TAG, "分包解析头信息异常");
            resetPackageState(nextPackage);
            return;
        }
        byte[] type = (byte[]) header.get(2);
        byte[] byteData = (byte[]) header.get(1);
        if (type[0] == 0 || type[0] == 1 || type[0] == 2) {
            int streamType = (int) header.get(3);
            if (dowloadStatus && !dowloadFileName.isEmpty()) {
                writeDownloadData(byteData);
            } else {
                List<String> pack = buf2hex(byteData);
                sendCall(pack, streamType);
            }

        }
        resetPackageState(nextPackage);
    }

    /**
     * Starts the next packet from the carried bytes: their parsed length plus 46 becomes
     * packageLeng, they become the new buffer, and the state stays 2. If they cannot be parsed,
     * all state returns to 1 and the bytes are dropped.
     */
    private void resetPackageState(byte[] nextPackage) {
        List<Object> nextResult = encodePackage(nextPackage);
        if (nextResult == null || nextResult.isEmpty()) {
            Log.e(TAG, "下一分包解析异常");
            packageBuffer.reset();
            packageLeng = 0;
            isPackage = 1;
            return;
        }
        int nextPackageLeng = (int) nextResult.get(0);
        packageLeng = nextPackageLeng + 46;
        packageBuffer.reset();
        packageBuffer.write(nextPackage, 0, nextPackage.length);
        isPackage = 2;
    }

    /**
     * Takes the type byte from result index 2 and the load type for sendCall from index 3.
     * Exceptions are only logged, so one bad packet does not stop processing.
     */
    private void handleCompleteData(byte[] content, List<Object> result) {
        try {
            byte[] type = (byte[]) result.get(2);
            int streamType = (int) result.get(3);
            if (type[0] == 0 || type[0] == 1 || type[0] == 2) {
                if (dowloadStatus && !dowloadFileName.isEmpty()) {
                    writeDownloadData(content);
                } else {
                    List<String> pack = buf2hex(content);
                    sendCall(pack, streamType);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "处理完整数据包异常", e);
        }
    }

    /**
     * BUFFER_THRESHOLD sets only its starting capacity; flushCacheToDisk empties it after each
     * write.
     */
    private final ByteArrayOutputStream cacheOutputStream = new ByteArrayOutputStream(BUFFER_THRESHOLD);
    private final byte[] reusableBuffer = new byte[RECEIVE_BUFFER_SIZE];
    /**
     * The pending end-of-download task; it is rescheduled on every chunk, so it fires 3 s after
     * the last one.
     */
    private ScheduledFuture<?> convertFuture;
    private ScheduledFuture<?> flushFuture;
    private final AtomicLong lastProgressTime = new AtomicLong(0);
    /**
     * postToMainThread replaces it if its looper thread has died.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Download path: each chunk goes to the .h4 file, then progress is reported.
     */
    private void writeDownloadData(byte[] h264Data) {
        if (h264Data == null || h264Data.length == 0) {
            Log.e(TAG, "H264数据为空");
            return;
        }
        try {
            // Appends, so chunks build up across calls in arrival order.
            fileSystem.writeByteFilePath(dowloadFilePath, h264Data, true);

            try {
                long currentSize = (long) fileSystem.getFileSize(dowloadFilePath);
                // For example, total 1,000,000 B with 200,000 on disk gives 20. A size of 0 gives
                // Infinity, which clamps to 99.
                int progress = (int) (currentSize * 100.0 / dowloadFileSize);
                // A total of -1 from an unparsed size makes progress negative, and that clamps to
                // 1.
                progress = Math.max(1, Math.min(99, progress));
                final int finalProgress = progress;
                postToMainThread(() -> {
                    if (callBack != null) {
                        callBack.onComplete(String.valueOf(finalProgress));
                    } else {
                        Log.e(TAG, "callBack为空，无法回调进度");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "进度计算任务执行失败", e);
            }


            // Cancelling without interrupting and then rescheduling turns a quiet 3 s gap into the
            // end-of-download signal; 100 is reported and conversion starts at that point.
            if (convertFuture != null) {
                convertFuture.cancel(false);
            }
            convertFuture = scheduler.schedule(() -> {
                postToMainThread(() -> {
                    callBack.onComplete("100");
                });
                convertH264ToMp4();
            }, 3, TimeUnit.SECONDS);

        } catch (RuntimeException e) {
            Log.e(TAG, "数据缓存失败", e);
        }
    }

    /**
     * Runs on ioExecutor so the write stays in order with other file work. An empty cache or a
     * missing path writes nothing.
     */
    private void flushCacheToDisk() {
        ioExecutor.submit(() -> {
            if (dowloadFilePath == null) {
                Log.e(TAG, "下载文件路径为空");
                return;
            }
            try {
                byte[] cacheData = cacheOutputStream.toByteArray();
                if (cacheData.length == 0) return;
                fileSystem.writeByteFilePath(dowloadFilePath, cacheData, true);
                cacheOutputStream.reset();
            } catch (Exception e) {
                Log.e(TAG, "缓存刷盘失败", e);
            }
        });
    }

    /**
     * Joins the hex pieces and appends the load type, so ["01", "ab"] with type 2 gives "01ab@2".
     * Null or empty content sends nothing.
     */
    private void sendCall(List<String> content, int streamType) {

        if (content != null && !content.isEmpty()) {
            String result = String.join("", content);
            String finalResult = result + "@" + streamType;
            postToMainThread(() -> {
                if (callBack != null) {
                    callBack.onComplete(finalResult);
                }
            });
        } else {
            Log.e(TAG, "回调数据为空");
        }
    }

    /**
     * "-c:v copy" remuxes without re-encoding. Success reports "100" and deletes the .h4 file; a
     * failure is reported and the .h4 file is kept.
     */
    private void convertH264ToMp4() {
        if (dowloadFileName.isEmpty() || dowloadFilePath == null || !dowloadFilePath.exists()) {
            Log.e(TAG, "转换失败：H264文件不存在");
            return;
        }
        Log.d(TAG, "开始转换MP4：" + dowloadFileName);

        // The MP4 goes into the video directory under the download's base name.
        File videoDir = fileSystem.getDirVideoPath(fileSystem.NEW_DIR_VIDEO_NAME);
        String mp4File = videoDir.getAbsolutePath() + "/" + dowloadFileName + ".mp4";
        // Only logged; the argument array below is what actually runs.
        String ffmpegCommand = "-i " + dowloadFilePath.getAbsolutePath() + " -c:v copy " + mp4File;
        // Passed as separate arguments so paths are never split or reinterpreted as options
        String[] ffmpegArgs = {"-i", dowloadFilePath.getAbsolutePath(), "-c:v", "copy", mp4File};
        Log.d(TAG, "FFmpeg命令：" + ffmpegCommand);
        try {
            // The completion callback runs off the main thread, so results are posted back through
            // postToMainThread.
            FFmpegKit.executeWithArgumentsAsync(ffmpegArgs, session -> {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    Log.e(TAG, "MP4转换成功：" + mp4File);
                    postToMainThread(() -> {
                        if (callBack != null) {
                            callBack.onComplete("100");
                        }
                    });
                } else {
                    Log.e(TAG, "MP4转换失败：" + session.getFailStackTrace());
                    postToMainThread(() -> {
                        if (callBack != null) {
                            callBack.onComplete("MP4转换失败");
                        }
                    });
                    // 转换失败时保留H264文件
                    return;
                }
                // Reached only after a successful conversion.
                if (dowloadFilePath.exists()) {
                    boolean delete = dowloadFilePath.delete();
                    if (!delete) {
                        Log.w(TAG, "无法删除临时H264文件");
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures raised while the session is being started; the .h4 file is left in
            // place.
            Log.e(TAG, "FFmpeg执行异常", e);
            postToMainThread(() -> {
                if (callBack != null) {
                    callBack.onComplete("转换异常：" + e.getMessage());
                }
            });
        }
    }

    /**
     * Deletes file + fileType, joined with nothing between them, from the video directory. It runs
     * on ioExecutor, so it comes after any file writes already queued there. A file that does not
     * exist is ignored.
     */
    public void deleteFile(String file, String fileType) {
        if (file == null || fileType == null) {
            Log.e(TAG, "删除参数为空");
            return;
        } else {
            ioExecutor.submit(() -> {
                File targetFile = fileSystem.getDirPath(file + fileType, fileSystem.NEW_DIR_VIDEO_NAME);
                if (targetFile == null) {
                    Log.e(TAG, "文件路径获取失败");
                    return;
                }
                if (targetFile.exists()) {
                    boolean delete = targetFile.delete();
                    if (!delete) {
                        Log.w(TAG, "文件删除失败：" + targetFile.getAbsolutePath());
                    }
                }
            });
        }
    }

    @Override
    public void close() {
        // Set first, so the receive loop stops and the SocketException raised by the socket close
        // below counts as intentional. Only the first close converts the download.
        boolean firstClose = isReceiving.getAndSet(false);
        Log.d(TAG, "开始关闭TCP服务...");

        if (flushFuture != null) {
            flushFuture.cancel(true);
        }
        try {
            // ioExecutor gets up to 1 s to finish queued writes before the sockets close. None of
            // the executors is recreated, so tasks submitted after close do not run.
            ioExecutor.shutdown();
            ioExecutor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "关闭时缓存刷盘失败", e);
        }
        shutdownExecutor(taskExecutor, "任务线程池");
        shutdownExecutor(scheduler, "调度线程池");

        // Cancelled so the timed conversion cannot run alongside the one started below.
        if (convertFuture != null) {
            convertFuture.cancel(true);
        }

        // Sockets close after the executors, and closing them ends a read still blocked in
        // receiveData.
        closeResources();

        // Conversion runs after the sockets close, so no more data can reach the file while it
        // runs.
        if (dowloadStatus && firstClose) {
            convertH264ToMp4();
        }
        Log.d(TAG, "TCP服务已完全关闭");
    }

    private void shutdownExecutor(ExecutorService executor, String name) {
        // Skips null or already shut down executors, which makes a repeated close do nothing here.
        if (executor == null || executor.isShutdown()) return;

        executor.shutdown();
        try {
            // Gives running tasks 500 ms, then interrupts them with shutdownNow.
            if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
        Log.d(TAG, name + "已关闭");
    }

    private void closeResources() {

        // Streams close before their socket, and each close is guarded on its own so one failure
        // does not skip the rest.
        closeQuietly(input);
        closeQuietly(output);
        if (clientSocket != null) {
            try {
                if (!clientSocket.isClosed()) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "客户端Socket关闭异常", e);
            }
        }
        if (serverSocket != null) {
            try {
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "服务端Socket关闭异常", e);
            }
        }
    }

    /**
     * Any exception from ResourceCloser is logged rather than thrown.
     */
    private void closeQuietly(AutoCloseable resource) {
        if (resource != null) {
            try {
                ResourceCloser.closeResource(resource);
            } catch (Exception e) {
                Log.w(TAG, "资源关闭异常", e);
            }
        }
    }

    /**
     * A ServerSocket created with only a port listens on the wildcard address, so that case falls
     * through to getLocalIpV4. Any error returns unknown.
     */
    private String getAddress(ServerSocket serverSocket) {
        try {
            InetAddress inetAddress = serverSocket.getInetAddress();
            if (inetAddress == null) {
                return getLocalIpV4();
            }
            if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()) {
                return getLocalIpV4();
            }
            return inetAddress.getHostAddress();
        } catch (Exception e) {
            Log.e(TAG, "获取IP失败", e);
            return "unknown";
        }
    }

    /**
     * Returns the first non-loopback address without a colon, which is an IPv4 address. If there
     * is none it returns the local host address, and on a lookup failure 127.0.0.1.
     */
    private String getLocalIpV4() {
        try {
            InetAddress[] allAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (InetAddress addr : allAddresses) {
                if (!addr.isLoopbackAddress() && addr.getHostAddress().indexOf(':') == -1) {
                    return addr.getHostAddress();
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            Log.e(TAG, "获取IPv4失败", e);
            return "127.0.0.1";
        }
    }

    /**
     * Strips whitespace, then splits the rest into digits-and-dots and letters. For 1.5 MB the
     * parts are 1.5 and MB, giving 1.5 * 1024 * 1024 = 1572864. The unit is case-insensitive and
     * an unknown unit returns the plain number. An empty or unparseable number returns -1.
     */
    public static long parseSizeToBytes(String sizeStr) {
        if (sizeStr == null || sizeStr.isEmpty()) {
            Log.e(TAG, "文件大小字符串为空");
            return -1;
        }
        String s = sizeStr.replaceAll("\\s+", "");
        String numberPart = s.replaceAll("[A-Za-z]", "");
        String unit = s.replaceAll("[0-9.]", "").toUpperCase();
        if (numberPart.isEmpty()) {
            Log.e(TAG, "文件大小格式错误：" + s);
            return -1;
        }
        try {
            double size = Double.parseDouble(numberPart);
            switch (unit) {
                case "B":
                    return (long) size;
                case "KB":
                    return (long) (size * 1024);
                case "MB":
                    return (long) (size * 1024 * 1024);
                case "GB":
                    return (long) (size * 1024 * 1024 * 1024);
                default:
                    Log.e(TAG, "未知单位：" + unit);
                    return (long) size;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "文件大小解析失败", e);
            return -1;
        }
    }

    private void postToMainThread(Runnable task) {
        if (task == null) return;
        // Null tasks are ignored, and a handler whose looper thread is gone is rebuilt on the main
        // looper before posting.
        if (mainHandler == null || mainHandler.getLooper() == null || !mainHandler.getLooper().getThread().isAlive()) {
            Log.e(TAG, "主线程Handler无效，重新初始化");
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Posted in order, so progress values arrive in the order they were computed. If the post
        // is refused, the task runs on the calling thread.
        boolean posted = mainHandler.post(task);
        if (!posted) {
            Log.e(TAG, "主线程任务提交失败");
            task.run();
        }
    }
}
