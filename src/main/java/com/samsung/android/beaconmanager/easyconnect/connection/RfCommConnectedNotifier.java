/*
 * Posted by onRfCommConnected once the session reports ready; when run, it calls onLinkConnected
 * if a callback is still set.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

final class RfCommConnectedNotifier
		implements Runnable
{
	final ConnectionManagerCore core;

	RfCommConnectedNotifier(ConnectionManagerCore core)
	{
		this.core = core;
	}

	@Override
	public final void run() {
		if (this.core.callback != null)
			this.core.callback.onLinkConnected();
	}
}
