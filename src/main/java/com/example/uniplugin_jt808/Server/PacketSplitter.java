/*
 * Reassembles frames from byte chunks that arrive in arbitrary pieces. Each call appends the input
 * to a cached buffer and checks a 4-byte prefix. It then reads a 4-byte payload length at offset
 * 19. Once the 23-byte header plus the payload is cached, it cuts the frame out, decodes the
 * header fields and passes a PacketInfo to the callback. Bytes left over stay cached, and an
 * empty-input self-call drains any further complete frames. A wrong prefix or an invalid length
 * drops the whole cache.
 */
package com.example.uniplugin_jt808.Server;

import com.example.uniplugin_jt808.JT808Module;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

public class PacketSplitter extends JT808Module {
    /**
     * Unconsumed bytes kept between calls; every path leaves it at position 0, so remaining()
     * equals the cached byte count.
     */
    private ByteBuffer dataCache = ByteBuffer.allocate(0);

    private static final int TARGET_PREFIX = 0x30316364; // "01cd"
    String TAG = "PacketSplitter";

    public void splitPacketsByDelimiter(byte[] data, Consumer<PacketInfo> callBack) {
        // 追加新数据
        ByteBuffer newBuffer = ByteBuffer.allocate(dataCache.remaining() + data.length);
        // Copies from the cache's position 0, so old bytes precede the new data.
        newBuffer.put(dataCache);
        newBuffer.put(data);
        dataCache = (ByteBuffer) newBuffer.flip();
        // The header is still incomplete, so the cache is kept until more bytes arrive.
        if (dataCache.remaining() < 23) {
            return;
        }
        // 校验头部（前四个字节）
        int prefix = dataCache.getInt(0); // 从 position=0 开始读取数据内容
        if (prefix != TARGET_PREFIX) {
            dataCache = ByteBuffer.allocate(0);
            return;
        }

        // 定位到 position=19（数据长度字段）
        dataCache.position(19);

        // 解析负载数据长度
        int dataLength = dataCache.getInt();
        dataCache.rewind(); // 重置读取指针
        // Keeps 23 + dataLength from overflowing int; for example, Integer.MAX_VALUE - 22 is
        // rejected.
        if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 23) {
            dataCache = ByteBuffer.allocate(0);
            return;
        }
        // 整体包长度 = 23(包头长度) + dataLength（数据长度）
        int totalFrameLength = 23 + dataLength;
        // 检查是否有完整包
        if (dataCache.remaining() >= totalFrameLength) {
            // 读取完整包
            byte[] completeFrame = new byte[totalFrameLength];
            // Reads from position 0 because of the earlier rewind; for dataLength 100 it takes 123
            // bytes, and bytes from index 123 on become the new cache.
            dataCache.get(completeFrame);
            // 将跳过这一包后剩余数据设置为新的缓存区
            byte[] remaining = new byte[dataCache.remaining()];
            dataCache.get(remaining);
            dataCache = ByteBuffer.wrap(remaining);

            // 解析 loadType
            int loadType = completeFrame[4] & 0xFF;

            // 解析 logicChannel
            int logicChannel = completeFrame[5] & 0xFF;

            // 解析 dataType（第 6 个字节，索引 6）
            int dataType = completeFrame[6] & 0xFF;
            // 解析 time（第 7 - 14 个字节，索引 7 - 14）
            ByteBuffer timeBuffer = ByteBuffer.wrap(completeFrame, 7, 8);
            // Big-endian by ByteBuffer default.
            long timeType = timeBuffer.getLong();
            // 截取数据负载
            byte[] streamData = new byte[dataLength];
            // The payload begins right after the 23-byte header.
            System.arraycopy(completeFrame, 23, streamData, 0, dataLength);

            String dataTypeName;
            switch (dataType) {
                case 0:
                    dataTypeName = "I帧";
                    break;
                case 1:
                    dataTypeName = "P帧";
                    break;
                case 2:
                    dataTypeName = "B帧";
                    break;
                case 3:
                    dataTypeName = "音频帧";
                    break;
                case 4:
                    dataTypeName = "透传数据";
                    break;
                case 5:
                    dataTypeName = "信息帧";
                    break;
                default:
                    dataTypeName = "UNKNOWN";
            }

            switch (loadType){
                default:

                     // Every loadType reaches this branch and is tagged "STREAM".
                     callBack.accept( new PacketInfo(loadType, logicChannel, dataTypeName,timeType, streamData,"STREAM"));
                     break;

            }
            // 缓存中可能还有完整包，继续拆分
            splitPacketsByDelimiter(new byte[0], callBack);
        }

    }


    /**
     * Holds one decoded frame's header values and its payload bytes in public mutable fields.
     */
    public static class PacketInfo {
        public int loadType;
        public int channel;
        public String dataType;

        public long time;
        public byte[] streamData;

        public String code;
        public PacketInfo(int loadType, int channel, String dataType,long time, byte[] streamData,String code) {
            this.loadType = loadType;
            this.channel = channel;
            this.dataType = dataType;
            this.time = time;
            this.streamData = streamData;
            this.code = code;
        }

    }
}
