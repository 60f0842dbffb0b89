/*
 * Runs a low-power BLE scan filtered to BLEManager's target addresses, with two self-rescheduling
 * tasks on one Handler. Every scan result stamps a last-seen time and adds its address to the
 * targets; for targets, it also logs the advertisement and records the address once in seenMacs. A
 * one-second sweep removes addresses unheard for more than 5 s from the targets, seenMacs and the
 * time map. Every 2 s a trigger hands the listener a deduplicated copy of seenMacs. stopScan
 * relies on the context saved by startPassiveScan, so it needs that call first.
 */
package com.example.uniplugin_jt808.BLE;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BLEScanManager {
    /**
     * The listener receives a list every 2000 ms, with the first delivery posted immediately.
     */
    private static final long TRIGGER_INTERVAL = 2000;
    /**
     * With a one-second sweep, an address disappears roughly 5 to 6 s after its last result.
     */
    private static final long TIMEOUT_MILLIS = 5000;


    private BLEManager bleManager;

    private boolean isScanning = false;
    private ScanCallback scanCallback;

    /**
     * Keyed by the address as reported by the scan. Only the timeout sweep removes entries.
     */
    private Map<String, Long> macLastSeenMap = new HashMap<>();

    /**
     * Bound to the looper of the thread that constructs this object, and throws if that thread has
     * none. Both tasks run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable timeoutChecker;
    private Runnable triggerTask;

    private OnMacsTriggeredListener triggerListener;


    public Context context;

    private String TAG = "BLEScanManager";

    // 构造方法注入依赖
    public BLEScanManager(BLEManager bleManager) {
        this.bleManager = bleManager;
    }


    // 开始持续被动扫描
    public void startPassiveScan(Context context, Activity currentActivity) {

        this.context = context;

        Log.e(TAG, "========" + bleManager.leScanner);
        // A null scanner or a scan that is already running makes this whole call do nothing.
        if (bleManager.leScanner != null && !isScanning) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            // Builds one filter per target address known at this moment, so addresses added to
            // targetMacs later do not change the running filter. An empty target list gives no
            // filters at all.
            List<ScanFilter> filters = new ArrayList<>();
            for (String mac : bleManager.targetMacs) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setDeviceAddress(mac)
                        .build();
                filters.add(filter);
            }
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    String deviceMac = result.getDevice().getAddress();
                    int rssi = result.getRssi();
                    byte[] advData = result.getScanRecord().getBytes();

                    Log.e(TAG, "扫描数据: " + bytesToHex(advData));
                    // 更新设备最后收到时间
                    updateMacLastSeen(deviceMac);

                    // updateMacLastSeen has just put deviceMac into targetMacs, so this check
                    // passes whenever the reported address is already upper case.
                    if (isTargetDevice(deviceMac)) {
                        processAdvData(deviceMac, rssi, advData);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult result : results) {
                        // Batched results are replayed one at a time through onScanResult, with
                        // callback type 0.
                        onScanResult(0, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // A failure is only logged. isScanning stays true and nothing restarts the
                    // scan.
                    Log.e("BLE Scan", "Scan failed: " + errorCode);
                }
            };
            // Without permission nothing starts and isScanning stays false, so a later call
            // rebuilds everything. BLUETOOTH_SCAN exists from Android 12 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Log.e(TAG, "蓝牙开始扫码");
            bleManager.leScanner.startScan(filters, settings, scanCallback);
            isScanning = true;
            // 启动超时检测
            startTimeoutChecker();
            startTriggerTask();
        }
    }

    public void stopScan() {
        if (bleManager.leScanner != null && isScanning && scanCallback != null) {
            // Uses the context saved by startPassiveScan. If the permission is refused, isScanning
            // stays true and both tasks keep running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bleManager.leScanner.stopScan(scanCallback);
            isScanning = false;
            // 停止超时检测
            stopTimeoutChecker();
            stopTriggerTask();
        }
    }

    // 更新设备最后收到时间，并添加到target列表
    private void updateMacLastSeen(String mac) {
        // Overwrites any earlier time, so each new result restarts that address's 5 s window.
        macLastSeenMap.put(mac, System.currentTimeMillis());
        // 如果不存在于target则添加
        if (!bleManager.targetMacs.contains(mac)) {
            // Addresses are stored as reported, not upper-cased. Any address that later times out
            // is also removed from targetMacs, including one added through addTargetMac.
            bleManager.targetMacs.add(mac);
        }
    }

    // 启动超时检查任务
    private void startTimeoutChecker() {
        // The Runnable is built once and reused, so stopTimeoutChecker can still find it with
        // removeCallbacks after a restart.
        if (timeoutChecker == null) {
            timeoutChecker = new Runnable() {
                @Override
                public void run() {
                    checkTimeoutMacs();
                    // 每秒检查一次
                    handler.postDelayed(this, 1000);
                }
            };
        }
        // The first sweep runs on the next pass of the looper rather than after a delay.
        handler.post(timeoutChecker);
    }

    // 停止超时检查任务
    private void stopTimeoutChecker() {
        if (handler != null && timeoutChecker != null) {
            // Dropping the pending repost is what ends the one-second loop.
            handler.removeCallbacks(timeoutChecker);
        }
    }


    public void startTriggerTask() {
        if (triggerTask == null) {
            triggerTask = new Runnable() {
                @Override
                public void run() {
                    // 触发监听器回调
                    if (triggerListener != null) {
                        // The listener gets a fresh list every time, even when it is empty or
                        // unchanged.
                        triggerListener.onMacsTriggered(getCurrentMacList());
                    }
                    // 调度下一次任务
                    handler.postDelayed(this, TRIGGER_INTERVAL);
                }
            };
        }
        handler.post(triggerTask); // 立即执行第一次
    }

    public void stopTriggerTask() {
        if (handler != null && triggerTask != null) {
            handler.removeCallbacks(triggerTask);
        }
    }

    // 检查超时的MAC并移除
    private void checkTimeoutMacs() {
        long currentTime = System.currentTimeMillis();
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, Long>> iterator = macLastSeenMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            String mac = entry.getKey();
            // Example: an address last seen at 10000 ms is kept by a sweep at 15000 ms, since 5000
            // is not greater than 5000. The sweep at 16000 ms gives 6000 and removes it.
            long lastSeenTime = entry.getValue();

            // 检查是否超时（大于5秒）
            if (currentTime - lastSeenTime > TIMEOUT_MILLIS) {
                // 从target列表和已发现列表移除
                bleManager.targetMacs.remove(mac);
                // Removes every copy of the address, although processAdvData only ever adds each
                // one once.
                bleManager.seenMacs.removeAll(Collections.singleton(mac));
                // 从最后接收时间Map中移除
                iterator.remove();
            }
        }

    }


    // 判断是否为目标设备
    private boolean isTargetDevice(String mac) {
        // Only the queried address is upper-cased; list entries are compared exactly as stored.
        return bleManager.targetMacs.contains(mac.toUpperCase());
    }

    // 处理广播数据
    private void processAdvData(String mac, int rssi, byte[] advData) {
        // 示例：解析广播数据中的Flags字段
        if (advData.length >= 3) {
            // Java bytes are signed, so a first byte of 0x80 or above reads as negative and fails
            // the check below.
            int flags = advData[0]; // 第一个字节通常为广播数据长度
            // 解析Flags字段（AD结构中的类型和值）
            if (flags >= 3 && advData[1] == 0x01) { // 0x01表示Flags类型
                int flagsValue = advData[2];
                boolean isDiscoverable = (flagsValue & 0x04) != 0; // 0x04表示设备是可发现的
                boolean isBrEdrDisabled = (flagsValue & 0x02) != 0; // 0x02表示禁用BR/EDR

                // 记录解析结果
                Log.d("BLE Adv", "Device " + mac + " Flags: Discoverable=" + isDiscoverable +
                        ", No BR/EDR=" + isBrEdrDisabled);
            }
        }

        // 记录原始广播数据
        Log.d("BLE Adv", "MAC:" + mac + ", RSSI: " + rssi + " dBm, Data: " + bytesToHex(advData));

        // Added once; checkTimeoutMacs removes it when the device has not been seen for 5 s.
        if (!bleManager.seenMacs.contains(mac)) {
            bleManager.seenMacs.add(mac);
        }
    }


    public List<String> getCurrentMacList() {
        // Copies seenMacs and drops duplicates while keeping first-seen order. The list from
        // Arrays.asList has a fixed size, so the listener cannot add or remove entries.
        Set<String> set = new LinkedHashSet<>(new ArrayList<>(bleManager.seenMacs));

        // 将 Set 转换为 String 数组
        String[] array = set.toArray(new String[0]);

        // 将数组转换为 List<String>
        List<String> list = Arrays.asList(array);
        return list;
    }

    // 设置触发监听器
    public void setOnMacsTriggeredListener(OnMacsTriggeredListener listener) {
        // Replaces any earlier listener. Passing null mutes the trigger task but does not stop it.
        this.triggerListener = listener;
    }

    // 工具方法：字节数组转16进制字符串
    private String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two upper-case hex digits followed by a space, so {0x0A, (byte)
            // 0xFF} gives "0A FF " with a trailing space.
            hex.append(String.format("%02X ", b));
        }
        return hex.toString();
    }

    // 定义触发回调接口
    public interface OnMacsTriggeredListener {
        /**
         * Called on the handler's thread, once per trigger interval.
         */
        void onMacsTriggered(List<String> macList);
    }
}
