/*
 * Reassembles incoming data chunks into packages and appends each package's payload to a file,
 * then converts that file to MP4 through FileSystem. processReceivedData and
 * processIncompletePackage share isPackage, packageLength and packageBuffer to carry a partial
 * package across calls. writeDownloadData drops data until getH264FileBytes has set a download
 * name and path. Writes, stream closes and the conversion all run on the single-thread ioExecutor,
 * so they run in the order they were submitted. A separate method downloads a video file over HTTP
 * into the same video directory on its own thread.
 */
package com.example.uniplugin_jt808;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileDownloader extends JT808Module {
    private static final String TAG = "FileDownloader";

    private File h264File;

    private String downloadFileName;
    private File downloadFilePath;

    private ScheduledFuture<?> future;
    /**
     * State 1 starts a fresh package from the next chunk; state 2 appends chunks to packageBuffer
     * until packageLength bytes have been gathered.
     */
    private int isPackage = 1;  //  1:新包  2：旧包
    private int packageLength = 0;  //包长度
    private ByteBuffer packageBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE); // 使用堆外内存
    /**
     * A compile-time constant, so the field initializer above can use it even though it is
     * declared later.
     */
    private static final int BUFFER_SIZE = 64 * 1024; // 65536 字节
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2); // 核心线程数为2
    private ExecutorService ioExecutor = Executors.newSingleThreadExecutor();//专门处理I/O操作
    private ExecutorService processingExecutor = Executors.newFixedThreadPool(2);

    private BufferedOutputStream currentOutputStream;
    private File currentFile;

    private FileSystem fileSystem = new FileSystem();


    /**
     * Queuing close and convert on ioExecutor puts them behind any writes already queued, so the
     * converter reads a flushed file.
     */
    public void getH264FileBytes(String downloadFileName) {
        Log.e(TAG, "dowloadFileName =>" + downloadFilePath + " ===>" + downloadFileName);
        this.downloadFileName = downloadFileName;
        downloadFilePath = fileSystem.getDirPath(downloadFileName + ".h4", fileSystem.NEW_DIR_VIDEO_NAME);
        // 排在已提交的写入之后：先写完并关闭输出流，再转换
        ioExecutor.submit(() -> {
            closeOutputStream();
            convertH264ToMp4();
        });
    }

    // 处理接收到的数据
    private void processReceivedData(byte[] data) {
        long startTime = System.currentTimeMillis();
        // Index 0 of the encodePackage result feeds the length and index 1 is the content; any
        // other shape would fail the casts.
        List<Object> result = encodePackage(data);
        byte[] content = (byte[]) result.get(1);

        if (isPackage == 1) {
            if (packageLength == 0) {
                // The length is fixed only once per package. For example, if index 0 is 100,
                // packageLength becomes 146.
                packageLength = (int) result.get(0) + 46;
            }
            // With packageLength 146 and 200 content bytes, 146 bytes are written and the other 54
            // bytes are run through this method again as a new package.
            if (content.length >= packageLength) {
                Log.d(TAG, "Received complete package");
                processCompletePackage(content, 0, packageLength);

                // 处理剩余数据（先重置状态，剩余数据按新包处理）
                int remaining = content.length - packageLength;
                int consumed = packageLength;
                packageLength = 0;
                isPackage = 1;
                if (remaining > 0) {
                    byte[] remainingData = Arrays.copyOfRange(content, consumed, content.length);
                    processReceivedData(remainingData);
                }
            } else {
                // The chunk is shorter than the package, so it is buffered and later chunks take
                // the state-2 branch.
                appendToBuffer(content);
                isPackage = 2;
            }
        } else if (isPackage == 2) {
            appendToBuffer(content);
            // Buffered bytes are counted by position, so processing starts as soon as the total
            // reaches packageLength.
            if (packageBuffer.position() >= packageLength) {
                processIncompletePackage();
            }
        }
        Log.d(TAG, "处理数据块耗时: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    private void appendToBuffer(byte[] data) {
        // Grows to the larger of double capacity or the exact need. For example, capacity 65536,
        // position 60000 and a 10000-byte chunk give 131072. Flipping before the copy moves only
        // the bytes written so far.
        if (packageBuffer.remaining() < data.length) {
            // 如果剩余空间不够，先扩容
            ByteBuffer newBuffer = ByteBuffer.allocateDirect(Math.max(packageBuffer.capacity() * 2, packageBuffer.position() + data.length));
            ((Buffer) packageBuffer).flip();
            newBuffer.put(packageBuffer);
            packageBuffer = newBuffer;
        }
        packageBuffer.put(data);
    }

    /**
     * Flips the buffer to read mode and takes packageLength minus 23 bytes (123 when packageLength
     * is 146). Any bytes past that are left for the next package.
     */
    private void processIncompletePackage() {
        long startTime = System.currentTimeMillis();
        ((Buffer) packageBuffer).flip();

        // 只复制有效的数据
        byte[] completePackage = new byte[packageLength - 23]; // 预期的包长度
        packageBuffer.get(completePackage);

        // 解析包数据
        List<Object> result = encodePackage(completePackage);
        byte[] payload = (byte[]) result.get(1);

        byte[] type = (byte[]) result.get(2);

        // Only when the first byte of index 2 is 0, 1 or 2 is the payload written. Other values
        // are dropped, but the buffer is still advanced.
        if (type[0] == 0 || type[0] == 1 || type[0] == 2) {
            int channel = type[0];
            int streamType = (int) result.get(3);
            writeDownloadData(payload);
            Log.d(TAG, "streamType => " + streamType + ", channel =>" + channel);
        }

        // 处理剩余数据
        int remaining = packageBuffer.remaining();
        // Leftover bytes are moved to the start of the cleared buffer, and packageLength is
        // recomputed from them with the same plus-46 rule.
        if (remaining > 0) {
            byte[] remainingData = new byte[remaining];
            packageBuffer.get(remainingData);
            // 清空缓冲区并复制剩余数据
            ((Buffer) packageBuffer).clear();
            packageBuffer.put(remainingData);

            // 根据剩余数据更新包长度
            if (remainingData.length > 0) {
                result = encodePackage(remainingData);
                packageLength = (int) result.get(0) + 46;
            }
        } else {
            // 清空缓冲区
            ((Buffer) packageBuffer).clear();
            packageLength = 0;
        }

        // 更新包状态
        if (packageBuffer.position() > 0) {
            isPackage = 2; // 还有未处理的数据
        } else {
            isPackage = 1; // 没有剩余数据，准备处理新包
        }

        Log.d(TAG, "处理不完整包耗时: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Copies the byte range and writes index 1 of its encodePackage result, without checking index
     * 2 as the buffered path does.
     */
    private void processCompletePackage(byte[] data, int offset, int length) {
        // 处理完整数据包
        byte[] completePackage = Arrays.copyOfRange(data, offset, offset + length);
        List<Object> result = encodePackage(completePackage);
        byte[] payload = (byte[]) result.get(1);
        // 将 payload 数据交给 writeDownloadData 写入文件
        writeDownloadData(payload);
    }

    public void writeDownloadData(final byte[] h264Data) {
        long startTime = System.currentTimeMillis();
        // Without a name from getH264FileBytes, there is no target file, so data is discarded.
        if (downloadFileName == null || downloadFileName.isEmpty()) {
            return;
        }

        // Each write cancels the pending close and schedules a new one, so the stream closes only
        // after 2 seconds without data.
        if (future != null) {
            future.cancel(false);
        }

        // 提交写入任务到 ioExecutor
        ioExecutor.submit(() -> {
            // Runs on the single ioExecutor thread, so payloads reach the file in call order.
            try {
                ensureOutputStreamOpen();
                currentOutputStream.write(h264Data);
            } catch (IOException e) {
                Log.e(TAG, "写入H.264数据失败", e);
            }
        });

        // 调度一个延迟任务来关闭输出流（在 ioExecutor 中执行，排在未完成的写入之后）
        future = scheduler.schedule(() -> {
            try {
                // The close goes through ioExecutor rather than running on the scheduler thread,
                // so it cannot run ahead of writes already queued.
                ioExecutor.submit(this::closeOutputStream);
            } catch (Exception e) {
                Log.e(TAG, "Error converting H.264 to MP4: " + e.getMessage(), e);
            }
        }, 2, TimeUnit.SECONDS); // 2 秒延迟
        Log.d(TAG, "writeDownloadData耗时: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    private synchronized void ensureOutputStreamOpen() throws IOException {
        // Reopens when there is no stream or the target path has changed. Append mode keeps
        // earlier data when the same file is reopened after a timed close.
        if (currentOutputStream == null || !downloadFilePath.equals(currentFile)) {
            closeOutputStream();
            currentFile = downloadFilePath;
            currentOutputStream = new BufferedOutputStream(new FileOutputStream(currentFile, true), BUFFER_SIZE);
        }
    }

    /**
     * Shares the object lock with ensureOutputStreamOpen. Nulling the field in finally makes the
     * next write reopen even if flush or close failed, and a second call does nothing.
     */
    private synchronized void closeOutputStream() {
        if (currentOutputStream != null) {
            try {
                currentOutputStream.flush();
                currentOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭输出流失败", e);
            } finally {
                currentOutputStream = null;
            }
        }
    }

    /**
     * Reads downloadFilePath and writes the MP4 into the video directory, named after
     * downloadFileName. Failures are only logged.
     */
    private void convertH264ToMp4() {
        long startTime = System.currentTimeMillis();
        if (downloadFileName == null || downloadFileName.isEmpty()) {
            return;
        }
        try {
            File downloadH264File = downloadFilePath;
            File file = fileSystem.getDirVideoPath(fileSystem.NEW_DIR_VIDEO_NAME);

            // 创建输出文件路径
            String mp4File = file.getAbsolutePath() + "/" + this.downloadFileName + ".mp4";

            // 执行转换
            fileSystem.h264DataToMp4(downloadH264File, mp4File);
            Log.d(TAG, "H.264转MP4耗时: " + (System.currentTimeMillis() - startTime) + "ms");
        } catch (Exception e) {
            Log.e(TAG, "Error converting H.264 to MP4: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps the text after the last forward or back slash, then trims it. For example, "a/b\\c.mp4
     * " gives "c.mp4". Empty, "." and ".." are rejected, and null is returned as null.
     */
    private static String baseFileName(String name) throws IOException {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            throw new IOException("Invalid file name: " + name);
        }
        return base;
    }

    public void downloadNewWorkVideoFile(String dowloadFileUrl) throws IOException {
        Log.e(TAG, "dowloadFileUrl =>" + dowloadFileUrl);
        String[] segments = dowloadFileUrl.split("/");
        // 取最后一个段作为文件名
        String fileName = segments[segments.length - 1];
        Log.e(TAG, "" + fileName);
        // The method returns at once; the transfer happens on a new thread, and its errors are
        // only logged there.
        new Thread(() -> {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(dowloadFileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                Log.e(TAG, "" + fileName);

                int responseCode = urlConnection.getResponseCode();
                Log.e(TAG, "HTTP响应码 =>" + responseCode);
                // getContentLength gives -1 when the server sends no length; the value is only
                // printed.
                long fileSize = urlConnection.getContentLength();
                System.out.println("文件大小：" + fileSize + " 字节");

                // 服务器未给出文件名时使用URL中的文件名
                String serverFileName = fileName;

                // 获取 Content-Disposition 头部字段
                String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

                // 检查 Content-Disposition 是否存在
                if (contentDisposition != null && !contentDisposition.isEmpty()) {
                    // 尝试匹配 UTF-8 编码的文件名
                    Pattern pattern = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(contentDisposition);

                    // The RFC 5987 filename* form is tried first and percent-decoded; the plain
                    // filename= form, with its quotes removed, is used only when that is absent.
                    if (matcher.find()) {
                        // 提取 UTF-8 编码的文件名
                        String encodedFilename = matcher.group(1);
                        // 解码文件名
                        serverFileName = URLDecoder.decode(encodedFilename, "UTF-8");
                    } else {
                        // 如果没有 UTF-8 编码的文件名，尝试匹配普通的文件名
                        String regex = "filename=([^;]+)";
                        Pattern normalPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                        Matcher normalMatcher = normalPattern.matcher(contentDisposition);

                        if (normalMatcher.find()) {
                            // 提取普通的文件名
                            serverFileName = normalMatcher.group(1).replace("\"", "").trim();
                        }
                    }
                }

                // 使用 fileSystem 获取目标文件路径
                File file = fileSystem.getDirPath(baseFileName(serverFileName), fileSystem.NEW_DIR_VIDEO_NAME);

                // Without append, the FileOutputStream replaces an existing file of the same name.
                // Data is copied in 4096-byte chunks until read returns -1, and the connection is
                // closed in finally.
                try (InputStream inputStream = urlConnection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {

                    byte[] data = new byte[4096];
                    int count;
                    long total = 0;

                    while ((count = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                        total += count;
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // 后台线程中抛出异常会使应用崩溃，这里只记录
                Log.e(TAG, "下载失败 ->" + dowloadFileUrl, e);
            }
        }).start();
    }
}
