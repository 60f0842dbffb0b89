package com.example.uniplugin_jt808;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The calls that need no terminal: the phone's Wi-Fi, Bluetooth, files and HTTP. */
@RunWith(RobolectricTestRunner.class)
public class SimbaPhoneTest extends HostCalls {

    @Test
    public void clientConnectAnswersItsOwnErrors() throws Exception {
        // Without a port, the module answers with its own message and does not try to connect.
        call("clientConnect", "[{\"ip\":\"127.0.0.1\"}]");
        await("{\"msg\":\"ip和port不能为空\"}");
        // Nothing listens on a fresh free port, so the connect fails and is answered with code 500
        // and body "tcp close".
        call("clientConnect", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + freePort() + "\"}]");
        await("{\"msg\":\"-1\",\"code\":\"500\",\"body\":\"tcp close\"}");
    }

    @Test
    public void networkFileIsSavedUnderTheUrlsNameOrTheServersName() throws Exception {
        byte[] clip = "not really a video".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/missing.mp4")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (exchange.getRequestURI().getPath().equals("/named.mp4")) {
                // The header names a different file than the URL does, to see which name the
                // download is saved under.
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"other.mp4\"");
            }
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip);
            }
        });
        server.start();
        try {
            call("clientConnect", "[{}]");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            call("dowloadNetWorkFile", "[{\"url\":\"" + base + "/clip.mp4\"}]");
            call("dowloadNetWorkFile", "[{\"url\":\"" + base + "/named.mp4\"}]");
            // One success answer is enough here. The files themselves are checked by polling their
            // length for up to 5 s.
            await("{\"msg\":\"success\",\"code\":200}");
            File plain = new File(dir("videos"), "clip.mp4");
            File named = new File(dir("videos"), "other.mp4");
            for (int i = 0; i < 100 && (plain.length() < clip.length || named.length() < clip.length); i++) {
                Thread.sleep(50);
            }
            assertArrayEquals(clip, Files.readAllBytes(plain.toPath()));
            assertArrayEquals(clip, Files.readAllBytes(named.toPath()));
            // The header's name replaces the URL's name, and nothing is saved under the URL's
            // name.
            assertFalse(new File(dir("videos"), "named.mp4").exists());

            List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
            // Downloads finish on other threads, so their uncaught exceptions are collected here
            // and the test can require that there are none.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
            call("dowloadNetWorkFile", "[{\"url\":\"" + base + "/missing.mp4\"}]");
            // Waits up to 5 s for a FileDownloader log line starting with 下载失败, or for an uncaught
            // exception.
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag("FileDownloader").stream().noneMatch(l -> l.msg.startsWith("下载失败"))
                    && uncaught.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals("[]", uncaught.toString());
            // A failed download leaves no file behind.
            assertFalse(new File(dir("videos"), "missing.mp4").exists());
        } finally {
            // The default handler is global to the JVM, so it is cleared even when an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(null);
            server.stop(0);
        }
    }

    @Test
    public void serverCreateBeforeClientConnectStartsTheServerAlone() throws Exception {
        // serverCreate works with no client connected and answers code 0.
        call("serverCreate", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + freePort() + "\",\"channel\":\"1\"}]");
        await("{\"msg\":\"tcp server success\",\"code\":0}");
        call("serverClose", "[]");
    }

    @Test
    public void deleteFileDeletesOnlyInItsTwoFolders() throws Exception {
        call("clientConnect", "[{}]");
        File cfg = new File(dir("file"), "a.ini");
        Files.write(cfg.toPath(), new byte[]{1});
        // The reset drops the clientConnect answer, so only the three delete answers are compared.
        results.reset();
        call("deleteFile", "[{\"dir\":\"SimbaVMS\",\"fileName\":\"a.ini\"}]");
        call("deleteFile", "[{\"dir\":\"file\",\"fileName\":\"a.ini\"}]");
        call("deleteFile", "[{\"dir\":\"file\",\"fileName\":\"a.ini\"}]");
        // Naming SimbaVMS itself is refused, the file folder is accepted, and a second delete of
        // the same name gives false because the file is gone.
        assertEquals("RESULT deleteFile false\nRESULT deleteFile true\nRESULT deleteFile false\n", results());
        assertFalse(cfg.exists());
    }

    static int status(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only the status code is returned. A refused connection throws from here, which the
            // clientClose check relies on.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void startHttpServesStoredFilesUntilClientClose() throws Exception {
        call("clientConnect", "[{}]");
        // Files.write needs the videos folder to exist, and clientConnect with empty options
        // leaves it in place.
        Files.write(new File(dir("videos"), "a.mp4").toPath(), "video".getBytes());
        call("startHttp", "[]");
        // Http.start logs under its tag whether binding succeeds or fails, so the loop waits up to
        // 5 s for that line before requesting.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Http").isEmpty(); i++) {
            Host.turn(50);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/videos/a.mp4").openConnection();
        assertEquals("video", new String(connection.getInputStream().readAllBytes()));
        assertEquals(404, status("http://127.0.0.1:8080/videos/b.mp4"));
        // An encoded path that climbs out of videos and back in must still get 404.
        assertEquals(404, status("http://127.0.0.1:8080/videos/..%2Fvideos%2Fa.mp4%2F..%2F..%2F..%2Fx"));
        // After clientClose nothing listens on 8080, so the connection itself is refused.
        call("clientClose", "[]");
        try {
            status("http://127.0.0.1:8080/videos/a.mp4");
            fail("still serving");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void wifiNameAndAddress() throws Exception {
        Host.wifi(activity, "Car-7", "192.0.2.14");
        call("getWifi", "[]");
        call("getAddress", "[]");
        // With no active network, getWifi answers not connected with an empty name, even though
        // the Wi-Fi info still holds the SSID.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("getWifi", "[]");
        assertEquals("RESULT getWifi {\"msg\":\"成功\",\"wifiName\":\"Car-7\"}\n"
                + "RESULT getAddress {\"msg\":\"解析成功\",\"address\":\"192.0.2.14\"}\n"
                + "RESULT getWifi {\"msg\":\"设备未连接到WiFi\",\"wifiName\":\"\"}\n", results());
    }

    @Test
    public void wifiAutoConnectionAddsAndEnablesTheTerminalsNetwork() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        call("wifiAutoConnection", "[]");
        // With CHANGE_NETWORK_STATE denied, the call asks for that permission and adds no network.
        assertEquals(Manifest.permission.CHANGE_NETWORK_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With write settings errored, the call opens the system screen for this package instead
        // of connecting.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getOpPackageName(), AppOpsManager.MODE_ERRORED);
        call("wifiAutoConnection", "[]");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // A cancelled settings screen still leaves no network added.
        simba.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getOpPackageName(), AppOpsManager.MODE_ALLOWED);
        call("wifiAutoConnection", "[]");
        // Once everything is allowed, the network is added with a quoted SSID and key, as
        // WifiConnection writes them, and is the one enabled.
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"TLAP-CF62\"", network.SSID);
        assertEquals("\"12345678\"", network.preSharedKey);
        assertEquals(network.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void bluetoothReportsTargetBeaconsEveryTwoSecondsUntilEndedOrDestroyed() throws Exception {
        call("startBluetooth", "[{}]");
        // Only the first device's advertisement is one the module reports; the second one is
        // ignored.
        Host.ble(activity, "C5:86:62:E1:F4:C4", "0201061AFF4C000215");
        Host.ble(activity, "11:22:33:44:55:66", "020106");
        // 2.1 s covers one two-second report period.
        Host.turn(2100);
        assertTrue(results().contains("\"body\":\"C5:86:62:E1:F4:C4\""));
        assertFalse(results().contains("11:22:33:44:55:66"));
        call("endBluetooth", "[{}]");
        await("{\"msg\":\"蓝牙关闭成功\",\"code\":200}");
        results.reset();
        // After endBluetooth, no report arrives in another 2.1 s.
        Host.turn(2100);
        assertEquals("", results());
        call("startBluetooth", "[{}]");
        // destroy must stop a scan that is still running.
        simba.destroy();
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    ShadowBluetoothLeScanner scanner() {
        return shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
    }

    @Test
    public void aBeaconUnseenForFiveSecondsIsNoLongerReported() throws Exception {
        call("startBluetooth", "[{}]");
        Host.ble(activity, "C5:86:62:E1:F4:C4", "0201061AFF4C000215");
        Host.turn(2100);
        assertTrue(results().contains("\"body\":\"C5:86:62:E1:F4:C4\""));
        // After five more seconds with no advertisement, the next report has an empty body.
        Host.turn(5000);
        results.reset();
        Host.turn(2100);
        assertTrue(results().contains("\"body\":\"\""));
        assertFalse(results().contains("C5:86:62:E1:F4:C4"));
    }

    @Test
    public void bluetoothStartsBeforeAndroid12WithoutTheNewPermissions() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to R, below the level that introduced BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT, so denying them must not stop the scan from starting.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT);
            call("startBluetooth", "[{}]");
            assertEquals(1, scanner().getActiveScans().size());
            call("endBluetooth", "[{}]");
            assertTrue(scanner().getActiveScans().isEmpty());
        } finally {
            // SDK_INT is a static field shared with later tests, so it is restored even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
