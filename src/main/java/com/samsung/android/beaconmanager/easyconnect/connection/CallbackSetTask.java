/*
 * Runnable that addListenerAsync posts on SideWorkingQueue; when it runs, it hands its JsonMessage
 * to the singleton core's addListener, which sends it through the dispatcher.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import com.samsung.android.beaconmanager.easyconnect.message.JsonMessage;

final class CallbackSetTask
		implements Runnable
{
	private final JsonMessage listener;

	CallbackSetTask(ConnectionManagerCore core, JsonMessage listener)
	{
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		ConnectionManagerCore.getInstance().addListener(this.listener);
	}
}
