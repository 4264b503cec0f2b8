/*
 * Tracks nearby TVs from BLE advertisements and passes them on, either to client binder callbacks
 * or to the easy-setup manager. Clients register with an option, and the combined option is kept
 * in mTvDiscoveryOption. Each change queues a discovery check that changeScanOption runs on
 * mTvControlHandler to pick scan condition bits and install the matching packet/mask filter with
 * BeaconManager. Matching packets reach mProxyCallback, which parses each into a Tv, parks the raw
 * ScanResult by BLE MAC and posts the Tv to the same handler. doTvControl sends power on/off
 * packets to clients via sendPacket and converts setup-state packets for the easy-setup manager.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.SparseArray;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.IControlManager;
import com.samsung.android.beaconmanager.esmanager.EasySetupDevice;
import com.samsung.android.beaconmanager.esmanager.EasySetupManager;
import com.samsung.android.beaconmanager.tvmanager.net.BleScanRecord;
import com.samsung.android.beaconmanager.tvmanager.register.RegisterTvDBHelper;
import com.samsung.android.beaconmanager.utils.BLEScanInfo;
import com.samsung.android.beaconmanager.utils.Const;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.NetUtil;
import com.samsung.android.beaconmanager.utils.Util;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TvControlManager implements IControlManager {
    private static final String TAG = "TvControlManager";
    private Context mContext = null;
    /**
     * Scan condition bits applied by the last changeScanOption run, compared with the newly
     * computed bits to skip re-registering an unchanged filter.
     */
    private int mCondition = 0;

    /**
     * Filter strings currently installed, copied from mLcdStateMaskAndPacketArr when the condition
     * changes; they stay set after the scan is unregistered.
     */
    private String mLcdOnStateMask = null;
    private String mLcdOnStatePacket = null;
    private String mLcdOffStateMask = null;
    private String mLcdOffStatePacket = null;
    /**
     * Counts register calls, not distinct callbacks: registering one callback twice adds two, and
     * unregisterIntentProxy clears the whole list once the count reaches zero.
     */
    public int registerRefCount = 0;

    private final static int NONE_SCAN       = 0x0;
    private final static int OOBE_SCAN       = 0x1;
    private final static int PROXY_SCAN      = 0x2;
    /**
     * ALL_SCAN is 3, the OR of both bits, so a condition value doubles as a key into
     * mLcdStateMaskAndPacketArr.
     */
    private final static int ALL_SCAN        = (OOBE_SCAN | PROXY_SCAN);

    /**
     * Combined client option recomputed on each register and unregister: 0 no client scan, 1
     * registered TVs only, 2 every TV, matching the labels in the register/unregister logs.
     */
    private int mTvDiscoveryOption = 0;

    private static final int MSG_TV_DEVICE_FOUND        = 1;
    private static final int MSG_TV_DISCOVERY_CHECK     = 2;

    private RegisterTvDBHelper  mRegisterTvDBHelper  = null;
    /**
     * Latest raw ScanResult per BLE MAC, written on the scan callback and taken out (get, then
     * remove) by doTvControl on the handler.
     */
    private HashMap<String, ScanResult> mTVScanResultMap = new HashMap<String, ScanResult>();
    private ArrayList<IntentProxyTVObject> mIntentProxyTVObjectList = new ArrayList<IntentProxyTVObject>();
    /**
     * One-byte id that checkRegisterDeviceList looks for inside a TV's advertisement to decide
     * whether this phone is still on that TV's list.
     */
    private byte mMyId;
    /**
     * Filter table keyed by scan condition; the PROXY_SCAN row has no LCD-off filter, so its
     * off-state strings reach BeaconManager as null.
     */
    private SparseArray<LcdStateMaskAndPacket> mLcdStateMaskAndPacketArr = new SparseArray<LcdStateMaskAndPacket>() {{
        put(ALL_SCAN  ,new LcdStateMaskAndPacket(){{TAG = "ALL_SCAN";LcdOnStateMask="FFFFFD6C";LcdOnStatePacket="42040100";LcdOffStateMask="FFFFFDEE";LcdOffStatePacket="42040102";}});
        put(OOBE_SCAN ,new LcdStateMaskAndPacket(){{TAG = "OOBE_SCAN";LcdOnStateMask="FFFFFDEE";LcdOnStatePacket="42040102";LcdOffStateMask="FFFFFDEE";LcdOffStatePacket="42040102";}});
        put(PROXY_SCAN,new LcdStateMaskAndPacket(){{TAG = "PROXY_SCAN";LcdOnStateMask="FFFFFF7E";LcdOnStatePacket="42040100";LcdOffStateMask=null;LcdOffStatePacket=null;}});
    }};

    /**
     * mTvControlHandler is a field initializer, so it already exists here and is bound to the
     * Looper of the thread constructing this object; all handler work runs on that thread.
     */
    public TvControlManager(Context mContext) {
        this.mContext = mContext;
        mMyId = NetUtil.setSyncByte(NetUtil.getBtMacAddress());
        DLog.i(TAG, "TvControlManager ", "mMyID is " + mMyId);
    }

    @Override
    public void init() {
        DLog.v(TAG, "initalize", "--");
        // The DB helper must exist before the first check, because changeScanOption and
        // doTvControl use it without a null check; the check itself runs 500 ms later on the
        // handler.
        mRegisterTvDBHelper = new RegisterTvDBHelper(mContext);
        checkDiscoveryOption(500);
    }

    @Override
    public void terminate() {
        DLog.v(TAG, "terminate", "--");

        // Done first, while mContext is still set, since BeaconManager.getInstance takes it.
        unregisterBeaconListener();

        if (mRegisterTvDBHelper != null) {
            mRegisterTvDBHelper.terminate();
            mRegisterTvDBHelper = null;
        }

        if (mTvControlHandler != null) {
            mTvControlHandler.removeMessages(MSG_TV_DISCOVERY_CHECK);
            mTvControlHandler.removeMessages(MSG_TV_DEVICE_FOUND);
        }

        // Zeroing the count first makes the following unregisterIntentProxy(null) take its
        // clear-all path, leaving mTvDiscoveryOption at 0.
        registerRefCount = 0;
        unregisterIntentProxy(null);

        if (mIntentProxyTVObjectList != null) {
            mIntentProxyTVObjectList.clear();
        }
        // With the list null, later registerIntentProxy and unregisterIntentProxy calls only log,
        // and sendPacket treats it as having no clients.
        mIntentProxyTVObjectList = null;

        if (mTVScanResultMap != null) {
            mTVScanResultMap.clear();
        }
        mTVScanResultMap = null;

        mContext = null;

        DLog.d(TAG, "terminate", "clear all info");
    }

    @Override
    public void screenOnIntentReceived(Intent intent) {
    }

    @Override
    public boolean updateBeaconCallbackOption(int reason) {
        // The reason is not read; any call just queues an immediate re-evaluation of the scan
        // filter.
        checkDiscoveryOption(0);
        return true;
    }

    @Override
    public boolean isWorking() {
        DLog.d(TAG, "isWorking", "");
        return false;
    }

    /**
     * Registers under callback id 4, the same id unregisterBeaconListener removes, with
     * mProxyCallback as receiver and the normal scan interval; BLEScanInfo takes each packet
     * before its mask.
     */
    public void registerBeaconListener(int type, String LcdOnStatePacket, String LcdOnStatetMask, String LcdOffStatePaket, String LcdOffStateMask) {
        DLog.v(TAG, "registerBeaconListener", "-- data -- ");
        int scanInterval = Const.SCAN_INTERVAL_NORMAL;
        BLEScanInfo bleScanInfo =
                new BLEScanInfo(4,
                        LcdOnStatePacket, LcdOnStatetMask,
                        LcdOffStatePaket, LcdOffStateMask,
                        mProxyCallback, scanInterval);
        BeaconManager.getInstance(mContext).registernUpdateBeaconCallback(4, bleScanInfo);
    }

    public void unregisterBeaconListener() {
        DLog.v(TAG, "unregisterBeaconListener", "-- data -- ");
        BeaconManager.getInstance(mContext).unregisterBeaconCallback(4);
    }

    /**
     * At most one check is queued: if one is already pending this call does nothing, so after
     * init's 500 ms check is queued, a register with delay 0 still waits for that one.
     */
    public void checkDiscoveryOption(int delay) {
        if (mTvControlHandler != null && mTvControlHandler.hasMessages(MSG_TV_DISCOVERY_CHECK) == false) {
            if (mTvControlHandler != null) {
                mTvControlHandler.sendEmptyMessageDelayed(MSG_TV_DISCOVERY_CHECK, delay);
            }
        }
    }


    /**
     * Runs on mTvControlHandler. Example: background condition met, isSupportWFD true and
     * mTvDiscoveryOption 2 give 1|2 = 3, ALL_SCAN, and the ALL_SCAN row is installed; option 1
     * with no registered TVs gives OOBE_SCAN, 1, only.
     */
    private void changeScanOption() {
        if(mContext == null) {
            DLog.e(TAG, "changeScanOption", "mContext is null");
            return;
        }

        if (mTvControlHandler != null) {
            // Drops any check queued after this one was taken off the queue, since this run reads
            // the current state anyway.
            mTvControlHandler.removeMessages(MSG_TV_DISCOVERY_CHECK);
        }

        int newCondition = NONE_SCAN;

        if(Util.isBGScanCondition(mContext)){

            newCondition |= OOBE_SCAN;

            if(Util.isSupportWFD(mContext)){
                // Option 1 adds the proxy scan only when at least one TV is registered in the DB;
                // option 2 always adds it.
                if (mTvDiscoveryOption == 1 && mRegisterTvDBHelper.getRegisteredTvList() != null && mRegisterTvDBHelper.getRegisteredTvList().size() > 0) {
                    newCondition |= PROXY_SCAN;
                } else if (mTvDiscoveryOption == 2) {
                    newCondition |= PROXY_SCAN;
                } else {
                    DLog.w(TAG, "changeScanOption ", "need not. " + mTvDiscoveryOption);
                }

                DLog.v(TAG, "changeScanOption", "old: " + mCondition + " >> new :" + newCondition);

                // The skip for an unchanged condition exists only in this branch, so with
                // isSupportWFD false the OOBE_SCAN filter is registered again on every check. With
                // an unchanged condition the filter is re-registered only when the installed
                // on-mask is one of the two listed strings; otherwise the method returns and
                // mCondition stays as it was.
                if (mCondition == newCondition) {
                    if (mLcdOnStateMask == "FFFFFDEC") {
                        DLog.v(TAG, "changeScanOption", "need change filter...");
                    } else if (mLcdOnStateMask == "FFFFFDEE") {
                        DLog.v(TAG, "changeScanOption", "need change filter...(2)");
                    } else {
                        DLog.v(TAG, "changeScanOption", "No change filter :" + newCondition);
                        return;
                    }
                }
            }

            if(newCondition != NONE_SCAN){

                // newCondition here is 1 or 3, since OOBE_SCAN is always set in this branch, and
                // both are table keys, so the lookups do not return null.
                if(newCondition == ALL_SCAN || newCondition == OOBE_SCAN || newCondition == PROXY_SCAN){
                    DLog.v(TAG, "changeScanOption", "filter Set to "+mLcdStateMaskAndPacketArr.get(newCondition).TAG);
                    mLcdOnStateMask = mLcdStateMaskAndPacketArr.get(newCondition).LcdOnStateMask;
                    mLcdOnStatePacket = mLcdStateMaskAndPacketArr.get(newCondition).LcdOnStatePacket;
                    mLcdOffStateMask = mLcdStateMaskAndPacketArr.get(newCondition).LcdOffStateMask;
                    mLcdOffStatePacket = mLcdStateMaskAndPacketArr.get(newCondition).LcdOffStatePacket;
                }

                registerBeaconListener(newCondition, mLcdOnStatePacket, mLcdOnStateMask, mLcdOffStatePacket, mLcdOffStateMask);
            }

        } else{
            // Outside the background scan condition the scan stops below. The discovery option
            // stays with the registered callbacks, so the scan comes back with the condition.
        }

        // NONE_SCAN reaches this point only when the background condition fails, because inside
        // that branch OOBE_SCAN is always set.
        if(newCondition == NONE_SCAN){
            unregisterBeaconListener();
        }

        mCondition = newCondition;
    }

    /**
     * One row of the filter table: a tag used in logs plus the packet/mask pairs for the LCD-on
     * and LCD-off states.
     */
    static class LcdStateMaskAndPacket{
        public String TAG             = null;
        public String LcdOnStateMask  = null;
        public String LcdOnStatePacket = null;
        public String LcdOffStateMask  = null;
        public String LcdOffStatePacket = null;
    }

    /** Devices Discovery **/
    private BeaconManager.IPacketReceivedListener mProxyCallback = new BeaconManager.IPacketReceivedListener() {
        @Override
        public void onReceive(ScanResult result) {
            // Receives each packet matching the installed filter. Packets with status 2 or 3
            // weaker than -80 dBm are dropped, so an RSSI of -85 is ignored while -80 passes; the
            // rest are keyed by BLE MAC and posted to the handler.
            DLog.v(TAG, "onLeScan", "-- data -- ");

            Tv dev = (Tv) BleScanRecord.parseFromBytes(result);
            if (dev == null) {
                DLog.e(TAG, "onReceive", "VD device is null");
                return;
            }

            if ((dev.getStatus() == 2 || dev.getStatus() == 3) && (result.getRssi() < -80)) {
                DLog.e(TAG, "onReceive", "not enough");
                return;
            }

            // If two packets from one TV arrive before the handler runs, the map keeps only the
            // later ScanResult; the first doTvControl takes it and the second finds null, which
            // checkRegisterDeviceList treats as registered.
            if (mTVScanResultMap.containsKey(dev.getBleMac())) {
                mTVScanResultMap.remove(dev.getBleMac());
            }

            mTVScanResultMap.put(dev.getBleMac(), result);

            Message msg = mTvControlHandler.obtainMessage(MSG_TV_DEVICE_FOUND);
            msg.obj = dev;
            mTvControlHandler.sendMessage(msg);
        }
    };

    /**
     * The callback returns true for every message, unknown ones included, so the Handler does no
     * further handling of its own.
     */
    Handler mTvControlHandler = new Handler(new ControlTvHandler());

    class ControlTvHandler implements  Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            DLog.d(TAG, "ControlTvHandler ", "handleMessage :" + msg.what);

            switch (msg.what) {
                case MSG_TV_DEVICE_FOUND:
                    doTvControl((Tv) msg.obj);
                    break;
                case MSG_TV_DISCOVERY_CHECK:
                    DLog.i(TAG, "MSG_TV_DISCOVERY_CHECK", "");
                    changeScanOption();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Takes the raw ScanResult parked by onReceive out of the map, then dispatches by status.
     */
    private void doTvControl(Tv tv) {
        if(tv == null) {
            return;
        }

        boolean isCheckRegisteredTv = false;
        int status = tv.getStatus();
        ScanResult result = mTVScanResultMap.get(tv.getBleMac());
        mTVScanResultMap.remove(tv.getBleMac());

        switch (status) {
            case -128:
            case 1:
                // -128 and 1 are the power-off and power-on statuses named in the log text; both
                // cancel any easy-setup progress for this Bluetooth MAC before the device-type
                // check.
                String stringstate = status == -128 ? "Status:TV_STATUS_POWER_OFF" : "TV_STATUS_POWER_ON";
                DLog.d(TAG, "doTvControl: ", stringstate);
                EasySetupManager esManager = BeaconManager.getInstance(mContext).getESManager();
                if(esManager != null) {
                    esManager.cancelSetupProgress(0, tv.getBtMac());
                }

                if (tv.getDevType() != 1) {
                    DLog.e(TAG, "doTvControl: ", "Invalid dev type");
                    break;
                }

                // The TV counts as registered only when the DB update returns true and this
                // phone's id is found in the advertisement; a missing id also deletes the TV from
                // the DB inside checkRegisterDeviceList.
                if (mRegisterTvDBHelper.updateRegisteredTv(tv.getBleMac(), tv.getModelName())
                        && checkRegisterDeviceList(result)) { // registered modelName Update!!
                    isCheckRegisteredTv = true;
                }

                if (mTvDiscoveryOption == 2 || mTvDiscoveryOption == 1) {
                    Tv sendTv = tv;
                    // Only power-off packets from registered TVs get their available-service bits
                    // rebuilt from the DB entry.
                    if (isCheckRegisteredTv && status == -128) { // update by register info
                        sendTv = updateWfdAvailStatusFromDB(tv);
                    }
                    sendPacket(sendTv, isCheckRegisteredTv);
                }
                break;

            // Status 2 is forwarded only for device type 1, falling through into the shared path;
            // statuses 3, 18 and 19 skip this check, and convertTVtoESDev then accepts types 1 and
            // 3.
            case 2:
                if (tv.getDevType() != 1) {
                    DLog.e(TAG, "doTvControl: ", "Invalid dev type");
                    break;
                }
            case 3:
            case 18:
            case 19:
                SendEventToNewPacketFormat(tv);
                break;
            default:
                DLog.e(TAG, "doTvControl: ", "not handled status:" + tv.getStatus());
                break;
        }

    }

    /**
     * Hands a Tv in the older advertisement format to the easy-setup manager; nothing happens when
     * no manager exists or the conversion returns null.
     */
    private void SendEventToNewPacketFormat(Tv tv) {
        EasySetupManager esManager = BeaconManager.getInstance(mContext).getESManager();
        if(esManager != null) {
            EasySetupDevice dev = convertTVtoESDev(tv);
            if(dev != null) {
                esManager.onOldDeviceFound(dev);
            }
        }
    }

    private EasySetupDevice convertTVtoESDev(Tv tv) {
        EasySetupDevice dev = null;
        if(tv != null) {
            // Bit 0x40 of the available-service byte marks the newer packet format, which this
            // path leaves out by returning null.
            if((tv.getAvailSvc() & 0x40) != 0) {
                DLog.d(TAG, "convertTVtoESDev: ", "new packet");
                return null;
            } else {
                dev = new EasySetupDevice();
                dev.mServiceID = 4;
                dev.mPacketSequence = 0;
                dev.mIsOldDevice = true;
                if(tv.getDevType() == 1) {
                    dev.setDevType(1);
                } else if(tv.getDevType() == 3) {
                    dev.setDevType(3);
                } else {
                    DLog.d(TAG, "convertTVtoESDev: ", "unsupported type");
                    return null;
                }

                int status = tv.getStatus();
                // A wired-network status of 1 then sets the Ethernet flag and clears the AP
                // connection need set just before.
                if(status == 3 || status == 18 || status == 2
                        || status == 19) {
                    dev.mIsOOB = true;
                    dev.mIsSANeeded = true;
                    dev.mIsApConNeeded = true;

                    if(tv.getWiredNetworkStatus() == 1) {
                        dev.mIsEthConnected = true;
                        dev.mIsApConNeeded = false;
                    }
                }

                dev.mBLEAddr = tv.getBleMac();
                dev.mBDAddr = tv.getBtMac();
                dev.mP2PAddr = tv.getP2pMac();
                dev.mP2PListenChannel = tv.getChannelNumber();

                dev.mDeviceName = tv.getModelName();
                // Status maps to sub-status as 2→1, 3→3, 18→4, 19→5; any other status returns null
                // even though the fields above were already filled.
                switch(status) {
                    case 2:
                        dev.mTVSubStatus = 1;
                        break;
                    case 3:
                        dev.mTVSubStatus = 3;
                        break;
                    case 18:
                        dev.mTVSubStatus = 4;
                        break;
                    case 19:
                        dev.mTVSubStatus = 5;
                        break;
                    default:
                        DLog.d(TAG, "convertTVtoESDev: ", "wrong status");
                        return null;
                }
            }
        }

        return dev;
    }

    /**
     * Rewrites the given Tv in place and returns that same object whether or not a DB entry
     * matches; without a match the Tv is returned unchanged.
     */
    private Tv updateWfdAvailStatusFromDB(Tv tv){
        DLog.d(TAG, "updateByRegisterInfo: ", "");
        Tv result = tv;

        if (tv == null || tv.getBleMac() == null) {
            DLog.e(TAG, "updateByRegisterInfo: ", "invalid input");
            return result;
        }

        List<Tv> tvList = mRegisterTvDBHelper.getRegisteredTvList();

        if (tvList != null) {
            for (Tv dbItem : tvList) {
                if (dbItem != null && tv.getBleMac().equals(dbItem.getBleMac())) {
                    // rebuild the available service bits from the live packet and the registered entry
                    byte availSvc = 0x0;
                    if (tv.getAPConStatus() == 0x01) {
                        availSvc |= 0x01;
                    }
                    if (dbItem.isSupportedService(1)) {
                        availSvc |= 0x08;
                    }
                    if (dbItem.isSupportedService(2)) {
                        availSvc |= 0x04;
                    }
                    // Bit 0x02 follows either service bit taken from the DB entry.
                    if ((availSvc & 0x04) > 0 || (availSvc & 0x08) > 0) {
                        availSvc |= 0x02;
                    }
                    if (tv.getWiredNetworkStatus() == 1) {
                        availSvc |= 0x10;
                    }
                    if (tv.get4KAvailableStatus() == 1) {
                        availSvc |= 0x20;
                    }

                    // Example: AP connection status 1, a DB entry supporting service 1 only, no
                    // wired link and 4K status 1 give 0x01|0x08|0x02|0x20 = 0x2B.
                    tv.setAvailSvc(availSvc);

                    // A live packet without a model name takes the registered one.
                    if (tv.getModelName() == null || tv.getModelName().length() == 0) {
                        tv.setModelName(dbItem.getModelName());
                    }
                    result = tv;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns true when there is nothing to check: no scan record, no manufacturer data under id
     * 0x75, or fewer than 24 bytes. Otherwise the result depends on finding mMyId in bytes 18 to
     * 23.
     */
    private boolean checkRegisterDeviceList(ScanResult result) {
        boolean isRegistered = true;

        if (result == null || result.getScanRecord() == null) {
            return isRegistered;
        }

        byte[] registerDevice = result.getScanRecord().getManufacturerSpecificData(0x75);

        if (registerDevice == null || registerDevice.length < 18 + 6) {
            return isRegistered;
        }

        byte[] tmp_registerDevice = new byte[6];
        // Six one-byte slots are copied out; data of 30 bytes still yields only indices 18 through
        // 23.
        System.arraycopy(registerDevice, 18, tmp_registerDevice, 0, 6);
        registerDevice = tmp_registerDevice;

        isRegistered = false;

        // A zero id is derived again from the local Bluetooth MAC before comparing.
        if (mMyId == 0) {
            mMyId = NetUtil.setSyncByte(NetUtil.getBtMacAddress());
            DLog.s(TAG, "TvControlManager ", "mMyID is " + mMyId);
        }

        for (int i = 0; i < registerDevice.length; i++) {
            if (registerDevice[i] == mMyId) {
                isRegistered = true;
                break;
            }
        }

        if (!isRegistered) {
            byte[] tmp_mMyID = new byte[1];
            tmp_mMyID[0] = mMyId;
            DLog.e(TAG, "checkRegisterDeviceList", "can't find My ID (" + Util.byteToString(tmp_mMyID) + ") : " + Util.byteToString(registerDevice));
            // The DB entry removed is the one keyed by the advertiser's device address from the
            // ScanResult.
            mRegisterTvDBHelper.removeRegisteredTv(result.getDevice().getAddress());
        }

        return isRegistered;
    }

    /**
     * Runs under the same monitor as register and unregister, so the list holds still during the
     * loop. Option 2 clients receive every TV, option 1 clients only calls with isSendRegisterTV
     * true, option 0 clients nothing.
     */
    private void sendPacket(Tv tv, boolean isSendRegisterTV) {
        try {
            synchronized (this) {
                if (mIntentProxyTVObjectList == null || mIntentProxyTVObjectList.size() == 0) {
                    DLog.w(TAG, "sendPacket", "mTvcallback  is null");
                } else {
                    Iterator<IntentProxyTVObject> iter = mIntentProxyTVObjectList.iterator();
                    IntentProxyTVObject intentProxyTVObject = null;
                    IntentProxyTVObject deadIntentProxyTVObject = null;
                    try {
                        while (iter.hasNext()) {
                            intentProxyTVObject = iter.next();

                            // Remembered before the remote call so the catch knows which client
                            // failed.
                            deadIntentProxyTVObject = intentProxyTVObject;

                            DLog.s(TAG, "sendPacket", "" + intentProxyTVObject);

                            if (intentProxyTVObject.option == 2) {
                                intentProxyTVObject.BleProxyTvCallback.onScanRegisteredTv(tv);
                            } else if (intentProxyTVObject.option == 1 && isSendRegisterTV) {
                                intentProxyTVObject.BleProxyTvCallback.onScanRegisteredTv(tv);
                            }
                        }
                    } catch (DeadObjectException de) {
                        DLog.e(TAG, "sendPacket", "" + de);
                        if (deadIntentProxyTVObject != null) {
                            unregisterIntentProxy(deadIntentProxyTVObject.BleProxyTvCallback);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static class IntentProxyTVObject {
        public IBleProxyTvCallback BleProxyTvCallback = null;
        public int option = 0;
    }

    /**
     * Clients are matched by their binder's hashCode: a known client gets its option replaced, a
     * new one is appended. Either way registerRefCount grows by one and a check is queued.
     */
    public void registerIntentProxy(IBleProxyTvCallback cb, int option) {
        synchronized (this) {
            if(mIntentProxyTVObjectList == null) {
                DLog.i(TAG, "registerIntentProxy", "IntentProxyTVObjectList is null");
            } else if (cb == null || cb.asBinder() == null) {
                DLog.i(TAG, "registerIntentProxy", "register fail: callback == null or callback.asBinder() == null");
            } else {

                int i = 0, findIndex = -1;
                int tmpOption = 0;
                Iterator<IntentProxyTVObject> iter = mIntentProxyTVObjectList.iterator();

                // Starting value: the requested option when the list is empty, 2 when the request
                // is 2, otherwise 0; the loop can only raise it toward 2.
                if (mIntentProxyTVObjectList.size() == 0) {
                    tmpOption = option;
                }

                if (option == 2) {
                    tmpOption = 2;
                }

                while (iter.hasNext()) {
                    IntentProxyTVObject tmpRObject = iter.next();
                    if (findIndex == -1 && tmpRObject != null) {
                        if (tmpRObject.BleProxyTvCallback.asBinder().hashCode() == cb.asBinder().hashCode()) {
                            DLog.d(TAG, "registerIntentProxy", "already Contained!!");
                            findIndex = i;
                        }
                    }
                    i++;
                    // The callback being registered again counts with its new option.
                    int entryOption = (findIndex == i - 1) ? option : tmpRObject.option;
                    // Example: entries with options 1 and 0, re-registering the first with 0 gives
                    // effective options 0 and 0, so the result stays 0; registering a new client
                    // with 2 gives 2 at once.
                    if (tmpOption != 2) {
                        if (entryOption == 2) {
                            tmpOption = 2;
                        } else if (entryOption == 1) {
                            tmpOption = 1;
                        }
                    }
                }

                registerRefCount++;

                if (findIndex != -1) {
                    mIntentProxyTVObjectList.get(findIndex).option = option;
                } else {
                    IntentProxyTVObject registerTVObject = new IntentProxyTVObject();
                    registerTVObject.BleProxyTvCallback = cb;
                    registerTVObject.option = option;
                    mIntentProxyTVObjectList.add(registerTVObject);
                }

                mTvDiscoveryOption = tmpOption;

                DLog.i(TAG, "registerIntentProxy","Ref Count / List size / ScanOption :: " + registerRefCount + " / " + mIntentProxyTVObjectList.size() + " / " + (mTvDiscoveryOption == 0 ? "NONE" : mTvDiscoveryOption == 2 ? "SCAN_ALL_TV" : "SCAN_REGISTER_TV_ONLY" ) + "("+mTvDiscoveryOption+")");
                checkDiscoveryOption(0);
            }
        }
    }

    /**
     * A null callback is only logged; the count still drops and the option is still recomputed.
     */
    public void unregisterIntentProxy(IBleProxyTvCallback cb) {
        synchronized (this) {
            if(mIntentProxyTVObjectList == null) {
                DLog.i(TAG, "unregisterIntentProxy", "IntentProxyTVObjectList is null");
            } else {
                if (cb == null || cb.asBinder() == null) {
                    DLog.i(TAG, "unregisterIntentProxy", "unregister fail, callback is null!! ");
                }

                int tmpDiscoveryOption = 0;

                if (registerRefCount > 0) {
                    registerRefCount--;
                }

                // At zero the list is emptied whichever callback was passed, so the loop below
                // visits nothing and the option becomes 0.
                if (registerRefCount == 0) {
                    mIntentProxyTVObjectList.clear();
                    tmpDiscoveryOption = 0;
                }

                Iterator<IntentProxyTVObject> iter = mIntentProxyTVObjectList.iterator();
                IntentProxyTVObject registerTVObject = null;
                boolean removeSuc = false;
                // Removes only the first entry whose binder hashCode matches; every other entry
                // feeds the new option: 2 if any is 2, else 1 if any is 1, else 0.
                while (iter.hasNext()) {
                    registerTVObject = iter.next();

                    if (removeSuc == false && cb != null
                            && cb.asBinder().hashCode() == registerTVObject.BleProxyTvCallback.asBinder().hashCode()) {
                        DLog.d(TAG, "unregisterIntentProxy", "remove Callback!! ");
                        iter.remove();
                        removeSuc = true;
                    } else if (tmpDiscoveryOption != 2) {
                        if (registerTVObject.option == 2) {
                            tmpDiscoveryOption = 2;
                        } else if (registerTVObject.option == 1) {
                            tmpDiscoveryOption = 1;
                        }
                    }
                }

                mTvDiscoveryOption = tmpDiscoveryOption;

                DLog.i(TAG, "unregisterIntentProxy","Ref Count / List size / ScanOption :: " + registerRefCount + " / " + mIntentProxyTVObjectList.size() + " / " + (mTvDiscoveryOption == 0 ? "NONE" : mTvDiscoveryOption == 2 ? "SCAN_ALL_TV" : "SCAN_REGISTER_TV_ONLY" )+ "("+mTvDiscoveryOption+")");

                checkDiscoveryOption(0);
            }
        }
    }
}
