/*
 * Drives BeaconService under Robolectric from outside. A create broadcast or a direct bind starts
 * it, client callbacks registered through the binder receive scanned TVs, and unbinding,
 * screen-off and airplane-mode changes are checked through the scans Host reports. Each test
 * starts from Host.phoneReady with the static hasBindServices flag cleared. Whatever service
 * controller a test leaves in controller is destroyed afterwards, so a test that destroys its
 * service itself must set controller to null.
 */
package com.samsung.android.beaconmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.samsung.android.library.beaconmanager.IBleProxyService;
import com.samsung.android.library.beaconmanager.IBleProxyService$Stub;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback$Stub;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.Arrays;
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
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;
import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    static final String CREATE = "com.samsung.android.beaconmanager.create";

    /** A client app's TV callback. */
    public static class Client extends IBleProxyTvCallback$Stub {
        /**
         * A copy-on-write list lets the test read the size and entries while callbacks are adding
         * to it, without a ConcurrentModificationException.
         */
        public final List<Tv> heard = new CopyOnWriteArrayList<Tv>();

        @Override
        public void onScanRegisteredTv(Tv tv) {
            heard.add(tv);
        }
    }

    ServiceController<BeaconService> controller;

    @Before
    public void setUp() throws Exception {
        Host.phoneReady();
        // The field is static, so it survives from one test to the next; resetting it makes every
        // test start from the same value, whatever the previous test left behind.
        BeaconService.hasBindServices = false;
    }

    @After
    public void tearDown() {
        // Null when the test never built a service, or already destroyed it and cleared the field,
        // as aBoundClientHearsEveryScannedTvInModeTwo does.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The client's view of the service: a binder that is not local, so calls go through the proxy. */
    public static IBleProxyService remote(final IBinder service) {
        // This anonymous Binder never attaches an interface, so queryLocalInterface finds nothing
        // and asInterface returns the proxy rather than the local stub; every call is then written
        // to a Parcel the way a client in another process would send it.
        return IBleProxyService$Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Code, data, reply and flags pass through unchanged, so the service's stub reads
                // exactly what the proxy wrote and its reply comes back the same way.
                return service.transact(code, data, reply, flags);
            }
        });
    }

    IBleProxyService bind() {
        // create() runs only onCreate. onBind is then called directly instead of through a
        // ServiceConnection, so nothing unbinds unless a test calls onUnbind itself.
        controller = Robolectric.buildService(BeaconService.class).create();
        return remote(controller.get().onBind(new Intent()));
    }

    @Test
    public void createBroadcastStartsTheServiceWhichScansForTvsInSetup() throws Exception {
        Host.allowQuickConnect(true);
        Host.context().sendBroadcast(new Intent(CREATE));
        // The broadcast is delivered on the main looper, which must be idled before the
        // started-service queue can show the receiver's start.
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());

        // Passes the receiver's intent to onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);

        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));
        // The first filter of the setup scan must have manufacturer id 117 and byte 3 equal to 2,
        // the same byte-3 value screenOffSwitchesToTheLcdOffFilters expects after the screen turns
        // off.
        assertEquals(117, Host.activeScans().get(0).scanFilters().get(0).getManufacturerId());
        assertEquals(2, Host.activeScans().get(0).scanFilters().get(0).getManufacturerData()[3]);
    }

    @Test
    public void theStartIsRefusedWhileQuickConnectIsOffOrAirplaneModeIsOn() {
        Host.allowQuickConnect(false);
        Host.context().sendBroadcast(new Intent(CREATE));
        ShadowLooper.idleMainLooper();
        // With quick connect off, the receiver must leave the started-service queue empty even
        // after the looper has run.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Host.allowQuickConnect(true);
        Host.airplaneMode(true);
        // No broadcast is sent after the mode change; the queue must still hold no started
        // service.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aBoundClientHearsEveryScannedTvInModeTwo() throws Exception {
        IBleProxyService service = bind();
        Client client = new Client();
        // Registers in mode 2 with a null device-type list; the test then expects a scan to
        // appear.
        service.registerTvCallback(client, 2, null);
        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));

        TvStandIn tv = new TvStandIn("Living room", "AA:BB:CC:00:11:22", "AA:BB:CC:00:11:23");
        // The test expects hear to report 1 for this one advertisement.
        assertEquals(1, Host.hear(tv.advertisement(1)));

        assertTrue(Host.waitFor(() -> client.heard.size() == 1));
        assertEquals("Living room", client.heard.get(0).getModelName());
        assertEquals("AA:BB:CC:00:11:22", client.heard.get(0).getBtMac());
        // A mode-2 report reaches the callback, but getTvList stays empty.
        assertTrue(service.getTvList().isEmpty());

        // A record that also carries data under id 29952 is still one report.
        byte[] record = tv.advertisement(1).getScanRecord().getBytes();
        byte[] both = Arrays.copyOf(record, record.length + 5);
        // The five bytes form one more advertising structure: length 4 counts the type byte 0xFF
        // (manufacturer data), the two little-endian id bytes and one data byte.
        System.arraycopy(new byte[] {4, (byte) 0xFF, 0x00, 0x75, 0x01}, 0, both, record.length, 5);
        Host.hear(new ScanResult(tv.advertisement(1).getDevice(), ScanRecord.parseFromBytes(both), -50, 0));
        assertTrue(Host.waitFor(() -> client.heard.size() >= 2));
        // assertFalse expects the count to stay at 2, so the record carrying both structures must
        // produce exactly one report.
        assertFalse(Host.waitFor(() -> client.heard.size() > 2));

        service.shutdown();
        // A client's shutdown call must remove the running scan.
        assertTrue(Host.waitFor(() -> Host.activeScans().isEmpty()));

        // A report still queued when the service ends is dropped quietly, and a client calling in
        // afterwards finds no manager: nothing is thrown.
        service.registerTvCallback(client, 2, null);
        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));
        Host.hear(tv.advertisement(1));
        // The scan is restarted and a packet is heard, then the service is destroyed before the
        // main looper runs, so the queued report meets a service that has already ended.
        controller.destroy();
        controller = null;
        ShadowLooper.idleMainLooper();
        // Must return without throwing, even though the service behind the binder is gone.
        service.registerTvCallback(client, 2, null);
    }

    @Test
    public void unbindingQueuesTheStopCheckThatEndsTheService() throws Exception {
        // Uses a fresh service that was never created and a null intent. START_STICKY makes the
        // system recreate the service after its process is killed and call onStartCommand again,
        // possibly with a null intent.
        assertEquals(android.app.Service.START_STICKY, Robolectric.buildService(BeaconService.class).get().onStartCommand(null, 0, 1));
        bind().shutdown();
        // After shutdown, onUnbind must lead to stopSelf; in
        // theStopCheckWaitsWhileAClientCallbackIsRegistered a registered callback keeps the
        // service running.
        controller.get().onUnbind(new Intent());
        assertTrue(Host.waitFor(() -> Shadows.shadowOf(controller.get()).isStoppedBySelf()));
    }

    @Test
    public void theStopCheckIsQueuedAlsoWhenTheDeviceNeverWroteTheRunningSetting() throws Exception {
        // A null value leaves scon_is_running with nothing stored, as on a device that never wrote
        // it.
        Settings.System.putString(Host.context().getContentResolver(), "scon_is_running", null);
        bind().shutdown();
        controller.get().onUnbind(new Intent());
        assertTrue(Host.waitFor(() -> Shadows.shadowOf(controller.get()).isStoppedBySelf()));
    }

    @Test
    public void theStopCheckWaitsWhileAClientCallbackIsRegistered() throws Exception {
        bind().registerTvCallback(new Client(), 2, null);
        controller.get().onUnbind(new Intent());
        // assertFalse expects the service not to stop itself within the wait while the callback
        // stays registered.
        assertFalse(Host.waitFor(() -> Shadows.shadowOf(controller.get()).isStoppedBySelf()));
    }

    @Test
    public void screenOffSwitchesToTheLcdOffFilters() throws Exception {
        Host.allowQuickConnect(true);
        bind().registerTvCallback(new Client(), 2, null);
        // Before screen-off there is exactly one scan, and byte 3 of its first filter is 0.
        assertTrue(Host.waitFor(() -> Host.activeScans().size() == 1
                && Host.activeScans().get(0).scanFilters().get(0).getManufacturerData()[3] == 0));

        Host.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After ACTION_SCREEN_OFF there is still exactly one scan, but byte 3 of its first filter
        // is now 2.
        assertTrue(Host.waitFor(() -> Host.activeScans().size() == 1
                && Host.activeScans().get(0).scanFilters().get(0).getManufacturerData()[3] == 2));
    }

    @Test
    public void airplaneModeStopsTheSetupScan() throws Exception {
        Host.allowQuickConnect(true);
        bind();
        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));
        // With airplane mode on, the adapter hands out no scanner: the one that was scanning is read.
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());

        Host.airplaneMode(true);
        assertTrue(Host.waitFor(() -> scanner.getActiveScans().isEmpty()));
    }
}
