/*
 * Posted by notifyConnectionReady with a state text; when run, it calls onSecureChanged with
 * secure, which the constructor sets to true, if a callback is set.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

final class SecureStateNotifier
		implements Runnable
{
	final ConnectionManagerCore core;
	private final boolean secure;
	private final String state;

	SecureStateNotifier(ConnectionManagerCore core, String state)
	{
		this.core = core;
		this.state = state;
		this.secure = true;
	}

	@Override
	public final void run()
	{
		if (this.core.callback != null)
			this.core.callback.onSecureChanged(this.secure);
	}
}
