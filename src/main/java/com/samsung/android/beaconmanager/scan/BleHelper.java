/*
 * Drives BLE beacon scanning and holds the LE radio reference that scanning needs. Requests come
 * in through setScanFilters, handleBroadcast and startBleScan. When the GATT service is not ready,
 * startBleScan takes a radio reference; GattStateCallback later sets state to STATE_ON and queues
 * MSG_START_LESCAN on messageHandler. BleMessageHandler then fetches the adapter and scanner and
 * calls startBleScan again, which posts a start message to BleScanHandler on its own worker
 * thread, where the scanner is actually started and stopped. Results return through
 * BleScanCallback to scanResultListener, and the worker reads the filter lists under this object's
 * lock.
 */
package com.samsung.android.beaconmanager.scan;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.broadcom.bt.service.radiomanager.BluetoothRadioManager;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.beaconmanager.util.ScanResultListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BleHelper {
    private static final int FLAG_DISABLED = 0;
    private static final int FLAG_ENABLED = 1;
    public static final int SCREEN_UNKNOWN = -1;
    private static final String TAG = "BleHelper";

    private Context context;
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner bleScanner;
    /**
     * Counts MSG_START_LESCAN attempts. startBleScan resets it to 0 once it gets past the GATT and
     * screen checks, and BleMessageHandler gives up when it reaches MAX_START_COUNT.
     */
    int startCount;
    ScanResultListener scanResultListener;
    /**
     * Holds one of the STATE_ constants. Only STATE_ON lets startBleScan, stopBleScan and
     * directStopLeScan reach the scanner, and startBleScan, terminate, the enable message and
     * GattStateCallback move it between values.
     */
    int state;

    static final int MSG_ENABLE_BLE = 1;
    static final int MSG_STOP_LESCAN = 2;
    static final int MSG_START_LESCAN = 3;


    BleScanHandler scanHandler;
    PowerManager powerManager;

    /**
     * Scanner filters for the screen-on and screen-off cases, rebuilt by setScanFilters; an
     * LCD_ON_OFF entry goes into both lists.
     */
    List screenOnFilters;
    List screenOffFilters;
    /**
     * Screen state of the last filtered start. BleScanHandler stops the running scan first when a
     * new start has a different screen state.
     */
    boolean lastScreenOn;
    GattStateCallback gattCallback;

    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructs this object, not on the scan worker thread.
     */
    Handler messageHandler;

    // LE radio states and limits
    static final int STATE_OFF = 10;
    static final int STATE_TURNING_ON = 11;
    static final int STATE_ON = 12;
    static final int STATE_TURNING_OFF = 13;
    /**
     * Number of MSG_START_LESCAN attempts allowed without a reset before the counter is zeroed and
     * the attempt dropped.
     */
    static final int MAX_START_COUNT = 3;
    private static final int INDEX_ZERO = 0;
    private static final int INDEX_ONE = 1;

    /**
     * Used for every startScan and stopScan call. The scanner identifies a scan by the callback
     * passed to startScan, so stopScan must receive this same instance.
     */
    ScanCallback scanCallback;
    private HandlerThread scanThread;

    /**
     * The worker thread is started before its looper is read, because BleScanHandler is bound to
     * that looper. context must be non-null because the power service is looked up from it here.
     */
    public BleHelper(Context context) {
        super();
        this.context = null;
        this.bluetoothAdapter = null;
        this.scanResultListener = null;
        this.bleScanner = null;
        this.powerManager = null;
        this.state = STATE_OFF;
        this.scanHandler = null;
        this.startCount = 0;
        this.messageHandler = new BleMessageHandler(this);
        this.screenOnFilters = new ArrayList();
        this.screenOffFilters = new ArrayList();
        this.lastScreenOn = false;
        this.scanCallback = new BleScanCallback(this);
        this.scanThread = null;
        BeaconLog.logVerbose("BleHelper", "BleHelper", "Constructor");
        this.scanThread = new HandlerThread("BleScanWorkHandler");
        this.scanThread.start();
        this.scanHandler = new BleScanHandler(this, this.scanThread.getLooper());
        this.context = context;
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        this.gattCallback = new GattStateCallback(this);
    }

    /**
     * SCREEN_UNKNOWN asks the power manager whether the device is interactive, 1 means screen on,
     * and any other value means screen off. Without platform scan-filter support, only a screen-on
     * start goes ahead. If GATT is not ready, it takes an LE radio reference instead, and the scan
     * starts later from the path that GattStateCallback begins.
     */
    synchronized void startBleScan(int screenState) {
        boolean interactive = true;
        BluetoothRadioManager radioManager = BluetoothRadioManager.getRadioManager();
        if(screenState == SCREEN_UNKNOWN) {
            interactive = this.powerManager.isInteractive();
        }
        else if(screenState != 1) {
            interactive = false;
        }

        if(radioManager != null) {
            if(radioManager.isGattServiceReady()) {
                if(!FeatureUtil.isBleScanFilterSupported() && !interactive) {
                    BeaconLog.logWarningMessage("BleHelper", "startBleScan", "isGattServiceReady but not isScreenOn");
                }
                else {
                    // Getting this far counts as a successful attempt, so the retry counter starts
                    // over. A pending stop message is dropped so it cannot cancel the start queued
                    // below.
                    this.startCount = 0;
                    this.messageHandler.removeMessages(MSG_STOP_LESCAN);
                    // The adapter is fetched only by BleMessageHandler's start message, so until
                    // that message has run this check refuses the start.
                    if((this.bluetoothAdapter == null) || (this.state != STATE_ON)) {
                        BeaconLog.logErrorMessage("BleHelper", "startBleScan", "BluetoothAdapter is null or LE is not ON state");
                    }
                    else {
                        // Sends message 1 to the worker: arg1 carries the screen state, and arg2 =
                        // 1 asks for the filtered scan path.
                        this.scanHandler.sendMessage(this.scanHandler.obtainMessage(1, interactive ? FLAG_ENABLED : FLAG_DISABLED, FLAG_ENABLED));
                    }
                }
            }
            else {
                BeaconLog.logErrorMessage("BleHelper", "startBleScan", "not isGattServiceReady(STATE : " + this.state + "). Try to BLE On calling " + "addLeRadioReference()");
                // The state is set before the reference is added, because GattStateCallback only
                // promotes STATE_TURNING_ON to STATE_ON.
                this.state = STATE_TURNING_ON;
                radioManager.addLeRadioReference(this.gattCallback);
                FeatureUtil.enableStandAloneBleMode();
            }
        }
        else {
            BeaconLog.logErrorMessage("BleHelper", "startBleScan", "radioManager is null");
        }
    }

    private static ScanSettings createScanSettings() {
        return FeatureUtil.setCustomScanParams(new ScanSettings.Builder().setCallbackType(1).setScanMode(3), 1560, 160).setScanResultType(0).build();
    }

    private void handleScanResult(ScanResult result) {
        BeaconLog.logWarningMessage("BleHelper", "LeScanCallback", "receive packet");
        if(this.scanResultListener != null) {
            this.scanResultListener.onResult(result);
        }

    }

    private void applyFilters(ArrayList<BeaconScanFilter> filters) {
        this.screenOnFilters.clear();
        this.screenOffFilters.clear();
        Iterator<BeaconScanFilter> iterator = filters.iterator();
        while(iterator.hasNext()) {
            BeaconScanFilter item = iterator.next();
            BeaconLog.logDebug("BleHelper", "updateScanFilter", item.toString());
            byte[] data = BeaconUtil.hexToBytes(item.getData());
            byte[] mask = BeaconUtil.hexToBytes(item.getMask());
            if((data == null) || (mask == null)) {
                break;
            }

            int manufacturerId = 29952;
            ScanFilter filter = null;
            if(data[INDEX_ZERO] < 2) {
                filter = new ScanFilter.Builder().setManufacturerData(manufacturerId, data, mask).build();
                BeaconLog.logDebug("BleHelper", "updateScanFilter", "Version " + data[INDEX_ZERO] + "  manufacturerId 29952");
            }
            else {
                manufacturerId = 117;
                filter = new ScanFilter.Builder().setManufacturerData(manufacturerId, data, mask).build();
                BeaconLog.logDebug("BleHelper", "updateScanFilter", "Version " + data[INDEX_ZERO] + "  manufacturerId " + 117);
            }

            if(filter == null) {
                continue;
            }

            if(item.getLcdMode() == LcdMode.LCD_ON) {
                this.screenOnFilters.add(filter);
                continue;
            }

            if(item.getLcdMode() == LcdMode.LCD_OFF) {
                this.screenOffFilters.add(filter);
                continue;
            }

            if(item.getLcdMode() != LcdMode.LCD_ON_OFF)
                continue;

            this.screenOnFilters.add(filter);
            this.screenOffFilters.add(filter);
        }
    }

    /**
     * Pending messages on both handlers are dropped and the worker thread is quit. The scan is
     * then stopped directly on the calling thread, since no worker is left to take a stop message.
     * The radio reference is released only when state shows one may be held, and STATE_TURNING_OFF
     * lets GattStateCallback settle the state to STATE_OFF on the next down event.
     */
    public final void terminate() {
        BeaconLog.logVerbose("BleHelper", "terminate", "Destructor");
        if(this.messageHandler != null) {
            this.messageHandler.removeMessages(MSG_ENABLE_BLE);
            this.messageHandler.removeMessages(MSG_STOP_LESCAN);
            this.messageHandler.removeMessages(MSG_START_LESCAN);
        }

        if(this.scanHandler != null) {
            // 1 and 0 are BleScanHandler's start and stop codes.
            this.scanHandler.removeMessages(1);
            this.scanHandler.removeMessages(0);
        }

        this.scanThread.quit();
        this.scanThread = null;
        this.directStopLeScan();
        this.scanResultListener = null;
        if(this.state != STATE_OFF) {
            BluetoothRadioManager radioManager = BluetoothRadioManager.getRadioManager();
            if(radioManager != null) {
                BeaconLog.logVerbose("BleHelper", "terminate", "releaseLeRadioReference");
                this.state = STATE_TURNING_OFF;
                radioManager.releaseLeRadioReference(this.gattCallback);
            }
        }
    }

    /**
     * Only user 0 is served. Screen on calls startBleScan(SCREEN_UNKNOWN + 2), which is 1. Screen
     * off calls startBleScan(SCREEN_UNKNOWN + 1), which is 0, when the platform filters scans, so
     * the screen-off filter list takes over; otherwise it stops scanning.
     */
    public final void handleBroadcast(Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            int currentuser = ActivityManager.getCurrentUser();
            BeaconLog.logDebug(TAG, "mBroadcastReceiver", "SCREEN_ON when user = " + currentuser);

            if (currentuser == 0) {
                startBleScan(SCREEN_UNKNOWN + 2);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            int currentuser = ActivityManager.getCurrentUser();
            BeaconLog.logDebug(TAG, "mBroadcastReceiver", "SCREEN_OFF when user = " + currentuser);

            if (currentuser == 0) {
                if (FeatureUtil.isBleScanFilterSupported()) {
                    startBleScan(SCREEN_UNKNOWN + 1);
                } else {
                    this.stopBleScan();
                }
            }
        }
    }

    /**
     * Replaces the listener and both filter lists, then restarts the scan. Each BeaconScanFilter gives
     * hex data and a mask. A first data byte below 2 selects manufacturer id 29952, and any other
     * value selects 117. If data or mask is null, parsing stops there: filters built so far are
     * kept and the scan is still started.
     */
    public final synchronized void setScanFilters(ScanResultListener listener, ArrayList<BeaconScanFilter> filters) {
        ScanFilter filter;
        Iterator<BeaconScanFilter> iterator;
        // The listener is replaced before the lists are rebuilt, so results from the restarted
        // scan reach the new listener.
        this.scanResultListener = listener;
        this.screenOnFilters.clear();
        this.screenOffFilters.clear();

        iterator = filters.iterator();

        do {
            if (iterator.hasNext()) {
                BeaconScanFilter item = iterator.next();
                BeaconLog.logDebug("BleHelper", "updateScanFilter", item.toString());
                byte[] data = BeaconUtil.hexToBytes(item.getData());
                byte[] mask = BeaconUtil.hexToBytes(item.getMask());
                if ((data == null) || (mask == null)) {
                    this.startBleScan(BleHelper.SCREEN_UNKNOWN);
                    return;
                }

                int manufacturerId = 29952;
                filter = null;
                // Since Java bytes are signed, a first byte of 0x80 or above is negative and also
                // selects 29952.
                if (data[INDEX_ZERO] < 2) {
                    filter = new ScanFilter.Builder().setManufacturerData(manufacturerId, data, mask).build();
                    BeaconLog.logDebug("BleHelper", "updateScanFilter", "Version " + data[INDEX_ZERO] + "  manufacturerId 29952");
                } else {
                    manufacturerId = 117;
                    filter = new ScanFilter.Builder().setManufacturerData(manufacturerId, data, mask).build();
                    BeaconLog.logDebug("BleHelper", "updateScanFilter", "Version " + data[INDEX_ZERO] + "  manufacturerId " + 117);
                }

                if (filter == null) {
                    continue;
                }

                // An item whose LCD mode is none of the three modes is skipped and lands in
                // neither list.
                if (item.getLcdMode() == LcdMode.LCD_ON) {
                    this.screenOnFilters.add(filter);
                    continue;
                }

                if (item.getLcdMode() == LcdMode.LCD_OFF) {
                    this.screenOffFilters.add(filter);
                    continue;
                }

                if (item.getLcdMode() != LcdMode.LCD_ON_OFF) {
                    continue;
                }

                this.screenOnFilters.add(filter);
                this.screenOffFilters.add(filter);
                continue;
            } else {
                break;
            }
        } while (true);

        this.startBleScan(BleHelper.SCREEN_UNKNOWN);
    }

    /**
     * Does not stop the scan here. It posts message 0, so the stop runs on the worker thread after
     * any start already queued there.
     */
    public final synchronized void stopBleScan() {
        if((this.bluetoothAdapter == null) || (this.state != STATE_ON)) {
            BeaconLog.logErrorMessage("BleHelper", "stopBleScan", "BluetoothAdapter is null or LE is not ON state");
        }
        else {
            this.scanHandler.sendMessage(this.scanHandler.obtainMessage(0));
        }
    }

    /**
     * Stops the scan on the calling thread without going through the worker queue, so it works
     * while the worker is busy or gone. The worker itself calls it before it restarts with a
     * different filter set.
     */
    public final void directStopLeScan() {
        if((this.bluetoothAdapter == null) || (this.state != STATE_ON)) {
            BeaconLog.logErrorMessage("BleHelper", "directStopLeScan", "mBluetoothAdapter is null or LE is not ON state");
        }
        else {
            if(this.bleScanner != null) {
                BeaconLog.logInfo("BleHelper", "directStopLeScan", "call BleScanner.stopScan()");
                this.bleScanner.stopScan(this.scanCallback);
                BeaconLog.logDebug("BleHelper", "directStopLeScan", "call BleScanner.stopScan() complete");
            }
            else {
                BeaconLog.logErrorMessage("BleHelper", "directStopLeScan", "mBleScanner is null");
            }
        }
    }
}
