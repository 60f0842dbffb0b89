/*
 * Counts reported device losses and, on every third report, blocks the calling thread for one
 * second and then asks the shared BLEManager to enable Bluetooth. After that it starts the count
 * again from zero.
 */
package com.example.uniplugin_jt808.BLE;

import android.util.Log;

public class BLEErrorHandler {
    private int consecutiveLossCount = 0;
    private static final int MAX_LOSS_TIMES = 3;
    private BLEManager bleManager;

    public BLEErrorHandler(BLEManager bleManager) {
        this.bleManager = bleManager;
    }

    public void onDeviceLossDetected() {
        consecutiveLossCount++;
        if (consecutiveLossCount >= MAX_LOSS_TIMES) {
            resetBluetooth();
            consecutiveLossCount = 0;
        }
    }

    private void resetBluetooth() {
        if (bleManager.bluetoothAdapter != null && bleManager.bluetoothAdapter.isEnabled()) {
        }
        // 短暂等待后重新启用蓝牙
        try {
            // The one-second pause happens on whatever thread called onDeviceLossDetected. An
            // interrupt is only printed, and the reset continues.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bleManager.enableBluetooth();
        Log.d("BLE", "Bluetooth reset completed");
    }
}
