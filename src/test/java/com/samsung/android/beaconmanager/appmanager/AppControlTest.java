/*
 * Checks the wearable path of BeaconService. With quick connect on and the home screen showing,
 * the service scans with a wearable filter and turns a close packet from an unpaired, known
 * wearable into a GearFoundDialog, once per device until the screen turns on again. The filter
 * goes away and comes back as the stub package is installed and removed while the service runs.
 * The dialog's OK button starts the manager app's setup with the device. Every test begins with a
 * scan already running, and tearDown destroys the service.
 */
package com.samsung.android.beaconmanager.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.samsung.android.beaconmanager.BeaconService;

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

import standin.Host;
import standin.WearableStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppControlTest {
    static final String STUB = "com.samsung.android.app.watchmanagerstub";
    static final String MANAGER = "com.samsung.android.app.watchmanager";
    ServiceController<BeaconService> controller;
    final WearableStandIn watch = new WearableStandIn("Galaxy Watch", "11:22:33:44:55:66", MANAGER);

    @Before
    public void setUp() throws Exception {
        Host.phoneReady();
        Host.allowQuickConnect(true);
        Host.homeScreenShowing(true);
        Host.install(STUB, true);
        // Static, so it outlives a single test; clearing it gives every test an empty start.
        AppInstallChecker.shownDevices.clear();
        controller = Robolectric.buildService(BeaconService.class).create();
        // A test begins only once the service has a scan running.
        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    ShadowApplication app() {
        return Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    static boolean watchingForWearables() {
        // Scans without filters are skipped. A match needs a filter with manufacturer id 29952,
        // the id the first test expects on the service's first filter.
        return Host.activeScans().stream().anyMatch(scan -> scan.scanFilters() != null
                && scan.scanFilters().stream().anyMatch(filter -> filter.getManufacturerId() == 29952));
    }

    Intent dialogAfterHearing(android.bluetooth.le.ScanResult result) {
        Host.hear(result);
        // Idling lets the service react to the packet before the started-activity queue is read;
        // null means no dialog was started.
        ShadowLooper.idleMainLooper();
        return app().getNextStartedActivity();
    }

    @Test
    public void aNearWearableOpensGearFoundOncePerDeviceUntilTheScreenTurnsOn() throws Exception {
        assertEquals(29952, Host.activeScans().get(0).scanFilters().get(0).getManufacturerId());
        Intent found = dialogAfterHearing(watch.advertisement(1, -60));
        assertEquals(GearFoundDialog.class.getName(), found.getComponent().getClassName());
        assertEquals("Galaxy Watch", found.getStringExtra("NAME"));
        assertEquals(watch.mac, found.getStringExtra("MAC"));
        assertEquals(MANAGER, found.getStringExtra("MANAGER"));
        byte[] data = found.getByteArrayExtra("DATA");
        // DATA must begin with a manufacturer-data header: a length byte equal to payload length
        // plus 3 (the type byte and two id bytes), then 0xFF, then id bytes 0x00 0x75. A 5-byte
        // payload would give a length of 8.
        assertArrayEquals(new byte[] {(byte) (watch.data(1).length + 3), (byte) 0xFF, 0x00, 0x75}, java.util.Arrays.copyOf(data, 4));

        // The same device heard again must start nothing; ACTION_SCREEN_ON then makes the next
        // packet open the dialog again.
        assertNull(dialogAfterHearing(watch.advertisement(1, -60)));
        Host.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(watch.mac, dialogAfterHearing(watch.advertisement(1, -60)).getStringExtra("MAC"));
    }

    @Test
    public void aFarPacketAPairedTypeAnUnknownTypeOrAnotherAppInFrontOpenNothing() throws Exception {
        // RSSI -70 opens nothing, while -60 opened the dialog above, so the accepted strength lies
        // above -70, up to -60.
        assertNull(dialogAfterHearing(watch.advertisement(1, -70)));
        // Once Wearable0001 is 1, the type-1 packet that opened the dialog before opens nothing.
        Settings.System.putInt(Host.context().getContentResolver(), "Wearable0001", 1);
        assertNull(dialogAfterHearing(watch.advertisement(1, -60)));
        // Type 3 must open nothing even at -60 with the home screen showing.
        assertNull(dialogAfterHearing(watch.advertisement(3, -60)));
        Host.homeScreenShowing(false);
        // Type 2 comes with another app in front, so the foreground check is what must block it.
        assertNull(dialogAfterHearing(watch.advertisement(2, -60)));
    }

    @Test
    public void installingTheStubStopsWatchingAndRemovingItWatchesAgain() throws Exception {
        // Installing the stub while the service runs is expected to stop wearable handling: no
        // dialog, and then no wearable filter.
        Host.install(STUB, true);
        ShadowLooper.idleMainLooper();
        assertNull(dialogAfterHearing(watch.advertisement(1, -60)));
        // With nothing left to watch for, the wearable filter is gone from the scan; it comes back.
        assertTrue(Host.waitFor(() -> !watchingForWearables()));

        Host.install(STUB, false);
        // Removing the stub must bring the filter back, and after that a close packet opens the
        // dialog again.
        assertTrue(Host.waitFor(() -> watchingForWearables()));
        assertEquals(watch.mac, dialogAfterHearing(watch.advertisement(1, -60)).getStringExtra("MAC"));
    }

    @Test
    public void gearFoundOkStartsTheManagersSetupWithTheDevice() throws Exception {
        Intent found = dialogAfterHearing(watch.advertisement(1, -60));
        // setup() drives the activity to resumed, which shows the AlertDialog read back through
        // ShadowDialog.
        GearFoundDialog dialog = Robolectric.buildActivity(GearFoundDialog.class, found).setup().get();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Galaxy Watch is nearby. Set it up with this phone?",
                ((android.widget.TextView) shown.findViewById(com.samsung.android.beaconmanager.R.id.gear_found_message)).getText().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent setup = Shadows.shadowOf(dialog).getNextStartedActivity();
        assertEquals(MANAGER, setup.getComponent().getPackageName());
        // The class part of the started component is AppCatalog.wearableApp.action, and its
        // package is the manager package named in the found intent.
        assertEquals(AppCatalog.wearableApp.action, setup.getComponent().getClassName());
        assertEquals(watch.mac, setup.getStringExtra("MAC"));
        // The DATA bytes pass from the found intent to the setup intent unchanged.
        assertArrayEquals(found.getByteArrayExtra("DATA"), setup.getByteArrayExtra("DATA"));
        assertTrue(dialog.isFinishing());

        // A second dialog, built from the same intent, checks the negative button.
        GearFoundDialog cancelled = Robolectric.buildActivity(GearFoundDialog.class, found).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.isFinishing());
        // Cancel finishes the screen and starts no activity.
        assertNull(Shadows.shadowOf(cancelled).getNextStartedActivity());
    }
}
