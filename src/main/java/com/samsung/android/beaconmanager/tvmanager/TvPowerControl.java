/*
 * Powers on a TV over Bluetooth when it receives the TV_POWER_ON broadcast with a "bd_address"
 * extra. onReceive resolves the address to a BluetoothDevice, keeps the application context and
 * calls powerOn. powerOn registers a second receiver for adapter state, UUID results and two
 * scan-cancel actions. With the adapter on, it cancels discovery, starts an SDP UUID fetch on the
 * device and arms a 10-second MSG_TIMEOUT on TvPowerHandler; with the adapter off, it enables
 * Bluetooth. bluetoothEnabledByUs lets disableBluetooth switch Bluetooth off only when this flow
 * turned it on and nothing is connecting or connected.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;

import java.util.Locale;

public class TvPowerControl extends BroadcastReceiver {
    static String TAG = "TvPowerControl";

    private static String ACTION_TV_POWER_ON = "com.samsung.android.becaonmanager.tvmanager.TV_POWER_ON";

    private static final int MSG_TIMEOUT = 0;
    private static final int POWER_ON_TIMEOUT_MS = 10000; // 10 sec
    private static final int DELAY_MS = 3000; // 3 sec
    /**
     * Target of the current power-on; null means none, and a command for the same address as a
     * non-null device is ignored.
     */
    BluetoothDevice device;
    private Context context;
    private boolean receiverRegistered = false;
    Handler timeoutHandler = new TvPowerHandler( this );

    /**
     * Set by the "power_control" extra or by enableBluetooth, and checked by disableBluetooth.
     */
    private boolean bluetoothEnabledByUs = false;
    private BroadcastReceiver stateReceiver = new TvPowerReceiver( this );

    final void powerOn() {
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        BeaconLog.logDebug(TAG, "powerOn", "state:" + state);
        if ( device != null ) {
            registerReceiver();
            // States other than on and off, such as turning on, change nothing here beyond
            // registering the receiver.
            if ( BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON ) {
                if ( BluetoothAdapter.getDefaultAdapter().isDiscovering() ) {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                }
                BeaconLog.logDebug(TAG, "powerOn", "try to power on TV");
                // On failure the attempt is undone: Bluetooth is switched off if this flow enabled
                // it, the receiver is removed and context cleared, and device is cleared so the
                // same address is accepted again.
                if ( device.fetchUuidsWithSdp() == false ) {
                    BeaconLog.logErrorMessage(TAG, "powerOn", "Fail to Power on");
                    disableBluetooth();
                    unregisterReceiver();
                    device = null;
                    return;
                }
                BeaconUtil.sendUsageSurveyLog(context , "TVON" , null);
                if ( timeoutHandler != null ) {
                    // Replaces any pending timeout, so one power-on attempt has one timeout.
                    timeoutHandler.removeMessages( MSG_TIMEOUT );
                    Message msg = timeoutHandler.obtainMessage( MSG_TIMEOUT );
                    timeoutHandler.sendMessageDelayed( msg , POWER_ON_TIMEOUT_MS );
                }
            } else if ( BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF ) {
                enableBluetooth();
            }
        }
    }

    private boolean enableBluetooth() {
        BeaconLog.logDebug(TAG, "enableBluetooth", "");

        bluetoothEnabledByUs = true;
        return BluetoothAdapter.getDefaultAdapter().enable();
    }

    final void disableBluetooth() {
        BeaconLog.logDebug(TAG, "disableBluetooth", "");

        if ((isDeviceConnected() == false) && bluetoothEnabledByUs) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    private void registerReceiver() {
        BeaconLog.logDebug(TAG, "registerBroadcastReceiver", "");

        // The registered flag keeps repeated powerOn calls from adding the receiver twice.
        if (context != null && receiverRegistered == false) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_UUID);
            intentFilter.addAction("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            intentFilter.addAction("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            context.registerReceiver(stateReceiver, intentFilter);
        }
        receiverRegistered = true;
    }

    final void unregisterReceiver() {
        BeaconLog.logDebugConditional(TAG, "unregisterBroadcastReceiver", "");

        if (context != null && receiverRegistered) {
            context.unregisterReceiver(stateReceiver);
        }
        // Context is cleared here, so onReceive must set it again before a later powerOn can
        // register the receiver.
        context = null;
        receiverRegistered = false;
    }

    private static boolean isDeviceConnected() {
        int state = BluetoothAdapter.getDefaultAdapter().getConnectionState();
        BeaconLog.logDebug(TAG, "isDeviceConnected", "state:" + state);

        // A connection that is still being set up counts as connected and also stops
        // disableBluetooth.
        return (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BeaconLog.logDebug(TAG, "onReceive", action);

        if ( ACTION_TV_POWER_ON.equals( action ) ) {
            String addr = intent.getStringExtra("bd_address");
            if ( addr != null ) {
                if ( device == null || addr.equals( device.getAddress() ) == false ) {
                    bluetoothEnabledByUs = intent.getBooleanExtra("power_control", false);
                    try {
                        // The address is upper-cased because getRemoteDevice rejects lower-case
                        // hex with IllegalArgumentException; malformed addresses raise the same
                        // exception, and the command is then dropped.
                        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr.toUpperCase(Locale.ENGLISH));
                    } catch ( IllegalArgumentException e ) {
                        BeaconLog.logDebugConditional( TAG , "onReceive" , "BT address is wrong" + addr );
                        return;
                    }
                    // The application context is kept because it outlives this onReceive call and
                    // is used later to register and unregister the receiver.
                    this.context = context.getApplicationContext();
                    powerOn();
                    return;
                }
            }
            BeaconLog.logDebugConditional( TAG , "onReceive" , "Addr is null or duplicate commmand:" + addr );
        }
    }

}
