/*
 * Builds one BLEManager and shares it with the scan and error helpers, registers two fixed target
 * addresses, requests Bluetooth and starts a low-power scan. Each periodic list of seen addresses
 * is then passed to the Simba callback as one comma-joined string. stopBluetooth ends the scan and
 * both of its repeating tasks.
 */
package com.example.uniplugin_jt808.BLE;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.example.uniplugin_jt808.Simba;

import java.util.List;

public class BLEMain {
    private BLEManager bleManager;

    private BLEErrorHandler errorHandler;

    private BLEScanManager scanManager;

    private String TAG = "BLEMain";

    public BLEMain(Context context, Activity currentActivity, Simba.Callback callback) {
        bleManager = new BLEManager(context, currentActivity);
        scanManager = new BLEScanManager(bleManager); // 传入依赖
        errorHandler = new BLEErrorHandler(bleManager);

        // 通过BLEManager设置初始目标MAC
        bleManager.addTargetMac("FB:10:1F:B6:9D:51");
        bleManager.addTargetMac("C5:86:62:E1:F4:C4");
        // 1. 启用蓝牙
        bleManager.enableBluetooth();
        // 2. 开始持续被动扫描
        scanManager.startPassiveScan(context, currentActivity);
        Log.e(TAG, "ble load....");
        // The first trigger run is only posted to the handler, not run at once. When this
        // constructor runs on the handler's own thread, the listener is therefore in place before
        // that first run.
        scanManager.setOnMacsTriggeredListener(new BLEScanManager.OnMacsTriggeredListener() {
            @Override
            public void onMacsTriggered(List<String> macList) {

                // The addresses come in first-seen order, and an empty list gives an empty string.
                callback.onComplete(String.join(",", macList));

            }
        });
    }


    // 停止扫描
    public void stopBluetooth() {
        scanManager.stopScan();
    }
}
