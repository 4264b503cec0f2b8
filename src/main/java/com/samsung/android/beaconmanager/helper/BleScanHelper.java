/*
 * Runs a Bluetooth LE scan for beacon packets and hands each result that has a device and scan
 * record to a listener. Callers pass filter descriptions, which become two manufacturer-data
 * filter lists, one for screen on and one for screen off, plus a requested interval;
 * getMyScanPreferences then picks a scan window and interval pair from that request, the screen
 * state and the NetUtil Wi-Fi and hotspot checks. Start and stop requests are posted to a private
 * handler thread, which stops any running scan before it starts a filtered or unfiltered one,
 * reading the filter lists under this object's lock. When LE is off, the helper requests
 * stand-alone BLE mode, and a broadcast receiver restarts the scan once the state change arrives.
 * Screen, Wi-Fi and hotspot events passed in from outside run the same start path again, so the
 * settings are recomputed.
 */
package com.samsung.android.beaconmanager.helper;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.utils.BLEScanInfo;
import com.samsung.android.beaconmanager.utils.Const;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.FeatureUtil;
import com.samsung.android.beaconmanager.utils.NetUtil;
import com.samsung.android.beaconmanager.utils.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class BleScanHelper {
    private static final String TAG = "BleScanHelper";

    /**
     * Values of mLeRadioState: NONE means this helper has not requested stand-alone BLE mode,
     * ENABLING means it requested the mode and is waiting for the broadcast, ENABLED means scans
     * may be posted, DISABLED means LE was reported off.
     */
    private static final int LE_STATE_NONE = 0;
    private static final int LE_STATE_ENABLED = 1;
    private static final int LE_STATE_ENABLING = 2;
    private static final int LE_STATE_DISABLED = 3;
    /**
     * Message codes for BleScanWorkHandler; a START message with arg1 set to 1 forces the
     * unfiltered branch.
     */
    private static final int MSG_CALL_STOP_LESCAN = 0;
    private static final int MSG_CALL_START_LESCAN = 1;
    private static final int SCAN_WINDOW_NORMAL = 160;
    /**
     * Works out to (int)(160 * 19.5) = 3120, the same interval as SCAN_INTERVAL_POWER, so only the
     * window tells the normal pair from the power pair.
     */
    private static final int SCAN_INTERVAL_NORMAL = (int)(SCAN_WINDOW_NORMAL*19.5);

    private static final int SCAN_WINDOW_LATENCY = 155;
    /**
     * Works out to (int)(155 * 10.07) = (int)1560.85 = 1560, about twice as many windows per
     * interval as the normal pair (155/1560 against 160/3120).
     */
    private static final int SCAN_INTERVAL_LATENCY = (int)(SCAN_WINDOW_LATENCY*10.07);

    private static final int SCAN_WINDOW_POWER = 55;
    /**
     * Lowest duty cycle of the three pairs: 55 out of 3120, about 1.8 percent, against about 5.1
     * percent for normal and 9.9 percent for latency.
     */
    private static final int SCAN_INTERVAL_POWER = 3120;

    /**
     * Static and mutable, so the value is shared by every instance; it gates the Wi-Fi check in
     * getMyScanPreferences and in wifiStateChangeReceiver.
     */
    public static boolean CHECK_WIFI24_CONNECTED = false;
    /**
     * Also static; when true, an enabled hotspot with a connected device forces the power pair and
     * makes hotspot broadcasts restart the scan.
     */
    public static boolean CHECK_MOBILE_HOTSPOT_CONNECTED = true;

    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBleScanner = null;
    private BeaconManager.IPacketReceivedListener mPacketListener = null;
    private HandlerThread mHandlerThread = null;
    private BleScanWorkHandler mBleScanWorkHandler = null;

    /**
     * Starts the handler thread before creating the handler, because getLooper needs a started
     * thread. Each instance owns that thread until terminate quits it.
     */
    public BleScanHelper(Context context) {
        DLog.v(TAG, "BleHelper", "Constructor");
        this.mContext = context;
        this.mHandlerThread = new HandlerThread("BleScanWorkHandler");
        this.mHandlerThread.start();
        this.mBleScanWorkHandler = new BleScanWorkHandler(mHandlerThread.getLooper());
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Drops pending messages first so nothing starts a scan after teardown, then stops any running
     * scan on the calling thread, unregisters the receiver, turns stand-alone BLE mode off and
     * resets the LE state to NONE.
     */
    public void terminate() {
        DLog.v(TAG, "terminate", "Destructor");
        if (this.mBleScanWorkHandler != null) {
            this.mBleScanWorkHandler.removeMessages(MSG_CALL_START_LESCAN);
            this.mBleScanWorkHandler.removeMessages(MSG_CALL_STOP_LESCAN);
        }
        this.mHandlerThread.quit();
        this.mHandlerThread = null;
        directStopLeScan();
        unRegisterBroadcastReceiver();
        this.mPacketListener = null;
        if (this.mBluetoothAdapter != null) {
            this.mBluetoothAdapter.setStandAloneBleMode(false);
        }
        this.mLeRadioState = LE_STATE_NONE;
    }

    /**
     * Receives results for every scan this helper starts, whether filtered or unfiltered, because
     * each startScan and stopScan call passes this same callback object.
     */
    private ScanCallback mLeScanFilterCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int reason) {
            DLog.e(TAG, "LeScanFilterCallback", "onScanFailed : " + reason);
            // Too many ScanFilters: restart as an unfiltered scan.
            try {
                // The failure code is looked up by reflection. Only while the screen is on, the
                // helper clears pending messages and posts START with arg1 = 1, so the handler
                // retries with a null filter list, which the unfiltered branch only starts when
                // the screen is on.
                if (reason == getField("SCAN_FAILED_TOO_MANY_SCANFILTERS") && Util.isScreenOn(mContext)) {
                    // Cleared first so that the retry skips the 100 ms pause it would otherwise
                    // take before starting.
                    mIsDiscovering = false;
                    if (mBleScanWorkHandler != null) {
                        mBleScanWorkHandler.removeMessages(MSG_CALL_START_LESCAN);
                        mBleScanWorkHandler.removeMessages(MSG_CALL_STOP_LESCAN);
                        mBleScanWorkHandler.sendMessage(mBleScanWorkHandler.obtainMessage(MSG_CALL_START_LESCAN ,1,0));
                    }
                }
            } catch (NoSuchFieldException e) {
                DLog.i(TAG,"LeScanFilterCallback-onScanFailed","SCAN_FAILED_TOO_MANY_SCANFILTERS : NoSuchFieldError");
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult results) {
            // Results without a device or scan record are dropped here, so the listener only ever
            // sees complete results.
            if (results == null || results.getDevice() == null || results.getScanRecord() == null) {
                DLog.w(TAG, "LeScanFilterCallback", "Ignore  device is null");
                return;
            }
            if (mPacketListener != null) {
                mPacketListener.onReceive(results);
            }
        }

        // Reads a public static int constant of ScanCallback by name. Each lookup or access error
        // is rethrown as NoSuchFieldException, so the caller needs only one catch.
        private int getField(String name) throws NoSuchFieldException {
            Field field;

            try {
                field = ScanCallback.class.getField(name);
            } catch (NoSuchFieldException e) {
                throw new NoSuchFieldException(e.toString());
            }

            int value = 0;
            try {
                value = field.getInt(null);
            } catch (IllegalAccessException e) {
                /* This should not happen. */
                throw new NoSuchFieldException(e.toString());
            } catch (IllegalArgumentException e) {
                /* This should not happen. */
                throw new NoSuchFieldException(e.toString());
            }
            DLog.w(TAG, "LeScanFilterCallback", "getField : " + value);
            return value;
        }
    };

    private static final String ACTION_SAMSUNG_BLE_STATE_CHANGED = "android.bluetooth.adapter.action.ACTION_SAMSUNG_BLE_STATE_CHANGED";
    private int mLeRadioState = LE_STATE_NONE;

    /**
     * Starts from the power pair. A LOW_LATENCY request picks the latency pair whatever the screen
     * state. A NORMAL request picks the normal pair only while the screen is on, unless the Wi-Fi
     * check is enabled and reports a connection. For example, with a NORMAL request, screen on and
     * no Wi-Fi, the result is window 160 and interval 3120.
     */
    private ScanSettings getMyScanPreferences() {
        int windows = SCAN_WINDOW_POWER;
        int interval = SCAN_INTERVAL_POWER;

        if (mRequestedScanInterval == Const.SCAN_INTERVAL_LOW_LATENCY) {
            DLog.e(TAG, "getMyScanPreferences", "Monitoring");
            windows = SCAN_WINDOW_LATENCY;
            interval = SCAN_INTERVAL_LATENCY;
        }else if( Util.isScreenOn(mContext) && (mRequestedScanInterval == Const.SCAN_INTERVAL_NORMAL)) {
            if( !(CHECK_WIFI24_CONNECTED && NetUtil.is24GWiFiConnected(mContext)) ) {
                windows = SCAN_WINDOW_NORMAL;
                interval = SCAN_INTERVAL_NORMAL;
            }
        }

        // Applied last, so an active hotspot with a connected device overrides every earlier
        // choice, the latency pair included.
        if( CHECK_MOBILE_HOTSPOT_CONNECTED && NetUtil.is24GMHSEnabled(mContext) && NetUtil.isMHSDevConnected(mContext) ) {
            DLog.e(TAG, "getMyScanPreferences", "MHS case.");
            windows = SCAN_WINDOW_POWER;
            interval = SCAN_INTERVAL_POWER;
        }

        ScanSettings setting = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(100)
                .setCustomScanParams(interval, windows)
                .setScanResultType(ScanSettings.SCAN_RESULT_TYPE_FULL)
                .build();

        // Records which profile was built, which the Wi-Fi and hotspot handlers read to decide
        // whether a restart would change anything. Every path above assigns one of the three
        // pairs, so one branch always matches. The interval alone cannot tell power from normal,
        // because both are 3120.
        if (interval == SCAN_INTERVAL_POWER && windows == SCAN_WINDOW_POWER) {
            mCurrentScanInterval = Const.SCAN_INTERVAL_LOW_POWER;
        } else if (interval == SCAN_INTERVAL_NORMAL && windows == SCAN_WINDOW_NORMAL) {
            mCurrentScanInterval = Const.SCAN_INTERVAL_NORMAL;
        } else if (interval == SCAN_INTERVAL_LATENCY && windows == SCAN_WINDOW_LATENCY) {
            mCurrentScanInterval = Const.SCAN_INTERVAL_LOW_LATENCY;
        }
        return setting;
    }

    /**
     * Logs only when DLog.DEBUG is set: each filter's manufacturer data and mask for the list that
     * matches the screen state.
     */
    private void printDebugFilterCondition(boolean isLcdOn) {
        if (DLog.DEBUG) {
            if (isLcdOn) {
                if (mScanFilterLcdOn != null && mScanFilterLcdOn.size() > 0) {
                    DLog.d(TAG, "printFilterCondition", "mLcdOnScanInterval: " + mRequestedScanInterval);
                    for (int i = 0; i < mScanFilterLcdOn.size(); i++) {
                        ScanFilter sfilter = mScanFilterLcdOn.get(i);
                        String temp1 = Util.byteToString(sfilter.getManufacturerData());
                        String temp2 = Util.byteToString(sfilter.getManufacturerDataMask());
                        DLog.d(TAG, "printFilterCondition", "Filter: " + temp1 + ", Mask:" + temp2);
                    }
                }
            } else {
                if (mScanFilterLcdOff != null && mScanFilterLcdOff.size() > 0) {
                    DLog.d(TAG, "printFilterCondition", "mLcdOffScanInterval: " + Const.SCAN_INTERVAL_LOW_POWER);
                    for (int i = 0; i < mScanFilterLcdOff.size(); i++) {
                        ScanFilter sfilter = mScanFilterLcdOff.get(i);
                        String temp1 = Util.byteToString(sfilter.getManufacturerData());
                        String temp2 = Util.byteToString(sfilter.getManufacturerDataMask());
                        DLog.d(TAG, "printFilterCondition", "Filter: " + temp1 + ", Mask:" + temp2);
                    }
                }
            }
        }
    }

    /**
     * Replaces the listener and rebuilds both filter lists before the start path runs, all under
     * this object's lock, so the handler cannot read half-built lists.
     */
    public synchronized void startBleScan(BeaconManager.IPacketReceivedListener listener,ArrayList<BLEScanInfo> arFilterinfo) {
        this.mPacketListener = listener;
        updateScanFilternInterval(arFilterinfo);
        startBleScan();
    }

    /**
     * Shared by the public start, the receivers and the external event hooks. If LE is already on,
     * it posts a START message. Otherwise it asks for stand-alone BLE mode and waits for the BLE
     * state broadcast, which calls back in here.
     */
    private synchronized void startBleScan() {
        DLog.v(TAG, "startBleScan", "startBleScan");
        
        if (this.mBluetoothAdapter == null) {
            this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        
        if (this.mBluetoothAdapter.isBleEnabled()) {
            // The mode is requested only when this helper has not requested it already; ENABLING
            // or ENABLED skip the call.
            if (this.mLeRadioState == LE_STATE_NONE) {
                DLog.v(TAG, "startBleScan", "mLeRadioState is NONE");
                this.mBluetoothAdapter.setStandAloneBleMode(true);
            }
            
            this.mLeRadioState = LE_STATE_ENABLED;
            this.mBleScanWorkHandler.sendMessage(this.mBleScanWorkHandler.obtainMessage(MSG_CALL_START_LESCAN,0,0));
        } else {
            // On devices where FeatureUtil.isCHNDevice is true, LE is left off and no scan is
            // started.
            if (FeatureUtil.isCHNDevice()) {
                DLog.v(TAG, "startBleScan", "CHN. return it");
            } else {
                DLog.v(TAG, "startBleScan", "LE is off. Enable it.");
                // The receiver is registered before the mode is requested, so the state broadcast
                // that follows is received. The ENABLING value later tells the receiver that this
                // helper turned LE on.
                registerBroadcastReceiver();
                this.mLeRadioState = LE_STATE_ENABLING;
                this.mBluetoothAdapter.setStandAloneBleMode(true);
            }
        }
    }

    /**
     * Posts the stop rather than stopping here, so it runs on the handler thread in order with any
     * START already running there. Pending starts are removed first so they cannot undo the stop.
     * With clearfilter set, later filtered starts find empty lists and start nothing.
     */
    public synchronized void stopBleScan(boolean clearfilter) {
        DLog.d(TAG, "stopBleScan", "clearfilter:" + clearfilter);
        if (this.mBluetoothAdapter != null && this.mLeRadioState == LE_STATE_ENABLED) {
            this.mBleScanWorkHandler.removeMessages(MSG_CALL_START_LESCAN);
            this.mBleScanWorkHandler.sendEmptyMessage(MSG_CALL_STOP_LESCAN);
        } else {
            DLog.e(TAG, "stopBleScan", "BluetoothAdapter is null or LE is not ON state");
        }
        if (clearfilter)
            clearScanFilter();
    }

    /**
     * Stops synchronously on the caller's thread. It runs on the handler before every start and in
     * terminate. It does nothing unless LE is ENABLED and a scanner was obtained.
     */
    public void directStopLeScan() {
        if (this.mBluetoothAdapter != null && this.mLeRadioState == BleScanHelper.LE_STATE_ENABLED) {
            if (this.mBleScanner != null) {
                DLog.i(TAG, "directStopLeScan", "call BleScanner.stopScan()");
                if (this.mBleScanWorkHandler != null) {
                    this.mBleScanWorkHandler.removeMessages(MSG_CALL_START_LESCAN);
                }
                this.mIsDiscovering = false;
                this.mBleScanner.stopScan(this.mLeScanFilterCallback);
            } else {
                DLog.e(TAG, "directStopLeScan", "mBleScanner is null");
            }
        } else {
            DLog.e(TAG, "directStopLeScan", "mBluetoothAdapter is null or LE is not ON state");
        }
    }

    /**
     * Rebuilt by updateScanFilternInterval and read by the handler under this object's lock; an
     * empty list means the filtered branch starts no scan for that screen state.
     */
    private List<ScanFilter> mScanFilterLcdOn = new ArrayList<ScanFilter>();
    private List<ScanFilter> mScanFilterLcdOff = new ArrayList<ScanFilter>();
    /**
     * Highest scan interval requested by any entry that has a screen-on filter;
     * getMyScanPreferences compares it to the LOW_LATENCY and NORMAL constants.
     */
    private int mRequestedScanInterval = Const.SCAN_INTERVAL_LOW_POWER;

    private void clearScanFilter() {
        if (mScanFilterLcdOn != null)
            mScanFilterLcdOn.clear();
        if (mScanFilterLcdOff != null)
            mScanFilterLcdOff.clear();
    }

    /**
     * Profile of the last ScanSettings built, set only inside getMyScanPreferences.
     */
    private int mCurrentScanInterval = Const.SCAN_INTERVAL_LOW_POWER;

    /**
     * Resets both lists and the requested interval, then rebuilds them. For example, entry A with
     * manager type 2 and both filters, plus entry B of another type with only a screen-on filter,
     * give three screen-on filters (A with IDs 29952 and 117, B with 117) and two screen-off
     * filters.
     */
    private void updateScanFilternInterval(ArrayList<BLEScanInfo> mScanInfo) {
        mScanFilterLcdOn.clear();
        mScanFilterLcdOff.clear();
        this.mRequestedScanInterval = Const.SCAN_INTERVAL_LOW_POWER;

        for (BLEScanInfo info : mScanInfo) {
            DLog.d(TAG, "updateScanFilter", info.toString());
            byte[] onFilter = Util.stringToByte(info.getScreenOnFilter());
            byte[] onMask = Util.stringToByte(info.getScreenOnMask());
            byte[] offFilter = Util.stringToByte(info.getScreenOffFilter());
            byte[] offMask = Util.stringToByte(info.getScreenOffMask());
            // Both data and mask must parse to non-null; otherwise that entry adds no screen-on
            // filter and its scan interval is ignored.
            if (onFilter != null && onMask != null) {
                if( info.getManagerType() == 2 ) {
                    ScanFilter ardfilter = new ScanFilter.Builder().setManufacturerData(
                            29952, onFilter, onMask).build();
                    this.mScanFilterLcdOn.add(ardfilter);
                }
                ScanFilter mysfilter = new ScanFilter.Builder().setManufacturerData(
                        117, onFilter, onMask).build();
                // Keeps the numeric maximum, starting from LOW_POWER, so a request below LOW_POWER
                // never lowers the result.
                if (this.mRequestedScanInterval < info.getScanInterval()) {
                    this.mRequestedScanInterval = info.getScanInterval();
                }
                this.mScanFilterLcdOn.add(mysfilter);
            }
            // Screen-off entries use the same manufacturer IDs but never change the requested
            // interval.
            if (offFilter != null && offMask != null) {
                if( info.getManagerType() == 2 ) {
                    if (info.getManagerType() == 2) {
                        ScanFilter ardfilter = new ScanFilter.Builder().setManufacturerData(
                                29952, offFilter, offMask).build();
                        this.mScanFilterLcdOff.add(ardfilter);
                    }
                }

                ScanFilter mysfilter = new ScanFilter.Builder().setManufacturerData(117,
                        offFilter, offMask).build();
                this.mScanFilterLcdOff.add(mysfilter);
            }
        }
        DLog.s(TAG, "updateScanFilter", "On Filter: " + this.mScanFilterLcdOn.size() + ", Off Filter: "
                + this.mScanFilterLcdOff.size());
    }

    /**
     * Only restarts when the change would switch profiles. A 2.4G Wi-Fi connection while a
     * higher-duty pair is active restarts so the power pair is chosen. A disconnect while on the
     * power pair with the screen on restarts so the normal or latency pair can be chosen again.
     * The hotspot actions follow the same rule with the hotspot check.
     */
    public void wifiStateChangeReceiver(String action) {
        if( action != null ) {
            if( "android.net.wifi.STATE_CHANGE".equals(action) ) {
                DLog.d(TAG,"wifiStateChangeReceiver", "wifi check:"+CHECK_WIFI24_CONNECTED);
                if( CHECK_WIFI24_CONNECTED ) {
                    boolean isWiFiConnected = ( NetUtil.is24GWiFiConnected(mContext) ? true : false);
                    DLog.d(TAG, "wifi state", "con/cur:" + isWiFiConnected + "/" + mCurrentScanInterval);
                    if (isWiFiConnected) {
                        if (mCurrentScanInterval != Const.SCAN_INTERVAL_LOW_POWER) {
                            startBleScan();
                        }
                    } else {
                        if (Util.isScreenOn(mContext) && (mCurrentScanInterval == Const.SCAN_INTERVAL_LOW_POWER)) {
                            startBleScan();
                        }
                    }
                }
            }else if( "com.samsung.android.net.wifi.WIFI_AP_STA_STATUS_CHANGED".equals(action)
                    || "android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action) ) {
                if( CHECK_MOBILE_HOTSPOT_CONNECTED ) {
                    boolean isMHSConnected = ( NetUtil.is24GMHSEnabled(mContext) && NetUtil.isMHSDevConnected(mContext) );
                    DLog.d(TAG, "MHS state", "con/cur:" + isMHSConnected + "/" + mCurrentScanInterval);
                    if (isMHSConnected) {
                        if (mCurrentScanInterval != Const.SCAN_INTERVAL_LOW_POWER) {
                            startBleScan();
                        }
                    } else {
                        if (Util.isScreenOn(mContext) && (mCurrentScanInterval == Const.SCAN_INTERVAL_LOW_POWER)) {
                            startBleScan();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only for user 0. Without scan-filter support, screen-off stops the scan, since the
     * unfiltered branch only scans with the screen on. Every other case restarts, so the handler
     * picks the list for the new screen state.
     */
    public void screenOnIntentReceived(Intent intent) {
        DLog.d(TAG, "screenOnIntentReceived", "start");
        String action = intent.getAction();
        if( (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))) {
            int curUser = ActivityManager.getCurrentUser();
            DLog.d(TAG, "mBroadcastReceiver", "Action: " + action + ", user: " + curUser);
            if (curUser == 0) {
                if( action.equals(Intent.ACTION_SCREEN_OFF) && !FeatureUtil.isBleScanFilterSupported()) {
                    stopBleScan(false);
                } else {
                    startBleScan();
                }
            }
        }
        DLog.d(TAG, "screenOnIntentReceived", "end");
    }

    /**
     * Runs every scan start and stop on the helper's own looper, so these calls are serialized on
     * one thread.
     */
    class BleScanWorkHandler extends Handler {
        public BleScanWorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch ((msg.what)) {
                case MSG_CALL_STOP_LESCAN:
                    if (mBleScanner != null) {
                        DLog.i(TAG, "stopBleScan", "Stop BLE scan");
                        try {
                            mIsDiscovering = false;
                            mBleScanner.stopScan(mLeScanFilterCallback);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        DLog.e(TAG, "stopBleScan", "mBleScanner is null");
                    }
                    break;
                case MSG_CALL_START_LESCAN:
                    boolean isScreenOn = Util.isScreenOn(mContext);
                    boolean isFilterScanFailed = ( msg.arg1 == 1 ? true : false);
                    DLog.s(TAG, "MSG_CALL_START_LESCAN", "isFilterScanFailed/discovering:" + isFilterScanFailed +
                            "/" + mIsDiscovering);
                    if (mBluetoothAdapter == null) {
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    // The scanner is fetched again on each start, so a scanner from before an LE
                    // restart is not reused.
                    mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if (mBleScanner != null) {
                        // Stop the previous scan, then start a full or filtered scan
                        if( !FeatureUtil.isBleScanFilterSupported() || isFilterScanFailed ) {
                            // Notes whether a scan was running before directStopLeScan clears the
                            // flag. The 100 ms pause below, which blocks this thread, happens only
                            // between stopping a running scan and starting the next.
                            boolean tempNeedDelay = mIsDiscovering;
                            DLog.i(TAG, "MSG_CALL_START_LESCAN", "all scan:"+ mIsDiscovering);
                            directStopLeScan();
                            if( tempNeedDelay ) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if( isScreenOn ) {
                                DLog.i(TAG, "startBleScan", "Start full Scan(SCREEN_ON)");
                                try {
                                    mIsDiscovering = true;
                                    // A null filter list makes the scan match every advertisement,
                                    // and the callback then forwards all of them.
                                    mBleScanner.startScan(null, getMyScanPreferences(), mLeScanFilterCallback);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                DLog.i(TAG, "startBleScan", "Filter is full or not supported");
                            }
                        } else {
                            // Same stop-and-pause sequence as the unfiltered branch. If the chosen
                            // list is empty, no scan is started after the stop.
                            boolean tempNeedDelay = mIsDiscovering;
                            directStopLeScan();
                            if( tempNeedDelay ) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The filter lists are read under the lock that startBleScan and
                            // stopBleScan hold while they refill or clear them.
                            synchronized (BleScanHelper.this) {
                                if(isScreenOn) { //check filter with ScreenOn
                                    if( mScanFilterLcdOn.size() > 0 ) {
                                        DLog.i(TAG, "startBleScan", "Start filter Scan(SCREEN_ON)");
                                        try {
                                            mIsDiscovering = true;
                                            printDebugFilterCondition(true);
                                            mBleScanner.startScan(mScanFilterLcdOn, getMyScanPreferences(), mLeScanFilterCallback);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else { //check filter with ScreenOff
                                    if( mScanFilterLcdOff.size() > 0 ) {
                                        DLog.i(TAG, "startBleScan", "Start filter Scan(SCREEN_OFF)");
                                        try {
                                            mIsDiscovering = true;
                                            printDebugFilterCondition(false);
                                            mBleScanner.startScan(mScanFilterLcdOff, getMyScanPreferences(), mLeScanFilterCallback);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        DLog.e(TAG, "startBleScan", "mBleScanner is null");
                    }
                    break;
            }
        }
    }

    private boolean mIsRegisterIntentReceiver = false;
    /**
     * Listens for the standard and vendor BLE state actions. A missing state extra is read as
     * STATE_OFF.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.bluetooth.adapter.action.BLE_STATE_CHANGED".equals(intent.getAction()) ||
                ACTION_SAMSUNG_BLE_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
                        BluetoothAdapter.STATE_OFF);
                DLog.d(TAG, "onReceive", "action:" + intent.getAction() + ", state:" + state);
                if (state == BluetoothAdapter.STATE_OFF) {
                    DLog.d(TAG, "onReceive", "BLE is off");
                    // After LE turns off, the scan is restarted unless airplane mode is on. The
                    // restart finds LE off, so it requests stand-alone mode again and waits.
                    mLeRadioState = LE_STATE_DISABLED;
                    mIsDiscovering = false;
                    if (Util.isAirplaneModeOn(context)) {
                        // BLE disabled by Airplanemode
                    } else {
                        startBleScan();
                    }
                } else if (state == 15) {
                    DLog.d(TAG, "onReceive", "BLE is on. Before:" + mLeRadioState);
                    if (mLeRadioState == LE_STATE_ENABLING) { // Enabled by beacon manager
                        mLeRadioState = LE_STATE_ENABLED;
                    } else {
                        mLeRadioState = LE_STATE_NONE;
                    }
                    startBleScan();
                }
            }
        }
    };

    /**
     * The flag prevents a second registration of the same receiver. It is set even when there is
     * no context.
     */
    private void registerBroadcastReceiver() {
        DLog.d(TAG, "registerBroadcastReceiver", "");
        if (!mIsRegisterIntentReceiver) {
            if (this.mContext != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.adapter.action.BLE_STATE_CHANGED");
                filter.addAction(ACTION_SAMSUNG_BLE_STATE_CHANGED);
                this.mContext.registerReceiver(mBroadcastReceiver, filter);
            }
        }
        mIsRegisterIntentReceiver = true;
    }

    /**
     * Unregisters only when the flag is set, because Android throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private void unRegisterBroadcastReceiver() {
        if (mIsRegisterIntentReceiver) {
            if (this.mContext != null) {
                this.mContext.unregisterReceiver(mBroadcastReceiver);
            }
        }
        mIsRegisterIntentReceiver = false;
    }

    /**
     * True while a scan is believed running. It is set just before startScan, cleared by every
     * stop path and the LE-off broadcast, and read by the handler to decide whether to pause
     * before restarting.
     */
    private boolean mIsDiscovering = false;
}
