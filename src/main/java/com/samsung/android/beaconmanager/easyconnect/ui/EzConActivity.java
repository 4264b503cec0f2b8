/*
 * Runs a setup dialog that offers to share the phone's current Wi-Fi configuration and its
 * signed-in account with a nearby TV or speaker. The device is identified by a Bluetooth address
 * taken from the launching intent. onCreate restores saved fields, reads the intent, wires up the
 * Wi-Fi and account helpers and the ConnectionManagerCore callback, then shows the dialog.
 * startConnect turns Bluetooth on if needed, or posts a progress notification, goes to the home
 * screen and starts the client link. Link and message callbacks then lead through
 * sendTvInfoRequest, handleTvInfoResponse and handleMobileInfoResponse, which reports the result
 * and finishes. The account token and auth code arrive on separate callbacks that fill
 * samsungAccountParams and release the thread waiting in tryToMakeSamsungAccount through
 * accountAuthTask.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.TvControlManager;
import com.samsung.android.beaconmanager.appmanager.AppInstallChecker;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.beaconmanager.easyconnect.connection.ConnectionCallback;
import com.samsung.android.beaconmanager.easyconnect.connection.ConnectionManagerCore;
import com.samsung.android.beaconmanager.easyconnect.message.JsonMessage;
import com.samsung.android.beaconmanager.easyconnect.message.MessageHandler;
import com.samsung.android.beaconmanager.easyconnect.message.MobileInfoResponse;
import com.samsung.android.beaconmanager.easyconnect.message.Response;
import com.samsung.android.beaconmanager.easyconnect.message.SamsungAccountRequest;
import com.samsung.android.beaconmanager.easyconnect.message.TvInfoRequest;
import com.samsung.android.beaconmanager.easyconnect.message.TvInfoResponse;
import com.samsung.android.beaconmanager.easyconnect.message.WifiConnectRequest;
import com.samsung.android.beaconmanager.easyconnect.message.WifiConnectResponse;
import com.samsung.android.beaconmanager.easyconnect.util.AccountCallback;
import com.samsung.android.beaconmanager.easyconnect.util.App;
import com.samsung.android.beaconmanager.easyconnect.util.BluetoothUtils;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.easyconnect.util.MarketVersionThread;
import com.samsung.android.beaconmanager.easyconnect.util.SamsungAccountHelper;
import com.samsung.android.beaconmanager.easyconnect.util.SideWorkingQueue;
import com.samsung.android.beaconmanager.easyconnect.util.Signal;
import com.samsung.android.beaconmanager.easyconnect.util.WifiScanListener;
import com.samsung.android.beaconmanager.easyconnect.util.WifiUtils;
import com.sec.android.app.CscFeature;

import java.util.Locale;

import org.json.JSONException;

/**
 *
 * EasySetup activity shown as a popup dialog.
 * 
 */
public class EzConActivity extends Activity implements ConnectionCallback,
		MessageHandler, AccountCallback, WifiScanListener {

	private static final String TAG = "EzConActivity";

	/**
	 * Set to this activity at the start of onCreate, before any helper or receiver uses it.
	 */
	Context context;
	/**
	 * Set to 0 by initManagers and to 1 by showTransferringNotification. finishConnection reports
	 * CANCEL only when it holds 2 and DONE for any other value.
	 */
	int transferState;
	WifiUtils wifiHelper;

	private BroadcastReceiver wifiStateReceiver;
	private BroadcastReceiver chinaSecurityReceiver;
	private BroadcastReceiver oobStopReceiver;
	private IntentFilter wifiStateFilter;
	private IntentFilter chinaSecurityFilter;
	/**
	 * Set only when startConnect registers chinaSecurityReceiver, so onDestroy unregisters that
	 * receiver only if it was actually registered.
	 */
	private boolean chinaReceiverRegistered;
	private NotificationManager notificationManager;

	private SamsungAccountHelper accountHelper;
	/**
	 * Filled with user_id and login_id by onTokenResult and with access_code by onAccountResult.
	 * tryToMakeSamsungAccount hands it out only after authentication succeeded.
	 */
	SamsungAccountRequest samsungAccountParams = new SamsungAccountRequest();

	/**
	 * Both transfer flags are snapshots of the two checkboxes, taken when a connection or a send
	 * begins.
	 */
	boolean transferWifiInfo = false;
	boolean transferSaInfo = false;
	/**
	 * True when the CSC local security policy string equals ChinaNalSecurity. It makes
	 * startConnect wait on a broadcast instead of a delayed runnable after enabling Bluetooth.
	 */
	private boolean isChinaNalPolicy;

	/**
	 * Gate that blocks tryToMakeSamsungAccount until an account callback or onDestroy signals it.
	 */
	Signal accountAuthTask = new Signal();
	/**
	 * Shared by the token step and the auth code step, and it allows at most one retry after a
	 * failed result. It goes back to 0 after a final failure or a successful auth code.
	 */
	private int authRetryCount = 0;

	CheckBox saCheckBox = null;
	CheckBox wifiCheckBox = null;
	private TextView wifiProfileText = null;
	private LinearLayout saLayout = null;
	private LinearLayout wifiLayout = null;
	private TextView messageText = null;
	TextView wifiSummaryText = null;
	private TextView saSummaryText = null;
	private ImageView deviceIcon = null;
	
	/**
	 * Moves NONE, then SERVICE_READY in onConnected, then AUTH_STARTED, then AUTH_SUCESSED or
	 * AUTH_FAILED through the account callbacks.
	 */
	ConnectionState connectionState = ConnectionState.NONE;

	private String duid = "";
	private String model = "";
	private String deviceTypeName = "";
	private String size = "";

	private String wifiMac = "";
	private String p2pMac = "";
	private String wifiIp = "";

	private String userId = "";
	private String loginId = "";

	/* BT_MAC is used for Identifying connectivity target. */
	String btMac = "";

	/* PIN is used for authorizable connection. */
	private String pin = "";
	private String modelName = "";

	/**
	 * When true, the Wi-Fi row is hidden and unchecked, and the account row alone can enable the
	 * confirm button.
	 */
	boolean skipWifiSetup = false;
	
	/**
	 * Set when this activity turned Bluetooth on by itself.
	 */
	private boolean needBtDisable = false;
	/**
	 * Consecutive link errors counted by onError. onLinkConnected resets it to 0.
	 */
	private int connectFailCount = 0;
	/**
	 * SSID whose saved configuration had no BSSID. onScanResultsAvailable clears it once a scan
	 * finds a BSSID for it.
	 */
	private String pendingSsid = null;
	private TvControlManager tvControlManager = null;
	private AlertDialog setupDialog;
	/**
	 * TYPE_TV or TYPE_SPEAKER, chosen in handleIntent from the DEVICE_TYPE extra. It selects the
	 * icon, the toasts and the DONE handling.
	 */
	int deviceType;
	static final int TYPE_TV = 1;
	static final int TYPE_SPEAKER = 2;

	// speaker
	String speakerPackageName;
	/**
	 * Cleared only when the market check reports code 1. It decides whether the speaker popup
	 * offers an install.
	 */
	boolean speakerAppDownloadable = true;
	String speakerAppName = null;
	/**
	 * Passed to MarketVersionThread so that the market check result can come back to this
	 * activity.
	 */
	final ActivityHandler activityHandler = new ActivityHandler(this);

	/**
	 * Result of the last mobile info response. It is stored before finishConnection passes it on
	 * as the DONE result.
	 */
	private boolean allOk = false; // SA, Wi-Fi

	private static final int REQUEST_WIFI_PICKER = 999;

	/**
	 * Compared against AudioManager.getRingerMode(). Silent mode matches neither value, so it
	 * gives no feedback.
	 */
	private static final int RINGER_VIBRATE = 1;
	private static final int RINGER_NORMAL = 2;

	private static final int FLAG_ENABLED = 1;

	private static final int STATE_DISABLED = 0;
	private static final int STATE_ENABLED = 1;

	/**
	 * Cancels id 1, the id that showTransferringNotification posts under. It runs both after a
	 * response and in onDestroy, so it is also called when no notification is showing.
	 */
	private void closeTransferringNotification() {
		BeaconLog.logDebug(TAG, "closeTransferringNoti", "");
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
	}

	/**
	 * Returns true when a token is already held, a request is pending, or a new request was
	 * started here. From SERVICE_READY it moves to AUTH_STARTED and returns the helper's own
	 * result. From AUTH_STARTED it returns true without asking again, so repeated checkbox toggles
	 * send only one request. From NONE or AUTH_FAILED it returns false, and
	 * tryToMakeSamsungAccount then sends no account.
	 */
	final boolean requestSamsungAccountAuth() {
		BeaconLog.logDebug(TAG, "requestSamsungAccountAuth:", connectionState.name());

		boolean result = false;
		if (connectionState != ConnectionState.AUTH_SUCESSED) {
			switch (connectionState) {
			case SERVICE_READY:
				connectionState = ConnectionState.AUTH_STARTED;
				result = this.accountHelper.requestAccessToken();
				break;
			case AUTH_STARTED:
				result = true;
				break;
			default:
				break;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Reads back the keys written by onSaveInstanceState, so both lists must keep the same key
	 * names. handleIntent runs afterwards and overwrites the device type, address, PIN and skip
	 * flag whenever the intent carries BT_MAC.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			duid = savedInstanceState.getString("mustSave_DUID");
			model = savedInstanceState.getString("mustSave_MODEL");
			deviceTypeName = savedInstanceState.getString("mustSave_TYPE");
			size = savedInstanceState.getString("mustSave_SIZE");
			wifiMac = savedInstanceState.getString("mustSave_WIFI_MAC");
			p2pMac = savedInstanceState.getString("mustSave_P2P_MAC");
			wifiIp = savedInstanceState.getString("mustSave_WIFI_IP");
			userId = savedInstanceState.getString("mustSave_USERID");
			loginId = savedInstanceState.getString("mustSave_LOGINID");
			btMac = savedInstanceState.getString("mustSave_BT_MAC");
			pin = savedInstanceState.getString("mustSave_PIN");
			needBtDisable = savedInstanceState
					.getBoolean("mustSave_NEED_BT_DISABLE");
			skipWifiSetup = savedInstanceState
					.getBoolean("mustSave_SKIP_WIFI_SETUP");
			modelName = savedInstanceState.getString("mustSave_MODEL_NAME");
			deviceType = savedInstanceState.getInt("mustSave_DEVICE_TYPE");
		}
	}

	/**
	 * Handles the result of the market check for the speaker app.
	 * 
	 * @param msg
	 */
	void handleSpeakerDownloadMessage(Message msg) {
		// Code 1 is the only one that marks the app as not downloadable, and every other code
		// keeps it downloadable. The default app name is set only if checkSpeakerAppInstalled did
		// not already find an installed label.
		switch (msg.what) {
		case 0: // GET_TYPE_SUCCESS
			BeaconLog.logInfo(TAG, "speakerDownloadCheck", "GET_TYPE_SUCCESS ");
			if (speakerAppName == null) {
				speakerAppName = getString(R.string.vdaudio_app_name);
			}

			speakerAppDownloadable = true;
			break;

		case 1: // GET_TYPE_FAILED
			BeaconLog.logInfo(TAG, "speakerDownloadCheck", "GET_TYPE_FAILED ");
			speakerAppDownloadable = false;
			break;

		default:
			BeaconLog.logInfo(TAG, "speakerDownloadCheck", "default ");
			speakerAppDownloadable = true;
			break;
		}
	}

	private void showSetupDialog(View view) {
		// Both button listeners and the key listener receive this activity, which lets them drive
		// the setup.
		setupDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.easy_setup)
				.setView(view) // layout
				.setPositiveButton(R.string.setup, new SetupAcceptListener(
						this)).setNegativeButton(R.string.cancel,
						new SetupRejectListener(this))
				.setOnKeyListener(new SetupKeyListener(this)).create();

		// With outside touches ignored, the dialog closes only through its buttons or its key
		// listener.
		setupDialog.setCanceledOnTouchOutside(false);
		setupDialog.show();
		if (deviceType == TYPE_TV) {
			BeaconUtil.sendUsageSurveyLog(context, "TVSU",
					"TV OOBE Setup requested");
		} else if (deviceType == TYPE_SPEAKER) {
			BeaconUtil.sendUsageSurveyLog(context, "SPKR", "Setup Requested");
		}
	}

	/**
	 * data_types is a bitmask: bit 1 asks for the Wi-Fi part and bit 2 asks for the account part.
	 * For example, a value of 3 checks both parts, while 2 checks only the account part. A
	 * requested part that is missing or whose result is not "OK" clears allOK. Parts that were not
	 * requested cannot fail.
	 */
	private void handleMobileInfoResponse(
			MobileInfoResponse mobileInfoResponse) {
		BeaconLog.logInfo(TAG, "responseMobileInfoResponse response", "");

		boolean allOK = true;
		String errorMessage = "";
		String errorCode = "";

		// bit 1: Wi-Fi configuration
		if ((mobileInfoResponse.getInt("data_types", 0) & 1) == 1) {
			WifiConnectResponse wifiResp = mobileInfoResponse.getWifiConnect();
			if (wifiResp != null) {
				if ("OK".equals(wifiResp.getString("result")) == true) {
					BeaconLog.logInfo(TAG, "responseMobileInfoResponse response",
							"wifi response~");

					wifiMac = wifiResp.getWifiMac();
					p2pMac = wifiResp.getP2pMac();
					wifiIp = wifiResp.getWifiIp();

				} else {
					BeaconLog.logInfo(TAG, "responseMobileInfoResponse response",
							"wifi response failed");
					allOK = false;
				}

			} else {
				BeaconLog.logInfo(TAG, "responseMobileInfoResponse response",
						"wifi response null");
				allOK = false;
			}

		}

		// bit 2: Samsung Account
		if ((mobileInfoResponse.getInt("data_types", 0) & 2) == 2) {
			Response saResp = mobileInfoResponse.getSamsungAccount();
			if (saResp != null) {
				if ("OK".equals(saResp.getString("result"))) {
					BeaconLog.logInfo(TAG, "responseMobileInfoResponse response",
							"sa response ok");
				} else {
					BeaconLog.logInfo(TAG, "responseMobileInfoResponse response",
							"sa response failed");
					allOK = false;
				}
			} else {
				BeaconLog.logInfo(TAG, "responseMobileInfoResponse response",
						"sa response null");
				allOK = false;
			}
		}

		// Stored before finishConnection, because that call reports allOk to the TV control
		// manager.
		this.allOk = allOK;
		finishConnection();

		BeaconLog.logInfo(TAG, "responseMobileInfoResponse response", "allOK:"
				+ allOK);

		// The progress notification is removed before either toast, and both outcomes finish the
		// activity.
		closeTransferringNotification();
		if (allOK == true) {
			if (deviceType == TYPE_TV) {
				// For TVs, the success text depends on whether the phone has an IR emitter.
				if (FeatureUtil.hasIrEmitter(context)) {
					Toast.makeText(this,
							getResources()
									.getString(R.string.transferring_done),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.transferring_done_not_support_ir),
							Toast.LENGTH_LONG).show();
				}
			} else if (deviceType == TYPE_SPEAKER) {
				Toast.makeText(
						this,
						getString(R.string.transferring_speaker_done,
								modelName), Toast.LENGTH_LONG).show();
			} else {
				BeaconLog.logErrorMessage(TAG, "responseMobileInfoResponse",
						"Device type is wrong");
			}
			BeaconLog.logInfo(TAG, "responseMobileInfoResponse",
					"finish: TV responds to OK");
			this.finish();
		} else {
			String fail_msg = getResources().getString(
					R.string.transferring_failed, modelName);
			errorMessage = fail_msg;
			BeaconLog.logErrorMessage(TAG, "responseMobileInfoResponse response",
					errorMessage + " : (" + errorCode + ")");

			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			BeaconLog.logInfo(TAG, "responseMobileInfoResponse",
					"finish: TV responds to fail");
			this.finish();
		}

	}

	/**
	 * On "OK", keeps the TV's identity. Its duid is later passed to requestAuthCode, so the auth
	 * code is bound to this TV. It then re-reads the checkboxes and queues the mobile info send on
	 * SideWorkingQueue, exactly as startSetup does.
	 */
	private void handleTvInfoResponse(TvInfoResponse tvInfoResponse) {
		BeaconLog.logInfo(TAG, "TVInfoResponse response", "");

		String result = tvInfoResponse.getString("result");
		if ("OK".equals(result)) {
			this.duid = tvInfoResponse.getDuid();
			this.model = tvInfoResponse.getModel();
			this.size = tvInfoResponse.getDisplaySize();
			this.deviceTypeName = tvInfoResponse.getDisplayType();

			BeaconLog.logDebug(TAG, "onSetup", "");

			transferWifiInfo = isWifiChecked();
			transferSaInfo = isSaChecked();

			if (transferWifiInfo || transferSaInfo) {
				BeaconLog.logDebug(TAG, "onSetup: go", "");
				SideWorkingQueue.post(new SendMobileInfoRunnable(this));
			} else {
				BeaconLog.logDebug(TAG, "onSetup", "nothing selected.");
			}
		} else {
			// other errors occurred.
			onSecureChanged(true);
		}
	}

	/**
	 * Opens the system Wi-Fi picker only when the box was just checked and no Wi-Fi is connected.
	 * onResume picks up the new network afterwards. A missing picker activity is only logged. The
	 * confirm button is refreshed in every case.
	 */
	void openWifiPicker(boolean checked) {
		if (checked == true && !wifiHelper.isConnectedToWifi()) {
			try {
				BeaconLog.logDebug("wifiutils", "openWifiSelectUi", "");
				Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
				intent.putExtra("only_access_points", true);
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("wifi_enable_next_on_connect", true);
				startActivityForResult(intent, REQUEST_WIFI_PICKER);
			} catch (ActivityNotFoundException e) {
				BeaconLog.logErrorMessage("wifiutils", "openWifiSelectUi ",
						"ActivityNotFoundException " + e);
			}
		}
		updateConfirmButton();
	}

	/**
	 * Checking the box starts the token request early, so the token may be ready by the time the
	 * data is sent. Unchecking does not cancel a request that has already started.
	 */
	void onSaAuthResult(boolean checked) {
		if (checked == true) {
			/* Start SA Token Request. */
			requestSamsungAccountAuth();
		}

		updateConfirmButton();
	}

	/**
	 * Must run after handleIntent, because it registers btMac for the OOB unavailable event.
	 * onDestroy clears that registration with null.
	 */
	private void initManagers() {
		wifiHelper = new WifiUtils(this);
		wifiHelper.setListener(this);

		accountHelper = new SamsungAccountHelper(this);
		accountHelper.setResultListener(this);

		// The account service connection is started here and closed in onDestroy.
		accountHelper.connect();

		// Makes this activity the receiver of link events. finishConnection and onDestroy clear it
		// again.
		ConnectionManagerCore.getInstance().setCallback(this);

		transferState = 0;
		this.isChinaNalPolicy = CscFeature.getInstance()
				.getString("CscFeature_Common_ConfigLocalSecurityPolicy")
				.equals("ChinaNalSecurity") ? true : false;

		BeaconManager bm = BeaconManager.getInstance(context);
		tvControlManager = bm.getTvControlManager();
		tvControlManager.registerOobUnavailableEvent(btMac);
	}

	/**
	 * DEVICE_TYPE 3 maps to a speaker, and any other value, including a missing extra, maps to a
	 * TV. Without a BT_MAC extra, the fields keep the values that restoreState gave them.
	 */
	private void handleIntent() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("BT_MAC")) {
			int type = intent.getIntExtra("DEVICE_TYPE", 0);
			if (type == 3) { // speaker
				this.deviceType = TYPE_SPEAKER;
			} else {
				this.deviceType = TYPE_TV;
			}
			btMac = intent.getStringExtra("BT_MAC");
			BeaconLog.logInfo(TAG, "handleIntent", "onCreate: start connect to : "
					+ btMac);

			pin = intent.getStringExtra("PIN");

			skipWifiSetup = intent.getBooleanExtra("SKIP_WIFI_SETUP", false);
		}

		// getRemoteDevice throws IllegalArgumentException for an address that is not valid. In
		// that case a default model name matching the device type is shown instead.
		try {
			modelName = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(btMac).getName();
		} catch (IllegalArgumentException e) {
			BeaconLog.logErrorMessage(TAG, "handleIntent", "BT MAC address is wrong");
			if (deviceType == TYPE_TV) {
				modelName = getString(R.string.setup_default_model_name);
			} else if (deviceType == TYPE_SPEAKER) {
				modelName = getString(R.string.setup_default_speaker_model_name);
			} else {
				BeaconLog.logErrorMessage(TAG, "handleIntent", "Device type is wrong");
			}
		}
	}

	/**
	 * Same feedback as the start of onCreate. It plays the notification sound in normal mode, or
	 * gives a single 500 ms vibration in vibrate mode (0 ms delay, then 500 ms on, with -1 meaning
	 * no repeat). The window flags are added only when the audio service is present.
	 */
	private void playRingerFeedback() {

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			switch (audio.getRingerMode()) {
			case RINGER_NORMAL: // sound mode. play ringtone.
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
				if (ringtone != null)
					ringtone.play();
				break;
			case RINGER_VIBRATE: // vibrate mode. vibrate.
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					long[] pattern = {0, 500};
					vibrator.vibrate(pattern,  -1);
				}
				break;
			}

			// turn the screen on and dismiss the keyguard
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		}
	}

	/**
	 * chinaSecurityReceiver is only created here; startConnect registers it later. The Wi-Fi
	 * receiver goes through the activity context and the stop receiver through
	 * LocalBroadcastManager, and onDestroy unregisters each through the same route.
	 */
	private void registerReceivers() {
		wifiStateFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);

		oobStopReceiver = new TvStopReceiver(this);
		wifiStateReceiver = new WifiStateReceiver(this);
		chinaSecurityReceiver = new BluetoothStateReceiver(this);

		context.registerReceiver(wifiStateReceiver, wifiStateFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				this.oobStopReceiver,
				new IntentFilter("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB"));
	}

	/**
	 * Chooses the tablet or phone package and tries to read its label. Any lookup failure means
	 * the app is not installed, so speakerAppName is left null. The market thread then checks the
	 * store in the UI language and answers through activityHandler.
	 */
	void checkSpeakerAppInstalled() {
		BeaconLog.logInfo(TAG, "speakerDownloadCheck", "startMarketCheckHandler");
		if (FeatureUtil.isTablet(context))
			speakerPackageName = "com.samsung.roomspeaker.tablet";
		else
			speakerPackageName = "com.samsung.roomspeaker";

		Configuration conf = getResources().getConfiguration();
		Locale locale = conf.locale;

		try {
			speakerAppName = this.getPackageManager()
					.getApplicationLabel(
							getPackageManager().getApplicationInfo(
									speakerPackageName,
									PackageManager.GET_UNINSTALLED_PACKAGES))
					.toString();
			BeaconLog.logInfo(TAG, "startMarketCheckHandler", "already installed : "
					+ speakerAppName);

		} catch (Exception e) {
			speakerAppName = null;
			BeaconLog.logInfo(TAG, "startMarketCheckHandler", "App find exception");
		}
		MarketVersionThread marketVersionThread = new MarketVersionThread(
				activityHandler, speakerPackageName, locale.getLanguage());
		marketVersionThread.start();
	}

	/**
	 * Installed before updateWifiCheckbox and updateSaCheckbox call setChecked, so those
	 * programmatic changes also reach the listeners.
	 */
	private void setCheckListeners() {
		wifiCheckBox.setOnCheckedChangeListener(new WifiCheckedChangeListener(
				this));
		saCheckBox
				.setOnCheckedChangeListener(new SaCheckedChangeListener(this));
	}

	/**
	 * There are three cases. With skipWifiSetup, the row is hidden, unchecked and disabled. When
	 * connected with a config that can be shared, the box is checked and shows the SSID. Otherwise
	 * it is unchecked and prompts for a profile. It runs again on every resume, so returning from
	 * the picker updates it.
	 */
	private void updateWifiCheckbox() {
		if (true == this.skipWifiSetup) {
			this.wifiCheckBox.setChecked(false);
			wifiCheckBox.setVisibility(View.GONE);
			wifiLayout.setVisibility(View.GONE);

			if (wifiCheckBox == null)
				wifiCheckBox = (CheckBox) findViewById(R.id.chk_wifi);
			wifiCheckBox.setEnabled(false);
		} else if (wifiHelper.isConnectedToWifi()
				&& wifiHelper.hasSharableConfig()) {
			this.wifiCheckBox.setChecked(true);
			if (wifiHelper.getCurrentSsid() != null) {
				wifiSummaryText.setVisibility(View.VISIBLE);
				wifiSummaryText.setText(wifiHelper.getCurrentSsid());
			}
		} else {
			this.wifiCheckBox.setChecked(false);
			wifiSummaryText.setText(R.string.select_profile);
		}
	}

	/**
	 * When an account is found, the row is shown checked with the account name. Otherwise the row
	 * is hidden and the box disabled, so it cannot count toward enabling the confirm button.
	 */
	private void updateSaCheckbox() {
		boolean found = SamsungAccountHelper.fetchSaAccount(this);
		if (found == true && SamsungAccountHelper.getSaAccount() != null) {
			saLayout.setVisibility(View.VISIBLE);
			saCheckBox.setChecked(true);
			saSummaryText.setText(SamsungAccountHelper.getSaAccount());
		} else {
			saCheckBox.setVisibility(View.GONE);
			saLayout.setVisibility(View.GONE);
			if (saCheckBox == null)
				saCheckBox = (CheckBox) findViewById(R.id.chk_sa);
			saCheckBox.setEnabled(false);
		}
	}

	/**
	 * Looks up the checkbox by id if the field is still null, then disables it.
	 */
	@SuppressWarnings("unused")
	private void disableWifiCheckbox() {
		if (wifiCheckBox == null)
			wifiCheckBox = (CheckBox) findViewById(R.id.chk_wifi);
		wifiCheckBox.setEnabled(false);
	}

	@SuppressWarnings("unused")
	private void disableSaCheckbox() {
		if (saCheckBox == null)
			saCheckBox = (CheckBox) findViewById(R.id.chk_sa);
		saCheckBox.setEnabled(false);
	}

	/**
	 * Falls back to an id lookup when the field is null. Both send paths read the current
	 * selection through this method.
	 */
	private boolean isWifiChecked() {
		if (wifiCheckBox == null)
			wifiCheckBox = (CheckBox) findViewById(R.id.chk_wifi);
		return wifiCheckBox.isChecked();
	}

	/**
	 * Same fallback as isWifiChecked, for the account checkbox.
	 */
	private boolean isSaChecked() {
		if (saCheckBox == null)
			saCheckBox = (CheckBox) findViewById(R.id.chk_sa);
		return saCheckBox.isChecked();
	}

	/**
	 * setupDialog must already be shown, because its positive button is read here.
	 */
	final void updateConfirmButton() { 

		// -1 -> Alert_Dialog button 식별자
		boolean isSelectWiFi = isWifiChecked();
		boolean isSelectSaInfo = isSaChecked();

		// The button stays disabled when Wi-Fi is unchecked, unless Wi-Fi setup is skipped and the
		// account box is checked. For example, with skipWifiSetup false, Wi-Fi unchecked and the
		// account checked, it stays disabled. With skipWifiSetup true and the account checked, it
		// is enabled. Wi-Fi checked always enables it.
		if ((!isSelectWiFi) && (!skipWifiSetup || !isSelectSaInfo)) {
			Button okbtn = this.setupDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okbtn.setEnabled(false);
		} else {
			Button okbtn = this.setupDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okbtn.setEnabled(true);
		}
	}
	
	/**
	 * When Bluetooth is off, it is switched on and needBtDisable records that, so completion can
	 * switch it off again. The link is then started later, either through the registered receiver
	 * or through the delayed runnable.
	 */
	final void startConnect() {

		if (!BluetoothUtils.getInstance().isBluetoothOn()) {
			BluetoothUtils.getInstance().enableBluetooth();
			needBtDisable = true;

			BeaconLog.logDebug(TAG, "startConnect ", "bt is turned.");

			if (isChinaNalPolicy) {
				BeaconLog.logErrorMessage(TAG, "startConnect", "chinaModel");

				chinaSecurityFilter = new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED);
				chinaSecurityFilter
						.addAction ( "com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
				chinaSecurityFilter
						.addAction ( "com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
				context.registerReceiver(chinaSecurityReceiver,
						chinaSecurityFilter);
				chinaReceiverRegistered = true;
			} else {
				App.getInstance().postDelayed(new StartConnectRunnable(this));
			}
		} else {
			BeaconLog.logDebug(TAG, "startConnect", "");

			// With Bluetooth on and at least one item selected, it posts the ongoing notification,
			// sends the user home and starts the client with the PIN. With nothing selected, no
			// link is started. onError also calls this method to retry.
			transferWifiInfo = isWifiChecked();
			transferSaInfo = isSaChecked();

			if (transferWifiInfo || transferSaInfo) {
				BeaconLog.logDebug(TAG, "startConnect ", "isTransferWifiInfo   "
						+ transferWifiInfo + "   isTransferSaInfo  "
						+ transferSaInfo);

				showTransferringNotification();

				launchHome();

				ConnectionManagerCore.getInstance().setPin(pin);
				ConnectionManagerCore.getInstance().startClient(btMac);
			}
		}
	}

	/**
	 * Takes the same selection snapshot as handleTvInfoResponse and queues the send off the main
	 * thread only if something is selected.
	 */
	private void startSetup() {
		BeaconLog.logDebug(TAG, "onSetup", "");

		transferWifiInfo  = this.isWifiChecked();
		transferSaInfo  = this.isSaChecked();

		if (transferWifiInfo || transferSaInfo) {
			BeaconLog.logDebug(TAG, "onSetup: go", "");
			SideWorkingQueue.post(new SendMobileInfoRunnable(this));
		} else {
			BeaconLog.logDebug(TAG, "onSetup", "nothing selected.");
		}
	}

	/**
	 * Starts the home screen, so the transfer continues behind it. The back key also goes here.
	 */
	private void launchHome() {
		BeaconLog.logDebug(TAG, "lauchHome", "");
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	/**
	 * The request is given this activity as its handler, so its TvInfoResponse returns through
	 * handle(). If adding mobile_name fails, the failure is only printed, and the request is still
	 * queued without that field.
	 */
	void sendTvInfoRequest() {
		BeaconLog.logDebug(TAG, "sendTvInfoRequest", "");
		TvInfoRequest tvInfoReq = new TvInfoRequest();
		tvInfoReq.setHandler(this);

		String mobile_name = Build.MODEL;
		try {
			tvInfoReq.getJson().put("mobile_name", mobile_name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ConnectionManagerCore.getInstance().addListenerAsync(tvInfoReq);
	}

	/**
	 * Returns null when there is no current configuration. Otherwise it copies the SSID, BSSID and
	 * preSharedKey and derives key_mgmt from the config's bit sets.
	 */
	final WifiConnectRequest makeWifiRequest() {

		WifiConfiguration cur = this.wifiHelper.getCurrentConfig();

		WifiConnectRequest req = null;

		if (cur != null) {
			// A missing or empty BSSID starts a scan and remembers the SSID. The request below is
			// still built with that BSSID.
			if ((cur.BSSID == null) || (cur.BSSID.equals(""))) {

				BeaconLog.logDebug(TAG, "makeWifiRequest", "BSSID is null");

				pendingSsid = cur.SSID;
				wifiHelper.startWifiScan();
			}

			BeaconLog.logDebug(TAG, "makeWifiRequest", "");

			req = new WifiConnectRequest();
			req.putString("scan_ssid", cur.SSID);

			req.putString("bssid", cur.BSSID);

			int protocol = 0;

			Log.i("reqWificonf", "config:" + cur.toString());

			// An open network keeps 0. With WPA_PSK and RSN, CCMP gives 6 and CCMP plus TKIP gives
			// 7, while TKIP alone gives 5. With WPA_PSK and WPA, the same cipher cases give 3, 4
			// and 2. WPA_PSK with neither protocol bit keeps 0.
			if (cur.allowedKeyManagement.get(KeyMgmt.NONE)) {
				// none.
			} else if (cur.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
				if (cur.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
					if (cur.allowedPairwiseCiphers
							.get(WifiConfiguration.PairwiseCipher.CCMP)) {
						protocol = 6;
						if (cur.allowedPairwiseCiphers
								.get(WifiConfiguration.PairwiseCipher.TKIP)) {
							protocol = 7;
						}
					} else if (cur.allowedPairwiseCiphers
							.get(WifiConfiguration.PairwiseCipher.TKIP)) {
						protocol = 5;
					}
				} else if (cur.allowedProtocols
						.get(WifiConfiguration.Protocol.WPA)) {
					if (cur.allowedPairwiseCiphers
							.get(WifiConfiguration.PairwiseCipher.CCMP)) {
						protocol = 3;
						if (cur.allowedPairwiseCiphers
								.get(WifiConfiguration.PairwiseCipher.TKIP)) {
							protocol = 4;
						}

					} else if (cur.allowedPairwiseCiphers
							.get(WifiConfiguration.PairwiseCipher.TKIP)) {
						protocol = 2;
					}
				}
			} else {
				// size() is checked before get(4). With bit 4 set, CCMP, CCMP plus TKIP and TKIP
				// alone give 6, 7 and 5 as in the RSN case. Any other key management gives 5.
				if ((cur.allowedKeyManagement.size() > 4)
						&& (cur.allowedKeyManagement.get(4))) {
					if (cur.allowedPairwiseCiphers
							.get(WifiConfiguration.PairwiseCipher.CCMP)) {
						protocol = 6;
						if (cur.allowedPairwiseCiphers
								.get(WifiConfiguration.PairwiseCipher.TKIP)) {
							protocol = 7;
						}
					} else if (cur.allowedPairwiseCiphers
							.get(WifiConfiguration.PairwiseCipher.TKIP)) {
						protocol = 5;
					}
				} else {
					Log.i("reqWificonf", "error....");
					protocol = 5;
				}
			}

			req.putInt("key_mgmt", protocol);
			req.putString("passphrase", cur.preSharedKey);

		} else {
			BeaconLog.logErrorMessage(TAG, "makeWifiRequest", "no wifi info..");
		}

		return req;
	}

	/**
	 * The callback is cleared before shutdown, so link events raised by the shutdown do not reach
	 * this activity. The result is reported as CANCEL when transferState is 2 and as DONE
	 * otherwise.
	 */
	private void finishConnection() {
		BeaconLog.logDebug(TAG, "closeConnectionAndNotifyToBeaconMgr", "");

		ConnectionManagerCore.getInstance().setCallback(null);
		ConnectionManagerCore.getInstance().shutdown();

		if (transferState == 2) {
			sendResultToTvControlMgr(OperationType.CANCEL, allOk);
		} else {
			sendResultToTvControlMgr(OperationType.DONE, allOk);
		}
	}

	/**
	 * Blocks the calling thread on accountAuthTask until onTokenResult or onAccountResult reaches
	 * a final result, or onDestroy releases it. It returns the filled params only in the
	 * AUTH_SUCESSED state. If requestSamsungAccountAuth returns false, it returns null at once
	 * without waiting.
	 */
	SamsungAccountRequest tryToMakeSamsungAccount() {
		BeaconLog.logDebug(TAG, "tryToMakeSamsungAccount", "");

		SamsungAccountRequest sareq = null;

		if (requestSamsungAccountAuth() == true) {
			this.accountAuthTask.waitSignal();

			if (connectionState == ConnectionState.AUTH_SUCESSED) {
				sareq = this.samsungAccountParams;
			}
		}

		return sareq;
	}

	private void showTransferringNotification() {
		BeaconLog.logDebug(TAG, "showTransferringNoti", "");

		// Ongoing, minimum priority, under id 1, the id that closeTransferringNotification
		// cancels. Posting it sets transferState to 1.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String msg = getString(R.string.transferring_progress_noti,
				BeaconUtil.getDeviceName(context));

		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(msg).setSmallIcon(R.drawable.stat_fota)
				.setOngoing(true).setPriority(-2).setWhen(0)
				.setTicker(getString(R.string.transferring_progress_noti,
						BeaconUtil.getDeviceName(context)));
		notificationManager.notify(1, builder.build());
		transferState = 1;
	}

	/******************************************************************************************
	 *
	 * ConnectionCallback
	 *
	 ******************************************************************************************/

	@Override
	public final void onReset() {
	}

	/**
	 * Resets the failure count and posts PendingTaskRunnable after 200 ms on SideWorkingQueue. If
	 * the companion TV app is installed, it also reports START, which registers the TV with the
	 * control manager.
	 */
	@Override
	public final void onLinkConnected() {
		
		connectFailCount = 0;
		SideWorkingQueue.postDelayed(new PendingTaskRunnable(this), 200);

		if (FeatureUtil.isWithTvInstalled(context)) {
			sendResultToTvControlMgr(OperationType.START, false);
		}
	}

	@Override
	public final void onConnected() {
		// SERVICE_READY is the only state from which requestSamsungAccountAuth sends a new token
		// request.
		connectionState = ConnectionState.SERVICE_READY;

		BeaconLog.logDebug(TAG, "onSamsungAccountReady", "");
	}

	@Override
	public final void onSecureChanged(boolean secured) {
		// Acts as the shared failure exit: a failure toast with the model name, then finish. A
		// value of false is ignored.
		if (secured == true) {
			Toast.makeText(
					this,
					getResources().getString(R.string.transferring_failed, modelName),
					Toast.LENGTH_LONG).show();
			BeaconLog.logInfo(TAG, "onErr", "finish: onErr");
			this.finish();
		}
	}

	/**
	 * Any disconnect ends the activity. onDestroy then shuts down a link that is still busy and
	 * reports its result.
	 */
	@Override
	public final void onDisconnected() {
		BeaconLog.logInfo(TAG, "onDisConnected", "finish: BT is disconnected");
		this.finish();
	}

	@Override
	public final void onError(String error) {
		BeaconLog.logErrorMessage(TAG, "onConnectionFailed", "bt connecting failed : " + error);

		// Retries connecting on each of the first four errors (counter 0 to 3). The fifth
		// consecutive error ends the activity with a failure toast. onLinkConnected resets the count.
		if (connectFailCount > 3) {
			connectFailCount = 0;
			onSecureChanged(true);
		} else {
			connectFailCount++;
			startConnect();
		}
	}

	/******************************************************************************************
	 *
	 * MessageHandler
	 *
	 ******************************************************************************************/

	@Override
	public final void handle(JsonMessage message) {

		// Only the two response types are handled, and any other message is ignored.
		if (message instanceof MobileInfoResponse) {
			this.handleMobileInfoResponse((MobileInfoResponse) message);
		} else if (message instanceof TvInfoResponse) {
			this.handleTvInfoResponse((TvInfoResponse) message);
		}

	}

	/**
	 *
	 * Send the transferring result to the TvControlManager
	 *
	 * @param result
	 */
	final void sendResultToTvControlMgr(OperationType opType, boolean result) {
		// START registers the TV and only applies to TVs. CANCEL only logs.
		BeaconLog.logDebug(TAG, "sendresultToTvControlMgr", "type:  " + opType.name()
				+ "  NEED_BT_DISABLE: " + needBtDisable);

		switch (opType) {
		case START:
			BeaconLog.logDebug(TAG, "sendresultToTvControlMgr", "START");
			if (deviceType == TYPE_TV) {
				if (tvControlManager != null && btMac != null) {
					// The address is upper-cased with Locale.ENGLISH, so the result does not
					// depend on the device locale.
					tvControlManager.registerTv(btMac.toUpperCase(Locale.ENGLISH),
							btMac.toUpperCase(Locale.ENGLISH), null, false, true);
				} else {
					BeaconLog.logErrorMessage(TAG, "sendresultToTvControlMgr", "BT MAC is null");
				}
			}
			break;
		case DONE:
			BeaconLog.logDebug(TAG, "sendresultToTvControlMgr", "DONE. result:"
					+ result);
			if (deviceType == TYPE_TV) {
				if (tvControlManager != null && btMac != null) {
					// For TVs, completion and the Bluetooth shutdown decision are both passed to
					// the control manager together with needBtDisable.
					tvControlManager.completeEasySetup(needBtDisable, btMac);
				}
			} else if (deviceType == TYPE_SPEAKER) {
				// Only for speakers: Bluetooth is turned off if this activity enabled it, and the
				// download popup appears only on success. dialogType is DIALOG_LAUNCH when the app
				// is installed and DIALOG_INSTALL when it can be downloaded; otherwise it is left
				// unset.
				if (needBtDisable)
					BluetoothAdapter.getDefaultAdapter().disable();

				if (result) {
					Intent popup = new Intent();
					popup.setClassName("com.samsung.android.beaconmanager",
                            SpeakerAppDownloadDialog.class.getName());
					// A new task is needed because the popup is started from this activity, which
					// finishes right afterwards. Clearing the task and hiding it from recents
					// keeps the popup on its own.
					popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					popup.putExtra("deviceName", modelName);
					popup.putExtra("packageName", speakerPackageName);
					popup.putExtra("appName", speakerAppName);
					popup.putExtra("marketName", true);
					if (AppInstallChecker.isAppInstalled(context, speakerPackageName, 0)) {
						popup.putExtra("dialogType", SpeakerAppDownloadDialog.DIALOG_LAUNCH);
					} else if (speakerAppDownloadable) {
						popup.putExtra("dialogType", SpeakerAppDownloadDialog.DIALOG_INSTALL);
					}

					// A failure to start the popup is only logged.
					try {
						context.startActivity(popup);
					} catch (Exception e) {
						BeaconLog.logErrorMessage(TAG, "sendresultToTvControlMgr",
								"" + e);
					}

				}
			} else {
				BeaconLog.logErrorMessage(TAG, "sendresultToTvControlMgr",
						"DONE: Device type is wrong");
			}
			break;
		case CANCEL:
			BeaconLog.logDebug(TAG, "sendresultToTvControlMgr", "CANCEL");
			break;
		default:
			break;
		}
	}

	/******************************************************************************************
	 *
	 * Samsung Account
	 *
	 ******************************************************************************************/

	@Override
	public final void onTokenResult(boolean isSuccess, Bundle bundle) {
		// On success, state moves to AUTH_SUCESSED, the ids are stored and an auth code is
		// requested for the current duid. The first failure retries the token, and a second
		// failure sets AUTH_FAILED and releases the waiting thread with no account. Trace: the
		// token fails (count 1), its retry succeeds, then the auth code fails. Because the count
		// is still 1, the auth code gets no retry and authentication ends as failed.
		BeaconLog.logDebug(TAG, "onResultForAccessToken", String.format("Token:%d c:%d", isSuccess ? 1 : 0,
						authRetryCount));
		if (isSuccess == true) {
			connectionState = ConnectionState.AUTH_SUCESSED;

			this.userId = bundle.getString("user_id", "");
			this.loginId = bundle.getString("login_id", "");

			BeaconLog.logDebugConditional(TAG, "onResultForAccessToken",
						"a:" + this.userId + " b:" + this.loginId);

			samsungAccountParams.putString("user_id", this.userId);
			samsungAccountParams.putString("login_id", this.loginId);

			accountHelper.requestAuthCode(duid);
		} else {
			if (authRetryCount <= 0) {
				authRetryCount++;

				// retry
				accountHelper.requestAccessToken();
			} else {
				// disable sa and do not try any Samsung Account hereafter.
				connectionState = ConnectionState.AUTH_FAILED;

				authRetryCount = 0;

				BeaconLog.logErrorMessage(TAG, "onResultForAccessToken",
						"Samsung Account ACCESS failed.");

				// send null Samsung Account
				accountAuthTask.signal();
			}
		}
	}

	/**
	 * A successful auth code resets the retry count, stores access_code and releases the waiting
	 * thread while the state is still AUTH_SUCESSED. A failure retries once with the same duid,
	 * and a second failure sets AUTH_FAILED before releasing the thread.
	 */
	@Override
	public final void onAccountResult(boolean isSuccess, Bundle bundle) {
		BeaconLog.logDebug(TAG, "onResultForAuthCode", String.format("AuthCode:%d c:%d", isSuccess ? 1 : 0,
						authRetryCount));

		if (isSuccess == true) { // do not try again.
			authRetryCount = 0;

			String auth = bundle.getString("authcode", "");
			// the auth code itself is a secret and is not logged
			BeaconLog.logDebugConditional(TAG, "onResultForAuthCode", "a:" + (auth.isEmpty() ? "empty" : "received"));

			samsungAccountParams.putString("access_code", auth);
			accountAuthTask.signal();
		} else {
			if (authRetryCount <= 0) { // retry once again.
				authRetryCount++;
				accountHelper.requestAuthCode(duid);
			} else {
				// disable sa and do not try any Samsung Account hereafter.
				connectionState = ConnectionState.AUTH_FAILED;

				authRetryCount = 0;

				BeaconLog.logErrorMessage(TAG, "onResultForAuthCode", "Samsung Account failed.");

				accountAuthTask.signal();
			}
		}
	}

	/**
	 * Only logs the error. It changes no state and does not signal accountAuthTask.
	 */
	@Override
	public final void onFailure(String error) {
		BeaconLog.logErrorMessage(TAG, "onSamsungAccountError", "SA ERROR:" + error);
	}

	@Override
	public final void onAccountServiceDisconnected() {
	}

	@Override
	public final void onScanResultsAvailable() {
		// Once a scan shows a BSSID for the remembered SSID, it clears that SSID and stops the
		// scan before rebuilding the request, so later scan results do not rebuild it again.
		if (pendingSsid != null) { 
			if (wifiHelper.getBssidForSsid(pendingSsid) != null) {
				pendingSsid = null;
				wifiHelper.stopWifiScan();
				this.makeWifiRequest();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded first, since the account helper may have started activities of
        // its own. Those results arrive here too.
        SamsungAccountHelper.handleActivityResult(requestCode, resultCode, data);

		BeaconLog.logDebug(TAG, "onActivityResult", "requestCode : " + requestCode);

		switch (requestCode) {
		case REQUEST_WIFI_PICKER:
			wifiHelper.isConnectedToWifi();
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen rather than finishing, so the activity and its dialog stay
		// alive.
		launchHome();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set first, because playback, restoreState, initManagers and the receivers all
		// use context.
		this.context = this;

		// Same sound or vibration feedback as playRingerFeedback, plus screen-on and keyguard
		// flags, so the setup dialog is noticed when it appears.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (audio != null) {
			switch (audio.getRingerMode()) {
			case RINGER_NORMAL: // sound mode. play ringtone.
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
				if (ringtone != null)
					ringtone.play();
				break;
			case RINGER_VIBRATE: // vibrate mode. vibrate.
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					long[] pattern = {0, 500};
					vibrator.vibrate(pattern, -1);
				}
				break;
			}

			// turn the screen on and dismiss the keyguard
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		// restoreState runs before handleIntent, so intent extras win over saved values.
		// initManagers comes after both, because it needs the final btMac.
		this.restoreState(savedInstanceState);

		this.handleIntent();
        
        this.initManagers();

		this.registerReceivers();

		LayoutInflater li = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the view becomes the dialog's content in
		// showSetupDialog.
		View view = li.inflate(R.layout.activity_ez_con, null);

		deviceIcon = (ImageView) view.findViewById(R.id.tv_icon);

		if (deviceType == TYPE_TV) {
			deviceIcon.setImageResource(R.drawable.im_easy_setup);
		} else if (deviceType == TYPE_SPEAKER) {
			deviceIcon.setImageResource(R.drawable.im_easy_setup_speaker);
		} else {
			BeaconLog.logErrorMessage(TAG, "onCreate", "Device type is wrong");
		}

		wifiCheckBox = (CheckBox) view.findViewById(R.id.chk_wifi); 
		saCheckBox = (CheckBox) view.findViewById(R.id.chk_sa);

		// On models where FeatureUtil.isChinaModel() is true, the Wi-Fi row uses a different
		// profile label.
		if (FeatureUtil.isChinaModel()) {
			wifiProfileText = (TextView) view.findViewById(R.id.chk_wifi_text);
			wifiProfileText.setText(R.string.wifi_profile_chn);
		}

		wifiLayout = (LinearLayout) view.findViewById(R.id.chk_wifi_layout);
		wifiLayout.setOnClickListener(new WifiItemClickListener(this));
		saLayout = (LinearLayout) view.findViewById(R.id.chk_sa_layout);
        String featureStr = CscFeature.getInstance().getString("CscFeature_Common_ReplaceSecBrandAsGalaxy");
        // A null feature string keeps the default account label.
        if (featureStr != null && featureStr.equals("TRUE")) {
            BeaconLog.logInfo(TAG, "onCreate", "JPN set samsung to Galaxy");
            TextView tvSaCheckBox = (TextView) view.findViewById(R.id.chk_sa_text);
            tvSaCheckBox.setText(R.string.galaxy_account_profile);
        }
		saLayout.setOnClickListener(new SaItemClickListener(this));
		messageText = (TextView) view.findViewById(R.id.mesage);
		messageText.setText(getString(R.string.setup_desc, modelName));
		
		wifiSummaryText = (TextView) view.findViewById(R.id.chk_wifi_summary);
		saSummaryText = (TextView) view.findViewById(R.id.chk_sa_summary);
		
		ActionBar actionBar = getActionBar();
		if(actionBar!=null){
			actionBar.setDisplayShowHomeEnabled(false);	
		}
        // Order matters here. Listeners go in before the boxes are set. The dialog is shown before
        // updateConfirmButton reads its positive button.
        setCheckListeners();
		showSetupDialog(view);
		
		updateWifiCheckbox();
		updateSaCheckbox();
		updateConfirmButton();

	}

	@Override
	protected void onDestroy() {

		// Passing null clears the OOB unavailable registration made in initManagers.
		if (tvControlManager != null) {
			tvControlManager.registerOobUnavailableEvent(null);
		}
		BeaconLog.logErrorMessage(TAG, "onDestroy ", "");

		// A connection still open at destroy is shut down and its result reported. Otherwise this
		// activity only stops being the callback, unless a newer screen has taken over.
		if (ConnectionManagerCore.getInstance().isBusy()) {
			BeaconLog.logErrorMessage(TAG, "onDestroy ", "closing....");
			finishConnection();
		} else if (ConnectionManagerCore.getInstance().getCallback() == this) {
			ConnectionManagerCore.getInstance().setCallback(null);
		}

		// Each receiver is removed through the same route it was registered with. The Bluetooth
		// state receiver is removed only if startConnect registered it.
		context.unregisterReceiver(this.wifiStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.oobStopReceiver);
		if (chinaReceiverRegistered) {
			context.unregisterReceiver(this.chinaSecurityReceiver);
			BeaconLog.logInfo(TAG, "onDestroy ", "unregister China Receiver");
		}

		accountHelper.disconnect();

		wifiHelper.setListener(null);

		closeTransferringNotification();

		// Releases any thread still blocked in tryToMakeSamsungAccount, so it does not wait
		// forever after the activity is gone.
		accountAuthTask.signal();

		super.onDestroy();
	}

	/**
	 * Refreshes the Wi-Fi row and the confirm button when returning from the Wi-Fi picker or from
	 * settings.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		updateWifiCheckbox();
		updateConfirmButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each key matches the one restoreState reads, so a new field must be added to both.
		outState.putString("mustSave_DUID", duid);
		outState.putString("mustSave_MODEL", model);
		outState.putString("mustSave_TYPE", deviceTypeName);
		outState.putString("mustSave_SIZE", size);
		outState.putString("mustSave_WIFI_MAC", wifiMac);
		outState.putString("mustSave_P2P_MAC", p2pMac);
		outState.putString("mustSave_WIFI_IP", wifiIp);
		outState.putString("mustSave_USERID", userId);
		outState.putString("mustSave_LOGINID", loginId);
		outState.putString("mustSave_BT_MAC", btMac);
		outState.putString("mustSave_PIN", pin);
		outState.putBoolean("mustSave_NEED_BT_DISABLE", needBtDisable);
		outState.putBoolean("mustSave_SKIP_WIFI_SETUP", skipWifiSetup);
		outState.putString("mustSave_MODEL_NAME", modelName);
		outState.putInt("mustSave_DEVICE_TYPE", deviceType);
		super.onSaveInstanceState(outState);
	}
}
