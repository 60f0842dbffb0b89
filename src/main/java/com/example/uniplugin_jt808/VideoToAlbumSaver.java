/*
 * Wraps one hex-encoded H.264 stream with start codes into an MP4 file as a single video sample.
 * convert decodes the hex and pulls the first SPS and PPS units out of it as the track's codec
 * data. It then declares a fixed 1280x720 AVC track, marks the sample as a key frame when an IDR
 * slice is present, and writes the whole buffer at time zero. IOExceptions are logged, and the
 * muxer is released whether or not writing succeeded.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoToAlbumSaver {

    private Context context;

    private  String TAG = "VideoToAlbumSaver";

    public VideoToAlbumSaver(Context context) {
        this.context = context;
    }

    public void convert(String h264Hex, String outputMP4Path) {


        Log.e(TAG, "convert ->" +  h264Hex +"|" + outputMP4Path);
        MediaMuxer mediaMuxer = null;
        try {
            // Creates or overwrites the file at outputMP4Path. An IOException here goes straight
            // to the log and the finally block.
            mediaMuxer = new MediaMuxer(outputMP4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // 配置视频格式，分辨率为 1280x720
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            // The bit rate, frame rate and key-frame interval are fixed values, not read from the
            // stream.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

// 从 h264Hex 中提取 SPS 和 PPS 数据并设置
            byte[] spsData = getSPSFromH264Hex(h264Hex);
            // Each helper decodes the hex on its own, so the string is parsed three times in
            // total.
            byte[] ppsData = getPPSFromH264Hex(h264Hex);
            // csd-0 and csd-1 get the NAL units behind a 00 00 00 01 start code, as the muxer
            // expects them, or empty arrays when no SPS or PPS is found.
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(spsData)));
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(ppsData)));

            // The track has to be added before mediaMuxer.start below, as MediaMuxer requires.
            int videoTrackIndex = mediaMuxer.addTrack(videoFormat);

            // 将 h264Hex 转换为字节数组
            byte[] h264Data = hexStringToByteArray(h264Hex);
            // Sized exactly to the data, so array() in isKeyFrame returns these same bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(h264Data.length);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            byteBuffer.put(h264Data);
            // put already leaves position at the end; the rewind below resets it before the sample
            // is written.
            byteBuffer.position(h264Data.length);
            bufferInfo.offset = 0;
            bufferInfo.size = h264Data.length;
            // The sample is a key frame when any of its NAL units is an IDR slice.
            bufferInfo.flags = isKeyFrame(byteBuffer) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // The entire stream becomes one sample at time 0, however many frames it contains.
            bufferInfo.presentationTimeUs = 0;


            mediaMuxer.start();
            // 文件只由 mediaMuxer 写入
            byteBuffer.rewind();
            mediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo);

            mediaMuxer.stop();
        } catch (IOException  e) {
            Log.e(TAG, "mp4 转化失败" + e);
            e.printStackTrace();
        } finally {
            if (mediaMuxer != null) {
                mediaMuxer.release();
            }
        }
    }

    private static byte[] getSPSFromH264Hex(String h264Hex) {
        byte[] h264Data = hexStringToByteArray(h264Hex);
        // Input shorter than five bytes never enters the loop and yields an empty array.
        int spsStart = -1;
        int spsEnd = -1;

        // 遍历 H.264 码流寻找 SPS
        for (int i = 0; i < h264Data.length - 4; i++) {
            if ((h264Data[i] == 0x00 && h264Data[i + 1] == 0x00 && h264Data[i + 2] == 0x00 && h264Data[i + 3] == 0x01) ||
                    (h264Data[i] == 0x00 && h264Data[i + 1] == 0x00 && h264Data[i + 2] == 0x01)) {
                // Example: for 00 00 00 01 67, byte i+2 is 00, so the header sits at i+4, and 0x67
                // & 0x1F = 7, which is an SPS.
                int nalUnitType = h264Data[i + (h264Data[i + 2] == 0x01? 3 : 4)] & 0x1F;
                if (nalUnitType == 7) { // SPS
                    // The start offset skips the start code, so the copy holds only the NAL unit
                    // itself.
                    spsStart = i + (h264Data[i + 2] == 0x01? 3 : 4);
                    // 寻找 SPS 结束位置
                    for (int j = i + 4; j < h264Data.length - 4; j++) {
                        if ((h264Data[j] == 0x00 && h264Data[j + 1] == 0x00 && h264Data[j + 2] == 0x00 && h264Data[j + 3] == 0x01) ||
                                (h264Data[j] == 0x00 && h264Data[j + 1] == 0x00 && h264Data[j + 2] == 0x01)) {
                            // The end is exclusive: it is the first byte of the next start code.
                            spsEnd = j;
                            break;
                        }
                    }
                    if (spsEnd == -1) {
                        // With no later start code inside the scan range, the SPS runs to the end
                        // of the data.
                        spsEnd = h264Data.length;
                    }
                    break;
                }
            }
        }

        // spsEnd is always set whenever spsStart is, so this only tests whether an SPS was found.
        if (spsStart != -1 && spsEnd != -1) {
            return Arrays.copyOfRange(h264Data, spsStart, spsEnd);
        }
        return new byte[0];
    }

    /**
     * Same scan as getSPSFromH264Hex but for NAL type 8. It returns the first PPS without its
     * start code, or an empty array when none is found.
     */
    private static byte[] getPPSFromH264Hex(String h264Hex) {
        byte[] h264Data = hexStringToByteArray(h264Hex);
        int ppsStart = -1;
        int ppsEnd = -1;

        // 遍历 H.264 码流寻找 PPS
        for (int i = 0; i < h264Data.length - 4; i++) {
            if ((h264Data[i] == 0x00 && h264Data[i + 1] == 0x00 && h264Data[i + 2] == 0x00 && h264Data[i + 3] == 0x01) ||
                    (h264Data[i] == 0x00 && h264Data[i + 1] == 0x00 && h264Data[i + 2] == 0x01)) {
                // Example: for 00 00 01 68, byte i+2 is 01, so the header sits at i+3, and 0x68 &
                // 0x1F = 8, which is a PPS.
                int nalUnitType = h264Data[i + (h264Data[i + 2] == 0x01? 3 : 4)] & 0x1F;
                if (nalUnitType == 8) { // PPS
                    ppsStart = i + (h264Data[i + 2] == 0x01? 3 : 4);
                    // 寻找 PPS 结束位置
                    for (int j = i + 4; j < h264Data.length - 4; j++) {
                        if ((h264Data[j] == 0x00 && h264Data[j + 1] == 0x00 && h264Data[j + 2] == 0x00 && h264Data[j + 3] == 0x01) ||
                                (h264Data[j] == 0x00 && h264Data[j + 1] == 0x00 && h264Data[j + 2] == 0x01)) {
                            ppsEnd = j;
                            break;
                        }
                    }
                    if (ppsEnd == -1) {
                        ppsEnd = h264Data.length;
                    }
                    break;
                }
            }
        }

        if (ppsStart != -1 && ppsEnd != -1) {
            return Arrays.copyOfRange(h264Data, ppsStart, ppsEnd);
        }
        return new byte[0];
    }


    // 将16进制字符串转换为字节数组
    private static byte[] hexStringToByteArray(String hex) {
        // Example: "1F" gives (1 << 4) + 15 = 31. An odd length throws
        // StringIndexOutOfBoundsException on the last pair.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        int i = 0;
        while (i < len) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
            i += 2;
        }
        return data;
    }

    // 判断数据中是否含有 IDR 帧（SPS/PPS 等可在其前面）
    private static boolean isKeyFrame(ByteBuffer buffer) {
        // Each NAL header follows its 3- or 4-byte start code, and type 5 is IDR.
        byte[] h264Data = buffer.array();
        // Searching resumes at least 3 bytes past each match, so the 00 00 01 tail of a 4-byte
        // start code is not counted a second time.
        for (int i = findNextNaluIndex(h264Data, 0); i != -1; i = findNextNaluIndex(h264Data, i + 3)) {
            // Example: for 00 00 01 65, the header sits at i+3, and 0x65 & 0x1F = 5, which is IDR.
            int nalUnitType = h264Data[i + (h264Data[i + 2] == 0x01 ? 3 : 4)] & 0x1F;
            if (nalUnitType == 5) {
                return true;
            }
        }
        return false;
    }

    // 在 NAL 单元前加上 00 00 00 01 起始码
    private static byte[] withStartCode(byte[] nal) {
        // Empty input stays empty instead of becoming a bare start code.
        if (nal.length == 0) {
            return nal;
        }
        // Java zero-fills the new array, so setting byte 3 alone gives 00 00 00 01.
        byte[] data = new byte[4 + nal.length];
        data[3] = 0x01;
        System.arraycopy(nal, 0, data, 4, nal.length);
        return data;
    }

    /**
     * Returns the index of the first zero byte of the next 3- or 4-byte start code at or after
     * startIndex, or -1 if there is none. Start codes that begin within the last four bytes are
     * not found.
     */
    private static int findNextNaluIndex(byte[] h264Data, int startIndex) {
        for (int i = startIndex; i < h264Data.length - 4; i++) {
            if ((h264Data[i] == 0x00 && h264Data[i + 1] == 0x00 && h264Data[i + 2] == 0x00 && h264Data[i + 3] == 0x01) ||
                    (h264Data[i] == 0x00 && h264Data[i + 1] == 0x00 && h264Data[i + 2] == 0x01)) {
                return i;
            }
        }
        return -1;
    }

}
