/*
 * Exercises the smaller classes through their public calls: PacketSplitter joining and splitting
 * media frames, FileDownloader turning stored .h4 streams into .mp4, FileSystem.writeFile choosing
 * a name, ResourceCloser, Java9PackageLoader and parseSizeToBytes. The file tests point
 * Robolectric's external public directory at a temporary folder. They wait for background work
 * with bounded polling loops instead of fixed sleeps.
 */
package com.example.uniplugin_jt808;

import com.arthenica.smartexception.java9.Java9PackageLoader;
import com.example.uniplugin_jt808.Server.PacketSplitter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The other classes' public calls. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Frame layout: the ASCII characters 01cd, a stream type byte, a 1, the data type, an 8-byte
     * zero, a 4-byte zero, the payload length, then the payload. That is 4+1+1+1+8+4+4 = 23 header
     * bytes.
     */
    static byte[] frame(int streamType, int dataType, byte[] payload) {
        return ByteBuffer.allocate(23 + payload.length).put("01cd".getBytes()).put((byte) streamType).put((byte) 1)
                .put((byte) dataType).putLong(0).putInt(0).putInt(payload.length).put(payload).array();
    }

    @Test
    public void splitterJoinsAFrameFromTwoReadsAndSplitsTwoFramesInOneRead() {
        PacketSplitter splitter = new PacketSplitter();
        List<PacketSplitter.PacketInfo> packets = new ArrayList<>();
        byte[] first = frame(98, 0, new byte[]{1, 2, 3});
        // Only 10 of the first frame's 26 bytes arrive, too few for a packet, so nothing is
        // emitted yet.
        splitter.splitPacketsByDelimiter(Arrays.copyOf(first, 10), packets::add);
        assertTrue(packets.isEmpty());
        // The first frame's other 16 bytes plus two 25-byte frames (23 + 2) arrive in one read and
        // give all three packets.
        ByteBuffer rest = ByteBuffer.allocate(first.length - 10 + 2 * 25).put(first, 10, first.length - 10)
                .put(frame(98, 1, new byte[]{4, 5})).put(frame(98, 3, new byte[]{6, 7}));
        splitter.splitPacketsByDelimiter(rest.array(), packets::add);
        assertEquals(3, packets.size());
        assertEquals("[1, 2, 3]", Arrays.toString(packets.get(0).streamData));
        // Data types 0, 1 and 3 come out as these three labels.
        assertEquals("I帧 P帧 音频帧", packets.get(0).dataType + " " + packets.get(1).dataType + " " + packets.get(2).dataType);
        // loadType takes the byte that frame() calls streamType.
        assertEquals(98, packets.get(2).loadType);

        // Thirty zero bytes hold no frame and emit nothing, and the next real frame after them is
        // still found.
        splitter.splitPacketsByDelimiter(new byte[30], packets::add);
        splitter.splitPacketsByDelimiter(frame(98, 0, new byte[]{9}), packets::add);
        assertEquals(4, packets.size());
    }

    @Test
    public void storedH4IsTurnedIntoMp4() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(temp.getRoot().toPath());
        // createDir makes the Documents/SimbaVMS folders, so the .h4 can be written into its
        // videos folder.
        new FileSystem().createDir();
        File h4 = new File(temp.getRoot(), "Documents/SimbaVMS/videos/clip.h4");
        HostCalls.makeVideo(h4);
        FileDownloader downloader = new FileDownloader();
        // Conversion runs off this thread. The loop waits up to 10 s (200 × 50 ms) for the .h4 to
        // be removed, then expects a non-empty clip.mp4.
        downloader.getH264FileBytes("clip");
        for (int i = 0; i < 200 && h4.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(h4.exists());
        assertTrue(new File(h4.getParentFile(), "clip.mp4").length() > 0);

        // Data just handed to writeDownloadData is all in the .h4 before it is turned into .mp4.
        File mp4 = new File(h4.getParentFile(), "sent.mp4");
        downloader.getH264FileBytes("sent");
        downloader.writeDownloadData(Files.readAllBytes(HostCalls.video().toPath()));
        downloader.getH264FileBytes("sent");
        // length() is 0 both for an empty file and for a removed one, so the loop waits for
        // sent.mp4 with no .h4 content left.
        for (int i = 0; i < 200 && !(mp4.exists() && new File(h4.getParentFile(), "sent.h4").length() == 0); i++) {
            Thread.sleep(50);
        }
        // Ten frames is the whole one-second test video, counted by SimbaTerminalTest.frames.
        assertEquals(10, SimbaTerminalTest.frames(mp4));
    }

    @Test
    public void writeFileTriesTheNextNameOnlyWhenTheFileIsInTheWay() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(temp.getRoot().toPath());
        FileSystem fileSystem = new FileSystem();
        File dir = new File(temp.getRoot(), "Documents/SimbaVMS/file");
        // A plain file named "file" sits where the folder should be.
        assertTrue(dir.getParentFile().mkdirs() && dir.createNewFile());
        // With that file in the way, writeFile returns a path that does not exist instead of
        // writing.
        assertFalse(fileSystem.writeFile("UserCfg.ini", "a", "file", false, 1).exists());
        // Now the folder exists but UserCfg.ini is a directory, so writeFile moves on to the next
        // name.
        assertTrue(dir.delete() && dir.mkdir() && new File(dir, "UserCfg.ini").mkdir());
        File written = fileSystem.writeFile("UserCfg.ini", "[A]", "file", false, 1);
        // The next name inserts _2 before the extension.
        assertEquals(new File(dir, "UserCfg_2.ini"), written);
        assertEquals("[A]", new String(Files.readAllBytes(written.toPath())));
    }

    @Test
    public void resourceCloserClosesWhatItKnowsAndRefusesTheRest() throws Exception {
        boolean[] closed = {false};
        // A Closeable is closed, and an ExecutorService is terminated by the time closeResource
        // returns. Any other type throws IllegalArgumentException.
        ResourceCloser.closeResource((Closeable) () -> closed[0] = true);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        ResourceCloser.closeResource(pool);
        assertTrue(closed[0] && pool.isTerminated());
        try {
            ResourceCloser.closeResource("text");
            fail("closed a string");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void java9PackageLoaderFindsTheClassesPackage() {
        assertEquals(PartsTest.class.getPackage(),
                new Java9PackageLoader().getPackage(PartsTest.class.getClassLoader(), PartsTest.class.getName()));
    }

    @Test
    public void sizeTextsBecomeBytes() {
        // TCPServer here is the class in this package, since only PacketSplitter is imported from
        // Server. Sizes use steps of 1024, so 1.5 MB = 1.5 × 1,048,576 = 1,572,864. Units ignore
        // case and a bare number counts as bytes. Text it cannot read, such as 1,024KB, or null
        // gives -1.
        assertEquals(1572864, TCPServer.parseSizeToBytes("1.5 MB"));
        assertEquals(100, TCPServer.parseSizeToBytes("100"));
        assertEquals(2048, TCPServer.parseSizeToBytes("2kb"));
        assertEquals(-1, TCPServer.parseSizeToBytes("1,024KB"));
        assertEquals(-1, TCPServer.parseSizeToBytes(null));
    }
}
