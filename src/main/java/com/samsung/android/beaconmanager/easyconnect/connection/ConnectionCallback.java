/*
 * Events that the core's notifier tasks deliver about the link, security state and errors.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

public interface ConnectionCallback
{

	void onReset();

	void onLinkConnected();

	void onDisconnected();

	void onSecureChanged(boolean secure);

	void onError(String message);
}
