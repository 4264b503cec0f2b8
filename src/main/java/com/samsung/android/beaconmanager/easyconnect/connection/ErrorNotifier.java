/*
 * Carries an error text from onRfCommError to the callback's onError. It is posted through App and
 * checks the callback again when it runs.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

final class ErrorNotifier
		implements Runnable
{
	final ConnectionManagerCore core;
	private final String msg;

	ErrorNotifier(ConnectionManagerCore core, String msg)
	{
		this.core = core;
		this.msg = msg;
	}

	@Override
	public final void run() {
		if (this.core.callback != null)
			this.core.callback.onError(this.msg);
	}
}
