/*
 * The start: plays the uni-app host under Robolectric (the Android host here). It loads Simba into
 * a plain Activity, plays the phone and its user (permissions allowed, on Wi-Fi, Bluetooth on,
 * storage mounted, settings writable) and makes the JavaScript calls of a calls file, one a line:
 *   METHOD [JSON array of its arguments]   a call; each callback answer prints RESULT METHOD JSON
 *   wait MS                                keeps the main looper turning for MS milliseconds
 *   wifi SSID IPV4                         the Wi-Fi the phone is on
 *   pick PATH                              answers the document picker with that file
 *   ble MAC HEX                            stand-in for a BLE beacon: one advertisement to the scan
 * Run: start.sh [CALLS] [--storage DIR] [--wifi SSID IPV4]; without CALLS it reads standard input.
 */
package com.example.uniplugin_jt808;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Host {

    /**
     * load grants all of these at once, so the module's permission checks pass. SimbaPhoneTest
     * denies single ones again to test the other paths.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--storage")) {
                System.setProperty("host.storage", args[++i]);
            } else if (args[i].equals("--wifi")) {
                System.setProperty("host.ssid", args[++i]);
                System.setProperty("host.ip", args[++i]);
            } else {
                System.setProperty("host.calls", args[i]);
            }
        }
        org.junit.runner.Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the run test finished without a failure, so a script can
        // tell a setup error from success.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Android Log output, including the module's Log.e lines, prints alongside the RESULT
        // lines.
        ShadowLog.stream = System.out;
        String storage = System.getProperty("host.storage");
        // Without --storage, a fresh temporary folder serves as external storage, so each run
        // starts with no files.
        File dir = storage != null ? new File(storage) : Files.createTempDirectory("simba").toFile();
        // setup() carries the Activity through create, start and resume, so the module works with
        // a live Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Simba simba = load(activity, dir);
        System.out.println("HOST external storage: " + dir.getAbsolutePath());
        // The --wifi connection is applied before the first line is read; a wifi line can change
        // it later.
        if (System.getProperty("host.ssid") != null) {
            wifi(activity, System.getProperty("host.ssid"), System.getProperty("host.ip"));
        }
        String calls = System.getProperty("host.calls");
        // Calls come from the file when one is given, otherwise from standard input read as UTF-8,
        // so the host can also be driven by hand.
        try (BufferedReader in = calls != null ? Files.newBufferedReader(Paths.get(calls))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] words = line.split("\\s+");
                try {
                    switch (words[0]) {
                        case "wait":
                            turn(Long.parseLong(words[1]));
                            break;
                        case "wifi":
                            wifi(activity, words[1], words[2]);
                            break;
                        case "pick":
                            // The path is the raw rest of the line after "pick " (5 characters),
                            // not words[1], so a path containing spaces stays whole.
                            pick(activity, simba, new File(line.substring(5).trim()));
                            break;
                        case "ble":
                            ble(activity, words[1], words[2]);
                            break;
                        default:
                            // Everything after the method name is parsed as one JSON array, and an
                            // empty rest means no arguments. For example, "getWifi" alone becomes
                            // an empty array.
                            String args = line.substring(words[0].length()).trim();
                            call(simba, words[0], args.isEmpty() ? new JSONArray() : JSON.parseArray(args), System.out);
                    }
                } catch (Exception e) {
                    // A failing line is reported and the loop goes on. For a reflective call, the
                    // InvocationTargetException is unwrapped so the module's own exception shows.
                    System.out.println("ERROR " + line + ": " + (e instanceof InvocationTargetException ? e.getCause() : e));
                }
                // Turning the looper after each line runs whatever the call posted to the main
                // thread, so its RESULT lines print before the next line is read.
                turn(0);
            }
        }
        // destroy runs after the last line, and the final turn lets any work it posted finish
        // before the test ends.
        simba.destroy();
        turn(0);
    }

    /** Plays the phone and its user, creates the module and hands it its instance. */
    static Simba load(Activity activity, File storage) {
        // Everything here is set before the module exists, so its first checks already see a phone
        // that is granted, connected and mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Writing settings is an app-op rather than a plain permission, so it is allowed
        // separately. SimbaPhoneTest switches it to errored to reach the settings-screen path.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getOpPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // The public directory and the storage root both point at the same folder, so
        // Documents/SimbaVMS ends up under it whichever one the module asks for.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // This sets an active, connected Wi-Fi network. SimbaPhoneTest sets it to null to get the
        // not-connected answer.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Simba simba = new Simba();
        // The instance is set before any call is made and wraps the Activity built by the caller.
        simba.mUniSDKInstance = new UniSDKInstance(activity);
        return simba;
    }

    /**
     * Only the connection info is set: the SSID and IPv4 address that getWifi and getAddress
     * report, as wifiNameAndAddress checks.
     */
    static void wifi(Context context, String ssid, String ip) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Calls the module's public method of that name, passing a printing callback where it takes one. */
    static void call(Simba simba, String name, JSONArray args, PrintStream out) throws Exception {
        // getMethods lists public methods, inherited ones too, and the first one with the name
        // wins. Java gives that list no fixed order, so overloads of one name are not told apart.
        for (Method method : Simba.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> type : method.getParameterTypes()) {
                // A callback parameter takes no JSON value. It gets a printer instead, so each
                // answer appears as "RESULT name JSON".
                if (type == UniJSCallback.class) {
                    values.add(new UniJSCallback() {
                        public void invoke(Object data) {
                            out.println("RESULT " + name + " " + JSON.toJSONString(data));
                        }

                        // Answers meant to repeat print the same way, one RESULT line per answer.
                        public void invokeAndKeepAlive(Object data) {
                            invoke(data);
                        }
                    });
                } else {
                    // next counts only non-callback parameters, so the JSON values fill them in
                    // order. A missing value gives 0 for int, since null cannot fill a primitive,
                    // and null otherwise. For example, a (JSONObject, UniJSCallback) method called
                    // with [{}] gets an empty object and a printer.
                    values.add(next >= args.size() ? (type == int.class ? 0 : null) : args.getObject(next, type));
                    next++;
                }
            }
            // invoke wraps any exception the method throws in InvocationTargetException, which
            // run() unwraps for its ERROR line.
            method.invoke(simba, values.toArray());
            return;
        }
        // No public method has this name; run() prints the exception as an ERROR line.
        throw new NoSuchMethodException(name);
    }

    /** Keeps the main looper turning for ms milliseconds, its clock in step with the real one. */
    static void turn(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            long now = System.currentTimeMillis();
            // Moves the looper's clock forward by the real time since the last slice and runs
            // whatever came due, so postDelayed timers fire close to when they would on a phone.
            // For example, turn(50) idles about three slices of up to 20 ms each.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now < end) {
                Thread.sleep(Math.min(20, end - now));
            }
        } while (System.currentTimeMillis() < end);
        // A last idle runs work posted during the final slice without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document picker as the phone's picker does, with a content Uri of the file. */
    static void pick(Activity activity, Simba simba, File file) throws Exception {
        // The picker must already be open. The module's last startActivityForResult is taken here,
        // and its request code is answered below.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker == null) {
            throw new IllegalStateException("no picker open");
        }
        // Uri.encode also encodes the slashes, so the whole path forms a single document segment
        // of an external-storage content Uri.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(file.getPath()));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The bytes are read now, and each open gets a fresh stream over them, so the module can
        // read the Uri more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // onActivityResult is called directly with RESULT_OK and the Uri as data, as the system
        // would call it after a choice.
        simba.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A beacon nearby: one advertisement to each running scan whose filters it matches. */
    static void ble(Context context, String mac, String hex) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The hex is the raw advertisement. The module's own hexStringToByteArray turns it into
        // bytes and ScanRecord parses them. Signal strength is fixed at -60, and the timestamp is
        // the current elapsed time.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(
                new JT808Module().hexStringToByteArray(hex)), -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // A scan with no filters gets every advertisement; otherwise, one matching filter is
            // enough. Scans without a callback are passed over.
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
