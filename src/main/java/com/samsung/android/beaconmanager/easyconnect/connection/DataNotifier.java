/*
 * Posted by onBytesReceived when a callback is set; when run, it calls onSecureChanged(false) on
 * whatever callback the core holds at that time.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

final class DataNotifier
		implements Runnable
{
	final ConnectionManagerCore core;
	private final byte[] data;

	DataNotifier(ConnectionManagerCore core, byte[] data)
	{
		this.core = core;
		this.data = data;
	}

	@Override
	public final void run()
	{
		if (this.core.callback != null)
		{
			this.core.callback.onSecureChanged(false);
		}
	}
}
