/*
 * Runnable posted by MessageManager.listen. It hands a matched response to its request's handler
 * and is created only when that handler is non-null.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

final class ResponseDispatchTask
implements Runnable
{
	private final Request request;
	private final Response response;
	final MessageManager manager;
	
	ResponseDispatchTask(MessageManager manager, Request req, Response resp)
	{
		super();
		this.manager = manager;
		this.request = req;
		this.response = resp;
	}
	
	public final void run() {
		this.request.getHandler().handle(this.response);
	}
}
