/*
 * Posted by onRfCommDisconnected when a link ends; when run, it logs at error level and calls
 * onDisconnected if a callback is still set.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class RfCommDisconnectedNotifier
		implements Runnable
{
	final ConnectionManagerCore core;

	RfCommDisconnectedNotifier(ConnectionManagerCore core)
	{
		this.core = core;
	}

	@Override
	public final void run() {
		if (this.core.callback != null) {
			BeaconLog.logErrorMessage("EzConnectionManagerCore", "onRFCommDisconnected", "mConnectionManagerCallback != null");

			this.core.callback.onDisconnected();
		}
	}
}
