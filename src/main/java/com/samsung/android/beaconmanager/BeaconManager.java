/*
 * Keeps one process-wide manager that owns a BLE scanner helper, two control managers and a work
 * thread, and merges the scan filters of two callers, named "TvControlManager" and
 * "AppControlManager", into one BLE scan. The add, update and remove methods store each caller's
 * listener and filters and then rerun updateBeaconScanMode, which turns scanning on when a
 * listener is set and off when none is. Results reach mScanResultListener and return through
 * sendScanResult to both listeners. init must follow getInstance and posts message 2, which
 * registers receivers and sets the scan mode; message 1 is a delayed stop check. terminate
 * releases everything and clears the singleton.
 */
package com.samsung.android.beaconmanager;

import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.samsung.android.beaconmanager.scan.AudioHelper;
import com.samsung.android.beaconmanager.scan.BeaconScanFilter;
import com.samsung.android.beaconmanager.scan.BleHelper;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.beaconmanager.util.Refreshable;
import com.samsung.android.beaconmanager.util.ScanResultListener;

import java.util.ArrayList;

public class BeaconManager {
    private static final String TAG = "BeaconManager";
    /**
     * System settings key that stopService reads to choose the stop-check delay.
     */
    private static final String SCON_RUNNING_KEY = "scon_is_running";
    public static final int SCAN_MODE_BALANCED = 2;
    public static final int SCAN_MODE_LOW_LATENCY = 1;
    public static final int SCAN_MODE_LOW_POWER = 4;
    /**
     * Names for the message codes WorkHandler switches on: 1 runs the stop check, and 2 loads
     * receivers and sets the scan mode. The calls in this class post the bare literals instead.
     */
    private static final int msgCheckStop = 1;
    private static final int msgInit = 2;
    /**
     * Volatile so that the unlocked first check in getInstance sees either null or a fully built
     * instance. terminate sets it back to null.
     */
    private static volatile BeaconManager mInstance = null;
    /**
     * Scan state last applied by updateBeaconScanMode, which compares the wanted state against it
     * to choose between start, stop and restart.
     */
    private boolean mBeaconScanning = false;
    Context mContext = null;
    BleHelper mBleScanner = null;
    private AudioHelper mScanController = null;
    AppControlManager mQuickConnectManager = null;
    Refreshable mRefreshable = null;
    ScanResultListener mScanResultListenerForTV = null;
    /**
     * Filter list for the TV caller. add and update replace it with a new list, remove empties it,
     * and updateBeaconScanMode copies it ahead of the app list.
     */
    private ArrayList mScanFilterListForTV = new ArrayList();
    ScanResultListener mScanResultListenerForApp = null;
    private ArrayList mScanFilterListForApp = new ArrayList();
    private HandlerThread mBeaconManagerWorkHandlerThread = null;
    WorkHandler mBeaconManagerWorkHandler = null;
    private boolean mFinished = false;
    /**
     * Serializes init against terminate so that a teardown cannot interleave with a start.
     */
    private Object mLockInitialize;
    /**
     * Built together with the manager, but registered only when loadReceivers runs on the work
     * thread.
     */
    protected BroadcastReceiver mPreferenceObserver = new SettingsReceiver(this);
    /**
     * Receives raw scanner results and forwards the qualifying ones to sendScanResult. terminate
     * sets it to null.
     */
    public ScanResultListener mScanResultListener = new ScanResultCallback(this);
    protected BroadcastReceiver mScreenObserver = new ScreenReceiver(this);
    /**
     * True only between loadReceivers and terminate, so terminate unregisters only receivers that
     * were registered. Unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    boolean mScconUtilReceivorLoaded = false;
    TvControlManager mTvControlManager = null;

    /**
     * Starts the work thread and creates the helpers and managers, but does not start the managers
     * or register receivers; that waits for init.
     */
    private BeaconManager(Context context) {
        this.mLockInitialize = new Object();
        this.mContext = context;
        BeaconLog.logVerbose(TAG, "create", " -- ");
        this.mFinished = false;
        if (this.mBeaconManagerWorkHandlerThread == null) {
            this.mBeaconManagerWorkHandlerThread = new HandlerThread("BleScanWorkHandler");
            this.mBeaconManagerWorkHandlerThread.start();
        }
        if (this.mBeaconManagerWorkHandler == null) {
            // getLooper blocks until the just-started thread has prepared its looper, so the
            // handler is built on a ready looper.
            Looper beaconManagerWorkHandlerLooper = this.mBeaconManagerWorkHandlerThread.getLooper();
            this.mBeaconManagerWorkHandler = new WorkHandler(this, beaconManagerWorkHandlerLooper);
            BeaconLog.logErrorMessage(TAG, " mBeaconManagerWorkHandler", "make beacon manager...");
        } else {
            this.mBeaconManagerWorkHandler.removeMessages(1);
        }
        this.mQuickConnectManager = new AppControlManager(this.mContext);
        this.mBleScanner = new BleHelper(this.mContext);
        this.mScanController = new AudioHelper();
        this.mTvControlManager = new TvControlManager(this.mContext);
        BeaconLog.logVerbose(TAG, "register observer", " -- ");
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists. The first non-null
     * context is kept for the instance's lifetime, and later contexts are ignored. With a null
     * context and no instance the result is null. BeaconLog.init runs once per created instance.
     */
    public static BeaconManager getInstance(Context context) {
        if (!(context == null || mInstance != null)) {
            synchronized (BeaconManager.class) {
                if (mInstance == null) {
                    mInstance = new BeaconManager(context);
                    BeaconLog.init();
                    BeaconLog.logInfo(TAG, "getInstance", "make new instance " + mInstance);
                }
            }
        }
        BeaconLog.logVerbose(TAG, "getInstance", "return existing instance " + mInstance);
        return mInstance;
    }

    /**
     * Delivers one result to the TV listener first, then to the app listener, skipping whichever
     * is unset. With neither set, the result is dropped.
     */
    void sendScanResult(ScanResult result) {
        if (this.mScanResultListenerForTV != null) {
            this.mScanResultListenerForTV.onResult(result);
        }
        if (this.mScanResultListenerForApp != null) {
            this.mScanResultListenerForApp.onResult(result);
        }
    }

    private static boolean isSamsungPacket(byte[] scanData) {
        byte length = scanData[0];
        byte type = scanData[1];
        byte checksum = scanData[2];
        return length == (byte) -1 && ((type == (byte) 117 && checksum == (byte) 0) || (type == (byte) 0 && checksum == (byte) 117));
    }

    /**
     * Runs on the work thread from message 2. Screen on and off broadcasts reach only receivers
     * registered at run time, as these two are.
     */
    void loadReceivers() {
        IntentFilter settingsFilter = new IntentFilter();
        settingsFilter.addAction("com.samsung.android.settings.QUICK_CONNECT_SETTINGS_CHANGED");
        settingsFilter.addAction("android.intent.action.AIRPLANE_MODE");
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        this.mContext.registerReceiver(this.mPreferenceObserver, settingsFilter);
        this.mContext.registerReceiver(this.mScreenObserver, screenFilter);
        this.mScconUtilReceivorLoaded = true;
    }

    private boolean isScanning() {
        return this.mBeaconScanning;
    }

    private void clearTerminateListener() {
        this.mRefreshable = null;
    }

    /**
     * Returns true only when every hold is clear, checked in this order: background scanning not
     * allowed, no bound services, a TV register count of zero, and a TV manager that is missing or
     * inactive. Only the last hold reschedules: while the TV manager is active, message 1 is
     * posted again after 10000 ms, so the check repeats until the manager goes idle. The other
     * false results post nothing, so the next check waits for stopService or a scan stop.
     */
    boolean canFinishService() {
        if (BeaconUtil.isBackgroundScanAllowed(this.mContext)) {
            BeaconLog.logVerbose(TAG, "checkFinishCodition not kill service", "Quick Connect running");
            return false;
        } else if (BeaconService.hasBindServices) {
            BeaconLog.logVerbose(TAG, "checkFinishCodition not kill service", "mBindServices is not empty");
            return false;
        } else if (this.mTvControlManager != null && this.mTvControlManager.mRegisterRefCount != 0) {
            BeaconLog.logVerbose(TAG, "checkFinishCodition not kill service", "registerRefCount is not zero");
            return false;
        } else if (this.mTvControlManager == null || !this.mTvControlManager.isActive()) {
            return true;
        } else {
            BeaconLog.logVerbose(TAG, "checkFinishCodition not kill service", "mTvControlManager isWorking (will check after 10s)");
            if (this.mBeaconManagerWorkHandler == null) {
                return false;
            }
            this.mBeaconManagerWorkHandler.sendEmptyMessageDelayed(1, 10000);
            return false;
        }
    }

    /**
     * The wanted state is whether either listener is set, and the filter list puts TV filters
     * before app filters. Going from off to on hands the merged list and result listener to the
     * scanner. Going from on to off stops the scan and posts a stop check in 5000 ms. Staying on
     * stops the scan and reapplies the list so changed filters take effect, and staying off does
     * nothing. Example: when TV registers two filters while idle, the scanner gets a list of size
     * 2 and the method returns true.
     */
    final boolean updateBeaconScanMode() {
        boolean allFilterCondition;
        if (this.mScanResultListenerForTV == null && this.mScanResultListenerForApp == null) {
            allFilterCondition = false;
        } else {
            allFilterCondition = true;
        }
        BeaconLog.logInfo(TAG, "checkBeaconScanMode", "allCondition  is" + allFilterCondition + ")");
        ArrayList<BeaconScanFilter> tmpFilterList = new ArrayList();
        if (!(this.mScanFilterListForTV == null || this.mScanFilterListForTV.isEmpty())) {
            tmpFilterList.addAll(this.mScanFilterListForTV);
        }
        if (!(this.mScanFilterListForApp == null || this.mScanFilterListForApp.isEmpty())) {
            tmpFilterList.addAll(this.mScanFilterListForApp);
        }
        BeaconLog.logInfo(TAG, "checkBeaconScanMode", "filterlist size is" + tmpFilterList.size() + ")");
        if (allFilterCondition != this.mBeaconScanning) {
            if (allFilterCondition) {
                this.mBleScanner.setScanFilters(this.mScanResultListener, tmpFilterList);
            } else {
                tmpFilterList.clear();
                if (this.mBleScanner != null) {
                    this.mBleScanner.stopBleScan();
                }
                if (this.mBeaconManagerWorkHandler != null) {
                    this.mBeaconManagerWorkHandler.sendEmptyMessageDelayed(1, 5000);
                }
            }
            this.mBeaconScanning = allFilterCondition;
        } else if (allFilterCondition && this.mBleScanner != null) {
            this.mBleScanner.stopBleScan();
            this.mBleScanner.setScanFilters(this.mScanResultListener, tmpFilterList);
        }
        return this.mBeaconScanning;
    }

    /**
     * Cancels any pending stop check first, so a stop queued before this start cannot end the
     * service. It then recreates missing helpers, starts both managers, and posts message 2 so
     * receivers and the scan mode are set on the work thread. It uses the work handler, which
     * terminate nulls, so it applies only to an instance that has not yet been terminated.
     */
    public final void init() {
        synchronized (this.mLockInitialize) {
            BeaconLog.logErrorMessage(TAG, " init", " -- init --");
            this.mBeaconManagerWorkHandler.removeMessages(1);
            if (this.mQuickConnectManager == null) {
                this.mQuickConnectManager = new AppControlManager(this.mContext);
            }
            if (this.mBleScanner == null) {
                this.mBleScanner = new BleHelper(this.mContext);
            }
            if (this.mScanController == null) {
                this.mScanController = new AudioHelper();
            }
            if (this.mTvControlManager == null) {
                this.mTvControlManager = new TvControlManager(this.mContext);
            }
            this.mQuickConnectManager.onStart();
            this.mTvControlManager.onStart();
            this.mBeaconManagerWorkHandler.sendEmptyMessage(2);
        }
    }

    /**
     * The listener is refreshed at most once, either by a stop check that passes or by terminate,
     * and is then cleared.
     */
    public final void setTerminateListener(Refreshable listener) {
        this.mRefreshable = listener;
    }

    /**
     * Handles only the two known caller names. Their listener is cleared and their filter list
     * emptied before the scan mode is recomputed, which may stop scanning and post a stop check. A
     * null or other name changes nothing and returns false.
     */
    public final boolean removeBleProxyCallback(String serviceName) {
        boolean isReqRemove = false;
        if (serviceName != null) {
            if (serviceName.equals("TvControlManager")) {
                isReqRemove = true;
                this.mScanResultListenerForTV = null;
                if (this.mScanFilterListForTV != null) {
                    this.mScanFilterListForTV.clear();
                }
            } else if (serviceName.equals("AppControlManager")) {
                isReqRemove = true;
                this.mScanResultListenerForApp = null;
                if (this.mScanFilterListForApp != null) {
                    this.mScanFilterListForApp.clear();
                }
            }
            if (isReqRemove) {
                updateBeaconScanMode();
                return true;
            }
            BeaconLog.logDebug(TAG, "removeBleProxyCallback", "don't remove [packageName]" + serviceName);
        }
        return false;
    }

    /**
     * Builds up to two filters, one per screen state, each only when both its hex and its mask are
     * non-null. For example, a screen-on pair with a null screen-off hex yields one "LCD_ON"
     * filter. A known caller's listener and list are replaced, not appended to. When no filter is
     * built nothing changes and the result is false; a true result reports only that a filter was
     * built.
     */
    public final boolean addBleProxyCallback(String serviceName, String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask, ScanResultListener listener) {
        boolean isReqCreate = false;
        ArrayList filterList = new ArrayList();
        if (!(screenOnHex == null || screenOnHexMask == null)) {
            filterList.add(new BeaconScanFilter(serviceName, screenOnHex, screenOnHexMask, "LCD_ON"));
        }
        if (!(screenOffHex == null || screenOffHexMask == null)) {
            filterList.add(new BeaconScanFilter(serviceName, screenOffHex, screenOffHexMask, "LCD_OFF"));
        }
        if (filterList.size() > 0) {
            isReqCreate = true;
            if (serviceName.equals("TvControlManager")) {
                this.mScanResultListenerForTV = listener;
                this.mScanFilterListForTV = filterList;
            } else if (serviceName.equals("AppControlManager")) {
                this.mScanResultListenerForApp = listener;
                this.mScanFilterListForApp = filterList;
            }
        }
        if (isReqCreate) {
            BeaconLog.logInfo(TAG, "addBleProxyCallback ", serviceName);
            updateBeaconScanMode();
            return true;
        }
        BeaconLog.logWarningMessage(TAG, "addBleProxyCallback ", serviceName + ", BleScanFilterInfo List size is 0");
        return false;
    }

    /**
     * Under the init lock, it unregisters the receivers before nulling the managers, because
     * SettingsReceiver calls the managers without null checks. It drops pending stop checks and
     * the handler so that later stopService calls or scan changes post nothing. It stops both
     * managers, stops and terminates the scanner, refreshes the terminate listener once and quits
     * the work thread. Clearing mInstance last lets the next getInstance build a fresh manager.
     */
    public final void terminate() {
        synchronized (this.mLockInitialize) {
            BeaconLog.logInfo(TAG, "terminate", " --3 ");
            this.mFinished = true;
            if (this.mScconUtilReceivorLoaded) {
                this.mContext.unregisterReceiver(this.mPreferenceObserver);
                this.mContext.unregisterReceiver(this.mScreenObserver);
                this.mScconUtilReceivorLoaded = false;
            }
            if (this.mBeaconManagerWorkHandler != null) {
                this.mBeaconManagerWorkHandler.removeMessages(1);
                this.mBeaconManagerWorkHandler = null;
            }
            if (this.mQuickConnectManager != null) {
                this.mQuickConnectManager.onStop();
                this.mQuickConnectManager = null;
            }
            if (this.mTvControlManager != null) {
                this.mTvControlManager.onStop();
                this.mTvControlManager = null;
            }
            if (this.mBleScanner != null) {
                this.mBleScanner.stopBleScan();
                this.mBleScanner.terminate();
                this.mBleScanner = null;
            }
            if (this.mScanController != null) {
                this.mScanController.terminate();
                this.mScanController = null;
            }
            if (this.mFinished) {
                if (this.mRefreshable != null) {
                    this.mRefreshable.refresh();
                    this.mRefreshable = null;
                }
                if (this.mBeaconManagerWorkHandlerThread != null) {
                    this.mBeaconManagerWorkHandlerThread.quit();
                }
                this.mBeaconManagerWorkHandlerThread = null;
                this.mScanResultListener = null;
            }
        }
        mInstance = null;
    }

    /**
     * Same steps and results as addBleProxyCallback; only the log label differs.
     */
    public final boolean updateBleProxyCallback(String serviceName, String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask, ScanResultListener listener) {
        boolean isReqUpdate = false;
        ArrayList filterList = new ArrayList();
        if (!(screenOnHex == null || screenOnHexMask == null)) {
            filterList.add(new BeaconScanFilter(serviceName, screenOnHex, screenOnHexMask, "LCD_ON"));
        }
        if (!(screenOffHex == null || screenOffHexMask == null)) {
            filterList.add(new BeaconScanFilter(serviceName, screenOffHex, screenOffHexMask, "LCD_OFF"));
        }
        if (filterList.size() > 0) {
            isReqUpdate = true;
            if (serviceName.equals("TvControlManager")) {
                this.mScanResultListenerForTV = listener;
                this.mScanFilterListForTV = filterList;
            } else if (serviceName.equals("AppControlManager")) {
                this.mScanResultListenerForApp = listener;
                this.mScanFilterListForApp = filterList;
            }
        }
        if (isReqUpdate) {
            BeaconLog.logInfo(TAG, "updateBleProxyCallback ", serviceName);
            updateBeaconScanMode();
            return true;
        }
        BeaconLog.logWarningMessage(TAG, "updateBleProxyCallback ", serviceName + ", BleScanFilterInfo List size is 0");
        return false;
    }

    public final TvControlManager getTvControlManager() {
        return this.mTvControlManager;
    }

    public final AudioHelper getAppControlManager() {
        return this.mScanController;
    }

    /**
     * A setting value of 2 delays the stop check to 10 s, any other value to 5 s. A missing setting
     * counts as any other value.
     */
    public final void stopService() {
        // Does nothing after terminate, when the handler is null. The posted message only runs
        // canFinishService, so the service stops only if every hold is clear when the delay ends.
        if (this.mBeaconManagerWorkHandler != null) {
            try {
                if (Settings.System.getInt(this.mContext.getContentResolver(), SCON_RUNNING_KEY) == 2) {
                    this.mBeaconManagerWorkHandler.sendEmptyMessageDelayed(1, 10000);
                    BeaconLog.logVerbose(TAG, "serviceStop", "QuickConnect isWorking (will check after 10s)");
                } else {
                    this.mBeaconManagerWorkHandler.sendEmptyMessageDelayed(1, 5000);
                    BeaconLog.logVerbose(TAG, "serviceStop", " kill service (after 5 sec)");
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                this.mBeaconManagerWorkHandler.sendEmptyMessageDelayed(1, 5000);
            }
        }
    }
}
