/*
 * Drives TV registration and removal end to end through the BeaconService binder. configure starts
 * the exchange with a TvStandIn over Bluetooth, and the tests check the stored Tv list, toasts,
 * broadcasts, notifications and the fail dialog. setUp readies the phone, creates one TV and the
 * service, and listens for the local TV_REGISTER_COMPLETE broadcast; tearDown destroys the
 * service. Results that arrive later are polled with Host.waitFor, and activities that should open
 * are read with Host.started.
 */
package com.samsung.android.beaconmanager.tvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.beaconmanager.BeaconService;
import com.samsung.android.beaconmanager.BeaconServiceTest;
import com.samsung.android.beaconmanager.BeaconServiceTest.Client;
import com.samsung.android.beaconmanager.tvmanager.bluetooth.BluetoothSppHelper;
import com.samsung.android.beaconmanager.tvmanager.bluetooth.SppListener;
import com.samsung.android.library.beaconmanager.IBleProxyService;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvRegisterTest {
    /**
     * The TV's BLE address is the key that configure, disconnect, setDeviceState and the
     * completion broadcast use; the Bluetooth classic address is what the stored Tv reports.
     */
    static final String BLE = "AA:BB:CC:00:11:23";
    static final String BT = "AA:BB:CC:00:11:22";
    /** The phone's own BT MAC, and the one-byte ID a TV lists for it (the XOR of its bytes). */
    static final String PHONE = Host.PHONE_BT_MAC;
    static final byte PHONE_ID = (byte) (0xF0 ^ 0x25 ^ 0xB7 ^ 0x11 ^ 0x22 ^ 0x33);

    ServiceController<BeaconService> controller;
    IBleProxyService service;
    TvStandIn tv;
    /**
     * Each TV_REGISTER_COMPLETE intent, in order of arrival.
     */
    final List<Intent> completed = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        Host.phoneReady();
        tv = new TvStandIn("Living room", BT, BLE);
        controller = Robolectric.buildService(BeaconService.class).create();
        // Calls go through BeaconServiceTest.remote, which wraps the binder that onBind returns,
        // as a client app would reach the service.
        service = BeaconServiceTest.remote(controller.get().onBind(new Intent()));
        LocalBroadcastManager.getInstance(Host.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("com.samsung.android.beaconmanager.tvmanager.TV_REGISTER_COMPLETE"));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    ShadowApplication app() {
        return Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /**
     * Registers the default TV with no name given and waits until it is the only stored TV;
     * several tests build on this state.
     */
    void registered() throws Exception {
        service.configure(BLE, BT, null, false);
        assertTrue(Host.waitFor(() -> service.getTvList().size() == 1));
    }

    @Test
    public void registeringRunsTheExchangeWithTheTvAndStoresIt() throws Exception {
        TvStandIn kitchen = new TvStandIn("Kitchen", "AA:BB:CC:00:22:22", "AA:BB:CC:00:22:23");
        service.configure(BLE, BT, null, false);
        assertTrue(Host.waitFor(() -> service.getTvList().size() == 1));

        Tv stored = (Tv) service.getTvList().get(0);
        assertEquals("Living room", stored.getModelName());
        assertEquals(BT, stored.getBtMac());
        assertEquals(tv.p2pMac, stored.getP2pMac());
        assertEquals(tv.wifiMac, stored.getWifiMac());
        // The second TV exists but is never addressed, so nothing may reach it.
        assertTrue(kitchen.received.isEmpty());
        // Services 1 and 2 are both marked as supported on the stored Tv.
        assertTrue(stored.hasSupportedService(1) && stored.hasSupportedService(2));
        assertEquals("Living room registered.", ShadowToast.getTextOfLatestToast());
        assertEquals(BLE, completed.get(0).getStringExtra("BLE_MAC"));
        // The exchange sends four messages to the TV. The first is RegistrationStartUp carrying
        // the phone's BT MAC, and the last is RegistrationEnd.
        assertEquals(4, tv.received.size());
        assertTrue(tv.received.get(0).startsWith("<RegistrationStartUp"));
        assertTrue(tv.received.get(0).contains("BTMAC=\"" + PHONE + "\""));
        assertTrue(tv.received.get(3).startsWith("<RegistrationEnd"));
        // The ongoing notification went with the last registration.
        assertTrue(Shadows.shadowOf((android.app.NotificationManager) Host.context()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // It is still there for a new TV manager, read back from the database.
        controller.destroy();
        // getInstance after the new create returns the manager whose list is checked, so the TV
        // must be loaded again, not kept from the destroyed service.
        controller = Robolectric.buildService(BeaconService.class).create();
        assertEquals(1, com.samsung.android.beaconmanager.BeaconManager.getInstance(Host.context())
                .getTvControlManager().getRegisteredTvList().size());
    }

    @Test
    public void aRefusalOpensTheFailDialogWithItsReason() throws Exception {
        // Each row holds the TV's answer, the REASON code the fail dialog receives, and the
        // message it shows. Both rejection answers map to reason 2 and the same text.
        String[][] cases = {{"ERR_LISTFULL", "4", "The TV can't register more phones. Remove a phone on the TV and try again."},
                {"ERR_REJECTED", "2", "Living room rejected the request."},
                {"ERR_REJECTEDBYUSER", "2", "Living room rejected the request."},
                {"ERR_ERROR", "1", "Couldn't register Living room."}};
        for (String[] c : cases) {
            tv.registrationAnswer = c[0];
            // The log is cleared each round, so index 1 is this round's second message, which must
            // be RegistrationAbort.
            tv.received.clear();
            service.configure(BLE, BT, "Living room", false);
            Intent failure = Host.started(TvRegisterFailDialog.class.getName());
            assertEquals(Integer.parseInt(c[1]), failure.getIntExtra("REASON", 0));
            assertTrue(tv.received.get(1).startsWith("<RegistrationAbort"));

            // The dialog is opened with the exact intent that the service started.
            TvRegisterFailDialog dialog = Robolectric.buildActivity(TvRegisterFailDialog.class, failure).setup().get();
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(c[2], Shadows.shadowOf(shown).getMessage().toString());
            shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(dialog.isFinishing());
        }
        // None of the refused TVs was stored.
        assertTrue(service.getTvList().isEmpty());

        // Back closes it as OK does.
        TvRegisterFailDialog backed = Robolectric.buildActivity(TvRegisterFailDialog.class,
                new Intent().putExtra("REASON", 1)).setup().get();
        // cancel() is what a back press calls on a cancelable dialog.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(backed.isFinishing());
    }

    @Test
    public void aLinkThatBreaksMidExchangeFailsTheRegistration() throws Exception {
        // The TV drops the link after two messages, and the failure gets reason 1, the same as the
        // ERR_ERROR answer.
        tv.dropLinkAfter = 2;
        service.configure(BLE, BT, null, false);
        assertEquals(1, Host.started(TvRegisterFailDialog.class.getName()).getIntExtra("REASON", 0));
        assertTrue(service.getTvList().isEmpty());

        // A TV out of range, whose link can't even be opened, fails the same way.
        service.configure("AA:BB:CC:00:99:98", "AA:BB:CC:00:99:99", null, false);
        assertEquals(1, Host.started(TvRegisterFailDialog.class.getName()).getIntExtra("REASON", 0));
    }

    @Test
    public void connectingAgainReplacesTheLinkWithoutDroppingToNone() throws Exception {
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        // The helper is used directly, and each new state its listener reports is recorded.
        BluetoothSppHelper spp = new BluetoothSppHelper(new SppListener() {
            @Override
            public void onRead(byte[] data) {
            }

            @Override
            public void onStateChanged(int oldState, int newState) {
                states.add(newState);
            }

            @Override
            public void onWrite(int length) {
            }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT);
        spp.connect(device, TvRegisterAction.SERVICE_UUID);
        assertTrue(Host.waitFor(() -> states.contains(BluetoothSppHelper.STATE_CONNECTED)));
        // Cleared so that only the states from the second connect are compared.
        states.clear();

        spp.connect(device, TvRegisterAction.SERVICE_UUID);
        assertTrue(Host.waitFor(() -> states.contains(BluetoothSppHelper.STATE_CONNECTED)));
        // The pause gives a late STATE_NONE time to arrive. Only CONNECTING and then CONNECTED may
        // appear, so the old link is replaced without passing through none.
        Thread.sleep(300);
        assertEquals(java.util.Arrays.asList(BluetoothSppHelper.STATE_CONNECTING, BluetoothSppHelper.STATE_CONNECTED), states);
        // The replacing link still carries writes.
        assertTrue(spp.write("<RegistrationEnd commandToken=\"1\"/>".getBytes()));
        spp.disconnect();
    }

    @Test
    public void unregisteringRemovesTheTvWithItsToast() throws Exception {
        TvStandIn kitchen = new TvStandIn("Kitchen", "AA:BB:CC:00:22:22", "AA:BB:CC:00:22:23");
        registered();
        // Registering a second TV makes two. disconnect with its BLE address removes only that TV,
        // and the first TV stays.
        service.configure(kitchen.bleMac, kitchen.btMac, null, false);
        assertTrue(Host.waitFor(() -> service.getTvList().size() == 2));
        service.disconnect(kitchen.bleMac);
        assertTrue(Host.waitFor(() -> service.getTvList().size() == 1));
        assertEquals(BT, ((Tv) service.getTvList().get(0)).getBtMac());

        // A lowercase address still matches the stored TV, so the match ignores case.
        service.disconnect(BLE.toLowerCase());
        assertTrue(Host.waitFor(() -> service.getTvList().isEmpty()));
        assertEquals("TV unregistered.", ShadowToast.getTextOfLatestToast());
        // The last broadcast is the alarm update carrying the removed TV's Wi-Fi MAC.
        Intent alarm = app().getBroadcastIntents().get(app().getBroadcastIntents().size() - 1);
        assertEquals("com.samsung.android.app.briefontv.ALARM_UPDATE", alarm.getAction());
        assertEquals(tv.wifiMac, alarm.getStringExtra("WIFI_MAC"));

        registered();
        // State 1 removes the TV, and the toast names it.
        service.setDeviceState(BLE, 1);
        assertTrue(Host.waitFor(() -> service.getTvList().isEmpty()));
        assertEquals("Living room is no longer registered.", ShadowToast.getTextOfLatestToast());

        registered();
        // The count taken before state 2 shows that this removal adds no toast.
        int toasts = ShadowToast.shownToastCount();
        service.setDeviceState(BLE, 2);
        assertTrue(Host.waitFor(() -> service.getTvList().isEmpty()));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // An address that matches no registered TV changes nothing. The looper is idled so that a
        // posted toast would already have shown.
        service.disconnect("00:11:22:33:44:55");
        ShadowLooper.idleMainLooper();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void renamingUpdatesTheRegisteredTv() throws Exception {
        registered();
        // setDeviceValue changes the model name of the stored TV.
        service.setDeviceValue(BLE, "Bedroom");
        assertTrue(Host.waitFor(() -> "Bedroom".equals(((Tv) service.getTvList().get(0)).getModelName())));
    }

    @Test
    public void modeOneReportsRegisteredTvsAndUnregistersOneThatNoLongerListsThePhone() throws Exception {
        // other is neither registered nor listed, listed is only named in the callback's list, and
        // tv is registered.
        TvStandIn other = new TvStandIn("Kitchen", "AA:BB:CC:00:22:22", "AA:BB:CC:00:22:23");
        TvStandIn listed = new TvStandIn("Office", "AA:BB:CC:00:33:22", "AA:BB:CC:00:33:23");
        registered();
        Client client = new Client();
        ArrayList<String> list = new ArrayList<String>();
        list.add(listed.bleMac);
        // Mode 1 starts a scan, and only heard TVs that are listed or registered are reported, in
        // the order they were heard.
        service.registerTvCallback(client, 1, list);
        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));

        Host.hear(other.advertisement(1));
        Host.hear(listed.advertisement(1));
        // This advertisement includes PHONE_ID among its IDs, so the TV stays registered and is
        // reported.
        Host.hear(tv.advertisement(1, (byte) 1, PHONE_ID, (byte) 3, (byte) 4, (byte) 5, (byte) 6));
        assertTrue(Host.waitFor(() -> client.heard.size() == 2));
        // Idling lets any further posted report run, so the two-entry list checked below is
        // complete.
        ShadowLooper.idleMainLooper();
        assertEquals("Office", client.heard.get(0).getModelName());
        assertEquals("Living room", client.heard.get(1).getModelName());

        // PHONE_ID works out to 0x62, and none of the IDs 1 to 6 equals it. So the TV is
        // unregistered, it is not reported again, and the toast names it.
        Host.hear(tv.advertisement(1, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6));
        assertTrue(Host.waitFor(() -> service.getTvList().isEmpty()));
        assertEquals(2, client.heard.size());
        assertEquals("Living room is no longer registered.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRegisterDialogRegistersTheTvAndClosesWhenItIsDone() throws Exception {
        Tv shown = new Tv("Living room", BT, BLE, null, null, null, null, null, 0, 1);
        // The dialog takes the TV to register from its "Tv" extra; the same intent starts all
        // three dialogs.
        Intent start = new Intent(Host.context(), TvRegisterDialog.class).putExtra("Tv", shown);
        TvRegisterDialog dialog = Robolectric.buildActivity(TvRegisterDialog.class, start).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Register Living room to control it with this phone?", ((android.widget.TextView) alert
                .findViewById(com.samsung.android.beaconmanager.R.id.mesage)).getText().toString());
        // The positive button registers the TV through the running service and finishes the
        // dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> service.getTvList().size() == 1));
        assertTrue(dialog.isFinishing());

        TvRegisterDialog second = Robolectric.buildActivity(TvRegisterDialog.class, start).setup().get();
        // A second dialog finishes by itself when the completion broadcast for its BLE address
        // arrives.
        LocalBroadcastManager.getInstance(Host.context()).sendBroadcast(
                new Intent("com.samsung.android.beaconmanager.tvmanager.TV_REGISTER_COMPLETE").putExtra("BLE_MAC", BLE));
        ShadowLooper.idleMainLooper();
        assertTrue(second.isFinishing());

        TvRegisterDialog third = Robolectric.buildActivity(TvRegisterDialog.class, start).setup().get();
        // Dismissing the dialog also finishes its activity.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(third.isFinishing());
    }

    @Test
    public void completingEasySetupShowsTheRemoteAndTurnsBluetoothOff() throws Exception {
        // completeEasySetup(true, BT) turns Bluetooth off and starts the remote-control activity
        // of another package.
        com.samsung.android.beaconmanager.BeaconManager.getInstance(Host.context()).getTvControlManager()
                .completeEasySetup(true, BT);
        assertFalse(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent remote = app().getNextStartedActivity();
        assertNotNull(remote);
        assertEquals("com.samsung.android.sconnect.central.ui.remotecontrol.RemoteActivity", remote.getComponent().getClassName());
    }
}
