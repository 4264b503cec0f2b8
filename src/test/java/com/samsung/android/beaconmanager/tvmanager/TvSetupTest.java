/*
 * Exercises the out-of-band TV setup paths that the service runs after hearing a TV's BLE
 * advertisement. The type passed to TvStandIn.advertisement picks the case: 2 for a splash TV, 3
 * for a TV in OOBE, 18 for the TV's cancel. An audio code played by the TV is decoded, and when
 * its low bits match this TV the phone advertises back and opens the setup screen or posts a
 * notification. setUp readies the phone, allows quick connect, fixes the locale to en-US so the
 * language bytes are known, creates the service, waits for its scan, and collects every
 * TV_STOP_OOB broadcast. tearDown destroys the service, waits for the decoder to stop, and clears
 * the audio source and the advertised bytes so that no state carries over to the next test.
 */
package com.samsung.android.beaconmanager.tvmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.BeaconService;
import com.samsung.audiosync.AudioSyncDecoder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;
import standin.ShadowOnAirBluetoothLeAdvertiser;
import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvSetupTest {
    static final String BT = "AA:BB:CC:00:11:22";
    ServiceController<BeaconService> controller;
    TvStandIn tv;
    /**
     * Each TV_STOP_OOB broadcast, carrying the TV's address as BT_MAC.
     */
    final List<Intent> stops = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        Host.phoneReady();
        Host.allowQuickConnect(true);
        Locale.setDefault(Locale.US);
        tv = new TvStandIn("Living room", BT, "AA:BB:CC:00:11:23");
        controller = Robolectric.buildService(BeaconService.class).create();
        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));
        LocalBroadcastManager.getInstance(Host.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.add(intent);
            }
        }, new IntentFilter("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB"));
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        Host.waitFor(() -> !AudioSyncDecoder.getInstance().isRunning());
        ShadowAudioRecord.clearSource();
        // The advertiser shadow keeps its bytes in a static field, which would leak into the next
        // test.
        ShadowOnAirBluetoothLeAdvertiser.onAir = null;
    }

    /**
     * The bytes now on air, or null when nothing is being advertised.
     */
    byte[] advertised() {
        return ShadowOnAirBluetoothLeAdvertiser.onAir;
    }

    ShadowApplication app() {
        return Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSplashTvThatSoundsItsCodeGetsThePhonesLanguageAdvertisedForTenSeconds() throws Exception {
        // 0x4D2 is 1234, so the code packs 1234 above the low 16 bits 0x1122, which match the last
        // two bytes of BT. The splash advertisement then makes the phone listen for the code.
        TvStandIn.playAudioCode(0x4D2L << 16 | 0x1122);
        Host.hear(tv.advertisement(2));

        assertTrue(Host.waitFor(() -> advertised() != null));
        byte[] data = advertised();
        // Fourteen bytes: a four-byte header, "en" and "US" from the default locale, three bytes
        // not checked here, and the tail at 11 to 13.
        assertEquals(14, data.length);
        assertArrayEquals(new byte[] {0x42, 0x04, 0x02, 0x01, 'e', 'n', 'U', 'S'}, Arrays.copyOf(data, 8));
        assertArrayEquals(new byte[] {0x00, 0x22, 0x44}, Arrays.copyOfRange(data, 11, 14));
        // Nothing is on air afterwards: the advertisement stops by itself.
        assertTrue(Host.waitFor(() -> advertised() == null));
    }

    @Test
    public void aThreeLetterLanguageSharesTheFourCodeBytesAndTheAddressStillFollows() throws Exception {
        // A three-letter language leaves room for only one country letter in the four code bytes,
        // so "fil" is followed by "P", and the tail stays at 11 to 13.
        Locale.setDefault(new Locale("fil", "PH"));
        TvStandIn.playAudioCode(0x4D2L << 16 | 0x1122);
        Host.hear(tv.advertisement(2));

        assertTrue(Host.waitFor(() -> advertised() != null));
        assertArrayEquals(new byte[] {0x42, 0x04, 0x02, 0x01, 'f', 'i', 'l', 'P'}, Arrays.copyOf(advertised(), 8));
        assertArrayEquals(new byte[] {0x00, 0x22, 0x44}, Arrays.copyOfRange(advertised(), 11, 14));
    }

    @Test
    public void aCodeForAnotherTvIsIgnoredAndASplashDuringOobToo() throws Exception {
        // The low bits 0x3344 do not match BT, so nothing is advertised, and the decoder still
        // stops afterwards.
        TvStandIn.playAudioCode(0x4D2L << 16 | 0x3344);
        Host.hear(tv.advertisement(2));
        assertFalse(Host.waitFor(() -> advertised() != null));
        assertTrue(Host.waitFor(() -> !AudioSyncDecoder.getInstance().isRunning()));

        // With the screen non-interactive, a type-3 packet takes the OOBE path. Byte 3 of that
        // reply is 0x02, where the splash reply has 0x01.
        Shadows.shadowOf((PowerManager) Host.context().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        TvStandIn.playAudioCode(0x4D2L << 16 | 0x1122);
        Host.hear(tv.advertisement(3));
        assertTrue(Host.waitFor(() -> advertised() != null));
        assertEquals(0x02, advertised()[3]);
        // A splash from another TV during this setup leaves the reply unchanged.
        Host.hear(new TvStandIn("Kitchen", "AA:BB:CC:00:22:22", "AA:BB:CC:00:22:23").advertisement(2));
        ShadowLooper.idleMainLooper();
        assertEquals(0x02, advertised()[3]);
        assertTrue(Host.waitFor(() -> !AudioSyncDecoder.getInstance().isRunning()));
    }

    @Test
    public void anOobeTvThatSoundsItsPinOpensTheSetupScreenAndIsAdvertisedTo() throws Exception {
        Shadows.shadowOf((PowerManager) Host.context().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // 1234L << 16 is the same high part as 0x4D2L << 16, with 0x1122 matching this TV.
        TvStandIn.playAudioCode(1234L << 16 | 0x1122);
        Host.hear(tv.advertisement(3));

        assertTrue(Host.waitFor(() -> app().peekNextStartedActivity() != null));
        Intent setup = app().getNextStartedActivity();
        // The setup screen receives the TV's address, "1234" from the code as PIN, device type 1,
        // and Wi-Fi setup not skipped.
        assertEquals("com.samsung.android.beaconmanager.easyconnect.ui.EzConActivity", setup.getComponent().getClassName());
        assertEquals(BT, setup.getStringExtra("BT_MAC"));
        assertEquals("1234", setup.getStringExtra("PIN"));
        assertEquals(1, setup.getIntExtra("DEVICE_TYPE", 0));
        assertFalse(setup.getBooleanExtra("SKIP_WIFI_SETUP", true));
        assertTrue(Host.waitFor(() -> advertised() != null));
        assertArrayEquals(new byte[] {0x42, 0x04, 0x02, 0x02}, Arrays.copyOf(advertised(), 4));
        // The tail sits at 7 to 9, four bytes earlier than in the splash reply.
        assertArrayEquals(new byte[] {0x00, 0x22, 0x44}, Arrays.copyOfRange(advertised(), 7, 10));
    }

    /** The TV's OOBE packet heard on the home screen, its PIN heard with another app in front. */
    android.app.Notification notified(NotificationManager notifications, TvStandIn heard, int lastMacBytes) throws Exception {
        Host.homeScreenShowing(true);
        // The TV repeats its packet, as a TV in OOBE does, until the phone listens for its PIN: the
        // decoder that the last setup used may still be closing.
        assertTrue(Host.waitFor(() -> {
            // The advertisement is heard again on every poll until the decoder runs, so a decoder
            // still closing from an earlier setup does not make the packet get lost.
            Host.hear(heard.advertisement(3));
            return AudioSyncDecoder.getInstance().isRunning();
        }));
        Host.homeScreenShowing(false);
        // lastMacBytes must match the last two bytes of the heard TV's address: 0x1122 for tv and
        // 0x2222 for the Kitchen TV.
        TvStandIn.playAudioCode(1234L << 16 | lastMacBytes);
        // Notification 111 is the one posted for the PIN, and no activity is started directly.
        assertTrue(Host.waitFor(() -> Shadows.shadowOf(notifications).getNotification(111) != null));
        assertNull(app().getNextStartedActivity());
        return Shadows.shadowOf(notifications).getNotification(111);
    }

    @Test
    public void withAnotherAppInFrontThePinPostsANotificationWhoseOkOpensTheSetupAndCancelOnlyClears() throws Exception {
        NotificationManager notifications = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = notified(notifications, tv, 0x1122);
        // The PIN goes to this app's own receiver only.
        assertEquals(Host.context().getPackageName(), Shadows.shadowOf(shown.contentIntent).getSavedIntent().getPackage());
        // Sending the content intent clears notification 111 and opens the setup screen with this
        // TV's details.
        shown.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(notifications).getNotification(111));
        Intent setup = app().getNextStartedActivity();
        assertEquals("com.samsung.android.beaconmanager.easyconnect.ui.EzConActivity", setup.getComponent().getClassName());
        assertEquals(BT, setup.getStringExtra("BT_MAC"));
        assertEquals("1234", setup.getStringExtra("PIN"));
        assertEquals(1, setup.getIntExtra("DEVICE_TYPE", 0));

        // The screen goes off and on again, which ends this TV's setup; another TV is then set up.
        Host.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The service's scan must be running again before the next TV can be heard.
        assertTrue(Host.waitFor(() -> !Host.activeScans().isEmpty()));
        TvStandIn kitchen = new TvStandIn("Kitchen", "AA:BB:CC:00:22:22", "AA:BB:CC:00:22:23");
        // actions[1] is the cancel action: it clears the notification and starts nothing.
        notified(notifications, kitchen, 0x2222).actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(notifications).getNotification(111));
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void oobStopsOnTheTvsCancelAndWhenItGoesQuiet() throws Exception {
        // Once the OOB-unavailable event is registered for BT, a type-18 advertisement from that
        // TV sends a single stop carrying its address.
        BeaconManager.getInstance(Host.context()).getTvControlManager().registerOobUnavailableEvent(BT);
        Host.hear(tv.advertisement(18));
        assertTrue(Host.waitFor(() -> stops.size() == 1));
        assertEquals(BT, stops.get(0).getStringExtra("BT_MAC"));

        Shadows.shadowOf((PowerManager) Host.context().getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        Host.hear(tv.advertisement(3));
        // After a single type-3 packet the TV falls silent. At nine seconds no second stop has
        // been sent, but one arrives later.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, stops.size());
        assertTrue(Host.waitFor(() -> stops.size() == 2));
    }

    @Test
    public void powerOnWakesTheTvOverSdpAndTurnsBluetoothBackOff() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT);
        Shadows.shadowOf(device).setFetchUuidsWithSdpResult(true);
        // The address is given in lowercase, so the receiver has to match it regardless of case.
        Intent powerOn = new Intent("com.samsung.android.becaonmanager.tvmanager.TV_POWER_ON").putExtra("bd_address", BT.toLowerCase());
        Host.context().sendBroadcast(powerOn);
        ShadowLooper.idleMainLooper();
        // With Bluetooth already on, power-on starts one SDP fetch straight away, and the UUID
        // reply leaves Bluetooth on, as it was before.
        assertEquals(1, Shadows.shadowOf(device).getFetchUuidsWithSdpCount());
        Host.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        controller.destroy();
        controller = Robolectric.buildService(BeaconService.class).create();
        // With Bluetooth off, power-on first enables it, and the fetch waits for STATE_ON, which
        // makes it the second fetch overall.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.context().sendBroadcast(powerOn);
        ShadowLooper.idleMainLooper();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Host.context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(2, Shadows.shadowOf(device).getFetchUuidsWithSdpCount());
        // Ten seconds later Bluetooth is off again, because it was off before the request.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
