/*
 * Covers smaller parts of the app: the request, grant, denial and settings flows of
 * PermissionActivity, the animation and drawing of CircularDotsView, and a round trip through the
 * ISAService binder interface. The permission tests start the activity through permissions(),
 * which passes a category and the action of the broadcast to send when done. They then read what
 * was requested, broadcast or started through Robolectric shadows. The binder test pairs a
 * recording Service with a client proxy whose Binder forwards each transaction to it, so every
 * argument and result is written into Parcels and read back out.
 */
package com.samsung.android.beaconmanager.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.samsung.android.beaconmanager.permission.PermissionActivity;
import com.samsung.android.beaconmanager.setup.ui.CircularDotsView;
import com.solvalor.sa.aidl.ISACallback;
import com.solvalor.sa.aidl.ISACallback$Stub;
import com.solvalor.sa.aidl.ISAService;
import com.solvalor.sa.aidl.ISAService$Stub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    /**
     * Shadow of the test application, which keeps the granted permissions, the broadcasts sent and
     * the activities started, in order.
     */
    ShadowApplication app() {
        return Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume, so the permission check and any
     * request or dialog have happened by the time the controller is returned.
     */
    ActivityController<PermissionActivity> permissions(int category) {
        Intent start = new Intent(Host.context(), PermissionActivity.class)
                .putExtra("permission_category", category).putExtra("result_action", "com.example.PERMISSIONS_DONE");
        return Robolectric.buildActivity(PermissionActivity.class, start).setup();
    }

    @Test
    public void setupRequestsWhatIsDeniedAndRepliesOnceGranted() {
        // Only Bluetooth scan is granted beforehand, so the request for category 2 lists just the
        // other three permissions.
        app().grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        PermissionActivity screen = permissions(2).get();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        // In both permission tests the request code equals the category.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // All three are granted (0 is PERMISSION_GRANTED), so the activity broadcasts the result
        // action from its intent and finishes.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0, 0, 0});
        assertEquals("com.example.PERMISSIONS_DONE", app().getBroadcastIntents().get(0).getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void idleGrantedTurnsContinuityOnAndAnnouncesNearbyScanning() throws Exception {
        PermissionActivity screen = permissions(1).get();
        // Before any reply, continuity reads 0.
        assertEquals(0, Settings.System.getInt(Host.context().getContentResolver(), "continuity"));
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        // A full grant for category 1 sets continuity to 1, and the first broadcast is the
        // nearby-scanning one rather than the result action.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0, 0, 0});
        assertEquals(1, Settings.System.getInt(Host.context().getContentResolver(), "continuity"));
        assertEquals("com.samsung.android.nearbyscanning", app().getBroadcastIntents().get(0).getAction());

        PermissionActivity denied = permissions(1).get();
        // With one denial among three results the reply is the plain result action, checked at
        // index 1 because the earlier broadcast is still in the list.
        denied.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0, PackageManager.PERMISSION_DENIED, 0});
        assertEquals("com.example.PERMISSIONS_DONE", app().getBroadcastIntents().get(1).getAction());

        // An interrupted request comes back with no results: nothing was granted.
        Settings.System.putInt(Host.context().getContentResolver(), "continuity", 0);
        permissions(1).get().onRequestPermissionsResult(1, new String[0], new int[0]);
        // continuity was reset to 0 just before, so reading 0 shows that the empty reply did not
        // turn it back on.
        assertEquals(0, Settings.System.getInt(Host.context().getContentResolver(), "continuity"));
        assertEquals("com.example.PERMISSIONS_DONE", app().getBroadcastIntents().get(2).getAction());
    }

    @Test
    public void aDenialWithoutRationaleAfterTheFirstRequestOffersTheSettingsPage() {
        // The first start hands the request to the system permission activity.
        permissions(1);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", app().getNextStartedActivity().getAction());
        // A second start for the same category, with the permission still denied and no rationale
        // to show, starts no request and shows a dialog instead.
        PermissionActivity second = permissions(1).get();
        assertNull(app().getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The button click is handled through a posted message, so the main looper is idled before
        // the started intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(second).getNextStartedActivity();
        // The positive button opens the details page of this app in Settings and finishes the
        // activity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.samsung.android.beaconmanager", settings.getDataString());
        assertTrue(second.isFinishing());

        // The negative button only finishes the activity and starts nothing.
        PermissionActivity third = permissions(1).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(third.isFinishing());
        assertNull(Shadows.shadowOf(third).getNextStartedActivity());
    }

    @Test
    public void theDotsViewMovesItsHighlightWhileAttachedAndDrawsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircularDotsView dots = new CircularDotsView(activity, null);
        activity.setContentView(dots);
        // After 200 ms of main-looper time the highlight is at 1, and after 400 ms more it is at
        // 3. This fits one step every 200 ms, starting from 0.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, dots.highlightIndex);
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, dots.highlightIndex);

        final List<Integer> colors = new ArrayList<Integer>();
        // A Canvas that only records the paint colour of each circle, so the draw order can be
        // checked without pixels.
        dots.onDraw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        // Four dots are drawn. The highlighted one at index 3 is opaque green (0xFF00FF00), and
        // the others, sampled at index 0, are opaque blue.
        assertEquals(4, colors.size());
        assertEquals(0xFF00FF00, (int) colors.get(3));
        assertEquals(0xFF0000FF, (int) colors.get(0));

        // Replacing the content view detaches the dots. Another second of looper time leaves the
        // index at 3, so the cycle stops on detach.
        activity.setContentView(new android.view.View(activity));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, dots.highlightIndex);
    }

    /** The service's side: each call records what arrived and answers from it. */
    static class Service extends ISAService$Stub {
        /**
         * Every call in order of arrival: one string for each boolean call, or the callback object
         * itself for requestToken.
         */
        final List<Object> calls = new ArrayList<Object>();

        /**
         * Records the method name, type, caller and option "k" (null when there is no Bundle). It
         * answers true only for odd types: 1 gives true, while 2 and 6 give false.
         */
        boolean answer(String name, int type, String who, Bundle options) {
            calls.add(name + " " + type + " " + who + " " + (options == null ? null : options.getString("k")));
            return type % 2 == 1;
        }

        public boolean isEnabled(int t, String w, Bundle b) { return answer("isEnabled", t, w, b); }
        public boolean startScan(int t, String w, Bundle b) { return answer("startScan", t, w, b); }
        public boolean stopScan(int t, String w, Bundle b) { return answer("stopScan", t, w, b); }
        public boolean startMonitoring(int t, String w, Bundle b) { return answer("startMonitoring", t, w, b); }
        public boolean stopMonitoring(int t, String w, Bundle b) { return answer("stopMonitoring", t, w, b); }
        public boolean setOption(int t, String w, Bundle b) { return answer("setOption", t, w, b); }

        public boolean isRegistered(String who) {
            calls.add("isRegistered " + who);
            return "com.example".equals(who);
        }

        /**
         * Returns the three strings joined, so "a", "b" and "c" give "abc". It keeps the callback
         * so the test can check that the same object arrived.
         */
        public String requestToken(String a, String b, String c, ISACallback callback) {
            calls.add(callback);
            return a + b + c;
        }
    }

    @Test
    public void everySaServiceCallCrossesTheBinderWithItsArgumentsAndResult() throws Exception {
        final Service service = new Service();
        // onTransact hands the raw code and Parcels to the service's transact, so each client call
        // is written into a Parcel, unmarshalled by the stub, and answered through the reply
        // Parcel.
        ISAService client = ISAService$Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
        Bundle options = new Bundle();
        options.putString("k", "v");
        ISACallback callback = new ISACallback$Stub() {
        };

        assertEquals("abc", client.requestToken("a", "b", "c", callback));
        // The callback's Binder stays in the same process, so it is read back as the very same
        // object.
        assertSame(callback, service.calls.get(0));
        assertTrue(client.isRegistered("com.example"));
        assertTrue(client.isEnabled(1, "p", options));
        assertFalse(client.startScan(2, "p", options));
        // A null Bundle crosses as null and is recorded as "null".
        assertTrue(client.stopScan(3, "p", null));
        assertTrue(client.startMonitoring(5, "p", options));
        assertFalse(client.stopMonitoring(6, "p", options));
        assertTrue(client.setOption(7, "p", options));
        // subList(1, 8) skips the callback at index 0 and covers the seven boolean-returning calls
        // in the order they were made.
        assertEquals("[isRegistered com.example, isEnabled 1 p v, startScan 2 p v, stopScan 3 p null, "
                + "startMonitoring 5 p v, stopMonitoring 6 p v, setOption 7 p v]", service.calls.subList(1, 8).toString());
        // asInterface on a local stub returns the stub itself, with no proxy.
        assertSame(service, ISAService$Stub.asInterface(service));
    }
}
