/*
 * Three operation outcomes; SetupRejectListener and BluetoothStateReceiver send CANCEL.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

enum OperationType {
    START,

    DONE,

    CANCEL
}
