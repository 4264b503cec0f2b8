/*
 * Holds the RfCommManager and the current RfCommClientThread. RfCommManager starts, cancels and
 * clears that thread directly, and the thread reaches the manager through owner.manager.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import android.bluetooth.BluetoothDevice;

public final class ClientConnector
{
	final RfCommManager manager;
	RfCommClientThread connectThread = null;

	public ClientConnector(RfCommManager manager)
	{
		this.manager = manager;
	}

	private void cancelConnect()
	{
		if (this.connectThread != null)
		{
			this.connectThread.cancel();
			this.connectThread = null;
		}
	}

	private void connect(BluetoothDevice device)
	{
		// An earlier attempt is cancelled before the new thread replaces it.
		if (this.connectThread != null)
			this.connectThread.cancel();

		this.connectThread = new RfCommClientThread(this, device);
		this.connectThread.start();
	}
}
