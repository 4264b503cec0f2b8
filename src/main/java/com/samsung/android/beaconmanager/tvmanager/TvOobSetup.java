/*
 * Runs the phone side of out-of-box setup for a TV or speaker found by a scan. Unless AUDIO_SKIP
 * is set, startOobSetup drops repeated or busy requests, then adds the device to a candidate list
 * and listens for audio data. Each audio value carries a PIN and the last two bytes of a BT
 * address, and a candidate whose MAC ends in those bytes is sent to EzConActivity, either directly
 * or through a notification. One Handler runs the audio data, the 10-second listen timeout and the
 * 10-second advertising stop one at a time. A matched candidate becomes the setup device, the
 * phone advertises its address over BLE, and a recent list keeps launched devices ignored until
 * the screen turns on.
 */
package com.samsung.android.beaconmanager.tvmanager;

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
import com.samsung.android.beaconmanager.scan.DataListener;
import com.samsung.android.beaconmanager.tvmanager.bluetooth.BleAdvertiseHelper;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * OOB easy setup of a TV in its out-of-box screen: the TV becomes a candidate, its audio PIN for
 * that TV opens EzConActivity, and the phone advertises for the TV for ten seconds.
 */
public class TvOobSetup {
    private static final String TAG = "TvOobSetup";

    /**
     * Package and class of the setup activity; FULL_NAME_TV_SETUP is also matched against the top
     * activity name to tell whether setup is already on screen.
     */
    public static final String PACKAGE_NAME_TV_SETUP = "com.samsung.android.beaconmanager";
    public static final String FULL_NAME_TV_SETUP = PACKAGE_NAME_TV_SETUP
            + ".easyconnect.ui.EzConActivity";

    /**
     * Extra keys written in launchDeviceSetup; EXTRA_IS_NOTI is put only on the notification path,
     * and RegisterEzConNotification reads the type and model name back from the same intent.
     */
    public static final String EXTRA_KEY_DEV_TYPE = "DEVICE_TYPE";
    public static final String EXTRA_KEY_PIN = "PIN";
    public static final String EXTRA_KEY_BT_MAC = "BT_MAC";
    public static final String EXTRA_MODEL_NAME = "MODEL_NAME";
    public static final String EXTRA_IS_NOTI = "IS_NOTI";
    public static final String EXTRA_SKIP_WIFI = "SKIP_WIFI_SETUP";

    private Context mContext = null;

    /**
     * Device whose address is being advertised; while it is non-null, isIgnorePacketCase rejects
     * every new request.
     */
    private Tv mSetupDevice = null;
    /**
     * Devices whose packets arrived and which wait for a matching audio PIN; looked up by BT MAC
     * and capped at MAX_CANDIDATE_LIST_NUM.
     */
    private ArrayList<Tv> mCandidateDeviceList = new ArrayList<Tv>();
    /**
     * Devices already handed to setup; a packet from one of these is ignored until the list is
     * cleared. Guarded by locking the list object itself, not this.
     */
    private ArrayList<Tv> mRecentDeviceList = new ArrayList<Tv>();

    private BleAdvertiseHelper mBleAdvertiseHelper = null;

    private static boolean AUDIO_SKIP = false;
    private static final int MSG_AUDIO_LISTEN_START = 1;
    private static final int MSG_AUDIO_LISTEN_STOP = 2;
    private static final int MSG_AUDIO_DATA_RECEIVED = 3;
    private static final int MSG_STOP_ADV = 4;
    /**
     * Both periods are in milliseconds: advertising stops 10000 ms after it starts, and listening
     * gives up after 10000 ms without a match.
     */
    private static final int ADV_PERIOD = 1000 * 10;
    /**
     * Four header bytes plus six bytes left for the target address.
     */
    private static final int ADV_DATA_LENGTH = 10;
    private static final int AUDIO_LISTEN_PERIOD = 1000 * 10;
    private static int MAX_CANDIDATE_LIST_NUM = 5;
    private static int MAX_RECENT_LIST_NUM = 5;
    /**
     * Static, so it is shared across instances; it lets stopListenAudioData release the listener
     * only when receiveData succeeded.
     */
    private static boolean mAudioListening = false;

    public TvOobSetup(Context context) {
        mContext = context;
    }

    /**
     * Tears down in order: the BLE helper, then pending timeouts so neither the listen stop nor
     * the advertise stop fires later, then the audio listener and both lists. mContext is cleared
     * last because stopListenAudioData still needs it to reach BeaconManager; afterwards
     * launchDeviceSetup returns early.
     */
    synchronized public void terminate() {
        BeaconLog.logVerbose(TAG, "terminate", "");

        if (mBleAdvertiseHelper != null) {
            mBleAdvertiseHelper.terminate();
            mBleAdvertiseHelper = null;
        }

        if (mSetupHandler != null) {
            mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
            mSetupHandler.removeMessages(MSG_STOP_ADV);
        }

        stopListenAudioData();

        clearCandidateDeviceList();
        clearRecentDeviceList(false);

        setSetupDevice(null);

        mContext = null;
    }

    /**
     * Aborts the current attempt but keeps the recent list, so a device already launched stays
     * ignored afterwards.
     */
    public void stopSetup() {
        stopListenAudioData();

        stopAdvertising();
        clearCandidateDeviceList();

        setSetupDevice(null);
    }

    /**
     * Returns null when no device is being advertised; isIgnorePacketCase treats any non-null
     * result as setup busy.
     */
    synchronized public String getCurrentSetupAddress() {
        return mSetupDevice != null ? mSetupDevice.getBtMac() : null;
    }

    synchronized private void setSetupDevice(Tv device) {
        mSetupDevice = device;
    }

    /**
     * Removes the first entry with this MAC; a null or unknown address does nothing.
     */
    public void removeCandidate(String addr) {
        if (addr != null) {
            Tv dev = getDevicefromList(addr);
            if (dev != null) {
                mCandidateDeviceList.remove(dev);
            }
        }
    }

    /**
     * Linear search by exact MAC string; null entries are skipped and the first match wins.
     */
    synchronized private Tv getDevicefromList(String btMac) {
        if (btMac != null) {
            for (Tv dev : mCandidateDeviceList) {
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
     * Entries with an existing MAC are not added again. The oldest entry is dropped once the size
     * reaches MAX_CANDIDATE_LIST_NUM, so the list holds at most five entries.
     */
    private void addCandidateDeviceList(Tv device) {
        BeaconLog.logDebugConditional(TAG, "addCandidateDeviceList", "device:" + device);

        if (mCandidateDeviceList != null) {
            // The device must be non-null, since its MAC is read before any check. Example: with
            // A,B,C,D,E stored, adding F drops A and gives B,C,D,E,F.
            if (getDevicefromList(device.getBtMac()) == null) {
                if (mCandidateDeviceList.size() >= MAX_CANDIDATE_LIST_NUM) {
                    mCandidateDeviceList.remove(0);
                }

                mCandidateDeviceList.add(device);
            }
        }
    }

    synchronized private boolean isCandidateDevice(Tv device) {
        if (device != null) {
            Tv dev = getDevicefromList(device.getBtMac());
            if (dev != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the stored entry for the same MAC with the new object and moves it to the end, so a
     * device that keeps sending packets is the last to be evicted. Example: A,B,C with a new B'
     * gives A,C,B'.
     */
    synchronized private void updateCandidateDevice(Tv device) {
        if (device != null) {
            Tv dev = getDevicefromList(device.getBtMac());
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
        BeaconLog.logDebug(TAG, "clearRecentDeviceList", "OldDeviceOnly:" + bOldDeviceOnly);

        if (mRecentDeviceList != null) {
            // Locks on the list object, the same lock addRecentDevice and getRecentDevicefromList
            // use.
            synchronized (mRecentDeviceList) {
                if (bOldDeviceOnly) {
                    mRecentDeviceList.clear();
                } else {
                    mRecentDeviceList.clear();
                }
            }
        }
    }

    public void addRecentDevice(Tv recentdev) {
        BeaconLog.logDebug(TAG, "addRecentDevice", "");

        if (recentdev == null) {
            BeaconLog.logErrorMessage(TAG, "addRecentDevice", "recentdev is null");
        } else {
            if (mRecentDeviceList != null) {
                synchronized (mRecentDeviceList) {
                    // Removes at most one earlier entry with the same MAC, then appends, so a
                    // re-added device moves to the end; stored MACs must be non-null because
                    // equals is called on them.
                    for (int i = mRecentDeviceList.size() - 1; i >= 0; i--) {
                        if (mRecentDeviceList.get(i).getBtMac()
                                .equals(recentdev.getBtMac())) {
                            mRecentDeviceList.remove(i);
                            break;
                        }
                    }

                    mRecentDeviceList.add(recentdev);

                    // Trims after adding, so the list never exceeds MAX_RECENT_LIST_NUM: a sixth
                    // distinct device pushes out the first.
                    if (mRecentDeviceList.size() > MAX_RECENT_LIST_NUM) {
                        mRecentDeviceList.remove(0);
                    }
                }
            }
        }
    }

    public Tv getRecentDevicefromList(Tv dev) {
        BeaconLog.logDebug(TAG, "getRecentDevicefromList", "");

        if(dev == null) return null;

        // Returns the stored entry, not the argument.
        synchronized (mRecentDeviceList) {
            for (Tv device : mRecentDeviceList) {
                if (device != null) {
                    if (device.getBtMac().equals(dev.getBtMac())) {
                        // A TV's packet carries no request sequence, so it matches on MAC alone.
                        return device;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns false only for a null device or MAC, or when audio listening can't start; ignored
     * repeats still return true.
     */
    public boolean startOobSetup(Tv device) {
        BeaconLog.logDebugConditional(TAG, "startOOBSetup", "Device:" + device);

        if (device == null || device.getBtMac() == null) {
            return false;
        }

        // A repeat or busy case counts as handled, so no second listener or candidate entry is
        // made.
        if (isIgnorePacketCase(device)) {
            return true;
        }

        if (AUDIO_SKIP) {
            setSetupDevice(device);
            startAdvertising();

            launchDeviceSetup(device, "1234");
        } else {
            if (!listenAudioData()) {
                BeaconLog.logVerbose(TAG, "startOOBSetup", "Audio listen failed");
                return false;
            }
        }

        // Reached on both branches; on the audio branch only after the listener is registered.
        addCandidateDeviceList(device);

        return true;
    }

    /**
     * Checks run in this order: already launched, a setup device set, already a candidate (whose
     * entry is refreshed), and EzConActivity on top. Any hit drops the packet.
     */
    private boolean isIgnorePacketCase(Tv device) {
        if (getRecentDevicefromList(device) != null) {
            BeaconLog.logVerbose(TAG, "isIgnorePacketCase", "this request is already started");
            return true;
        }

        if (getCurrentSetupAddress() != null) {
            BeaconLog.logVerbose(TAG, "isIgnorePacketCase", "setup is already progressing");
            return true;
        }

        if (isCandidateDevice(device)) {
            BeaconLog.logVerbose(TAG, "isIgnorePacketCase", "This device is already in candidate");
            updateCandidateDevice(device);
            return true;
        }

        if (isOOBSetupProgressing()) {
            BeaconLog.logVerbose(TAG, "isIgnorePacketCase", "Setup Progressing");

            return true;
        }

        return false;
    }

    private boolean isOOBSetupProgressing() {
        // Substring match, so any top activity name containing the full class name counts; a null
        // name means not progressing.
        String activity = BeaconUtil.getTopActivityName(mContext);
        if (activity != null) {
            if (activity.contains(FULL_NAME_TV_SETUP)) {
                return true;
            }
        }

        return false;
    }

    /**
     * On success marks listening and re-arms MSG_AUDIO_LISTEN_STOP with no device, which ends the
     * attempt through completeSetup if no PIN matches within AUDIO_LISTEN_PERIOD.
     */
    private boolean listenAudioData() {
        BeaconLog.logVerbose(TAG, "listenAudioData", "Start Audio Listen");

        boolean result = BeaconManager.getInstance(mContext).getAppControlManager()
                .receiveData(audioListener);

        if (result) {
            mAudioListening = true;

            if (mSetupHandler != null) {
                mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
                mSetupHandler.sendEmptyMessageDelayed(MSG_AUDIO_LISTEN_STOP, AUDIO_LISTEN_PERIOD);
            }
        } else {
            BeaconLog.logErrorMessage(TAG, "listenAudioData", "Can not use audio communication");
        }

        return result;
    }

    /**
     * Cancels the pending listen timeout first; the listener is released only if an earlier
     * receiveData succeeded. Always returns true.
     */
    private boolean stopListenAudioData() {
        BeaconLog.logVerbose(TAG, "stopListenAudioData", "Stop Audio Listen");

        if (mSetupHandler != null) {
            mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
        }

        if (mAudioListening) {
            BeaconManager.getInstance(mContext).getAppControlManager().releaseListener(audioListener);
            mAudioListening = false;
        }

        return true;
    }

    /**
     * Runs on the handler thread. Takes the first candidate whose MAC ends with the two address
     * bytes, e.g. AB:CD matches 11:22:33:44:AB:CD. The timeout is replaced by an immediate
     * MSG_AUDIO_LISTEN_STOP carrying that device, handled after this returns; no match leaves the
     * timeout running.
     */
    synchronized private void processAudioData(long data) {
        BeaconLog.logDebugConditional(TAG, "processAudioData", "data:" + data);

        if (mCandidateDeviceList != null) {
            for (Tv dev : mCandidateDeviceList) {
                String s = dev == null ? null : dev.getBtMac();
                if (s != null && s.endsWith(get2ByteAddrFromData(data))) {
                    if (mSetupHandler != null) {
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

    private String get2ByteAddrFromData(long data) {
        // Bits 16 to 31 of the zero-padded 32-bit string are the two low bytes; the minus 128 and
        // plus 128 cancel, so each byte comes back as 0 to 255. Example: data 0x04D2ABCD gives
        // AB:CD. The positions assume data fits in 32 bits.
        String val = String.format("%32s", Long.toBinaryString(data)).replace(" ", "0");
        String StrMac1 = val.substring(16, 24);
        Byte mac1 = (byte) (Integer.parseInt(StrMac1, 2) - 128);
        String StrMac2 = val.substring(24, 32);
        Byte mac2 = (byte) (Integer.parseInt(StrMac2, 2) - 128);

        String last2Mac = String.format(Locale.ENGLISH, "%02x:%02x", mac1 + 128, mac2 + 128);
        BeaconLog.logDebugConditional(TAG, "get2ByteAddrFromData", "last2Mac:" + last2Mac);

        return last2Mac.toUpperCase(Locale.ENGLISH);
    }

    private String getPinFromData(long data) {
        String val = String.format("%32s", Long.toBinaryString(data)).replace(" ", "0");
        // The top 16 bits are the PIN: data 0x04D2ABCD gives 1234, a value of 7 there gives 0007,
        // and values above 9999 give five digits.
        int pin = Integer.parseInt(val.substring(0, 16), 2);
        return String.format(Locale.ENGLISH, "%04d", pin);
    }

    /**
     * Sends the device to EzConActivity with its type, MAC, PIN, model name and wired flag, then
     * records it as recent so later packets from it are ignored. Returns early without recording
     * if the context or MAC is null; device itself must be non-null.
     */
    public void launchDeviceSetup(Tv device, String pin) {
        if ((mContext == null) || (device.getBtMac() == null)) {
            BeaconLog.logWarningMessage(TAG, "launchDeviceSetup", "ERROR - context is null");
            return;
        }

        BeaconLog.logDebug(TAG, "launchDeviceSetup", "");

        Intent intent = new Intent();
        intent.putExtra(EXTRA_KEY_DEV_TYPE, device.getDevType());
        intent.putExtra(EXTRA_KEY_BT_MAC, device.getBtMac());
        intent.putExtra(EXTRA_KEY_PIN, pin);
        String devName = device.getModelName();
        // An empty name falls back to a default string chosen by type; other types keep the empty
        // or null name.
        if ((devName == null) || (devName.length() <= 0)) {
            BeaconLog.logErrorMessage(TAG, "launchDeviceSetup", "MODEL_NAME is wrong");
            // Device type 1: TV, 3: speaker
            if (device.getDevType() == 1) {
                devName = mContext.getString(R.string.setup_default_model_name);
            } else if (device.getDevType() == 3) {
                devName = mContext.getString(R.string.setup_default_speaker_model_name);
            } else {
                BeaconLog.logErrorMessage(TAG, "launchDeviceSetup", "Device type is wrong");
            }
        }
        intent.putExtra(EXTRA_MODEL_NAME, devName);

        // A TV on a wired network needs no Wi-Fi from the phone.
        intent.putExtra(EXTRA_SKIP_WIFI, device.getWiredNetworkConnected() == 1);

        // When the screen is on and another screen is in front, setup is offered as a
        // notification; on the home or quick connect screen, or with the screen off, the activity
        // starts at once.
        if (BeaconUtil.isScreenInteractive(mContext) && !BeaconUtil.isHomeOrQuickConnectScreen(mContext)) {
            intent.putExtra(EXTRA_IS_NOTI, true);
            RegisterEzConNotification(intent);
        } else {
            StartEzConActivity(mContext, intent);
        }

        addRecentDevice(device);
    }

    /**
     * Posts the prompt under id 111, the id ClearEzConNotification cancels, so a new prompt
     * replaces an older one.
     */
    private void RegisterEzConNotification(Intent dataIntent) {
        BeaconLog.logDebug(TAG, "RegisterEzConNotification", "");

        if (mContext != null && dataIntent != null) {
            int deviceType = dataIntent.getIntExtra(EXTRA_KEY_DEV_TYPE, 0);

            String strContentTitle = mContext.getString(R.string.eznoti_contentTitle);
            String strContentText = String.format(
                    mContext.getString(R.string.eznoti_contentText),
                    dataIntent.getStringExtra(TvOobSetup.EXTRA_MODEL_NAME));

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

            Intent okIntent = new Intent("com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_OK");
            // OK carries every setup extra, while Cancel carries only the device type. Both go to
            // this app's own receiver only, so no other app hears the PIN.
            okIntent.setPackage(mContext.getPackageName());
            okIntent.putExtras(dataIntent);

            Intent cancelIntent = new Intent(
                    "com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_CANCEL");
            cancelIntent.setPackage(mContext.getPackageName());
            cancelIntent.putExtra(EXTRA_KEY_DEV_TYPE, deviceType);

            // Both use request code 0 but different actions, so they are distinct;
            // FLAG_CANCEL_CURRENT cancels any earlier one with the same action, so an older
            // prompt's OK can no longer deliver its PIN.
            PendingIntent okPendingIntent = PendingIntent.getBroadcast(mContext, 0, okIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                    cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Tapping the body acts as OK and dismissing acts as Cancel; the two buttons repeat
            // those.
            notificationBuilder.setContentIntent(okPendingIntent);
            notificationBuilder.setDeleteIntent(cancelPendingIntent);

            notificationBuilder.addAction(0, mContext.getString(R.string.ok),
                    okPendingIntent);
            notificationBuilder.addAction(0, mContext.getString(R.string.cancel),
                    cancelPendingIntent);

            NotificationManager nMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nMgr != null) {
                nMgr.notify(111, notificationBuilder.build());

                // The usage log is sent only after the notification is posted and only for types 1
                // and 3.
                if (deviceType == 1) {
                    BeaconUtil.sendUsageSurveyLog(mContext, "TVSU",
                            "TV OOBE Setup requested");
                } else if (deviceType == 3) {
                    BeaconUtil.sendUsageSurveyLog(mContext, "SPKR",
                            "Setup Requested");
                }
            } else {
                BeaconLog.logErrorMessage(TAG, "RegisterEzConNotification", "noti svc is null");
            }
        } else {
            BeaconLog.logDebug(TAG, "RegisterEzConNotification", "fail");
        }
    }

    /**
     * Static so a receiver can close the prompt with any context; CLOSE_SYSTEM_DIALOGS collapses
     * the notification shade before the notification is cancelled.
     */
    public static void ClearEzConNotification(Context context) {
        BeaconLog.logDebug(TAG, "ClearEzConNotification", "");

        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

        NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancel(111);
        } else {
            BeaconLog.logErrorMessage(TAG, "ClearEzConNotification", "noti svc is null");
        }
    }

    public static void StartEzConActivity(Context context, Intent dataIntent) {
        BeaconLog.logDebug(TAG, "StartEzConActivity", "");

        try {
            Intent intent = new Intent();
            intent.setClassName(PACKAGE_NAME_TV_SETUP, FULL_NAME_TV_SETUP);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Copies all extras of dataIntent onto the explicit intent; its action is not used.
            intent.putExtras(dataIntent);

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BeaconLog.logWarningWithThrowable(TAG, "StartEzConActivity", "ActivityNotFoundException", e);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mSetupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BeaconLog.logDebug(TAG, "handleMessage: ", "" + msg.what);
            switch (msg.what) {
                case MSG_AUDIO_LISTEN_STOP: {

                    // A null obj is the timeout queued by listenAudioData; a device is the match
                    // posted by processAudioData.
                    Tv dev = (Tv)msg.obj;
                    if (dev == null) {
                        BeaconLog.logErrorMessage(TAG, "No Audio Listen.", "");
                        completeSetup();
                    } else {
                        BeaconLog.logDebug(TAG, "Start ADV", "");
                        setSetupDevice(dev);
                        startAdvertising();

                        // Other candidates are dropped once one has matched.
                        clearCandidateDeviceList();
                    }

                    // Listening stops in both cases.
                    stopListenAudioData();
                    break;
                }
                case MSG_AUDIO_DATA_RECEIVED: {
                    processAudioData((Long) msg.obj);
                    break;
                }
                case MSG_STOP_ADV: {
                    stopAdvertising();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * mSetupDevice must be set, as its MAC is read without a null check; both callers set it
     * first. Reuses the helper if one exists and schedules MSG_STOP_ADV after ADV_PERIOD.
     */
    private boolean startAdvertising() {
        BeaconLog.logDebugConditional(TAG, "startAdvertising", "mCurrentSetupDevice:" + getCurrentSetupAddress());

        if (mBleAdvertiseHelper == null) {
            mBleAdvertiseHelper = new BleAdvertiseHelper();
        }

        mBleAdvertiseHelper.startAdvertising(buildAdvData(mSetupDevice.getBtMac()));

        if (mSetupHandler != null) {
            mSetupHandler.sendEmptyMessageDelayed(MSG_STOP_ADV, ADV_PERIOD);
        }

        return true;
    }

    /**
     * The OOB advertisement: 4 header bytes, then the target BT address, its first half random and
     * its second half shifted left by one (sent unchanged by app version 20).
     */
    private byte[] buildAdvData(String target) {
        byte[] advData = new byte[ADV_DATA_LENGTH];
        int index = 0;
        advData[index++] = 0x42;
        advData[index++] = 0x04;
        advData[index++] = 0x02;
        advData[index++] = 0x02;
        TvLanguageSetup.putTargetAddress(advData, index, target, mContext);
        return advData;
    }

    /**
     * Returns false only when no helper exists; otherwise cancels the pending stop timer and
     * stops. The helper is kept for reuse.
     */
    private boolean stopAdvertising() {
        BeaconLog.logVerbose(TAG, "stopAdvertising", "");

        boolean result = false;

        if (mBleAdvertiseHelper == null) {
            BeaconLog.logVerbose(TAG, "stopAdvertising", "mBleAdvertiseHelper is null");
        } else {
            result = true;

            if (mSetupHandler != null) {
                mSetupHandler.removeMessages(MSG_STOP_ADV);
            }

            mBleAdvertiseHelper.stopAdvertising();
        }

        return result;
    }

    /**
     * Clears candidates and the setup device but leaves the recent list, the audio listener and
     * advertising as they are.
     */
    public void completeSetup() {
        clearCandidateDeviceList();

        setSetupDevice(null);
    }

    /**
     * Posts each value, boxed as a Long, to the handler, so processAudioData runs on the handler
     * thread whatever thread delivers the callback.
     */
    private final DataListener audioListener = new DataListener() {
        @Override
        public void onDataReceived(long data) {
            BeaconLog.logDebugConditional(TAG, "onDataReceived", "data:" + data);

            if (mSetupHandler != null) {
                Message message = mSetupHandler.obtainMessage(
                        MSG_AUDIO_DATA_RECEIVED, 0, 0, data);
                mSetupHandler.sendMessage(message);
            }
        }
    };

    /**
     * Screen-on empties the recent list so launched devices can start setup again; screen-off
     * abandons the current setup. Other actions do nothing; the action must be non-null.
     */
    public void handleBroadcast(Intent intent) {
        final String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            clearRecentDeviceList(true);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            completeSetup();
        }
    }
}
