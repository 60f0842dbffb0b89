/*
 * Holds the Bluetooth adapter, its LE scanner and two address lists that BLEScanManager reads and
 * rewrites directly through public fields. The adapter and scanner stay null when the system
 * service or adapter is unavailable, and the scan code checks the scanner for null before using
 * it.
 */
package com.example.uniplugin_jt808.BLE;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BLEManager {
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public Context context;
    public Activity currentActivity;

    // 允许外部修改
    public List<String> targetMacs = new ArrayList<>();

    /**
     * Each target MAC seen, once; BLEScanManager removes it after 5 s without an advertisement.
     */
    public List<String> seenMacs = new ArrayList<>();

    public BLEManager(Context context, Activity currentActivity) {
        this.context = context;
        this.currentActivity = currentActivity;
        // 初始化蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter != null) {
            // The scanner is fetched only here, once. Android returns null while Bluetooth is off,
            // and no shown code fetches it again later.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    /**
     * Returns false only when an adapter exists and is already enabled. It returns true in every
     * other case, including when there is no adapter at all.
     */
    public boolean enableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return false; // 蓝牙已启用
        }
        // 意图只被创建，并未启动
        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        return true;
    }

    public void addTargetMac(String mac) {
        // Uses the default locale for upper-casing. A null argument throws NullPointerException.
        targetMacs.add(mac.toUpperCase());
    }
}
