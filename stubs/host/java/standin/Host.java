/*
 * The host's part of a run on Robolectric, the stand-in for the Android framework: device state
 * that a phone would have (Bluetooth on, the vendor settings the code reads) and a wait that lets
 * the main looper and the program's own threads run.
 */
package standin;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.hardware.IConsumerIrService;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

public final class Host {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's own Bluetooth address. */
    public static final String PHONE_BT_MAC = "F0:25:B7:11:22:33";

    public static void bluetoothOn() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(PHONE_BT_MAC);
    }

    public static void allowQuickConnect(boolean allowed) {
        Settings.System.putInt(context().getContentResolver(), "quick_connect_allow_connect", allowed ? 1 : 0);
    }

    /** The launcher, when showing, is the top process; otherwise an ordinary app is. */
    public static void homeScreenShowing(boolean showing) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = Shadows.shadowOf(context().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.sec.android.app.launcher", "com.sec.android.app.launcher.Home"));
        Shadows.shadowOf(context().getPackageManager()).addResolveInfoForIntent(home, launcher);
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo();
        top.processName = showing ? "com.sec.android.app.launcher" : "com.example.browser";
        Shadows.shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(top));
    }

    /** Installs (or, with installed false, removes) a package, with the broadcast the system sends. */
    public static void install(String packageName, boolean installed) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionCode = 1;
            Shadows.shadowOf(context().getPackageManager()).installPackage(info);
        } else {
            Shadows.shadowOf(context().getPackageManager()).deletePackage(packageName);
        }
        context().sendBroadcast(new Intent(installed ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + packageName)));
    }

    /** The phone's IR blaster, as the vendor phones have one; hasEmitter says whether it is fitted. */
    public static void irBlaster(final boolean hasEmitter) {
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class,
                new IConsumerIrService.Stub() {
                    @Override
                    public boolean hasIrEmitter() {
                        return hasEmitter;
                    }

                    @Override
                    public void transmit(String packageName, int carrierFrequency, int[] pattern) {
                    }

                    @Override
                    public int[] getCarrierFrequencies() {
                        return new int[0];
                    }
                });
    }

    /**
     * The phone as these runs start it: Bluetooth on with its address, an IR blaster, CSC country
     * China, no quick-connect session running and airplane mode off.
     */
    public static void phoneReady() throws Exception {
        bluetoothOn();
        irBlaster(true);
        country("CHINA");
        sconRunning(0);
        airplaneMode(false);
    }

    /** Switches airplane mode, with the broadcast the system sends. */
    public static void airplaneMode(boolean on) {
        Settings.Global.putInt(context().getContentResolver(), "airplane_mode_on", on ? 1 : 0);
        context().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        ShadowLooper.idleMainLooper();
    }

    /** The vendor setting that the stop check reads while a quick-connect session may be running. */
    public static void sconRunning(int value) {
        Settings.System.putInt(context().getContentResolver(), "scon_is_running", value);
    }

    /** The phone's CSC country code (ro.csc.country_code). */
    public static void country(String code) throws Exception {
        ShadowSystemProperties.override("ro.csc.country_code", code);
        resetFeatureCaches();
    }

    public static List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return scanner == null ? new ArrayList<ShadowBluetoothLeScanner.ScanParams>() : Shadows.shadowOf(scanner).getActiveScans();
    }

    /** The controller hands an advertisement to each running scan whose filters let it through. */
    public static int hear(ScanResult result) {
        int delivered = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : activeScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            boolean match = filters == null || filters.isEmpty();
            for (int i = 0; !match && i < filters.size(); i++) {
                match = filters.get(i).matches(result);
            }
            if (match) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                delivered++;
            }
        }
        return delivered;
    }

    /** Forgets what util.FeatureUtil cached from an earlier run in this process. */
    public static void resetFeatureCaches() throws Exception {
        for (Field field : Class.forName("com.samsung.android.beaconmanager.util.FeatureUtil").getDeclaredFields()) {
            if (field.getType() == int.class && field.getName().endsWith("Cache") || field.getName().equals("bleScanFilterSupport")) {
                field.setAccessible(true);
                field.setInt(null, -1);
            }
        }
    }

    /**
     * Waits for the program to start the named activity and returns its intent, or null; activities
     * started meanwhile under other names are passed over.
     */
    public static Intent started(final String className) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            ShadowApplication app = Shadows.shadowOf((Application) context());
            for (Intent i = app.getNextStartedActivity(); i != null && found[0] == null; i = app.getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper and waits for the program's threads until done holds, at most 10 s. */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return false;
    }
}
