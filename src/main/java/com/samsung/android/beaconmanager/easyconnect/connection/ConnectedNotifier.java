/*
 * Delayed task that RfCommManager.onConnected posts for a client link; when run, it makes the
 * manager's current session send its setup and hello.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class ConnectedNotifier
		implements Runnable
{
	final RfCommManager manager;

	ConnectedNotifier(RfCommManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void run() {
		BeaconLog.logDebug("RFCommManager", "onConnected", "run");
		this.manager.session.sendSetupAndHello();
	}
}
