/*
 * Thread that runs the manager's blocking listen loop and logs once before it starts and once
 * after it returns.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class MessageHandlerThread extends Thread
{
	final MessageManager manager;
	
	MessageHandlerThread(MessageManager manager) {
		super();
		this.manager = manager;
	}
	
	public final void run() {	
		BeaconLog.logInfo("MsgMgr", "mMsgHandlerThread start", "");
		manager.listen();
		BeaconLog.logInfo("MsgMgr", "mMsgHandlerThread end", "");		
	}
}
