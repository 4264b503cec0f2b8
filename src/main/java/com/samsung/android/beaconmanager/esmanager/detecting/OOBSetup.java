package com.samsung.android.beaconmanager.esmanager.detecting;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.esmanager.EasySetupDevice;
import com.samsung.android.beaconmanager.esmanager.EasySetupManager;
import com.samsung.android.beaconmanager.helper.AudioHelper;
import com.samsung.android.beaconmanager.helper.BleAdvertiseHelper;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.Util;
import com.samsung.android.beaconmanager.utils.WakeLockHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class OOBSetup {
    private static final String TAG = "OOBSetup";

    public static final String PACKAGE_NAME_TV_SETUP = "com.samsung.android.easysetup";
    public static final String FULL_NAME_TV_SETUP = PACKAGE_NAME_TV_SETUP
            + ".esmanager.ui.EzConActivity";

    public static final String EXTRA_KEY_DEV_TYPE = "DEVICE_TYPE";
    public static final String EXTRA_KEY_ID_CODE = "ID_CODE";
    public static final String EXTRA_KEY_PIN = "PIN";
    public static final String EXTRA_KEY_BT_MAC = "BT_MAC";
    public static final String EXTRA_MODEL_NAME = "MODEL_NAME";
    public static final String EXTRA_IS_OLD_DEVICE = "IS_OLD_DEVICE";
    public static final String EXTRA_IS_NOTI = "IS_NOTI";
    public static final String EXTRA_NEED_SA = "NEED_SA_INFO";
    public static final String EXTRA_NEED_WIFI = "NEED_WIFI_INFO";
    public static final String EXTRA_NEED_MBR = "NEED_MBR";

    private Context mContext = null;

    private EasySetupDevice mSetupDevice = null;
    private EasySetupManager.IEasySetupManagerCallback mESManagerCallback = null;
    private ArrayList<EasySetupDevice> mCandidateDeviceList = new ArrayList<EasySetupDevice>();
    private ArrayList<EasySetupDevice> mRecentDeviceList = new ArrayList<EasySetupDevice>();

    private BleAdvertiseHelper mBleAdvertiseHelper = null;

    private WakeLockHelper mWakelock = null;

    private static boolean AUDIO_SKIP = false;
    private static final int MSG_AUDIO_LISTEN_START = 1;
    private static final int MSG_AUDIO_LISTEN_STOP = 2;
    private static final int MSG_AUDIO_DATA_RECEIVED = 3;
    private static final int MSG_STOP_ADV = 4;
    private static final int ADV_PERIOD = 1000 * 10;
    private static final int AUDIO_LISTEN_PERIOD = 1000 * 10;
    private static int MAX_CANDIDATE_LIST_NUM = 5;
    private static int MAX_RECENT_LIST_NUM = 5;
    /**
     * Static, so the listening state is shared by every OOBSetup instance, not held per object.
     */
    private static boolean mAudioListening = false;

    public OOBSetup(Context context) {
        mContext = context;

        mWakelock = new WakeLockHelper(mContext, TAG);
    }

    synchronized public void terminate() {
        DLog.v(TAG, "terminate", "");

        if (mBleAdvertiseHelper != null) {
            mBleAdvertiseHelper.terminate();
            mBleAdvertiseHelper = null;
        }

        if (mSetupHandler != null) {
            mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
            mSetupHandler.removeMessages(MSG_STOP_ADV);
        }

        if (mWakelock != null) {
            mWakelock.release();
        }

        stopListenAudioData();

        if (mESManagerCallback != null) {
            mESManagerCallback = null;
        }

        clearCandidateDeviceList();
        clearRecentDeviceList(false);

        setSetupDevice(null);

        // Cleared last, because stopListenAudioData above still needs the context.
        mContext = null;
    }

    /**
     * Unlike terminate, this keeps the recent list, the callback and the context, so the object
     * can be used again.
     */
    public void stopSetupProgress() {
        stopListenAudioData();

        stopAdvertising();
        clearCandidateDeviceList();

        setSetupDevice(null);

        if (mWakelock != null) {
            mWakelock.release();
        }
    }

    public void setESManagerCallback(EasySetupManager.IEasySetupManagerCallback icallback) {
        mESManagerCallback = icallback;
    }

    synchronized public String getSetupDeviceBDAddr() {
        return mSetupDevice != null ? mSetupDevice.getBtMac() : null;
    }

    synchronized private void setSetupDevice(EasySetupDevice device) {
        mSetupDevice = device;
    }

    public void removeCandidateDevice(String addr) {
        if (addr != null) {
            EasySetupDevice dev = getDevicefromList(addr);
            if (dev != null) {
                mCandidateDeviceList.remove(dev);
            }
        }
    }

    synchronized private EasySetupDevice getDevicefromList(String btMac) {
        if (btMac != null) {
            for (EasySetupDevice dev : mCandidateDeviceList) {
                if (dev != null) {
                    if (btMac.equals(dev.getBtMac())) {
                        return dev;
                    }
                }
            }
        }

        return null;
    }

    synchronized private void clearCandidateDeviceList() {
        if (mCandidateDeviceList != null) {
            mCandidateDeviceList.clear();
        }
    }

    /**
     * Entries with an existing MAC are not added again. The oldest entry is dropped only once the
     * size exceeds MAX_CANDIDATE_LIST_NUM, so the list can hold six entries.
     */
    private void addCandidateDeviceList(EasySetupDevice device) {
        DLog.s(TAG, "addCandidateDeviceList", "device:" + device);

        if (mCandidateDeviceList != null) {
            if (getDevicefromList(device.getBtMac()) == null) {
                if (mCandidateDeviceList.size() > MAX_CANDIDATE_LIST_NUM) {
                    mCandidateDeviceList.remove(0);
                }

                mCandidateDeviceList.add(device);
            }
        }
    }

    synchronized private boolean isCandidateDevice(EasySetupDevice device) {
        if (device != null) {
            EasySetupDevice dev = getDevicefromList(device.getBtMac());
            if (dev != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the stored entry with the newer packet's object and moves it to the end, so it is
     * evicted last.
     */
    synchronized private void updateCandidateDevice(EasySetupDevice device) {
        if (device != null) {
            EasySetupDevice dev = getDevicefromList(device.getBtMac());
            if (dev != null) {
                if (mCandidateDeviceList != null) {
                    if (mCandidateDeviceList.size() > 0) {
                        mCandidateDeviceList.remove(dev);
                        mCandidateDeviceList.add(device);
                    }
                }
            }
        }
    }

    public void clearRecentDeviceList(boolean bOldDeviceOnly) {
        DLog.d(TAG, "clearRecentDeviceList", "OldDeviceOnly:" + bOldDeviceOnly);

        if (mRecentDeviceList != null) {
            synchronized (mRecentDeviceList) {
                if (bOldDeviceOnly) {
                    // Iterates backwards so removing an element does not skip the next one.
                    for (int i = mRecentDeviceList.size() - 1; i >= 0; i--) {
                        if (mRecentDeviceList.get(i).mIsOldDevice) {
                            mRecentDeviceList.remove(i);
                        }
                    }
                } else {
                    mRecentDeviceList.clear();
                }
            }
        }
    }

    public void addRecentDevice(EasySetupDevice recentdev) {
        DLog.d(TAG, "addRecentDevice", "");

        if (recentdev == null) {
            DLog.e(TAG, "addRecentDevice", "recentdev is null");
        } else {
            if (mRecentDeviceList != null) {
                synchronized (mRecentDeviceList) {
                    // Any earlier entry for the same MAC is removed, so each MAC appears once and
                    // the newest is last. Index 0 is then the oldest and is the one dropped past
                    // MAX_RECENT_LIST_NUM.
                    for (int i = mRecentDeviceList.size() - 1; i >= 0; i--) {
                        if (mRecentDeviceList.get(i).getBtMac()
                                .equals(recentdev.getBtMac())) {
                            mRecentDeviceList.remove(i);
                            break;
                        }
                    }

                    mRecentDeviceList.add(recentdev);

                    if (mRecentDeviceList.size() > MAX_RECENT_LIST_NUM) {
                        mRecentDeviceList.remove(0);
                    }
                }
            }
        }
    }

    public EasySetupDevice getRecentDevicefromList(EasySetupDevice dev) {
        DLog.d(TAG, "getRecentDevicefromList", "");

        if(dev == null) return null;

        synchronized (mRecentDeviceList) {
            for (EasySetupDevice device : mRecentDeviceList) {
                if (device != null) {
                    if (device.getBtMac().equals(dev.getBtMac())) {
                        // An old device matches on MAC alone. A new device must also repeat the
                        // same packet sequence, so a fresh request from the same MAC is not
                        // treated as a repeat.
                        if (device.mIsOldDevice) {
                            return device;
                        } else if (device.getPacketSequence() == dev.getPacketSequence()) {
                            // New devices must also match the id code
                            if (dev.mIdCode != null && dev.mIdCode.equals(device.mIdCode)) {
                                return device;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns true for ignored packets as well, because a duplicate request is not a failure. Only
     * a missing MAC or a failed audio start returns false.
     */
    public boolean startOOBSetup(EasySetupDevice device) {
        DLog.s(TAG, "startOOBSetup", "Device:" + device);

        if (device == null || device.getBtMac() == null) {
            return false;
        }

        if (isIgnorePacketCase(device)) {
            return true;
        }

        // Skipping audio uses the fixed PIN "1234" and starts advertising at once, without waiting
        // for an audio match.
        if (AUDIO_SKIP) {
            setSetupDevice(device);
            startAdvertising();

            launchDeviceSetup(device, "1234");
        } else {
            if (!listenAudioData()) {
                DLog.v(TAG, "startOOBSetup", "Audio listen failed");
                return false;
            }
        }

        // Added only after audio listening starts, so processAudioData can match the address. If
        // listening fails, the device is never recorded.
        addCandidateDeviceList(device);

        return true;
    }

    /**
     * The checks run in order, and a candidate seen again has its stored entry refreshed before
     * the packet is ignored.
     */
    private boolean isIgnorePacketCase(EasySetupDevice device) {
        if (getRecentDevicefromList(device) != null) {
            DLog.v(TAG, "isIgnorePacketCase", "this request is already started");
            return true;
        }

        if (getSetupDeviceBDAddr() != null) {
            DLog.v(TAG, "isIgnorePacketCase", "setup is already progressing");
            return true;
        }

        if (isCandidateDevice(device)) {
            DLog.v(TAG, "isIgnorePacketCase", "This device is already in candidate");
            updateCandidateDevice(device);
            return true;
        }

        if (isOOBSetupProgressing()) {
            DLog.v(TAG, "isIgnorePacketCase", "Setup Progressing");

            return true;
        }

        return false;
    }

    /**
     * Setup counts as running while the setup activity is on top, even if this object holds no
     * setup device.
     */
    private boolean isOOBSetupProgressing() {
        String acitivity = Util.getTopActivityName(mContext);
        if (acitivity != null) {
            if (acitivity.contains(FULL_NAME_TV_SETUP)) {
                return true;
            }
        }

        return false;
    }

    private boolean listenAudioData() {
        DLog.v(TAG, "listenAudioData", "Start Audio Listen");

        boolean result = BeaconManager.getInstance(mContext).getAudioHelper()
                .startReceiveData(audioListener);

        if (result) {
            mAudioListening = true;

            if (mSetupHandler != null) {
                // Removing the old timeout first means each new start restarts the full
                // AUDIO_LISTEN_PERIOD. The timeout message has no device, which the handler treats
                // as no match.
                mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
                mSetupHandler.sendEmptyMessageDelayed(MSG_AUDIO_LISTEN_STOP, AUDIO_LISTEN_PERIOD);
            }

            if (mWakelock != null) {
                mWakelock.aquire(AUDIO_LISTEN_PERIOD);
            }
        } else {
            DLog.e(TAG, "listenAudioData", "Can not use audio communication");
        }

        return result;
    }

    private boolean stopListenAudioData() {
        DLog.v(TAG, "stopListenAudioData", "Stop Audio Listen");

        if (mSetupHandler != null) {
            mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
        }

        if (mAudioListening) {
            BeaconManager.getInstance(mContext).getAudioHelper().stopReceiveData(audioListener);
            mAudioListening = false;
        }

        return true;
    }

    synchronized private void processAudioData(long data) {
        DLog.s(TAG, "processAudioData", "data:" + data);

        if (mCandidateDeviceList != null) {
            for (EasySetupDevice dev : mCandidateDeviceList) {
                String s = dev == null ? null : dev.getBtMac();
                // A candidate matches on its last two MAC bytes only, and the loop breaks on the
                // first match, so the earliest-added candidate wins if two share those bytes.
                if (s != null && s.endsWith(get2ByteAddrFromData(data))) {
                    if (mSetupHandler != null) {
                        // Drops the pending timeout, which carries no device, so it cannot fire
                        // first and end the setup. The message sent instead carries dev, which
                        // makes the handler advertise for it.
                        mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);

                        Message message = mSetupHandler.obtainMessage(
                                MSG_AUDIO_LISTEN_STOP, 0, 0, dev);
                        mSetupHandler.sendMessage(message);
                    }

                    launchDeviceSetup(dev, getPinFromData(data));
                    break;
                }
            }
        }
    }

    /**
     * Reads the low 32 bits of data as bits 0..31 from the top, and bits 16..31 hold the last two
     * MAC bytes. For example, 0x04D2ABCD gives "AB:CD". The result is uppercase with a colon, so
     * it only matches getBtMac values in that same form. A value with more than 32 significant
     * bits makes the binary string longer, and the substrings then no longer land on the low
     * bytes.
     */
    private String get2ByteAddrFromData(long data) {
        String val = String.format("%32s", Long.toBinaryString(data)).replace(" ", "0");
        String StrMac1 = val.substring(16, 24);
        // Subtracting 128 before the byte cast and adding it back in the format gives the original
        // 0..255 value. For example, 0xAB = 171 becomes byte 43, which prints as "ab".
        Byte mac1 = (byte) (Integer.parseInt(StrMac1, 2) - 128);
        String StrMac2 = val.substring(24, 32);
        Byte mac2 = (byte) (Integer.parseInt(StrMac2, 2) - 128);

        String last2Mac = String.format(Locale.ENGLISH, "%02x:%02x", mac1 + 128, mac2 + 128);
        DLog.s(TAG, "get2ByteAddrFromData", "last2Mac:" + last2Mac);

        return last2Mac.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Bits 0..15 of the 32-bit value are the PIN, padded to at least four digits. For example,
     * 0x04D2ABCD gives 1234 and so "1234", and 7 gives "0007". Values above 9999 come out as five
     * digits.
     */
    private String getPinFromData(long data) {
        String val = String.format("%32s", Long.toBinaryString(data)).replace(" ", "0");
        Integer pin = Integer.parseInt(val.substring(0, 16), 2);
        String strPin = String.format(Locale.ENGLISH, "%04d", pin);

        return strPin;
    }

    public void launchDeviceSetup(EasySetupDevice device, String pin) {
        // After terminate mContext is null, so a late audio match ends here and is not added to
        // the recent list.
        if ((mContext == null) || (device.getBtMac() == null)) {
            DLog.w(TAG, "launchDeviceSetup", "ERROR - context is null");
            return;
        }

        DLog.d(TAG, "launchDeviceSetup", "");

        if (mESManagerCallback != null) {
            mESManagerCallback.onDetected(device.getBtMac());
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_KEY_DEV_TYPE, device.getDevType());
        intent.putExtra(EXTRA_KEY_BT_MAC, device.getBtMac());
        intent.putExtra(EXTRA_KEY_PIN, pin);
        intent.putExtra(EXTRA_KEY_ID_CODE, device.mIdCode);
        intent.putExtra(EXTRA_IS_OLD_DEVICE, device.mIsOldDevice);

        String devName = device.mDeviceName;
        // For device types other than 1 and 3, the model name stays null or empty.
        if ((devName == null) || (devName.length() <= 0)) {
            DLog.e(TAG, "launchDeviceSetup", "MODEL_NAME is wrong");
            // Device type 1: TV, 3: speaker
            if (device.getDevType() == 1) {
                devName = mContext.getString(R.string.setup_default_model_name);
            } else if (device.getDevType() == 3) {
                devName = mContext.getString(R.string.setup_default_speaker_model_name);
            } else {
                DLog.e(TAG, "launchDeviceSetup", "Device type is wrong");
            }
        }
        intent.putExtra(EXTRA_MODEL_NAME, devName);

        if (device.mIsSANeeded) {
            intent.putExtra(EXTRA_NEED_SA, true);
        } else {
            intent.putExtra(EXTRA_NEED_SA, false);
        }

        if (device.mIsApConNeeded) {
            intent.putExtra(EXTRA_NEED_WIFI, true);
        } else {
            intent.putExtra(EXTRA_NEED_WIFI, false);
        }

        if (device.mIsMBRNeeded) {
            intent.putExtra(EXTRA_NEED_MBR, true);
        } else {
            intent.putExtra(EXTRA_NEED_MBR, false);
        }

        // When the screen is on and another app is in front, the user gets a notification instead
        // of an activity appearing over that app.
        if (Util.isScreenOn(mContext) && !Util.checkHomeScreen(mContext)) {
            intent.putExtra(EXTRA_IS_NOTI, true);
            RegisterEzConNotification(intent);
        } else {
            StartEzConActivity(mContext, intent);
        }

        // Recorded last, so further packets for this request are ignored by isIgnorePacketCase.
        addRecentDevice(device);
    }

    private void RegisterEzConNotification(Intent data_intent) {
        DLog.d(TAG, "RegisterEzConNotification", "");

        if (mContext != null && data_intent != null) {
            int Device_Type = data_intent.getIntExtra(EXTRA_KEY_DEV_TYPE, 0);

            String strContentTitle = mContext.getString(R.string.eznoti_contentTitle);
            String strContentText = String.format(
                    mContext.getString(R.string.eznoti_contentText),
                    data_intent.getStringExtra(OOBSetup.EXTRA_MODEL_NAME));

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    mContext)
                    .setSmallIcon(R.mipmap.ic_app_info_beacon_manager)
                    .setContentTitle(strContentTitle)
                    .setContentText(strContentText)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(strContentText));

            Intent OKIntent = new Intent("com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_OK");
            // OK carries every setup extra, while Cancel carries only the device type.
            OKIntent.putExtras(data_intent);

            Intent CancelIntent = new Intent(
                    "com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_CANCEL");
            CancelIntent.putExtra(EXTRA_KEY_DEV_TYPE, Device_Type);

            // Both use request code 0 but different actions, so they stay distinct.
            // FLAG_CANCEL_CURRENT replaces any earlier intent so the newest extras are delivered.
            PendingIntent OkPendingIntent = PendingIntent.getBroadcast(mContext, 0, OKIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent CancelPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                    CancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.setContentIntent(OkPendingIntent);
            notificationBuilder.setDeleteIntent(CancelPendingIntent);

            notificationBuilder.addAction(0, mContext.getString(R.string.ok),
                    OkPendingIntent);
            notificationBuilder.addAction(0, mContext.getString(R.string.cancel),
                    CancelPendingIntent);

            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager)mContext.getSystemService(ns);
            if (nMgr != null) {
                // The id 111 must match ClearEzConNotification, which cancels by it.
                nMgr.notify(111, notificationBuilder.build());

                if (Device_Type == 1) {
                    Util.sendBroadCastforLogging(mContext, "TVSU",
                            "TV OOBE Setup requested");
                } else if (Device_Type == 3) {
                    Util.sendBroadCastforLogging(mContext, "SPKR",
                            "Setup Requested");
                }
            } else {
                DLog.e(TAG, "RegisterEzConNotification", "noti svc is null");
            }
        } else {
            DLog.d(TAG, "RegisterEzConNotification", "fail");
        }
    }

    public static void ClearEzConNotification(Context _context) {
        DLog.d(TAG, "ClearEzConNotification", "");

        // Collapses the notification shade along with removing the notification.
        _context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager)_context.getSystemService(ns);
        if (nMgr != null) {
            nMgr.cancel(111);
        } else {
            DLog.e(TAG, "ClearEzConNotification", "noti svc is null");
        }
    }

    public static void StartEzConActivity(Context _context, Intent data_intent) {
        DLog.d(TAG, "StartEzConActivity", "");

        try {
            Intent intent = new Intent();
            intent.setClassName(PACKAGE_NAME_TV_SETUP, FULL_NAME_TV_SETUP);
            // Required because the context passed in need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtras(data_intent);

            _context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DLog.w(TAG, "StartEzConActivity", "ActivityNotFoundException", e);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mSetupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(TAG, "handleMessage: ", "" + msg.what);
            switch (msg.what) {
                case MSG_AUDIO_LISTEN_STOP: {
                    if (mWakelock != null) {
                        mWakelock.release();
                    }

                    // A null obj means the listen timeout expired with no audio match. A non-null
                    // obj is the device matched in processAudioData.
                    EasySetupDevice dev = (EasySetupDevice)msg.obj;
                    if (dev == null) {
                        DLog.e(TAG, "No Audio Listen.", "");
                        completeSetup();
                    } else {
                        DLog.d(TAG, "Start ADV", "");
                        setSetupDevice(dev);
                        startAdvertising();

                        clearCandidateDeviceList();
                    }

                    stopListenAudioData();
                    break;
                }
                case MSG_AUDIO_DATA_RECEIVED: {
                    // Audio callbacks are posted here so that candidate matching and launching run
                    // on the handler's thread.
                    long audioData = (Long)msg.obj;
                    processAudioData(audioData);
                    break;
                }
                case MSG_STOP_ADV: {
                    if (mWakelock != null) {
                        mWakelock.release();
                    }
                    stopAdvertising();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * mSetupDevice must be set before this is called, because it is dereferenced without a check.
     * The stop and the wakelock share ADV_PERIOD, so advertising ends after ten seconds.
     */
    private boolean startAdvertising() {
        DLog.s(TAG, "startAdvertising", "mCurrentSetupDevice:" + getSetupDeviceBDAddr());

        if (mBleAdvertiseHelper == null) {
            mBleAdvertiseHelper = new BleAdvertiseHelper();
        }

        byte[] advData = SetupPacketGenerator.getAdvPacket(mContext, mSetupDevice,
                SetupPacketGenerator.Purpose.FOR_OOB);
        byte[] rspData = SetupPacketGenerator.getRspPacket(mContext, mSetupDevice,
                SetupPacketGenerator.Purpose.FOR_OOB);

        if (mSetupDevice.mIsOldDevice) {
            mBleAdvertiseHelper.startAdvertising(advData, false, rspData, true);
        } else {
            mBleAdvertiseHelper.startAdvertising(advData, false, rspData, false);
        }

        if (mSetupHandler != null) {
            mSetupHandler.sendEmptyMessageDelayed(MSG_STOP_ADV, ADV_PERIOD);
        }

        if (mWakelock != null) {
            mWakelock.aquire(ADV_PERIOD);
        }

        return true;
    }

    /**
     * Returns false when advertising was never started by this object.
     */
    private boolean stopAdvertising() {
        DLog.v(TAG, "stopAdvertising", "");

        boolean result = false;

        if (mBleAdvertiseHelper == null) {
            DLog.v(TAG, "stopAdvertising", "mBleAdvertiseHelper is null");
        } else {
            result = true;

            if (mSetupHandler != null) {
                mSetupHandler.removeMessages(MSG_STOP_ADV);
            }

            mBleAdvertiseHelper.stopAdvertising();
        }

        return result;
    }

    public void completeSetup() {
        clearCandidateDeviceList();

        setSetupDevice(null);
    }

    private final AudioHelper.IAudioDataListener audioListener = new AudioHelper.IAudioDataListener() {
        @Override
        public void onDataReceived(long data) {
            DLog.s(TAG, "onDataReceived", "data:" + data);

            if (mSetupHandler != null) {
                Message message = mSetupHandler.obtainMessage(
                        MSG_AUDIO_DATA_RECEIVED, 0, 0, data);
                mSetupHandler.sendMessage(message);
            }
        }
    };

    public void screenOnIntentReceived(Intent intent) {
        final String action = intent.getAction();

        // Screen on drops recent old-device entries so those devices can be set up again. Screen
        // off abandons the candidates and the current setup device.
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            clearRecentDeviceList(true);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            completeSetup();
        }
    }
}
