/*
 * Checks JT808Module's framing and message bodies without a network. Frames are built with encode,
 * packData and the encode9205, encode9201 and encode8F07 helpers. They are then read back with
 * decode or parseMessage, or compared as hex from bytesToHex. Each test states the exact bytes or
 * JSON expected, so a change in escaping, checksum, BCD times, record layout or package cutting
 * shows up here.
 */
package com.example.uniplugin_jt808;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JT808ModuleTest {
    final JT808Module codec = new JT808Module();

    @Test
    public void frameWithFlagBytesInTheBodyIsEscapedAndParsedBack() throws Exception {
        // The body holds both ~ (0x7e, the frame flag) and } (0x7d, the escape byte), the two
        // values that must be escaped inside a frame.
        byte[] frame = codec.encode(0x8300, "a~b}c");
        String hex = codec.bytesToHex(frame, frame.length);
        assertTrue(hex.startsWith("7e830000050") && hex.endsWith("7e"));
        assertTrue(hex.contains("617d02627d0163"));
        // Two 7e pairs are expected, the start and end flags, which shows no flag byte from the
        // body survived unescaped.
        assertEquals(2, hex.split("7e", -1).length - 1);
        JSONObject decoded = JSON.parseObject(codec.decode(frame));
        assertEquals(0x8300, decoded.getIntValue("code"));
        assertEquals("a~b}c", decoded.getString("data"));

        // Flipping the low bit of the byte just before the closing flag must make decode reject
        // the frame with "Invalid checksum".
        frame[frame.length - 2] ^= 1;
        try {
            codec.decode(frame);
            fail("bad checksum accepted");
        } catch (Exception e) {
            assertEquals("Invalid checksum", e.getMessage());
        }
    }

    @Test
    public void heartbeatAnswerIsDroppedAndOtherAnswersGiveTheirResult() throws Exception {
        // The first answer decodes to an empty string, so the caller receives nothing for it. The
        // second answers another message, and its last byte, 1, comes back as data.
        assertEquals("", codec.decode(codec.packData(0x8001, new byte[]{0x03, (byte) 0xE8, 0, 2, 0})));
        assertEquals("1", JSON.parseObject(codec.decode(codec.packData(0x8001, new byte[]{0x03, (byte) 0xE8, (byte) 0x83, 0, 1})))
                .getString("data"));
    }

    @Test
    public void configMessageKeepsOnlyTheFileContent() throws Exception {
        byte[] text = "[A]\nB=中".getBytes(Charset.forName("GBK"));
        // Body layout: a byte, the text length, a byte, the length again, the name length 11, the
        // name, then the GBK text. That is 1+4+1+4+1+11 = 22 bytes before the text, whose 6 ASCII
        // bytes plus 2 for 中 make 8.
        byte[] body = java.nio.ByteBuffer.allocate(22 + text.length).put((byte) 1).putInt(text.length).put((byte) 1)
                .putInt(text.length).put((byte) 11).put("UserCfg.ini".getBytes()).put(text).array();
        // Only the text comes back as data, decoded from GBK so that 中 survives.
        assertEquals("[A]\nB=中", JSON.parseObject(codec.decode(codec.packData(0x0F08, body))).getString("data"));
    }

    @Test
    public void queryAndPlaybackBodiesCarryBcdTimes() throws Exception {
        // Times go in as BCD, so 24-05-01-10-00-00 shows in the hex as 240501100000. Only the
        // first 62 hex digits, 31 bytes, are compared.
        byte[] query = codec.encode9205(0x9205, 3, "24-05-01-10-00-00", "24-12-31-23-59-59", 0x0102, 1, 2, 1);
        assertEquals("7e9205001803e8032405011000002412312359590000000000000102010201",
                codec.bytesToHex(query, query.length).substring(0, 62));
        // Port 7300 appears as 1c84. The start time "bad" does not parse and is written as six
        // zero bytes, just before the end time 240501103000. 76 hex digits means 38 bytes are
        // compared.
        byte[] playback = codec.encode9201(0x9201, "10.0.0.2", 7300, 0, 1, 2, 0, 0, 0, 0, "bad", "24-05-01-10-30-00");
        assertEquals("7e9201001f03e8083130" + "2e302e302e321c840000010200000000" + "000000000000" + "240501103000",
                codec.bytesToHex(playback, playback.length).substring(0, 76));
    }

    @Test
    public void historyRecordsAreDecodedWithTheirSize() throws Exception {
        // Six leading bytes, all zero except the last, which is 1, are followed by one 28-byte
        // record.
        byte[] body = new byte[6 + 28];
        body[5] = 1;
        // Record: the channel 02, start and end times, an 8-byte alarm flag of 4, three one-byte
        // types 01 02 03, and a 4-byte size. That makes 1+6+6+8+3+4 = 28 bytes.
        byte[] record = codec.hexStringToByteArray("02" + "240501100000" + "240501103000" + "0000000000000004" + "010203" + "00180000");
        System.arraycopy(record, 0, body, 6, 28);
        JSONObject decoded = JSON.parseObject(codec.decode(codec.packData(0x1205, body)));
        assertEquals(0x1205, decoded.getIntValue("code"));
        JSONObject first = JSON.parseArray(decoded.getString("data")).getJSONObject(0);
        // 0x00180000 is 1,572,864 bytes, which is 1.5 × 1,048,576 and shows as "1.50 MB".
        // MapSortField fixes the key order so the JSON text can be compared.
        assertEquals("{\"alarmFlag\":4,\"endTime\":\"24-05-01-10-30-00\",\"fileSize\":\"1.50 MB\",\"logicalChannel\":2,"
                + "\"resourceType\":1,\"startTime\":\"24-05-01-10-00-00\",\"storageType\":3,\"streamType\":2}",
                JSON.toJSONString(first, com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
    }

    @Test
    public void configImportIsCutInto900BytePackages() throws Exception {
        // 1000 characters at 900 bytes per package need two packages, and the second holds the
        // last 100.
        char[] text = new char[1000];
        java.util.Arrays.fill(text, 'x');
        List<byte[]> packages = codec.encode8F07(new String(text), "UserCfg.ini", 0x8F07);
        assertEquals(2, packages.size());
        List<Integer> second = codec.parseMessage(codec.byteArrayToList(packages.get(1))).messageBody;
        // In the second package's first 11 bytes, 000003e8 is the total of 1000, 00000064 the 100
        // bytes carried here, and 0b the name length 11.
        assertArrayEquals(codec.hexStringToByteArray("02000003e802000000640b"),
                codec.listToByteArray(second.subList(0, 11)));
        // The second package holds 11 header bytes, the 11-byte name, then 100 bytes of text.
        assertEquals(11 + 11 + 100, second.size());
        assertFalse(codec.parseMessage(codec.byteArrayToList(packages.get(0))).isFragmented);
    }
}
