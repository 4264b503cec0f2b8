/*
 * The start example: the beacon manager on Robolectric, the stand-in for the Android framework.
 * This program does only the host's part (device state, the broadcast, the client app, the TV in
 * range); everything else is the program's own, joined as it joins itself.
 * Run: mvn -B -q test -Dtest=Start
 */
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.beaconmanager.BeaconService;
import com.samsung.android.library.beaconmanager.IBleProxyService;
import com.samsung.android.library.beaconmanager.IBleProxyService$Stub;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback$Stub;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;
import standin.TvStandIn;

/**
 * Robolectric supplies the Android classes inside the JVM, so Intent, Looper and the service
 * lifecycle below run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host.phoneReady();
        Host.allowQuickConnect(true);

        // Broadcasting the create action only queues the receiver. Idling the main looper on the
        // next line runs it; without that, no service would have started and start would be null.
        Host.context().sendBroadcast(new Intent("com.samsung.android.beaconmanager.create"));
        ShadowLooper.idleMainLooper();
        // The intent of the service the receiver started is read back from the application's
        // shadow and reused to build that same service.
        Intent start = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("broadcast started: " + start.getComponent().getShortClassName());
        // Calling create and then startCommand(0, 1) runs onCreate and then onStartCommand with
        // flags 0 and start id 1, in the order the system would.
        BeaconService service = Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1).get();

        IBinder binder = service.onBind(new Intent().putExtra("package", "com.example.client"));
        // asInterface turns the raw binder into the service interface, so the calls below go
        // through the service's binder methods.
        IBleProxyService beacons = IBleProxyService$Stub.asInterface(binder);
        beacons.registerTvCallback(new IBleProxyTvCallback$Stub() {
            @Override
            public void onScanRegisteredTv(Tv tv) {
                System.out.println("client heard: " + tv.getModelName() + " BT " + tv.getBtMac() + " status " + tv.getStatus());
            }
        }, 2, null);
        // Waiting until a scan is active keeps get(0) on the next line from failing.
        Host.waitFor(() -> !Host.activeScans().isEmpty());
        System.out.println("scanning with " + Host.activeScans().get(0).scanFilters().size() + " filter(s)");

        TvStandIn tv = new TvStandIn("Living room TV", "AA:BB:CC:00:11:22", "AA:BB:CC:00:11:23");
        // Idling the main looper lets any work posted from hearing the advertisement run before
        // configure is called.
        Host.hear(tv.advertisement(1));
        ShadowLooper.idleMainLooper();

        beacons.configure(tv.bleMac, tv.btMac, null, false);
        Host.waitFor(() -> !beacons.getTvList().isEmpty());
        // getTvList is used through a raw type, so both the list and each element are cast.
        for (Object registered : (List<?>) beacons.getTvList()) {
            Tv t = (Tv) registered;
            System.out.println("registered: " + t.getModelName() + " BT " + t.getBtMac() + " Wi-Fi " + t.getWifiMac());
        }
        System.out.println("the TV received: " + tv.received);
    }
}
