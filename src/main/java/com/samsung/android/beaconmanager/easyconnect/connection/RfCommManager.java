/*
 * Drives the client side of an RFCOMM link and serves as the byte transporter for its session.
 * connectAsClient sets the CLIENT state and starts an RfCommClientThread through the
 * ClientConnector. On success that thread calls onConnected, which creates an EkeChannel bound to
 * the core's dispatcher, and then manageSocket, which starts the RfCommConnectedThread that reads
 * the socket. Outgoing bytes leave through sendBytes and that reader's write. stop and the close
 * helpers cancel threads and detach the dispatcher's transporter, and the state decides what stop
 * undoes and what isActive reports.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;

import com.samsung.android.beaconmanager.easyconnect.message.EkeCallback;
import com.samsung.android.beaconmanager.easyconnect.message.EkeChannel;
import com.samsung.android.beaconmanager.easyconnect.message.MessageTransporter;
import com.samsung.android.beaconmanager.easyconnect.util.BluetoothUtils;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.easyconnect.util.SideWorkingQueue;

import java.util.UUID;

public final class RfCommManager
		implements MessageTransporter
{
	public static final String TAG = "EzConMgr";
	private static final String LOG_TAG = "RFCommManager";
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * RfCommClientThread reads this static field each time it builds a socket, secure or insecure.
	 */
	public static UUID serviceUuid = SPP_UUID;
	public static final UUID appUuid1 = UUID.fromString("fa83c0d0-afac-10de-8b1a-ac14000011bb");
	public static final UUID appUuid2 = UUID.fromString("fa83c0d0-afac-de10-1a8b-ac140000bb11");
	/**
	 * Set by manageSocket and cleared by closeConnected; sends need it to be non-null.
	 */
	RfCommConnectedThread connectedThread = null;
	private ClientConnector clientConnector = new ClientConnector(this);

	private ManagerState state = ManagerState.IDLE;
	/**
	 * Empty until setPin is called; onConnected passes the value to each new session.
	 */
	private String deviceName = "";
	/**
	 * Replaced on each onConnected; the reader thread and ConnectedNotifier read this field when
	 * they run.
	 */
	EkeChannel session = null;
	private EkeCallback sessionListener = new RfCommManagerListener(this);

	private static IntentFilter bluetoothFilter;

	static {
		bluetoothFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
		bluetoothFilter.addAction("android.bluetooth.device.action.UUID");
		bluetoothFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
		bluetoothFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
		bluetoothFilter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
	}

	private void connectTo(BluetoothDevice device)
	{
		BeaconLog.logDebug("RFCommManager", "startConnect", "");
		ClientConnector connector = this.clientConnector;
		if (connector.connectThread != null)
			connector.connectThread.cancel();

		connector.connectThread = new RfCommClientThread(connector, device);
		connector.connectThread.start();
	}

	private boolean writeToSocket(byte[] msg) {
		return (this.connectedThread != null) && (msg != null) && (this.connectedThread.write(msg));
	}

	private void resetState()
	{
		this.state = ManagerState.IDLE;
	}

	private static void onDisconnected()
	{
		BeaconLog.logDebug("RFCommManager", "onDisconnected", "");
		ConnectionManagerCore.getInstance().onRfCommDisconnected();
	}

	private void closeConnected() {
		BeaconLog.logDebug("RFCommManager", "stopConnected", "");
		ConnectionManagerCore.getInstance().getDispatcher().setTransporter(null);
		if (this.connectedThread != null) {
			// Cancelling sets the reader's closed flag, so its run ends without reporting a
			// disconnect.
			this.connectedThread.cancel();
			this.connectedThread = null;
		}
	}

	private void stopConnect() {
		BeaconLog.logDebug("RFCommManager", "stopConnect", "");
		// Unlike closeConnected, this leaves the reader running; for a client, stop calls both.
		ConnectionManagerCore.getInstance().getDispatcher().setTransporter(null);
		ClientConnector connector = this.clientConnector;
		if (connector.connectThread != null) {
			connector.connectThread.cancel();
			connector.connectThread = null;
		}
	}

	public final void manageSocket(BluetoothSocket socket) {
		BeaconLog.logDebug("RFCommManager", "manageConnectedSocket", "");

		// On the client path onConnected has already cleared connectedThread, so this branch does
		// not run there and the new session keeps the dispatcher.
		if (this.connectedThread != null)
			closeConnected();

		this.connectedThread = new RfCommConnectedThread(this, socket);
		this.connectedThread.start();
	}

	public final void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public final boolean isActive()
	{
		return this.state != ManagerState.IDLE;
	}

	@Override
	public final boolean sendBytes(byte[] data) {
		// False when there is no reader, the data is null or the write throws IOException; for
		// null data the log shows 0 bytes.
		boolean success = (this.connectedThread != null) && (data != null) && (this.connectedThread.write(data));
		BeaconLog.logDebug("RFCommManager", "sendMessageInByte", "RF data " + (data != null ? data.length : 0) + " " + success);
		return success;
	}

	public final void connectAsClient(String remoteAddr) {
		BeaconLog.logDebug("RFCommManager", "startClientMode", "");
		BluetoothUtils.getInstance().enableBluetooth();
		// Set before the lookup and the connect, so isBusy is true from here on and onConnected
		// later takes the client path.
		this.state = ManagerState.CLIENT;
		// getRemoteDevice accepts only upper-case hex digits, so "00:11:aa:bb:cc:dd" is passed as
		// "00:11:AA:BB:CC:DD".
		BluetoothDevice device = BluetoothUtils.getInstance().getAdapter().getRemoteDevice(remoteAddr.toUpperCase());
		if (device == null)
			return;
		connectTo(device);
	}

	public final boolean isServer()
	{
		return this.state == ManagerState.SERVER;
	}

	public final boolean isClient() {
		BeaconLog.logDebug("RFCommManager", "isClient", (this.state == ManagerState.CLIENT) + "");
		return this.state == ManagerState.CLIENT;
	}

	public final void stop() {
		// The reader is closed in every state, but only CLIENT goes back to IDLE, and drops a
		// connect attempt still in progress.
		closeConnected();
		switch (this.state) {
			case CLIENT:
				BeaconLog.logDebug("RFCommManager", "stop", "RFComm.. clnt..");
				stopConnect();
				this.state = ManagerState.IDLE;
				break;
			default:
				return;
		}
	}

	public final void onConnected() {
		BeaconLog.logDebug("RFCommManager", "onConnected", "RFComm connected!");
		// A reader left from an earlier link is closed before the new session takes the
		// dispatcher, so closing it cannot detach the new session.
		if (this.connectedThread != null)
			closeConnected();
		this.session = new EkeChannel(this.deviceName, ConnectionManagerCore.getInstance().getDispatcher(), this.sessionListener);

		// From here the dispatcher sends through the session, which gets this manager as its own
		// transporter on the next line.
		ConnectionManagerCore.getInstance().getDispatcher().setTransporter(this.session);

		this.session.setTransporter(this);
		// A client gets its setup and hello 250 ms later, which gives RfCommClientThread time to
		// call manageSocket, since sendBytes returns false while connectedThread is null. In any
		// other state the new session is closed.
		if (isClient())
			SideWorkingQueue.postDelayed(new ConnectedNotifier(this), 250L);
		else
			this.session.close();
	}
}
