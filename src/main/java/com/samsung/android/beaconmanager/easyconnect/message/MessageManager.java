/*
 * Routes JSON messages between a byte transport and handlers. sendMessage gives each request a
 * sequence cid, keeps the ones that have a handler, and writes the JSON bytes to the transporter.
 * Incoming bytes are parsed by createMessage and queued with enqueue. A daemon thread drains that
 * queue in listen, passing requests to the request handler and pairing responses with their
 * pending request by cid.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import com.samsung.android.beaconmanager.easyconnect.util.App;
import com.samsung.android.beaconmanager.util.BeaconLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageManager {
	private static final String tag = "MsgMgr";
	/**
	 * Bound of the incoming queue. enqueue uses add, which throws IllegalStateException once 1000
	 * messages are waiting.
	 */
	private static final int queueCapacity = 1000;
	private final BlockingQueue<JsonMessage> messageQueue = new ArrayBlockingQueue<JsonMessage>(queueCapacity);
	private final Thread handlerThread = new MessageHandlerThread(this);
	/**
	 * Requests waiting for a response, keyed by the cid string set in sendMessage.
	 */
	private final ConcurrentHashMap<String, Request> pendingRequests = new ConcurrentHashMap<String, Request>();
	private RequestHandler requestHandler = null;
	private MessageTransporter transporter = null;
	private int sequenceNumber = 0;
	
	private RequestHandler getRequestHandler() {
		return this.requestHandler;
	}
	
	private int getSequenceNumber() {
		return this.sequenceNumber;
	}
	
	private String nextSequenceNumber() {
		// Post-increment returns the current value and then advances it, so the first request gets
		// cid "0" and the next gets "1".
		return "" + this.sequenceNumber++;
	}
	
	private MessageTransporter getTransporter() {
		return this.transporter;
	}
	
	public MessageManager() {
		// The listener starts here, so the queue is drained as soon as the manager exists. Daemon
		// status means it never keeps the process alive.
		this.handlerThread.setDaemon(true);
		this.handlerThread.start();
	}
	
	public static JsonMessage createMessage(byte[] payload) {
		JsonMessage reqOrResp = null;
		try {
			if (payload == null) {
				BeaconLog.logErrorMessage(tag, "CreateMessage","data is null");
			} else {
				// Decodes the bytes with the platform default charset.
				String data = new String(payload);
	
				BeaconLog.logDebugConditional(tag, "CreateMessage", "onCreate : '" + data + "'");

				JSONObject json = new JSONObject(data);
				// A missing "type" or "cmd" throws JSONException, which is caught below, so the
				// method returns null. Any type other than "req" builds the response class, so
				// {"type":"rsp","cmd":"tvinfo"} yields a TvInfoResponse.
				final String type = json.getString("type");
				final String cmd = json.getString("cmd");
				if ("wificon".equals(cmd)) {
					if (type.equals("req")) {
						reqOrResp = new WifiConnectRequest(json);
					}else {
						reqOrResp = new WifiConnectResponse(json);
					}				
				} else if ("saccount".equals(cmd)) {
					if (type.equals("req")) {
						reqOrResp = new SamsungAccountRequest(json);
					}else {
						reqOrResp = new SamsungAccountResponse(json);
					}
				} else if ("tvinfo".equals(cmd)) {
					if (type.equals("req")) {
						reqOrResp = new TvInfoRequest(json);
					}else {
						reqOrResp = new TvInfoResponse(json);
					}
				} else if ("mobileinfo".equals(cmd)) {
					if (type.equals("req")) {
						reqOrResp = new MobileInfoRequest(json);
					}else {
						reqOrResp = new MobileInfoResponse(json);
					}
				} else {
					BeaconLog.logDebug(tag, "CreateMessage", "unknown command:" + cmd);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return reqOrResp;
	}
	
	public final void clear() {
		// A request dropped here never matches a later response, and listen discards that
		// response.
		this.pendingRequests.clear();
		this.messageQueue.clear();
	}

	public final void sendMessage(JsonMessage jsonMessage) {
		BeaconLog.logDebug(tag, "sendMessage","bt sending msg:" + jsonMessage);
				
		if ((jsonMessage instanceof  Request)) {
			jsonMessage.setCid(nextSequenceNumber());
			// A request without a handler still gets a cid but is not tracked, so its response is
			// dropped in listen.
			if (jsonMessage.getHandler() != null) {
				this.pendingRequests.put(jsonMessage.getCid(), (Request)jsonMessage);
			}
		}
		BeaconLog.logDebug(tag, "sendMessage", "bt reqQ:" + this.pendingRequests.size());
		// With no transporter nothing is sent, but a request with a handler stays pending.
		if(this.transporter != null)
			this.transporter.sendBytes(jsonMessage.getJson().toString().getBytes());
	}

	public final void setRequestHandler(RequestHandler handler) {
		this.requestHandler = handler;
	}
	
	public final void setTransporter(MessageTransporter transporter) {
		BeaconLog.logInfo(tag, "setTransporter", "mTransporter is " + transporter);
		this.transporter = transporter;		
	}
	
	public final void listen() {
		while (true)
			try {
				JsonMessage msg = this.messageQueue.take();

				// Requests are handled synchronously on this listener thread, so a slow handler
				// delays every queued message.
				if (msg.getType().equals("req"))
				{	if (getRequestHandler() != null)
						getRequestHandler().handleRequest((Request) msg);
				} else if (msg.getType().equals("rsp"))
				{
					Response rsp = (Response) msg;
					// remove runs before the cmd check, so a response with a different cmd still
					// uses up the pending entry.
					Request req = this.pendingRequests.remove(rsp.getCid());
					if ((rsp != null) && (req != null)) {
						BeaconLog.logDebug(tag, "handleMsg", String.format("rspcmd:%s, reqcmd:%s", rsp.getCmd(), req.getCmd()));
						if (req.getCmd().equals(rsp.getCmd())) {
							rsp.setRequest(req);
							if ((req != null) && (req.getHandler() != null))
								App.getInstance().post(new ResponseDispatchTask(this, req, rsp));
						} else {
							BeaconLog.logErrorMessage(tag, "handleMsg", "invalid response");
						}
					}
				}
			} catch (InterruptedException e) {
				// Interruption returns from the loop and ends the handler thread.
				e.printStackTrace();
				BeaconLog.logInfo(tag, "handleMsg", "end of listen");
				return;
			}
	}
	
	public final void enqueue(JsonMessage jsonMessage) {
		if (jsonMessage != null)
			this.messageQueue.add(jsonMessage);
	}
}
