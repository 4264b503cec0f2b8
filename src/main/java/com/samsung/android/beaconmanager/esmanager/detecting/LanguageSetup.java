/*
 * Runs a language-setup handshake for scanned devices. startLanguageSetup adds each new device to
 * a small candidate list and opens a ten-second audio listen; audio values are posted to
 * mSetupHandler, which compares their low two bytes with the tail of each candidate's BT MAC. A
 * match makes that device the setup device, reports it through the callback, stops listening and
 * advertises for ten seconds; a timeout without a match, or the end of advertising, clears the
 * list and the setup device. A wake lock covers each timed phase.
 */
package com.samsung.android.beaconmanager.esmanager.detecting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.esmanager.EasySetupDevice;
import com.samsung.android.beaconmanager.esmanager.EasySetupManager;
import com.samsung.android.beaconmanager.helper.AudioHelper;
import com.samsung.android.beaconmanager.helper.BleAdvertiseHelper;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.WakeLockHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class LanguageSetup {
	private static final String TAG = "LanguageSetup";
	private static int MAX_CANDIDATE_LIST_NUM = 5;

	private Context mContext = null;
	private EasySetupDevice mSetupDevice = null;
	private ArrayList<EasySetupDevice> mCandidateDeviceList = new ArrayList<>();
	private BleAdvertiseHelper mBleAdvertiseHelper = null;
	private WakeLockHelper mWakelock = null;
	private EasySetupManager.IEasySetupManagerCallback mEasySetupCallback = null;
	/**
	 * When true, the audio phase is skipped and the given device is advertised to at once; nothing
	 * in this class changes it.
	 */
	private static boolean AUDIO_SKIP = false;

	// Audio Listening
	private static boolean mAudioListening = false;
	private static final int MSG_AUDIO_LISTEN_START = 1;
	private static final int MSG_AUDIO_LISTEN_STOP = 2;
	private static final int MSG_AUDIO_DATA_RECEIVED = 3;
	private static final int MSG_STOP_ADV = 4;

	private static final int AUDIO_LISTEN_PERIOD = 10000;
	private static final int ADV_PERIOD = 10000;
	//--------------------------------------------------
	// Constructor, Terminator
	//--------------------------------------------------

	public synchronized void terminate() {
		// Pending timers are removed so none fires after teardown; mContext is cleared last
		// because stopListenAudioData still passes it to BeaconManager.getInstance.
		DLog.v(TAG, "terminate", "");

		if (mBleAdvertiseHelper != null) {
			mBleAdvertiseHelper.terminate();
			mBleAdvertiseHelper = null;
		}
		if (mSetupHandler != null) {
			mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
			mSetupHandler.removeMessages(MSG_STOP_ADV);
		}
		if (mWakelock != null) {
			mWakelock.release();
		}

		stopListenAudioData();

		clearCandidateDeviceList();
		setSetupDevice(null);

		mContext = null;
	}

	/**
	 * mSetupHandler is built by its field initializer before this body runs, on the Looper of the
	 * constructing thread, so handleMessage runs there.
	 */
	public LanguageSetup(Context context) {
		mContext = context;
		mWakelock = new WakeLockHelper(mContext, "LanguageSetup");
	}

	public void stopSetupProgress() {
		stopListenAudioData();
		stopAdvertising();

		clearCandidateDeviceList();
		setSetupDevice(null);
		if (mWakelock != null) {
			mWakelock.release();
		}
	}

	//--------------------------------------------------
	// device get/set
	//--------------------------------------------------

	public synchronized String getSetupDeviceBDAddr() {
		// A non-null result means setup is in progress; isIgnorePacketCase relies on this.
		return (mSetupDevice != null) ? mSetupDevice.getBtMac() : null;
	}

	/**
	 * Only a non-null device triggers onDetected; clearing notifies no one.
	 */
	private synchronized void setSetupDevice(EasySetupDevice dev) {
		mSetupDevice = dev;
		if(mEasySetupCallback != null && dev != null) {
			mEasySetupCallback.onDetected(dev.getBtMac());
		}
	}

	//--------------------------------------------------
	// Candidate device list
	//--------------------------------------------------
	public synchronized void removeCandidateDevice(String btMac) {
		if (btMac != null) {
			EasySetupDevice device = getDevicefromList(btMac);
			if (device != null) {
				mCandidateDeviceList.remove(device);
			}
		}
	}

	private synchronized EasySetupDevice getDevicefromList(String btMac) {
		if (btMac != null) {
			Iterator<EasySetupDevice> it = mCandidateDeviceList.iterator();
			while (it.hasNext()) {
				EasySetupDevice device = it.next();
				if (device != null && btMac.equals(device.getBtMac())) {
					return device;
				}
			}
		}

		return null;
	}

	private synchronized void clearCandidateDeviceList() {
		if (mCandidateDeviceList != null) {
			mCandidateDeviceList.clear();
		}
	}

	private synchronized void addCandidateDeviceList(EasySetupDevice device) {
		DLog.s(TAG, "addCandidateDeviceList", "device:" + device);

		if (mCandidateDeviceList != null) {
			// A MAC already listed is not added again, so the list holds no duplicate MACs.
			if (getDevicefromList(device.getBtMac()) == null) {
				// The oldest entry is dropped once size reaches 5, so the list holds up to five
				// devices. device must be non-null.
				if (mCandidateDeviceList.size() >= MAX_CANDIDATE_LIST_NUM) {
					mCandidateDeviceList.remove(0);
				}

				mCandidateDeviceList.add(device);
			}
		}
	}

	private synchronized boolean isCandidateDevice(EasySetupDevice dev) {
		return (dev != null) && (getDevicefromList(dev.getBtMac()) != null);
	}

	//====================================================
	// External command
	//====================================================

	public boolean startLanguageSetup(EasySetupDevice device) {
		// Returns false only for a null device or MAC, or when listening cannot start; an ignored
		// device still returns true. The device becomes a candidate only after the chosen path
		// starts.
		DLog.s(TAG, "startLanguageSetup", "Device:" + device);
		if (device == null || device.getBtMac() == null) {
			return false;
		} else if (isIgnorePacketCase(device)) {
			return true;
		}
		if (AUDIO_SKIP) {
			setSetupDevice(device);
			startAdvertising();
		} else {
			if (!listenAudioData()) {
				DLog.v(TAG, "startLanguageSetup", "Audio listen failed");
				return false;
			}
		}
		addCandidateDeviceList(device);
		return true;
	}

	/**
	 * Repeated packets from a listed MAC, or any packet while a setup device is set, do not
	 * restart listening.
	 */
	private boolean isIgnorePacketCase(EasySetupDevice device) {
		if (getSetupDeviceBDAddr() != null) {
			DLog.v(TAG, "isIgnorePacketCase", "setup is already progressing");
			return true;
		}

		if (isCandidateDevice(device)) {
			DLog.v(TAG, "isIgnorePacketCase", "This device is already in candidate");
			return true;
		}

		return false;
	}

	//====================================================
	// Audio Listening
	//====================================================

	private boolean listenAudioData() {
		boolean isSuccess = false;

		DLog.v(TAG, "listenAudioData", "Start Audio Listen");

		// mAudioListening is static, so all instances share it; it is set only when the helper
		// accepts the listener.
		isSuccess = BeaconManager.getInstance(mContext).getAudioHelper().startReceiveData(audioListener);

		if (isSuccess) {
			mAudioListening = true;

			if (mSetupHandler != null) {
				// Each new candidate restarts the ten-second window; this delayed message carries
				// no device, which the handler reads as no match.
				mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
				mSetupHandler.sendEmptyMessageDelayed(MSG_AUDIO_LISTEN_STOP,
						AUDIO_LISTEN_PERIOD);
			}
			if (mWakelock != null) {
				mWakelock.aquire(AUDIO_LISTEN_PERIOD);
			}
		} else {
			DLog.e(TAG, "listenAudioData", "Can not use audio communication");
		}

		return isSuccess;
	}

	private boolean stopListenAudioData() {
		DLog.v(TAG, "stopListenAudioData", "Stop Audio Listen");
		if (mSetupHandler != null) {
			mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
		}
		// The flag skips stopReceiveData when not listening, so repeated calls do nothing further.
		if (mAudioListening) {
			BeaconManager.getInstance(mContext).getAudioHelper().stopReceiveData(audioListener);
			mAudioListening = false;
		}
		return true;
	}

	private final AudioHelper.IAudioDataListener audioListener = new AudioHelper.IAudioDataListener() {
		@Override
		public void onDataReceived(long data) {
			DLog.s(TAG, "onDataReceived", "data:" + data);

			if (mSetupHandler != null) {
				Message msg = mSetupHandler.obtainMessage(MSG_AUDIO_DATA_RECEIVED,
						0, 0, data);
				mSetupHandler.sendMessage(msg);
			}
		}
	};

	private void processAudioData(long data) {
		DLog.s(TAG, "isMatchedDevice", "data" + data);
		// get 2bytes from param data
		// if exist in candidate list, send STOP message to handler

		if (mCandidateDeviceList != null) {
			// Each candidate whose MAC ends with the decoded text posts its own stop message
			// carrying that device, e.g. data 0xABCD matches a MAC ending in "AB:CD".
			Iterator<EasySetupDevice> it = mCandidateDeviceList.iterator();
			while (it.hasNext()) {
				EasySetupDevice device = it.next();
				String btMac = (device == null) ? null : device.getBtMac();
				if (btMac == null || !btMac.endsWith(get2ByteAddrFromData(data))) {
					continue;
				}

				if (mSetupHandler != null) {
					mSetupHandler.removeMessages(MSG_AUDIO_LISTEN_STOP);
					Message msg = mSetupHandler.obtainMessage(MSG_AUDIO_LISTEN_STOP, 0, 0, device);
					mSetupHandler.sendMessage(msg);
				}
			}
		}
	}

	private String get2ByteAddrFromData(long data) {
		// For a value within 32 bits, 0x1234ABCD pads to 32 binary digits, bits 16-23 give 0xAB
		// and bits 24-31 give 0xCD, so the result is "AB:CD". The -128 and +128 steps cancel, so
		// each byte keeps its 0-255 value.
		String val = Long.toBinaryString(data);
		val = String.format("%32s", val).replace(" ", "0");
		String StrMac1 = val.substring(16, 24);
		Byte mac1 = (byte) (Integer.parseInt(StrMac1, 2) - 128);

		String StrMac2 = val.substring(24, 32);
		Byte mac2 = (byte) (Integer.parseInt(StrMac2, 2) - 128);

		// format "00"~"FF"
		String last2Mac = String.format(Locale.ENGLISH, "%02x:%02x", mac1 + 128, mac2 + 128);
		DLog.s(TAG, "get2ByteAddrFromData", "last2Mac:" + last2Mac);

		return last2Mac.toUpperCase(Locale.ENGLISH);
	}

	//====================================================
	// Advertising
	//====================================================

	private boolean startAdvertising() {
		DLog.s(TAG, "startAdvertising", "mCurrentSetupDevice:" + getSetupDeviceBDAddr());

		if (mBleAdvertiseHelper == null) {
			mBleAdvertiseHelper = new BleAdvertiseHelper();
		}

		// Both packets are built from mSetupDevice, so callers set it before this call.
		byte[] mAdvPacket = SetupPacketGenerator.getAdvPacket(mContext, mSetupDevice,
				SetupPacketGenerator.Purpose.FOR_LANGUAGE);
		byte[] mScanRspPacket = SetupPacketGenerator.getRspPacket(mContext, mSetupDevice,
				SetupPacketGenerator.Purpose.FOR_LANGUAGE);

		if (mSetupDevice.mIsOldDevice) {
			mBleAdvertiseHelper.startAdvertising(mAdvPacket, false, mScanRspPacket, true);
		} else {
			mBleAdvertiseHelper.startAdvertising(mAdvPacket, false, mScanRspPacket, false);
		}

		// Stop timer and wakelock
		if (mSetupHandler != null) {
			mSetupHandler.sendEmptyMessageDelayed(MSG_STOP_ADV, ADV_PERIOD);
		}
		if (mWakelock != null) {
			mWakelock.aquire(ADV_PERIOD);
		}

		return true;
	}

	private boolean stopAdvertising() {
		DLog.v(TAG, "stopAdvertising", "");
		boolean result = false;

		// Returns true only when a helper exists; the pending MSG_STOP_ADV is removed so it cannot
		// fire after an early stop.
		if (mBleAdvertiseHelper == null) {
			DLog.v(TAG, "stopAdvertising", "mBleAdvertiseHelper is null");
		} else {
			// Clear
			if (mSetupHandler != null) {
				mSetupHandler.removeMessages(MSG_STOP_ADV);
			}
			mBleAdvertiseHelper.stopAdvertising();
			result = true;
		}
		return result;
	}


	private void completeSetup() {
		clearCandidateDeviceList();
		setSetupDevice(null);
	}

	//====================================================
	// Setup Handler
	//====================================================

	@SuppressLint("HandlerLeak")
	private Handler mSetupHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			DLog.d(TAG, "handleMessage: ", "" + msg.what);
			EasySetupDevice device;

			switch (msg.what) {
				case MSG_AUDIO_LISTEN_STOP:
					if (mWakelock != null) {
						mWakelock.release();
					}
					// obj is null for the timeout posted by listenAudioData and holds the matched
					// device when posted by processAudioData; listening stops in both cases.
					device = (EasySetupDevice) msg.obj;
					if (device == null) {
						DLog.d(TAG, "No Audio Listen.", "");
						completeSetup();
					} else {
						DLog.d(TAG, "Start ADV", "");
						setSetupDevice(device);
						startAdvertising();
					}
					stopListenAudioData();
					break;
				case MSG_AUDIO_DATA_RECEIVED:
					long data = (Long) msg.obj;
					processAudioData(data);
					break;
				case MSG_STOP_ADV:
					// Runs after ADV_PERIOD; completeSetup clears the setup device, which lets new
					// packets past isIgnorePacketCase.
					if (mWakelock != null) {
						mWakelock.release();
					}
					stopAdvertising();
					completeSetup();
					break;
				default:
					break;
			}
		}
	};

	public void screenOnIntentReceived(Intent intent) {
	}

	public void setEasySetupCallback(EasySetupManager.IEasySetupManagerCallback listener) {
		mEasySetupCallback = listener;
	}
}
