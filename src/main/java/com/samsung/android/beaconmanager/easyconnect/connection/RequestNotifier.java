/*
 * Task that handleRequest posts through App with the incoming Request; when it runs, it checks the
 * core's callback again and ends there.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import com.samsung.android.beaconmanager.easyconnect.message.Request;

final class RequestNotifier
		implements Runnable
{
	final ConnectionManagerCore core;
	private final Request request;

	RequestNotifier(ConnectionManagerCore core, Request request)
	{
		this.core = core;
		this.request = request;
	}

	@Override
	public final void run() {
		if (this.core.callback != null) {
			// the request is not passed on to the callback
		}
	}
}
