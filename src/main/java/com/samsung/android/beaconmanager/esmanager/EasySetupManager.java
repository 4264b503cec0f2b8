/*
 * Watches background BLE scans for setup advertisements from nearby devices and starts either a
 * language (splash) setup or an OOB setup for them. Found devices, option updates and timeouts are
 * posted as messages to one Handler, so the checks, scan changes and timers run in order on that
 * handler's thread. mFastScanDevAddr switches the scan to low latency for a few seconds, and
 * mCurrentOOBBtMac records the device whose OOB flow may need a cancel broadcast. init queues the
 * first scan setup; terminate tears the setups down, drops pending work and stops the scan.
 */
package com.samsung.android.beaconmanager.esmanager;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.IControlManager;
import com.samsung.android.beaconmanager.esmanager.detecting.LanguageSetup;
import com.samsung.android.beaconmanager.esmanager.detecting.OOBSetup;
import com.samsung.android.beaconmanager.utils.BLEScanInfo;
import com.samsung.android.beaconmanager.utils.Const;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.Util;
import com.samsung.android.beaconmanager.utils.WakeLockHelper;

public class EasySetupManager implements IControlManager {


    private static final String TAG = "EasySetupManager";

    /**
     * When true, init and updateBeaconCallbackOption never schedule a scan update, so neither of
     * them registers a scan.
     */
    private static boolean DISABLE_ESMANAGER = false;

    private Context mContext = null;
    private WakeLockHelper mWakelock = null;

    private LanguageSetup mLanguageSetup = null;
    private OOBSetup mOOBSetup = null;

    private static final int MSG_ESMANAGER_INIT = 1;
    private static final int MSG_UPDATE_DISCOVER_OPT = 2;
    private static final int MSG_DEVICE_FOUND = 3;
    private static final int MSG_STOP_OOBE = 4;
    private static final int MSG_CLEAR_FAST_SCAN = 5;

    private static final String FILTER_DATA = "42090104000200000021";
    private static final String FILTER_MASK = "FFFFFFFF0002000000A1";

    /**
     * Address of the device that triggered low-latency scanning; while non-null, changeScanOption
     * registers with the low-latency interval, and MSG_CLEAR_FAST_SCAN resets it.
     */
    private String mFastScanDevAddr = null;
    private static final int FAST_SCAN_DURATION = 5000;
    /**
     * Address of the device whose OOB flow is running, set through mOOBCallback;
     * sendOOBCancelBroadcast only fires for this address and then clears it.
     */
    private String mCurrentOOBBtMac = null;

    /**
     * 6 * 5 * 1000 = 30000 ms without a matching status-3 packet before MSG_STOP_OOBE sends the
     * cancel broadcast.
     */
    private static final int OOB_CANCEL_TIMER = (6 * 5 * 1000);

    public interface IEasySetupManagerCallback {

        public void onDetected(String btMac);
    }

    /**
     * Packets that fail to parse or arrive weaker than -80 dBm are dropped; of the rest only
     * normalized types 1 and 3 go on, posted to the handler so the setup checks run on its thread
     * and not inside the scan callback. E.g. RSSI -85 is logged and ignored, while -70 passes.
     */
    private BeaconManager.IPacketReceivedListener mEasySetupProxyCallback =
            new BeaconManager.IPacketReceivedListener() {
        @Override
        public void onReceive(ScanResult scanResult) {
            if(scanResult != null) {

                EasySetupDevice device = EasySetupPacketParser.parseFromBytes(scanResult);
                if(device == null) {
                    DLog.e(TAG, "onReceive", "Device is null");
                } else if(scanResult.getRssi() < -80) {
                    DLog.e(TAG, "onReceive", "not enough:" + scanResult.getRssi());
                } else if (device.getDevType() == 1 || device.getDevType() == 3) {
                    if(mEasySetupControlHandler != null) {
                        Message msg = mEasySetupControlHandler.obtainMessage(MSG_DEVICE_FOUND);
                        msg.obj = device;
                        mEasySetupControlHandler.sendMessage(msg);
                    }
                }

            }

        }
    };

    Handler mEasySetupControlHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_ESMANAGER_INIT:
                    // The first scan update runs 100 ms after init, unless one is already pending.
                    checkDiscoveryOption(100);
                    break;
                case MSG_UPDATE_DISCOVER_OPT:
                    changeScanOption();
                    break;
                case MSG_DEVICE_FOUND:
                    CheckEasySetupCondition((EasySetupDevice) msg.obj);
                    break;
                case MSG_STOP_OOBE:
                    // Posted by expireCancelTimer once the 30 s pass; the broadcast goes out only
                    // if this address still matches mCurrentOOBBtMac.
                    String btMac = (String) msg.obj;
                    if(btMac != null) {
                        sendOOBCancelBroadcast(btMac, false);
                    }
                    break;
                case MSG_CLEAR_FAST_SCAN:
                    DLog.d(TAG, "handleMessage", "MSG_CLEAR_FAST_SCAN");
                    // The fast-scan window has ended, so the scan is registered again at the
                    // normal interval.
                    mFastScanDevAddr = null;
                    changeScanOption();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public EasySetupManager(Context context) {
        mContext = context;
    }

    @Override
    public void init() {
        DLog.d(TAG, "init", "");

        if (!DISABLE_ESMANAGER) {
            if (mEasySetupControlHandler != null) {
                // Only one init message is kept pending, so repeated init calls before it runs
                // lead to a single scan update.
                if (!mEasySetupControlHandler.hasMessages(MSG_ESMANAGER_INIT)) {
                    mEasySetupControlHandler.sendEmptyMessage(MSG_ESMANAGER_INIT);
                }
            }
        }
    }

    @Override
    public void terminate() {
        DLog.d(TAG, "terminate", "");

        if (mLanguageSetup != null) {
            mLanguageSetup.setEasySetupCallback(null);
            mLanguageSetup.terminate();
            mLanguageSetup = null;
        }

        if(mOOBSetup != null) {
            mOOBSetup.terminate();
            mOOBSetup = null;
        }

        // Pending inits, option updates and found devices are dropped, and the background scan
        // goes, so nothing registers the scan or rebuilds a setup after teardown.
        if (mEasySetupControlHandler != null) {
            mEasySetupControlHandler.removeMessages(MSG_ESMANAGER_INIT);
            mEasySetupControlHandler.removeMessages(MSG_UPDATE_DISCOVER_OPT);
            mEasySetupControlHandler.removeMessages(MSG_DEVICE_FOUND);
            mEasySetupControlHandler.removeMessages(MSG_CLEAR_FAST_SCAN);
            mFastScanDevAddr = null;
        }
        BeaconManager.getInstance(mContext).unregisterBeaconCallback(3);

        if(mWakelock != null) {
            mWakelock.release();
        }

        // Forced cancel for any OOB flow still recorded: the field is compared with itself, so the
        // broadcast is sent whenever it is non-null and skipped when it is null.
        sendOOBCancelBroadcast(mCurrentOOBBtMac, true);
    }

    @Override
    public boolean isWorking() {
        DLog.d(TAG, "isWorking", "");
        // Always reports idle.
        return false;
    }

    @Override
    public void screenOnIntentReceived(Intent intent) {
        DLog.d(TAG, "screenOnIntentReceived", "start");
        if (mLanguageSetup != null) {
            mLanguageSetup.screenOnIntentReceived(intent);
        }

        if(mOOBSetup != null) {
            mOOBSetup.screenOnIntentReceived(intent);
        }
        DLog.d(TAG, "screenOnIntentReceived", "end");
    }

    /**
     * The connected state does not affect anything here; the call asks for a scan update with no
     * delay and always returns true.
     */
    @Override
    public boolean updateBeaconCallbackOption(int connectedState){
        if (!DISABLE_ESMANAGER) {
            checkDiscoveryOption(0);
        }
        return true;
    }

    /**
     * Coalesces updates: if one is already pending, the new request is dropped even when its delay
     * is shorter. E.g. init queues one at 100 ms, and a call with 0 right after still waits for
     * that one.
     */
    private void checkDiscoveryOption(int interval) {
        if (mEasySetupControlHandler != null) {
            if(!mEasySetupControlHandler.hasMessages(MSG_UPDATE_DISCOVER_OPT)){
                mEasySetupControlHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISCOVER_OPT, interval);
            }
        }
    }

    private void changeScanOption() {
        if(Util.isBGScanCondition(mContext)) {
            // start or update the background scan for Easy Setup packets
            BLEScanInfo scanInfo = new BLEScanInfo(
                    3,
                    FILTER_DATA,
                    FILTER_MASK,
                    FILTER_DATA,
                    FILTER_MASK,
                    mEasySetupProxyCallback,
                    (mFastScanDevAddr != null ?
                            Const.SCAN_INTERVAL_LOW_LATENCY : Const.SCAN_INTERVAL_NORMAL));

            BeaconManager.getInstance(mContext)
                    .registernUpdateBeaconCallback(3, scanInfo);
        } else {
            // stop the background scan
            BeaconManager.getInstance(mContext).unregisterBeaconCallback(3);
        }

    }

    /**
     * Entry for devices reported from outside the scan callback; it applies the same type filter
     * but no signal strength check, then queues the device the same way.
     */
    public void onOldDeviceFound(EasySetupDevice device) {
        if(device.getDevType() == 1 || device.getDevType() == 3) {
            if(mEasySetupControlHandler != null) {
                Message msg = mEasySetupControlHandler.obtainMessage(MSG_DEVICE_FOUND);
                msg.obj = device;
                mEasySetupControlHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Types other than 1 and 3, and devices with none of the OOB, AP or SA flags, are ignored.
     * Otherwise setups for this address that don't match the new sub-status are cancelled first;
     * then status 1 may start a splash, 3 may start OOB, and 4 or 5 end the recorded OOB flow.
     */
    private void CheckEasySetupCondition(EasySetupDevice device) {
        if(device == null || (device.getDevType() != 1 && device.getDevType() != 3)) {
            DLog.e(TAG, "CheckEasySetupCondition: ", "dev is null");
            return;
        }

        if(device.mIsOOB || device.mIsApConNeeded || device.mIsSANeeded) {
            cancelSetupProgress(device.mTVSubStatus, device.mBDAddr);
            switch (device.mTVSubStatus) {
                case 1:
                    // Splash
                    if(isSplashCondition(device)) {
                        if(mLanguageSetup == null) {
                            mLanguageSetup = new LanguageSetup(mContext);
                        }

                        mLanguageSetup.startLanguageSetup(device);
                        // The callback is set after starting, and cancelSetupProgress clears it
                        // again when it stops this device's splash.
                        mLanguageSetup.setEasySetupCallback(mLanguageCallback);
                    }
                    break;
                case 3:
                    // OOB Connection
                    expireCancelTimer(device);

                    // expireCancelTimer has already restarted the 30 s timeout for the recorded
                    // OOB device; OOB starts only if isOOBCondition allows it.
                    if(isOOBCondition(device)) {
                        if(mOOBSetup == null) {
                            mOOBSetup = new OOBSetup(mContext);
                            // The callback is attached once, when the OOB setup is created, and
                            // stays for later starts.
                            mOOBSetup.setESManagerCallback(mOOBCallback);
                        }
                        mOOBSetup.startOOBSetup(device);
                    }
                    break;
                case 4: // user cancel
                case 5: // OOB started
                    DLog.d(TAG, "doTvControl: ", device.mTVSubStatus == 4 ? "USER_CANCEL" : "OOB_STARTED");
                    // Sends only when this address is the recorded OOB device, and without the
                    // force flag.
                    sendOOBCancelBroadcast(device.mBDAddr, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the device in mCurrentOOBBtMac, compared ignoring case, resets the timer: the pending
     * stop is removed and a new one posted 30000 ms out, so steady packets keep pushing the cancel
     * back.
     */
    private void expireCancelTimer(EasySetupDevice device) {
        if(mCurrentOOBBtMac != null && mCurrentOOBBtMac.equalsIgnoreCase(device.mBDAddr)) {
            DLog.d(TAG, "expireCancelTimer: ", "");
            mEasySetupControlHandler.removeMessages(MSG_STOP_OOBE);
            Message msg = mEasySetupControlHandler.obtainMessage(MSG_STOP_OOBE, 0, 0, mCurrentOOBBtMac);
            mEasySetupControlHandler.sendMessageDelayed(msg, OOB_CANCEL_TIMER);
        }
    }

    /**
     * True only for a packet with the OOB flag while no OOB setup holds an active address, so a
     * splash never starts during OOB.
     */
    private boolean isSplashCondition(EasySetupDevice device) {
        boolean result = false;

        if(device != null && device.mIsOOB) {
            if (mOOBSetup != null && mOOBSetup.getSetupDeviceBDAddr() != null) {
                DLog.e(TAG, "isSplashCondition: ", "OOB Progressing");
            } else {
                result = true;
            }
        } else {
            DLog.e(TAG, "isSplashCondition: ", "not OOB packet.");
        }
        return result;
    }

    /**
     * A null address gives false. If the device needs neither AP nor SA, it is dropped as an OOB
     * candidate, the running OOB setup is stopped when it is for this device, and the result is
     * false. Otherwise OOB may start unless a splash setup holds an active address.
     */
    private boolean isOOBCondition(EasySetupDevice device) {
        boolean result = false;

        if(device == null || device.mBDAddr == null) {
            DLog.e(TAG, "isOOBCondition: ", "invalid info.");
        } else if (!device.mIsApConNeeded && !device.mIsSANeeded) {
            DLog.d(TAG, "isOOBCondition: ", "wired connected and no account");
            if(mOOBSetup != null) {
                mOOBSetup.removeCandidateDevice(device.getBtMac());

                String isOOBingBDAddr = mOOBSetup.getSetupDeviceBDAddr();
                if ((device.getBtMac()).equals(isOOBingBDAddr)) {
                    DLog.e(TAG, "isOOBCondition: ", "mTvOOBSetup stop");
                    mOOBSetup.stopSetupProgress();
                }
            }
        } else {
            if(mLanguageSetup != null && mLanguageSetup.getSetupDeviceBDAddr() != null) {
                DLog.e(TAG, "handleMessage: ", "OOB but Splash Progressing");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * cmd is the new sub-status. Anything but 1 drops the device from the splash setup, stops it
     * if it is the one splashing and ends fast scan for it; 1 instead restarts the 5000 ms
     * fast-scan window when this is the fast-scan device. Anything but 3 drops and stops it in the
     * OOB setup. E.g. cmd 3 keeps OOB and clears splash, cmd 4 clears both.
     */
    public void cancelSetupProgress(int cmd, String BDAddr) {
        if (cmd != 1) {
            if (mLanguageSetup != null) {
                mLanguageSetup.removeCandidateDevice(BDAddr);

                String nowSplashingBDAddr = mLanguageSetup.getSetupDeviceBDAddr();
                if (BDAddr != null && BDAddr.equals(nowSplashingBDAddr)) {
                    DLog.e(TAG, "cancelSetupProgress: ", "mTvLanguageSetup stop");
                    mLanguageSetup.stopSetupProgress();
                    mLanguageSetup.setEasySetupCallback(null);
                }

                if(BDAddr != null && BDAddr.equals(mFastScanDevAddr)) {
                    clearFastScanInterval();
                }
            }
        } else {
            if(mLanguageSetup != null) {
                if (BDAddr != null && BDAddr.equals(mFastScanDevAddr)) {
                    setFastScanInterval(mFastScanDevAddr, FAST_SCAN_DURATION);
                }
            }
        }

        if (cmd != 3) {
            if (mOOBSetup != null) {
                mOOBSetup.removeCandidateDevice(BDAddr);
                String nowOOBingBDAddr = mOOBSetup.getSetupDeviceBDAddr();
                if (BDAddr != null && BDAddr.equals(nowOOBingBDAddr)) {
                    DLog.e(TAG, "cancelSetupProgress: ", "mTvOOBSetup stop");
                    mOOBSetup.stopSetupProgress();
                }
            }
        }
    }

    /**
     * Called by the splash setup on detection: scanning goes low latency for 5000 ms, and a scan
     * update is requested with no delay so the faster interval applies at once.
     */
    public IEasySetupManagerCallback mLanguageCallback = new IEasySetupManagerCallback() {

        @Override
        public void onDetected(String btMac) {
            if (btMac != null) {

                setFastScanInterval(btMac, FAST_SCAN_DURATION);
                checkDiscoveryOption(0);
            }
        }
    };
    public IEasySetupManagerCallback mOOBCallback = new IEasySetupManagerCallback() {
        public void onDetected(String btMac) {
           registerOOBunavailableEvent(btMac);
        }
    };

    /**
     * A null address means the OOB flow ended, so the pending 30 s stop message is removed as
     * well.
     */
    public void registerOOBunavailableEvent(String btMac) {
        DLog.s(TAG, "registerOOBunavailableEvent", "btMac: " + btMac);
        mCurrentOOBBtMac = btMac;

        //if cancel OOB, remove cancel OOB timeout message
        if(mCurrentOOBBtMac == null) {
            if (mEasySetupControlHandler != null) {
                mEasySetupControlHandler.removeMessages(MSG_STOP_OOBE);
            }
        }
    }

    /**
     * The address must equal mCurrentOOBBtMac ignoring case; after sending, the field is cleared,
     * so each recorded address gets at most one broadcast. The intent is limited to one package,
     * and IS_FORCE is added only for forced cancels.
     */
    public void sendOOBCancelBroadcast(String btMac, boolean isForce) {
        if(mContext == null) {
            return;
        }

        if(mCurrentOOBBtMac != null && mCurrentOOBBtMac.equalsIgnoreCase(btMac)) {
            DLog.s(TAG, "sendOOBCancelBroadcast", "BtMac:" + btMac + ", force:" + isForce);
            OOBSetup.ClearEzConNotification(mContext);
            Intent intent = new Intent("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB");
            intent.setPackage("com.samsung.android.easysetup");
            intent.putExtra("BT_MAC", btMac);
            if(isForce) {
                intent.putExtra("IS_FORCE", true);
            }
            mContext.sendBroadcast(intent);
            mCurrentOOBBtMac = null;
        }
    }

    /**
     * Removing first keeps a single clear message, which runs without delay and rescans at the
     * normal interval.
     */
    private void clearFastScanInterval() {
        DLog.s(TAG, "clearFastScanInterval", "");
        if(mEasySetupControlHandler != null) {
            mEasySetupControlHandler.removeMessages(MSG_CLEAR_FAST_SCAN);
            mEasySetupControlHandler.sendEmptyMessage(MSG_CLEAR_FAST_SCAN);
        }
    }

    /**
     * Replaces any pending clear with one delayed by duration, so each call extends the window;
     * the wake lock, created on first use, is acquired for the same duration.
     */
    private void setFastScanInterval(String btMac, int duration) {
        DLog.s(TAG, "setFastScanInterval", "duration:" + duration);
        mFastScanDevAddr = btMac;
        if(mEasySetupControlHandler != null) {
            mEasySetupControlHandler.removeMessages(MSG_CLEAR_FAST_SCAN);
            mEasySetupControlHandler.sendEmptyMessageDelayed(MSG_CLEAR_FAST_SCAN, duration);
        }
        if(mWakelock == null) {
            mWakelock = new WakeLockHelper(mContext, TAG);
        }
        mWakelock.aquire(duration);
    }
}
