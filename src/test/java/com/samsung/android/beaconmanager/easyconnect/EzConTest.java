/*
 * Exercises the easy-connect flow. EzConActivity opens a prompt filled from the phone's connected
 * Wi-Fi network and signed-in account; OK links to the TV with the PIN, sends the data as JSON,
 * toasts and finishes. Reject, back, a stop broadcast from the TV and a refused Bluetooth consent
 * each close the screen without sending anything. A speaker setup ends in
 * SpeakerAppDownloadDialog, which offers to install or launch the app. BeaconService is created
 * before each test, and tearDown clears the static MarketVersionThread.available flag before
 * destroying it.
 */
package com.samsung.android.beaconmanager.easyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.beaconmanager.BeaconService;
import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.easyconnect.connection.ConnectionManagerCore;
import com.samsung.android.beaconmanager.easyconnect.ui.EzConActivity;
import com.samsung.android.beaconmanager.easyconnect.ui.SpeakerAppDownloadDialog;
import com.samsung.android.beaconmanager.easyconnect.util.MarketVersionThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class EzConTest {
    static final String BT = "AA:BB:CC:00:11:22";
    ServiceController<BeaconService> service;
    TvStandIn tv;

    @Before
    public void setUp() throws Exception {
        Host.phoneReady();
        service = Robolectric.buildService(BeaconService.class).create();
        tv = new TvStandIn("Living room", BT, "AA:BB:CC:00:11:23");
    }

    @After
    public void tearDown() {
        // The flag is static and the speaker test sets it to true; resetting it keeps later tests
        // on the default.
        MarketVersionThread.available = false;
        service.destroy();
    }

    static void wifiConnected() {
        // Adds a pre-shared-key network with the RSN protocol and CCMP cipher, then points the
        // connection info at its id, so that network is the one reported as connected.
        WifiManager wifi = (WifiManager) Host.context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        // SSID and key keep their surrounding quotes, the form WifiConfiguration uses for text
        // values, and the prompt shows the SSID with those quotes.
        config.SSID = "\"Home\"";
        config.preSharedKey = "\"secret123\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        int id = wifi.addNetwork(config);
        Shadows.shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(id).build());
    }

    void signedIn() {
        AccountManager accounts = AccountManager.get(Host.context());
        // The account type com.osp.app.signin, together with the user_id data and the authcode
        // token set below, supplies the user_id, login_id and access_code that the TV is checked
        // to receive.
        Account account = new Account("user@example.com", "com.osp.app.signin");
        accounts.addAccountExplicitly(account, null, null);
        accounts.setUserData(account, "user_id", "u-42");
        accounts.setAuthToken(account, "authcode", "auth-777");
    }

    EzConActivity open(int deviceType, String pin) {
        // BT_MAC picks the TV and PIN is checked by the link; DEVICE_TYPE is 1 for the TV tests
        // and 3 for the speaker test.
        Intent start = new Intent(Host.context(), EzConActivity.class)
                .putExtra("BT_MAC", BT).putExtra("PIN", pin).putExtra("DEVICE_TYPE", deviceType);
        // setup() drives the activity to resumed, which is when the prompt appears.
        return Robolectric.buildActivity(EzConActivity.class, start).setup().get();
    }

    AlertDialog prompt() {
        // Returns the latest dialog from any activity, so it must be read right after the screen
        // that showed it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void thePromptOffersTheConnectedNetworkAndTheAccount() {
        wifiConnected();
        signedIn();
        open(1, "1234");
        AlertDialog prompt = prompt();
        assertEquals("Set up Living room with the information on this phone.",
                ((TextView) prompt.findViewById(R.id.mesage)).getText().toString());
        // With a network connected, the Wi-Fi row starts ticked and its summary shows the quoted
        // SSID.
        assertTrue(((CheckBox) prompt.findViewById(R.id.chk_wifi)).isChecked());
        assertEquals("\"Home\"", ((TextView) prompt.findViewById(R.id.chk_wifi_summary)).getText().toString());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.chk_sa_layout).getVisibility());
        assertEquals("user@example.com", ((TextView) prompt.findViewById(R.id.chk_sa_summary)).getText().toString());
        // OK is enabled because there is something to share.
        assertTrue(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void withNothingToShareOkStaysOffAndTheWifiRowOpensThePicker() {
        EzConActivity screen = open(1, "1234");
        AlertDialog prompt = prompt();
        assertEquals(View.GONE, prompt.findViewById(R.id.chk_sa_layout).getVisibility());
        // With no network and no account the account row is hidden and OK starts disabled.
        assertFalse(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        prompt.findViewById(R.id.chk_wifi_layout).performClick();
        // Tapping the Wi-Fi row opens the system network picker, and after that OK becomes
        // enabled.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", Shadows.shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void okSendsTheWifiAndAccountToTheTvOverTheKeyedLink() throws Exception {
        wifiConnected();
        signedIn();
        // tv.pin is the PIN the TV accepts; aWrongPinRetriesAndThenFails uses 9999 instead.
        EzConActivity screen = open(1, tv.pin);
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.waitFor(() -> screen.isFinishing()));
        // Exactly two messages reach the TV: tvinfo first, then mobileinfo with the data.
        assertEquals(2, tv.messages.size());
        assertEquals("tvinfo", tv.messages.get(0).getString("cmd"));
        JSONObject info = tv.messages.get(1);
        assertEquals("mobileinfo", info.getString("cmd"));
        // data_types is 3 when both the wificon and the saccount blocks are sent.
        assertEquals(3, info.getInt("data_types"));
        JSONObject wifi = info.getJSONObject("wificon");
        assertEquals("\"Home\"", wifi.getString("scan_ssid"));
        // key_mgmt 6 goes with the pre-shared-key network built in wifiConnected; scan_ssid and
        // passphrase keep their quotes.
        assertEquals(6, wifi.getInt("key_mgmt"));
        assertEquals("\"secret123\"", wifi.getString("passphrase"));
        JSONObject account = info.getJSONObject("saccount");
        assertEquals("u-42", account.getString("user_id"));
        assertEquals("user@example.com", account.getString("login_id"));
        assertEquals("auth-777", account.getString("access_code"));
        assertEquals("Setup complete.", ShadowToast.getTextOfLatestToast());
        // On success the remote-control screen is started as well.
        assertNotNull(Host.started("com.samsung.android.sconnect.central.ui.remotecontrol.RemoteActivity"));

        // The account row ticked off and on again asks for the account before the TV has told its DUID.
        EzConActivity again = open(1, tv.pin);
        prompt().findViewById(R.id.chk_sa_layout).performClick();
        // The first tap clears the account row and the second sets it again, which requests the
        // account before the TV has sent its DUID.
        prompt().findViewById(R.id.chk_sa_layout).performClick();
        ShadowLooper.idleMainLooper();
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> again.isFinishing()));
        // Index 3 is this run's second message; it must carry data_types 3 and the same account
        // block as the first run.
        assertEquals(3, tv.messages.get(3).getInt("data_types"));
        assertEquals(info.getJSONObject("saccount").toString(), tv.messages.get(3).getJSONObject("saccount").toString());
    }

    @Test
    public void aWrongPinRetriesAndThenFails() throws Exception {
        wifiConnected();
        // PIN 9999 does not match, so the link fails, nothing is sent and the failure toast names
        // the TV.
        EzConActivity screen = open(1, "9999");
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> screen.isFinishing()));
        assertTrue(tv.messages.isEmpty());
        assertEquals("Couldn't set up Living room.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectBackAndTheTvsStopCloseTheScreenWithoutALink() {
        wifiConnected();
        EzConActivity rejected = open(1, "1234");
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button finishes the screen once the looper has run.
        assertTrue(rejected.isFinishing());

        EzConActivity backed = open(1, "1234");
        // A back key-up sent to the prompt is enough to finish the screen.
        prompt().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());

        // Once the rejected screen is gone, a late link error reaches nobody and starts no retry.
        ActivityController<EzConActivity> gone = Robolectric.buildActivity(EzConActivity.class, new Intent(Host.context(),
                EzConActivity.class).putExtra("BT_MAC", BT).putExtra("PIN", "1234").putExtra("DEVICE_TYPE", 1)).setup();
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Destroying the screen after the reject leaves nothing to receive the error that follows.
        gone.destroy();
        ConnectionManagerCore.getInstance().onRfCommError("late");
        ShadowLooper.idleMainLooper();
        // ConnectionManagerCore is a shared singleton; isBusy false shows the late error started
        // no retry.
        assertFalse(ConnectionManagerCore.getInstance().isBusy());

        EzConActivity stopped = open(1, "1234");
        LocalBroadcastManager.getInstance(Host.context()).sendBroadcast(
                new Intent("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB").putExtra("BT_MAC", BT.toLowerCase()));
        ShadowLooper.idleMainLooper();
        assertTrue(stopped.isFinishing());

        // Under the China policy a screen that had to turn Bluetooth on waits for the user's consent.
        ShadowSystemProperties.override("CscFeature_Common_ConfigLocalSecurityPolicy", "ChinaNalSecurity");
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        EzConActivity refused = open(1, "1234");
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The cancel broadcast stands for the user refusing, which must finish the screen with
        // nothing sent to the TV.
        Host.context().sendBroadcast(new Intent("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL"));
        ShadowLooper.idleMainLooper();
        assertTrue(refused.isFinishing());
        assertTrue(tv.messages.isEmpty());
    }

    @Test
    public void aSpeakerEndsInItsAppDialogToInstallOrLaunchTheApp() throws Exception {
        wifiConnected();
        // Lets the speaker path find the app in the store; tearDown resets it.
        MarketVersionThread.available = true;
        EzConActivity screen = open(3, tv.pin);
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> screen.isFinishing()));
        Intent offer = Host.started(SpeakerAppDownloadDialog.class.getName());
        // dialogType 1 asks to install the app; dialogType 2, used further down, launches it.
        assertEquals(1, offer.getIntExtra("dialogType", 0));
        assertEquals("Living room is set up.", ShadowToast.getTextOfLatestToast());

        SpeakerAppDownloadDialog install = Robolectric.buildActivity(SpeakerAppDownloadDialog.class, offer).setup().get();
        assertEquals("Install Multiroom to use Living room. Open Multiroom in the store?",
                Shadows.shadowOf(prompt()).getMessage().toString());
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK opens the store page for the speaker app through a market URI and finishes the
        // screen.
        assertEquals("market://details?id=com.samsung.roomspeaker", Shadows.shadowOf(install).getNextStartedActivity().getDataString());
        assertTrue(install.isFinishing());

        // Without a device name the prompt names the default; back finishes it and the dialog goes with it.
        Intent partial = new Intent(offer);
        partial.removeExtra("deviceName");
        // With deviceName removed, the prompt names the default device instead.
        ActivityController<SpeakerAppDownloadDialog> unnamed = Robolectric.buildActivity(SpeakerAppDownloadDialog.class, partial).setup();
        AlertDialog unnamedPrompt = prompt();
        assertEquals("Install Multiroom to use Samsung Wireless Audio. Open Multiroom in the store?",
                Shadows.shadowOf(unnamedPrompt).getMessage().toString());
        unnamedPrompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(unnamed.get().isFinishing());
        unnamed.destroy();
        // Back finishes the activity, and destroying it must also dismiss its dialog.
        assertFalse(unnamedPrompt.isShowing());

        // Without a package there is nothing to offer: it finishes and shows nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        partial.removeExtra("packageName");
        // With packageName removed as well, the activity finishes at once and no new dialog is
        // shown.
        assertTrue(Robolectric.buildActivity(SpeakerAppDownloadDialog.class, partial).setup().get().isFinishing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        Host.install("com.samsung.roomspeaker", true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.samsung.roomspeaker");
        android.content.pm.ResolveInfo main = new android.content.pm.ResolveInfo();
        main.activityInfo = Shadows.shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.samsung.roomspeaker", "com.samsung.roomspeaker.Main"));
        // Registers a launcher activity for the package, so the launch intent resolves to it.
        Shadows.shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(launcher, main);
        SpeakerAppDownloadDialog launch = Robolectric.buildActivity(SpeakerAppDownloadDialog.class,
                new Intent(offer).putExtra("dialogType", 2)).setup().get();
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With dialogType 2, OK starts the app's launcher activity and finishes the screen.
        assertEquals("com.samsung.roomspeaker", Shadows.shadowOf(launch).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(launch.isFinishing());
    }
}
