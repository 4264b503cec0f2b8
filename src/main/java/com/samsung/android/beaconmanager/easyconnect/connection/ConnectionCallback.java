package com.samsung.android.beaconmanager.easyconnect.connection;

/**
 * Called from posted notifier runnables, each after checking again that the callback is set.
 */
public abstract interface ConnectionCallback
{

	public abstract void onReset();

	public abstract void onConnected2();

	public abstract void onDisconnected();

	public abstract void onSecureChanged(boolean secure);

	public abstract void onError(String message);
}
