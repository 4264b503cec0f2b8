package com.samsung.android.beaconmanager.easyconnect.connection;

import com.samsung.android.beaconmanager.easyconnect.util.Logger;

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
		Logger.debug("RFCommManager", "onConnected", "run");
		// Runs 250 ms after connect and relies on onConnected having set the session already.
		this.manager.session.sendSetupAndHello();
	}
}
