/*
 * Process-wide singleton that joins the RFCOMM link to the message dispatcher and to one
 * ConnectionCallback. The constructor makes the MessageManager send through the RfCommManager and
 * pass incoming requests to handleRequest; RfCommManager later swaps the dispatcher's transporter
 * for its session or for null. Each link event becomes a small notifier Runnable posted through
 * App, which calls the callback when it runs. A client connect starts with startClient, and
 * shutdown stops the link and clears the dispatcher.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import com.samsung.android.beaconmanager.easyconnect.message.JsonMessage;
import com.samsung.android.beaconmanager.easyconnect.message.MessageManager;
import com.samsung.android.beaconmanager.easyconnect.message.Request;
import com.samsung.android.beaconmanager.easyconnect.message.RequestHandler;
import com.samsung.android.beaconmanager.easyconnect.util.App;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.easyconnect.util.SideWorkingQueue;

public final class ConnectionManagerCore
		implements RequestHandler
{
	private static final String TAG = "EzConnectionManagerCore";
	/**
	 * Created when the class loads, so getInstance hands this one object to every caller and
	 * thread.
	 */
	private static ConnectionManagerCore instance = new ConnectionManagerCore();
	private RfCommManager rfCommManager = new RfCommManager();
	private MessageManager dispatcher = new MessageManager();
	/**
	 * Package-private so the notifier tasks can read it when they run. It may be null, and each
	 * task checks it again because it can change between the post and the run.
	 */
	ConnectionCallback callback = null;

	private boolean secure = false;

	private ConnectionManagerCore()
	{
		this.dispatcher.setRequestHandler(this);
		this.dispatcher.setTransporter(this.rfCommManager);
	}

	public static ConnectionManagerCore getInstance()
	{
		return instance;
	}

	private void setSecure(boolean isSecure)
	{
		this.secure = isSecure;
	}

	private void onBytesReceived(byte[] bytes)
	{
		if (this.callback != null)
			App.getInstance().post(new DataNotifier(this, bytes));

		this.dispatcher.enqueue(MessageManager.createMessage(bytes));
	}

	private void registerRfCommManager()
	{
		this.dispatcher.setTransporter(this.rfCommManager);
	}

	private void stopRfComm() {
		BeaconLog.logDebug("EzConnectionManagerCore", "stopRFComm..", "");
		if (this.rfCommManager != null) {
			BeaconLog.logDebug("EzConnectionManagerCore", "stopRFComm.. mgr..", "");
			this.rfCommManager.stop();
		}
	}

	private boolean isServer() {
		return this.rfCommManager.isServer();
	}

	private boolean isClient() {
		return this.rfCommManager.isClient();
	}

	public final ConnectionCallback getCallback() {
		return this.callback;
	}

	public final void setCallback(ConnectionCallback callback) {
		this.callback = callback;
	}

	public final void addListener(JsonMessage msg) {
		this.dispatcher.sendMessage(msg);
	}

	@Override
	public final void handleRequest(Request req) {
		BeaconLog.logInfo("EzConnectionManagerCore", "onRequest", "req.getJson" + req.getJson().toString());

		if (this.callback != null)
			App.getInstance().post(new RequestNotifier(this, req));
	}

	/**
	 * The pin becomes RfCommManager's device name, which onConnected passes to each new
	 * EkeChannel, so it has to be set before the link comes up; the log line leaves the value out.
	 */
	public final void setPin(String pin)
	{
		BeaconLog.logDebugConditional("EzConnectionManagerCore", "SET_PIN", "pin set");
		this.rfCommManager.setDeviceName(pin);
	}

	public final void addListenerAsync(JsonMessage msg)
	{
		// CallbackSetTask calls addListener from SideWorkingQueue, so the send runs off the
		// caller's thread.
		SideWorkingQueue.post(new CallbackSetTask(this,msg));
	}

	public final void startClient(String remoteAddr)
	{
		this.rfCommManager.connectAsClient(remoteAddr);
	}

	public final boolean isBusy()
	{
		// True from the moment startClient sets CLIENT until stop returns it to IDLE, even before
		// any socket exists.
		return this.rfCommManager.isActive();
	}

	public final MessageManager getDispatcher() {
		return this.dispatcher;
	}

	/**
	 * RfCommClientThread reads this to choose between a secure and an insecure RFCOMM socket.
	 */
	public final boolean isSecure() {
		return this.secure;
	}

	/**
	 * The posted SecureStateNotifier reports onSecureChanged(true) to the callback whatever state
	 * text it is given.
	 */
	public final void notifyConnectionReady(String state)
	{
		if (this.callback != null)
			App.getInstance().post(new SecureStateNotifier(this, state));
	}

	public final void onRfCommConnected()
	{
		BeaconLog.logInfo("EzConnectionManagerCore", "onRFCommConnected", " " + this.callback);
		if (this.callback != null)
			App.getInstance().post(new RfCommConnectedNotifier(this));
	}

	public final void onRfCommError(String msg)
	{
		if (this.callback != null)
			App.getInstance().post(new ErrorNotifier(this, msg));
	}

	public final void onRfCommDisconnected()
	{
		if (this.callback != null)
			App.getInstance().post(new RfCommDisconnectedNotifier(this));
	}

	public final void shutdown()
	{
		BeaconLog.logInfo("EzConnectionManagerCore", "end", "all");
		stopRfComm();

		this.dispatcher.clear();
	}
}
