/*
 * Watches BLE scan results and starts the GearFoundDialog activity when a manufacturer payload
 * under ID 29952 or 117 matches the masked packet of the wearable manager stub entry. onStart
 * loads the app catalog into checkAppList and prunes it by install state. If entries remain, it
 * runs checkDiscoveryOption, which adds, updates or removes a proxy scan callback with
 * BeaconManager under the TAG key; onStart then registers for package add and remove broadcasts.
 * Results return through AppScanCallback into onScanResult. PackageChangeReceiver edits the list
 * and posts message 1, so AppControlHandler re-runs checkDiscoveryOption.
 * AppInstallChecker.shownDevices is shared state that limits the dialog per device address.
 */
package com.samsung.android.beaconmanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.provider.Settings;

import com.samsung.android.beaconmanager.appmanager.AppCatalog;
import com.samsung.android.beaconmanager.appmanager.AppEntry;
import com.samsung.android.beaconmanager.appmanager.AppInstallChecker;
import com.samsung.android.beaconmanager.appmanager.GearFoundDialog;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconListener;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.beaconmanager.util.ScanResultListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public final class AppControlManager implements BeaconListener {
    private static final String TAG = "AppControlManager";
    /**
     * Raw set of AppEntry objects tested against each scan result; filled from AppCatalog in
     * onStart, pruned by install state, then edited by package broadcasts through addAppOnList and
     * removeAppOnList.
     */
    HashSet checkAppList = new HashSet();
    private boolean initialized = false;

    private String screenOnHexMask = null;
    private String screenOnHex = null;
    private String screenOffHexMask = null;
    private String screenOffHex = null;
    /**
     * Records whether a proxy callback is registered (ENABLED) so checkDiscoveryOption can choose
     * between add and update; it returns to DISABLED whenever scanning stops or no wearable entry
     * remains.
     */
    private int discoveryMode = DISABLED;
    private static final int DISABLED = 0;
    private static final int ENABLED = 1;

    private boolean receiverRegistered = false;

    /**
     * Handler() with no Looper argument binds to the Looper of the thread that constructs this
     * manager, so re-checks posted from package broadcasts run on that thread.
     */
    Handler appHandler = new AppControlHandler(this);
    private ScanResultListener scanListener = new AppScanCallback(this);
    private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);

    Context context = null;

    public AppControlManager(Context context) {
        this.context = context;
    }

    /* Get pairing information using setting */
    private boolean isPairedDevice(int deviceType){
        // Starts at 0 so a missing setting counts as not paired; only a stored value of exactly 1
        // returns true. For deviceType 2 the key read is "Wearable0002".
        int status = 0;
        try {
            status = Settings.System.getInt(context.getContentResolver(), "Wearable" + String.format("%04d",deviceType));
            BeaconLog.logDebugConditional(TAG, "isPairedDevice", " status: (1: true)  "+status);
        }catch (Settings.SettingNotFoundException e){
            BeaconLog.logInfo(TAG, "isPairedDevicer", " SettingNotFoundException");
        }
        return (status == 1) ? true : false;
    }

    /**
     * Validates a matched manufacturer payload and, if every check passes, starts GearFoundDialog
     * with the device name and address, an optional manager package name, and the payload rebuilt
     * as a full advertising structure. idx is the manufacturer ID the payload was read under and
     * decides the ID bytes written into that structure.
     */
    private void handleGearPacket(ScanResult result, int idx){
        try {
            byte[] data = result.getScanRecord().getManufacturerSpecificData(idx);
            // At least 6 bytes are needed because indexes 4 and 5 are read below.
            if (data == null || data.length < 6) {
                BeaconLog.logDebug(TAG, "handleGearPacket", "Invalid data length");
                return;
            }
            int headerLen = data.length;
            // Sum of the signed last payload byte and the RSSI. A last byte of -10 with RSSI -45
            // gives -55, which is below -50 and drops the packet, while RSSI -35 gives -45 and
            // continues.
            int distance = data[headerLen - 1]+result.getRssi();
            if (distance < -50){ return;}

            // An address that has already shown the dialog is skipped until onIntentReceived
            // clears shownDevices on screen-on.
            if (AppInstallChecker.shownDevices.contains(result.getDevice().getAddress())) {
                BeaconLog.logDebug(TAG, "handleGearPacket", "forWearable already showed -  "+AppInstallChecker.shownDevices.contains(result.getDevice().getAddress()));
                return;
            }

            if (!BeaconUtil.isHomeScreenForeground(context)){
                BeaconLog.logDebug(TAG, "handleGearPacket", "forWearable checkHomeScreen false");
                return;
            }

            // Masked to read the byte unsigned; only types 1 and 2 go on, and a device of that
            // type that is already paired suppresses the dialog.
            int deviceType = data[4] & 0xff;
            if (deviceType == 1 || deviceType == 2){
                if (isPairedDevice(deviceType)) {
                    BeaconLog.logDebug(TAG, "handleGearPacket", "forWearable (don't show dialog) isPairedDevice :"+ deviceType);
                    return;
                }
            }else{
                BeaconLog.logDebug(TAG, "handleGearPacket", "Invalid DeviceType :"+deviceType);
                return;
            }

            BeaconLog.logDebug(TAG, "handleGearPacket", "forWearable WEARABLE_PERPOSE (0x01?)"+data[5]);
            // Only a value of exactly 1 at index 5 proceeds.
            if (data[5] != 1){
                return;
            }

            String provisionerAppName = null;
            // Rebuilt as a Bluetooth advertising structure: a length byte, type 0xFF (manufacturer
            // specific data), the two-byte manufacturer ID low byte first, then the payload. The
            // length counts everything after itself, so a 10-byte payload gives 10 + 3 = 13 in a
            // 14-byte array.
            byte[] intentData = new byte[data.length+4];
            intentData[0] = (byte) (headerLen + 3);
            intentData[1] = (byte) 0xFF;
            // 29952 is 0x7500 and 117 is 0x0075, so each branch writes its ID low byte first; any
            // idx other than 29952 is written as 117.
            if (idx == 29952) {
                // 00 75
                intentData[2] = 0x00;
                intentData[3] = (byte) 0x75;
            } else {
                // 75 00
                intentData[3] = 0x00;
                intentData[2] = (byte) 0x75;
            }

            // Beacon data
            System.arraycopy(data, 0, intentData,4, data.length);

            if (headerLen > 7) {
                // data[6] is read as the length of a name stored from index 7; it must fit in the
                // bytes after index 6, so a 12-byte payload allows 0 to 5.
                int rssiOffset = data[6];
                if (rssiOffset < 0 || rssiOffset > headerLen - 7) {
                    BeaconLog.logDebug(TAG, "handleGearPacket", "Invalid name length :" + rssiOffset);
                    return;
                }
                byte[] name = new byte[rssiOffset];
                System.arraycopy(data, 7, name, 0, rssiOffset);
                // Decoded with the platform default charset.
                provisionerAppName = new String(name);
                BeaconLog.logDebug(TAG, "handleGearPacket", "packageName :" + provisionerAppName);
            }

            // Marked as shown before the activity starts, so a start that throws still suppresses
            // later dialogs for this address until the next screen-on.
            AppInstallChecker.shownDevices.add(result.getDevice().getAddress());
            Intent dialogIntent = new Intent(context, GearFoundDialog.class);
            // NEW_TASK is required when starting an activity from a non-Activity context;
            // SINGLE_TOP makes a launch reuse the dialog if it is already on top instead of
            // stacking another.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            dialogIntent.putExtra("NAME", result.getDevice().getName());
            dialogIntent.putExtra("MAC", result.getDevice().getAddress());
            dialogIntent.putExtra("MANAGER", provisionerAppName);
            dialogIntent.putExtra("DATA", intentData);

            BeaconLog.logDebug(TAG, "handleGearPacket", "forWearable startActivity");
            context.startActivity(dialogIntent);
        } catch (Exception ex){
            BeaconLog.logErrorMessage(TAG, "handleGearPacket", ""+ex);
        }
    }

    /**
     * Broadcasts the entry's action with the device and the raw scan bytes as extras; receivers
     * are picked only by the action string.
     */
    private void sendAppIntent(AppEntry appEntry, BluetoothDevice bluetoothDevice, byte[] scanResult){
        BeaconLog.logDebug(TAG, "doSendIntent ", "send intent:"+appEntry.action);
        Intent sendintent = new Intent();
        sendintent.setAction(appEntry.action);
        sendintent.putExtra("DEVICE", bluetoothDevice);
        sendintent.putExtra("DATA", scanResult);
        context.sendBroadcast(sendintent);
    }

    /**
     * Returns true when an install was requested, not when the app is installed; false means it
     * was already present and nothing was requested.
     */
    private boolean installAppIfNeeded(AppEntry action) {
        boolean installed = false;
        if (AppInstallChecker.isInstalled(context, action)) {
            BeaconLog.logDebug(TAG, "doInstallApp ", " already installed  :" + action.packageName);
        } else {
            AppInstallChecker.requestInstall(context, action.packageName, true);
            installed = true;
        };
        return installed;
    }

    /**
     * Uses the same filter as onStart; returns false only when there is no context to register
     * with.
     */
    private boolean registerPackageReceiver() {
        boolean registered = true;
        if (context != null){
            IntentFilter packageFilters = new IntentFilter();
            packageFilters.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilters.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilters.addDataScheme("package");
            context.registerReceiver(packageReceiver, packageFilters);
            receiverRegistered = true;
        } else {
            registered = false;
        }
        return registered;
    }

    /**
     * requireInstalled decides which install state keeps an entry: true keeps it only while
     * installed, false only while not installed. Entries are removed through the iterator so the
     * loop can keep iterating.
     */
    private void loadAppList() {
        if (checkAppList != null) {
            Iterator it = checkAppList.iterator();
            while (it.hasNext()){
                AppEntry appEntry = (AppEntry)it.next();
                if (appEntry.requireInstalled) {
                    if (!AppInstallChecker.isInstalled(context, appEntry)) {
                        it.remove();
                    }
                } else {
                    if(AppInstallChecker.isInstalled(context, appEntry)) {
                        it.remove();
                    }
                }
            }
        }

        initialized = true;
        // An empty list skips checkDiscoveryOption, so in that case onStart registers no scan
        // callback.
        if (checkAppList != null && checkAppList.size() > 0) {
            checkDiscoveryOption();
            BeaconLog.logInfo(TAG, "iniAppList", "updated mCheckAppList.getSize() ="+checkAppList.size());
        }
    }

    /**
     * Called on package removal: every catalog entry with that package name is added back, and
     * true tells the receiver to re-run discovery.
     */
    boolean addAppOnList(String mainAppName) {
        boolean isUpdated =  false;
        for (AppEntry appEntry : (Collection<AppEntry>) AppCatalog.appMap.values()) {
            if (appEntry.packageName.equals(mainAppName)) {
                checkAppList.add(appEntry);
                BeaconLog.logInfo(TAG, "addAppOnList", "updated mCheckAppList :"+appEntry.packageName);
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    /**
     * Called on package addition: entries for that name are dropped only if AppInstallChecker now
     * reports them installed.
     */
    boolean removeAppOnList(String mainAppName) {
        boolean isUpdated = false;
        Iterator it = checkAppList.iterator();
        while (it.hasNext()) {
            AppEntry appEntry = (AppEntry)it.next();
            if (appEntry.packageName.equals(mainAppName) && AppInstallChecker.isInstalled(context, appEntry)) {
                it.remove();
                isUpdated = true;
                BeaconLog.logInfo(TAG, "removeAppOnList", "updated mCheckAppList :"+appEntry.packageName);
            }
        }
        return isUpdated;
    }

    /**
     * Compares the first packet-length bytes of data with packet under the filter mask and ignores
     * later bytes. For example, packet "0102", filter "FF00" and data {0x01, 0x7F, 0x33} match,
     * because byte 1 is masked to 0 on both sides. filterBytes is indexed up to the packet length,
     * so the filter must decode to at least that many bytes.
     */
    private static boolean checkPacketFilter(String packet, String filter, byte[] data) {
        byte[] packetBytes = BeaconUtil.hexToBytes(packet);
        byte[] filterBytes = BeaconUtil.hexToBytes(filter);

        boolean matched = true;
        // A payload shorter than the packet, or a packet that decodes to null, never matches.
        if (packetBytes == null || data == null || data.length < packetBytes.length) {
            matched = false;
            BeaconLog.logInfo(TAG, "comparePacket", "data.length < packet.length");
            return matched;
        }

        byte[] bytes = new byte[packetBytes.length];
        System.arraycopy(data, 0, bytes, 0, packetBytes.length);
        BeaconLog.logInfo(TAG, "checkPacketFilter", "doSendIntent : find packet :"+packet+":"+filter);
        for (int indexes = 0; indexes < packetBytes.length && matched; indexes++) {
            if ((packetBytes[indexes] & filterBytes[indexes]) != (bytes[indexes] & filterBytes[indexes])) {
                matched = false;
            }
        }

        return matched;
    }

    @Override
    public final void onStart() {
        // Every catalog entry starts in the list and loadAppList then prunes it, so the catalog
        // must be loaded first.
        AppCatalog.load();
        checkAppList.clear();
        for (AppEntry appEntry : (Collection<AppEntry>) AppCatalog.appMap.values()) {
            checkAppList.add(appEntry);
        }
        BeaconLog.logInfo(TAG, "init", "init mCheckAppList.size() ="+checkAppList.size());
        loadAppList();

        // receiverRegistered lets onStop unregister only when this registration happened.
        if (context != null){
            IntentFilter packageFilters = new IntentFilter();
            packageFilters.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilters.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilters.addDataScheme("package");
            context.registerReceiver(packageReceiver, packageFilters);
            receiverRegistered = true;
        }
     }

     @Override
     public final void onScanResult(ScanResult result) {
        // Holds the ID of the last payload tried. When found is true this is the ID whose payload
        // matched, because 117 is tried only after 29952 fails.
        int checkIndex = 0;

        byte[] packetOldManufacturer = result.getScanRecord().getManufacturerSpecificData(29952);
        byte[] packetNewManufacturer = result.getScanRecord().getManufacturerSpecificData(117);

        Iterator it = checkAppList.iterator();

        while (it.hasNext()){
            boolean found = false;

            AppEntry appEntry = (AppEntry)it.next();
            // Each entry is tested against the 29952 payload first, and against the 117 payload
            // only if that did not match.
            if ((packetOldManufacturer != null) && (packetOldManufacturer.length > 0)){
                found = checkPacketFilter(appEntry.packet, appEntry.filter, packetOldManufacturer);
                checkIndex = 29952;
                BeaconLog.logDebug(TAG, "checkPacketFilter", "manufacture(OLD):  29952");
            }

            if ((!found) && (packetNewManufacturer != null) && (packetNewManufacturer.length > 0)){
                found = checkPacketFilter(appEntry.packet, appEntry.filter, packetNewManufacturer);
                checkIndex = 117;
                BeaconLog.logDebug(TAG, "checkPacketFilter", "manufacture(new):  117");
            }

            if (found) {
                // A matching packet for the wearable manager stub shows the gear found dialog
                if (appEntry.packageName.equals("com.samsung.android.app.watchmanagerstub")){
                    handleGearPacket(result, checkIndex);
                    continue;
                }
            }

        }
    }

    @Override
    public final void onIntentReceived(Intent intent) {
        // Screen-on clears shownDevices so each device can show the dialog once more.
        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            BeaconLog.logInfo(TAG, "screenOnIntentReceived", "clear mShowInstallDialog");
            AppInstallChecker.shownDevices.clear();
        }
    }


    @Override
    public final void registerBeaconListener(String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask) {
        BeaconLog.logVerbose(TAG, "registerBeaconListener", "-- data -- ");
        // TAG is the registration key that the update and remove calls below use to reach the same
        // callback; scanListener routes results back to onScanResult.
        BeaconManager.getInstance(context).addBleProxyCallback(TAG, screenOnHex, screenOnHexMask, screenOffHex, screenOffHexMask, scanListener);

    }

    @Override
    public final void onStop() {
        // Unregistering needs context, so it must come before context is cleared.
        if (receiverRegistered){
            context.unregisterReceiver(packageReceiver);
            receiverRegistered = false;
        }
        context = null;
        checkAppList.clear();
        initialized = false;
        BeaconLog.logDebug(TAG, "terminate", "clear all info");
    }

    @Override
    public final void updateBeaconListener(String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask) {
        BeaconLog.logVerbose(TAG, "updateBleProxyCallback", "-- data -- ");
        BeaconManager.getInstance(context).updateBleProxyCallback(TAG, screenOnHex, screenOnHexMask, screenOffHex, screenOffHexMask, scanListener);
    }

    @Override
    public final void unregisterBeaconListener() {
        BeaconLog.logVerbose(TAG, "unregisterBeaconListener", "-- data -- ");
        BeaconManager.getInstance(context).removeBleProxyCallback(TAG);
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    /**
     * Scanning stays on only while background scans are allowed and the wearable entry is still in
     * the list. With scanning off the callback is removed, the service stops and the mode returns
     * to DISABLED, so the next enable adds again. Without the wearable entry the callback is removed
     * too, but the service keeps running.
     */
    public final void checkDiscoveryOption() {
        boolean isScanState = BeaconUtil.isBackgroundScanAllowed(context);
        int checkMode = DISABLED;

        if (isScanState) {
            // checkMode becomes ENABLED if any list entry equals the catalog's wearable entry.
            Iterator it = checkAppList.iterator();
            while (it.hasNext()){
                AppEntry appEntry = (AppEntry)it.next();
                if (appEntry.equals(AppCatalog.wearableApp)) {
                    checkMode = ENABLED;
                }
            }

            boolean hasGear = false;
            if (checkMode != DISABLED){
                hasGear = true;
                checkMode = ENABLED;
            }

            if (hasGear && (checkMode == ENABLED)) {
                screenOnHexMask = AppCatalog.wearableApp.filter;
                screenOnHex = AppCatalog.wearableApp.packet;
                // Only the screen-on filter is set; the screen-off pair is passed as null.
                screenOffHexMask = null;
                screenOffHex = null;

                BeaconLog.logVerbose(TAG, "checkDiscoveryOption", "filter Set to WEARABLE");
            }

            if (!hasGear) {
                unregisterBeaconListener();  //nothing left to watch for
            } else if (discoveryMode == DISABLED){
                registerBeaconListener(screenOnHex, screenOnHexMask, screenOffHex, screenOffHexMask);
            }else{
                updateBeaconListener(screenOnHex, screenOnHexMask, screenOffHex, screenOffHexMask);
            }
        } else {
            checkMode = DISABLED;
            unregisterBeaconListener();  //stop scanning
            BeaconManager.getInstance(context).stopService();
        }

        // Stored last so the next call knows whether this one left a callback registered.
        discoveryMode = checkMode;
    }
}
