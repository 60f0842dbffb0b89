/*
 * Declares an empty final class in the BLE package with no members.
 */
package com.example.uniplugin_jt808.BLE;

public final class BLEMain$1$$ExternalSyntheticBackport0 {
}
