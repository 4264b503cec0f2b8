/*
 * Keeps the registered TVs as an in-memory list mirrored in a RegisteredTvDbHelper database, and
 * tracks in-progress registrations as TvRegisterAction objects keyed by BT MAC. The constructor
 * loads the list from the database and the auto-register setting from shared preferences.
 * doRegisterTv starts an action whose results come back through RegistrationStatusListener, which
 * calls addRegisteredTv, showRegisterFailDialog, cancelRegisterNotification and the
 * remote-controller methods. Adds and deletes change list and database together, and when the
 * count becomes one after an add or zero after a delete while the control manager's state is 0,
 * they ask it to updateState.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.tvmanager.db.RegisteredTvDbHelper;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public final class TvRegisterControl {
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_REASON = "REASON";
    /**
     * One notification id is used for the ongoing registration notice, so there is only one such
     * notification however many TVs are registering at once.
     */
    private static final int NOTIFICATION_ID = 4660;
    private static final String TAG = "TvRegisterControl";
    private static final int VALUE_ZERO = 0;
    private static final int VALUE_ONE = 1;

    private NotificationManager notificationManager;
    /**
     * Null before loading and after terminate; getRegisteredTvCount and getRegisteredTvList treat
     * null as empty.
     */
    ArrayList<Tv> registeredTvs = null;
    /**
     * Holds one action per BT MAC; RegistrationStatusListener removes the entry when that TV
     * disconnects.
     */
    HashMap<String, TvRegisterAction> registeringTvs = new HashMap<String, TvRegisterAction>();
    Context context = null;

    /**
     * 0 by default and 1 after disableAutoRegisterPopup, persisted under
     * SMARTLY_CONNECT_AUTO_REGIST.
     */
    private int autoRegisterSetting = VALUE_ZERO;
    private SharedPreferences preferences;
    /**
     * Created only in the constructor; each write below is followed by closeDatabase.
     */
    private RegisteredTvDbHelper tvDatabase;
    /**
     * A single listener instance is handed to every TvRegisterAction this class creates.
     */
    private TvSetupCallback registrationCallback = new RegistrationStatusListener(this);

    public TvRegisterControl(Context con) {
        this.context = con;
        // The list field starts null, so this branch runs on every construction and is the only
        // place the database helper is created.
        if (this.registeredTvs == null) {
            // Load the registered TVs from the database
            this.tvDatabase = new RegisteredTvDbHelper(this.context);
            this.registeredTvs = new ArrayList<Tv>();
            Cursor tvs = this.tvDatabase.getAllTvs();
            if (tvs != null) {
                try {
                    // An empty cursor skips the loop and leaves the list empty.
                    if (tvs.getCount() > 0 && tvs.moveToFirst()) {
                        do {
                            String name = tvs.getString(tvs.getColumnIndex("name"));
                            String bt = tvs.getString(tvs.getColumnIndex("bt"));
                            String ble = tvs.getString(tvs.getColumnIndex("ble"));
                            String p2p = tvs.getString(tvs.getColumnIndex("p2p"));
                            String wifi = tvs.getString(tvs.getColumnIndex("wifi"));
                            String ethernet = tvs.getString(tvs.getColumnIndex("ethernet"));
                            String ssid = tvs.getString(tvs.getColumnIndex("ssid"));
                            String bssid = tvs.getString(tvs.getColumnIndex("bssid"));
                            // allowedservice is read as text and parsed; a non-numeric value
                            // throws and is handled by the catch below.
                            int allowedService = Integer.parseInt(tvs.getString(tvs.getColumnIndex("allowedservice")));
                            Tv info = new Tv(name, bt, ble, p2p, wifi, ethernet, ssid, bssid, allowedService);
                            this.registeredTvs.add(info);
                        } while (tvs.moveToNext());
                    }
                } catch (Exception e) {
                    // Any exception stops loading at that row, keeping the TVs already added to
                    // the list.
                    BeaconLog.logErrorMessage(TAG, "TvRegisterControl ", "can't read DB :" + e);
                }
            }
            // The cursor is closed outside the try, so it is closed whether reading succeeded or
            // failed.
            if (tvs != null) {
                tvs.close();
            }
            BeaconLog.logInfo(TAG, "TvRegisterControl ", "size :" + this.registeredTvs.size());
            this.tvDatabase.closeDatabase();
        }
        this.preferences = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Falls back to 0 when nothing has been saved.
        this.autoRegisterSetting = this.preferences.getInt("SMARTLY_CONNECT_AUTO_REGIST", VALUE_ZERO);
        BeaconLog.logInfo(TAG, "TvRegisterControl ", "(READ Pref)registerSetting:" + this.autoRegisterSetting);
    }

    /**
     * Builds a Tv from the cursor's current row, using the same column-to-argument order as the
     * constructor's loading loop.
     */
    private static Tv readTv(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String bt = cursor.getString(cursor.getColumnIndex("bt"));
        String ble = cursor.getString(cursor.getColumnIndex("ble"));
        String p2p = cursor.getString(cursor.getColumnIndex("p2p"));
        String wifi = cursor.getString(cursor.getColumnIndex("wifi"));
        String ethernet = cursor.getString(cursor.getColumnIndex("ethernet"));
        String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
        String bssid = cursor.getString(cursor.getColumnIndex("bssid"));
        int allowedService = Integer.parseInt(cursor.getString(cursor.getColumnIndex("allowedservice")));
        return new Tv(name, bt, ble, p2p, wifi, ethernet, ssid, bssid, allowedService);
    }

    /**
     * Opens TvRegisterFailDialog with the TV and reason as extras; doRegisterTv passes reason 1
     * when an action cannot start, and RegistrationStatusListener passes the nonzero disconnect
     * reason.
     */
    void showRegisterFailDialog(Tv tv, int reason) {
        BeaconLog.logDebugConditional(TAG, "showRegisterFailDialog: ", "tv:" + tv.getModelName());
        try {
            Intent intent = new Intent(this.context, TvRegisterFailDialog.class);
            // NEW_TASK is needed because the context is not necessarily an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(EXTRA_DEVICE, tv);
            intent.putExtra(EXTRA_REASON, reason);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BeaconLog.logWarningWithThrowable(TAG, "showRegisterFailDialog", "ActivityNotFoundException", e);
        }
    }

    /**
     * Takes the TV's fields one by one and follows the same steps as addRegisteredTv.
     */
    private void saveRegisteredTv(String model, String btmac, String blemac, String wifimac, String wifidirectmac, String ethmac, String conn_ssid, String conn_bssid, int allowedservice) {
        // Fall back to the BT MAC when no valid BLE MAC is known
        if (blemac == null || blemac.equals(" ") || blemac.isEmpty() || blemac.length() < 10) {
            blemac = btmac;
        }
        // isRegisteredTv may also rename a stored entry whose model differs, so a duplicate still
        // has its name refreshed before returning here.
        if (isRegisteredTv(blemac, model)) {
            BeaconLog.logInfo(TAG, "saveRegisteredTv", "data already is in DB  " + model + "   bleMac: " + blemac);
            return;
        }
        this.registeredTvs.add(new Tv(model, btmac, blemac, wifimac, wifidirectmac, ethmac, conn_ssid, conn_bssid, allowedservice));
        this.tvDatabase.insertTv(model, btmac, blemac, wifimac, wifidirectmac, ethmac, conn_ssid, conn_bssid, allowedservice);
        this.tvDatabase.closeDatabase();
        BeaconUtil.sendUsageSurveyLog(this.context, "TVRG", "Register TV");
        BeaconLog.logWarningMessage(TAG, "saveRegisteredTv", "new device added ~~~!!!" + this.registeredTvs.size());
        // The toast names the model, or the BT MAC when the model is null; with no context no
        // toast is shown.
        if (model == null || this.context == null) {
            if (this.context != null) {
                Toast.makeText(this.context, this.context.getString(R.string.finish_register, btmac), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.context, this.context.getString(R.string.finish_register, model), Toast.LENGTH_SHORT).show();
        }
        // The database is queried again only to log its row count.
        Cursor cursor = this.tvDatabase.getAllTvs();
        BeaconLog.logInfo(TAG, "saveRegisteredTv ", " DB size :" + cursor.getCount());
        cursor.close();
        this.tvDatabase.closeDatabase();
        if (getRegisteredTvCount() == VALUE_ONE && BeaconManager.getInstance(this.context).getTvControlManager().getState() == VALUE_ZERO) {
            BeaconManager.getInstance(this.context).getTvControlManager().updateState();
        }
    }

    /**
     * Does nothing without a context, so it is called in terminate before the context is cleared.
     */
    final void cancelRegisterNotification() {
        if (this.context != null) {
            this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            this.notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private static boolean isTvRegisterBlocked() {
        return false;
    }

    /**
     * Looks up by BLE MAC, with the same model-name refresh that isRegisteredTv performs.
     */
    private boolean isRegistered(Tv info) {
        return isRegisteredTv(info.getBleMac(), info.getModelName());
    }

    /**
     * The register dialog is started only while the home screen is in the foreground; otherwise
     * nothing happens.
     */
    private void showRegisterDialog(Tv tv) {
        if (BeaconUtil.isHomeScreenForeground(this.context)) {
            Intent intent = new Intent(this.context, TvRegisterDialog.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("Tv", tv);
            this.context.startActivity(intent);
        }
    }

    /**
     * Posts the same ongoing, minimum-priority notice that doRegisterTv builds, under the shared
     * id.
     */
    private void showRegisterNotification() {
        if (this.context != null) {
            this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification.Builder(this.context).setContentTitle(this.context.getString(R.string.register_noti_title)).setSmallIcon(R.drawable.stat_fota).setWhen(0).setOngoing(true).setPriority(Notification.PRIORITY_MIN).setTicker(this.context.getString(R.string.register_noti_title)).build();
            this.notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Changes only the database row; callers update the in-memory entry themselves. Skipped when
     * the list is null or empty.
     */
    private void updateRegisteredTvDb(String bleMac, String modelName) {
        if (this.registeredTvs == null || this.registeredTvs.size() <= 0) {
            BeaconLog.logWarningMessage(TAG, "updateRegisteredTvDB", " TVList is null");
            return;
        }
        BeaconLog.logInfo(TAG, "updateRegisteredTvDB ", "update the Model name to " + modelName);
        this.tvDatabase.updateTvName(bleMac, modelName);
        this.tvDatabase.closeDatabase();
    }

    private int getRegisteredTvCount() {
        if (this.registeredTvs == null) {
            BeaconLog.logInfo(TAG, "getRegisteredTvCount", "mRegisteredTvList is null");
            return VALUE_ZERO;
        }
        BeaconLog.logInfo(TAG, "getRegisteredTvCount", "" + this.registeredTvs.size());
        return this.registeredTvs.size();
    }

    /**
     * Removes every list entry whose BLE MAC matches ignoring case, deletes the row, and returns
     * the model name of the last match, or null when nothing was registered or nothing matched.
     */
    public final String deleteTv(String bleMac) {
        String wifi_mac = null;
        String modelName = null;
        if (this.registeredTvs == null || this.registeredTvs.size() <= 0) {
            BeaconLog.logWarningMessage(TAG, "deleteTv", " TVList is null");
            return modelName;
        }
        @SuppressWarnings("unchecked")
        ArrayList<Tv> tvs = (ArrayList<Tv>) this.registeredTvs.clone();
        Iterator<Tv> it = tvs.iterator();
        while (it.hasNext()) {
            Tv tv = it.next();
            if (tv.getBleMac().equalsIgnoreCase(bleMac)) {
                // bleMac takes the stored spelling, so a request for "aa:bb:cc:dd:ee:ff" deletes
                // the row stored as "AA:BB:CC:DD:EE:FF".
                bleMac = tv.getBleMac();
                wifi_mac = tv.getWifiMac();
                modelName = tv.getModelName();
                this.registeredTvs.remove(tv);
                BeaconLog.logWarningMessage(TAG, "removeRegisteredTv", "removeRegisteredTv list: " + this.registeredTvs.size());
            }
        }
        // Removing the last TV closes the remote controller with the close extra rather than
        // viewclose.
        if (this.registeredTvs.size() == 0) {
            removeRemoteController(false);
        }
        // The update broadcast carries ALARM_ACTIVE and REGISTER set to false for the removed TV's
        // Wi-Fi MAC, which stays null when nothing matched.
        Intent intent = new Intent("com.samsung.android.app.briefontv.ALARM_UPDATE");
        intent.putExtra("WIFI_MAC", wifi_mac);
        intent.putExtra("ALARM_ACTIVE", false);
        intent.putExtra("REGISTER", false);
        this.context.sendBroadcast(intent);
        this.tvDatabase.deleteTvByBleMac(bleMac);
        this.tvDatabase.closeDatabase();
        // Once the count drops to zero while the control manager's state is 0, the manager is told
        // to update.
        if (getRegisteredTvCount() == 0 && BeaconManager.getInstance(this.context).getTvControlManager().getState() == 0) {
            BeaconManager.getInstance(this.context).getTvControlManager().updateState();
        }
        BeaconUtil.sendUsageSurveyLog(this.context, "TVRG", "Unregister TV");
        return modelName;
    }

    /**
     * Deletes the TV and tells the user when one was removed: code 0 is a plain unregister, 2 is
     * silent and any other code names the TV. quiet drops the toast.
     */
    public final void unregisterTv(String bleMac, int code, boolean quiet) {
        // A null name, from an empty list, no match or a TV without a model, suppresses every
        // toast.
        String name = deleteTv(bleMac);
        if (name == null || quiet || this.context == null) {
            return;
        }
        if (code == VALUE_ZERO) {
            Toast.makeText(this.context, R.string.do_deregister, Toast.LENGTH_SHORT).show();
        } else if (code != 2) {
            Toast.makeText(this.context, this.context.getString(R.string.unregister_mydevice, name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases everything the instance holds: stored TVs, running actions, the notification and
     * the context.
     */
    public final void terminate() {
        BeaconLog.logInfo(TAG, "terminate", "");
        if (this.registeredTvs != null) {
            this.registeredTvs.clear();
            this.registeredTvs = null;
        }
        if (this.registeringTvs != null && this.registeringTvs.size() > 0) {
            // Each running action is terminated before the map is cleared, so no exchange keeps
            // running after its entry is dropped.
            for (TvRegisterAction action : this.registeringTvs.values()) {
                action.terminate();
            }
            this.registeringTvs.clear();
            this.registeringTvs = null;
        }
        // Cancelling needs the context, so it must come before the context is set to null.
        cancelRegisterNotification();
        this.context = null;
    }

    /**
     * Called by RegistrationStatusListener when a TV disconnects with reason 0; stores the TV in
     * list and database unless its BLE MAC is already registered.
     */
    public final void addRegisteredTv(Tv tv) {
        String model = tv.getModelName();
        String btmac = tv.getBtMac();
        String blemac = tv.getBleMac();
        // Despite the local names, the P2P MAC goes in the fourth Tv argument and the Wi-Fi MAC in
        // the fifth, the same order the constructor reads from the p2p and wifi columns.
        String wifimac = tv.getP2pMac();
        String wifidirectmac = tv.getWifiMac();
        String ethmac = tv.getEthMac();
        String conn_ssid = tv.getConnectedApSsid();
        String conn_bssid = tv.getConnectedApBssid();
        int allowedservice = tv.getSupportedService();
        // Fall back to the BT MAC when no valid BLE MAC is known
        if (blemac == null || blemac.equals(" ") || blemac.isEmpty() || blemac.length() < 10) {
            blemac = btmac;
        }
        // A known BLE MAC returns early, possibly after isRegisteredTv has refreshed the stored
        // model name.
        if (isRegisteredTv(blemac, model)) {
            BeaconLog.logInfo(TAG, "saveRegisteredTv", "data already is in DB  " + model + "   bleMac: " + blemac);
            return;
        }
        // The list entry and the database row are added together so both stay in step.
        this.registeredTvs.add(new Tv(model, btmac, blemac, wifimac, wifidirectmac, ethmac, conn_ssid, conn_bssid, allowedservice));
        this.tvDatabase.insertTv(model, btmac, blemac, wifimac, wifidirectmac, ethmac, conn_ssid, conn_bssid, allowedservice);
        this.tvDatabase.closeDatabase();
        BeaconUtil.sendUsageSurveyLog(this.context, "TVRG", "Register TV");
        BeaconLog.logWarningMessage(TAG, "saveRegisteredTv", "new device added ~~~!!!" + this.registeredTvs.size());
        if (model == null || this.context == null) {
            if (this.context != null) {
                Toast.makeText(this.context, this.context.getString(R.string.finish_register, btmac), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.context, this.context.getString(R.string.finish_register, model), Toast.LENGTH_SHORT).show();
        }
        Cursor cursor = this.tvDatabase.getAllTvs();
        BeaconLog.logInfo(TAG, "saveRegisteredTv ", " DB size :" + cursor.getCount());
        cursor.close();
        this.tvDatabase.closeDatabase();
        // The first TV to be registered while the control manager's state is 0 triggers
        // updateState.
        if (getRegisteredTvCount() == VALUE_ONE && BeaconManager.getInstance(this.context).getTvControlManager().getState() == VALUE_ZERO) {
            BeaconManager.getInstance(this.context).getTvControlManager().updateState();
        }
    }

    /**
     * Synchronized so two calls for the same BT MAC cannot both start an action; only one action
     * per TV is kept.
     */
    public final synchronized void doRegisterTv(Tv tv, int command, int allowService) {
        if (this.registeringTvs.containsKey(tv.getBtMac())) {
            BeaconLog.logInfo(TAG, "DoRegisterTvAction ", "device already contained");
        } else {
            BeaconLog.logInfo(TAG, "DoRegisterTvAction ", "TV register Action Start -- ");
            TvRegisterAction act = new TvRegisterAction(this.context, this.registrationCallback);
            // Only the value 1 maps to true for command and allowService; for example, a command
            // of 2 is passed as false.
            if (act.exchangeRegisterInfo(tv, command == VALUE_ONE, allowService == VALUE_ONE)) {
                // The action is stored, and the notification posted, only after it starts; a
                // failed start stores nothing and shows the fail dialog with reason 1.
                this.registeringTvs.put(tv.getBtMac(), act);
                if (this.context != null) {
                    this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = new Notification.Builder(this.context).setContentTitle(this.context.getString(R.string.register_noti_title)).setSmallIcon(R.drawable.stat_fota).setWhen(0).setOngoing(true).setPriority(Notification.PRIORITY_MIN).setTicker(this.context.getString(R.string.register_noti_title)).build();
                    this.notificationManager.notify(NOTIFICATION_ID, notification);
                    return;
                }
                return;
            }
            showRegisterFailDialog(tv, VALUE_ONE);
        }
    }

    /**
     * Starts an external remote-control activity in a fresh task with view set to SUB; the hide
     * extra is added when isUpdatePackage is false.
     */
    public final void showRemoteController(boolean isUpdatePackage) {
        BeaconLog.logInfo(TAG, "showRemoteController ", "removeRemoteContoller:" + isUpdatePackage);
        try {
            Intent intent = new Intent();

            intent.setClassName("com.samsung.android.sconnect", "com.samsung.android.sconnect.central.ui.remotecontrol.RemoteActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("view", "SUB");

            if (!isUpdatePackage) {
                intent.putExtra("hide", "hide");
            }
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BeaconLog.logErrorMessage(TAG, "showRemoteController ", "ActivityNotFoundException " + e);
        }
    }

    /**
     * Returns true on the first entry whose BLE MAC matches exactly, case-sensitive unlike
     * deleteTv; false when the list is null or empty or a concurrent change is caught.
     */
    public final boolean isRegisteredTv(String bleMac, String model) {
        boolean ret = false;
        if (this.registeredTvs != null && this.registeredTvs.size() > 0) {
            try {
                ArrayList<Tv> tempList = new ArrayList<Tv>();
                // Iterating over a copy allows the match branch to remove and re-add the entry in
                // registeredTvs.
                tempList.addAll(this.registeredTvs);
                Iterator<Tv> it = tempList.iterator();
                while (it.hasNext()) {
                    Tv info = it.next();
                    if (info.getBleMac().equals(bleMac)) {
                        ret = true;
                        // Keep the stored model name up to date
                        if (model != null && model.length() > 0 && !model.equals(info.getModelName())) {
                            updateRegisteredTvDb(bleMac, model);
                            this.registeredTvs.remove(info);
                            info.setModelName(model);
                            this.registeredTvs.add(info);
                        }
                        BeaconLog.logInfo(TAG, "isRegisteredTv ", info.getModelName());
                        break;
                    }
                    BeaconLog.logInfo(TAG, "isRegisteredTv ", bleMac + "!=" + info.getBleMac());
                }
                tempList.clear();
                return ret;
            } catch (ConcurrentModificationException e) {
                BeaconLog.logErrorMessage(TAG, "isRegisteredTv ", "Failed : fatal exception " + e);
            }
        }

        return false;
    }

    /**
     * Returns the live list, so changes by the caller affect this object; when the list is null, a
     * new empty list is returned.
     */
    public final ArrayList<Tv> getRegisteredTvList() {
        if (this.registeredTvs != null) {
            BeaconLog.logInfo(TAG, "getRegisteredTvList", " size:" + this.registeredTvs.size());
            return this.registeredTvs;
        }
        BeaconLog.logInfo(TAG, "getRegisteredTvList", "mRegisteredTvList is null");
        return new ArrayList<Tv>();
    }

    /**
     * With no registration running, Bluetooth is disabled at once; if this MAC is among the
     * registering keys, which are BT MACs, its action is marked to disable Bluetooth later;
     * otherwise nothing happens.
     */
    public final void disableBt(String bleMac) {
        if (this.registeringTvs == null || this.registeringTvs.size() <= 0) {
            BeaconLog.logInfo(TAG, "disableBT ", "disable");
            BluetoothAdapter.getDefaultAdapter().disable();
        } else if (this.registeringTvs.containsKey(bleMac)) {
            BeaconLog.logInfo(TAG, "disableBT ", "not finished yet. set disable flag");
            this.registeringTvs.get(bleMac).markBluetoothToDisable();
        }
    }

    /**
     * Renames every list entry whose BLE MAC matches and whose model differs, Objects.equals
     * making a null model safe to compare, then writes the name to the database.
     */
    public final void updateRegisteredTv(String bleMac, String model) {
        if (this.registeredTvs == null || this.registeredTvs.size() <= 0) {
            BeaconLog.logWarningMessage(TAG, "updateRegisteredTv", " TVList is null");
            return;
        }
        try {
            ArrayList<Tv> tempList = new ArrayList<Tv>();
            tempList.addAll(this.registeredTvs);

            Iterator<Tv> it = tempList.iterator();
            while (it.hasNext()) {
                Tv info = it.next();
                if (info.getBleMac().equals(bleMac) && !Objects.equals(info.getModelName(), model)) {
                    this.registeredTvs.remove(info);
                    info.setModelName(model);
                    this.registeredTvs.add(info);
                }
            }
            tempList.clear();
        } catch (ConcurrentModificationException e) {
            BeaconLog.logErrorMessage(TAG, "updateRegisteredTv ", "Failed : fatal exception " + e);
        }
        BeaconLog.logInfo(TAG, "updateRegisteredTv ", "update the Model name to " + model);
        // The database write runs even when no entry in the list matched.
        this.tvDatabase.updateTvName(bleMac, model);
        this.tvDatabase.closeDatabase();
    }

    /**
     * true sends viewclose, used by RegistrationStatusListener after the last registration ends;
     * false sends close, used by deleteTv when the last TV is removed.
     */
    public final void removeRemoteController(boolean isAllTvDeleted) {
        BeaconLog.logInfo(TAG, "removeRemoteContoller ", "viewclose:" + isAllTvDeleted);
        try {
            Intent intent = new Intent();
            intent.setClassName("com.samsung.android.sconnect", "com.samsung.android.sconnect.central.ui.remotecontrol.RemoteActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (isAllTvDeleted) {
                intent.putExtra("viewclose", "viewclose");
            } else {
                intent.putExtra("close", "close");
            }
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BeaconLog.logErrorMessage(TAG, "showRemoteController ", "ActivityNotFoundException " + e);
        }
    }

    /**
     * True exactly when the registering map exists and holds at least one action.
     */
    public final boolean isRegisterProgressing() {
        boolean result = false;
        if (this.registeringTvs != null) {
            BeaconLog.logInfo(TAG, "isRegisterProgressing", "progressing device:" + this.registeringTvs.size());
            if (this.registeringTvs.size() > VALUE_ZERO) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stores 1 both in the field and in preferences, then asks the control manager to update its
     * state.
     */
    public final void disableAutoRegisterPopup() {
        this.autoRegisterSetting = VALUE_ONE;
        SharedPreferences.Editor editor = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putInt("SMARTLY_CONNECT_AUTO_REGIST", this.autoRegisterSetting);
        BeaconLog.logInfo(TAG, "disableAutoRegisterPopup ", "status: " + this.autoRegisterSetting);
        // commit writes the preference synchronously before updateState runs.
        editor.commit();
        BeaconManager.getInstance(this.context).getTvControlManager().updateState();
    }
}
