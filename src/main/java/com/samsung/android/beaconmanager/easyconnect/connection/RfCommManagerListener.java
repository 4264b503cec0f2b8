/*
 * Session callback that RfCommManager gives every EkeChannel. Ready becomes onRfCommConnected and
 * an error becomes onRfCommError on the core, and each of these posts its notifier.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import com.samsung.android.beaconmanager.easyconnect.message.EkeCallback;

final class RfCommManagerListener
		implements EkeCallback
{
	RfCommManagerListener(RfCommManager manager)
	{
	}

	@Override
	public final void onReady()
	{
		ConnectionManagerCore.getInstance().onRfCommConnected();
	}

	@Override
	public final void onError(String msg)
	{
		ConnectionManagerCore.getInstance().onRfCommError(msg);
	}
}
