/*
 * Turns BLE advertisements from TVs into setup steps and proxy-control reports. Each scan result
 * is parsed into a Tv packet, its raw ScanResult is cached by BLE MAC, and the packet is posted to
 * mHandler, where handleTvMessage dispatches on the TV status. Power states go to the client's
 * IBleProxyTvCallback, the splash status starts language setup, and the OOBE status may start OOB
 * setup. Scan filters are recomputed on the same handler from the background-scan setting, the
 * callback and the control mode. Register, update and unregister requests are likewise queued as
 * messages, so they run in order with packet handling.
 */
package com.samsung.android.beaconmanager;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.beaconmanager.util.BeaconListener;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.beaconmanager.util.NetUtil;
import com.samsung.android.beaconmanager.util.ScanResultListener;
import com.samsung.android.beaconmanager.tvmanager.TvOobSetup;
import com.samsung.android.beaconmanager.tvmanager.TvLanguageSetup;
import com.samsung.android.beaconmanager.tvmanager.TvRegisterControl;
import com.samsung.android.beaconmanager.tvmanager.bluetooth.BleScanRecordParser;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class TvControlManager
implements BeaconListener
{
	private static final String TAG = "TvControlManager";
	/**
	 * Message codes for mHandler; only their distinctness matters, not their order.
	 */
	private static final int	MSG_CHECK_PACKET = 1;
  private static final int	MSG_REGISTER_TV = 2;
  private static final int	MSG_UNREGISTER_TV = 4;
  private static final int	MSG_UPDATE_TV = 3;
  private static final int	MSG_UNREGISTER_TV_WITH_CODE = 7;
  private static final int MSG_CHANGE_SCAN_OPTION = 5;
  private static final int MSG_OOB_TIMEOUT = 6;
  /**
   * Bit flags for the scan option, so SCAN_OPTION_ALL is 1 | 2 = 3.
   */
  private final static int SCAN_OPTION_NONE = 0;
  private final static int SCAN_OPTION_OOBE = 1;
  private final static int SCAN_OPTION_PROXY = 2;
  private final static int SCAN_OPTION_ALL = SCAN_OPTION_OOBE | SCAN_OPTION_PROXY;
  /**
   * Delay after the last OOBE advertisement from mOobBtMac before an OOB cancel broadcast is sent.
   */
  private final static int OOB_TIMEOUT_MS = 10000;
	/**
	 * One-byte checksum of this device's BT MAC, compared with the six ID bytes a TV advertises; a
	 * value of 0 is treated as not yet computed and retried in checkRegisterDeviceList.
	 */
	private byte mMyId;
	/**
	 * Static, so it is shared by every instance; onStop sets it to null.
	 */
	static Context mContext = null;
	List<String> mDeviceAddressList;
	IBleProxyTvCallback mTvCallback = null;

	/**
	 * The option whose filters were last applied; changeScanOption compares against it to choose
	 * between registering, updating or removing the BeaconManager callback.
	 */
	int mScanOption = SCAN_OPTION_NONE;
	TvLanguageSetup mTvLanguageSetup = null;
	TvOobSetup mTvOOBSetup = null;
	/**
	 * Latest raw ScanResult per BLE MAC string, written by onScanResult and taken out by
	 * handleTvMessage, so the handler reads the newest result for that TV even when several
	 * arrived before it ran.
	 */
	HashMap mScanResults = new HashMap();
	TvRegisterControl mTvRegisterControl = null;
	/**
	 * Masks (the filter fields) and values (the data fields) passed to BeaconManager, the primary
	 * pair for screen-on and the secondary pair for screen-off.
	 */
	String mPrimaryFilter = null;
	String mPrimaryFilterData = null;
	String mSecondaryFilter = null;
	String mSecondaryFilterData = null;
	/**
	 * Incremented by each registerIntentProxy and decremented, never below zero, by
	 * unregisterIntentProxy; here it is only logged.
	 */
	public int mRegisterRefCount = 0;
  /**
   * The only BT MAC for which OOB timeouts run and OOB cancel broadcasts are sent.
   */
  String mOobBtMac = null;
  /**
   * Set by registerIntentProxy and reset to 0 on unregister; handleTvMessage and changeScanOption
   * act on modes 1 and 2 only.
   */
  int mControlMode = 0;
  
  /**
   * Created on the constructing thread's Looper, so every message below runs there one at a time.
   */
  Handler mHandler = new Handler(new Handler.Callback()
  {
    public boolean handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case MSG_CHANGE_SCAN_OPTION:
    	changeScanOption();  
        break;
      
      case MSG_REGISTER_TV:
    	if(mTvRegisterControl != null){
    	    mTvRegisterControl.doRegisterTv((Tv)msg.obj, msg.arg1, msg.arg2);
    	}
        break;

      case MSG_UPDATE_TV:
      	if(mTvRegisterControl != null){
      	    mTvRegisterControl.updateRegisteredTv(((Tv)msg.obj).getBleMac(), ((Tv)msg.obj).getModelName());
      	}
      	break;
      
      case MSG_UNREGISTER_TV:
      	BeaconLog.logWarningMessage(TAG, "Have called unregisterTv func.", "unregister TV request..");
      	BeaconLog.logDebug(TAG, "unregisterTv (not delete)", "I have unregisterTv ");
      	if(mTvRegisterControl != null){
    	    mTvRegisterControl.unregisterTv((String)msg.obj, 0, false);
      	}
        break;

      case MSG_OOB_TIMEOUT:
    	  sendOOBCancelBroadcast((String) msg.obj);
    	  break;
    	  
      case MSG_UNREGISTER_TV_WITH_CODE:
        BeaconLog.logWarningMessage(TAG, "I have called unregisterTv func.", "unregister TV request..");
      	if(mTvRegisterControl != null){
    	    mTvRegisterControl.unregisterTv((String)msg.obj, msg.arg1, false);
      	}

        break;

      case MSG_CHECK_PACKET:
        BeaconLog.logDebug(TAG, " CHECK_PACKET ", "");
        Tv packet = (Tv)msg.obj;
        handleTvMessage(packet);
        break;
      }
      // Returning false lets the Handler's own handleMessage run too, which does nothing for a
      // plain Handler.
      return false;
    }
  });
  /**
   * Passed to BeaconManager whenever the filters are registered or updated.
   */
  private ScanResultListener mBeaconCallback = new TvScanCallback(this);
  
	  public TvControlManager(Context context)
	  {
	    mContext = context;
	    mTvRegisterControl = new TvRegisterControl(mContext);
	    // Computed once here; checkRegisterDeviceList recomputes it only if the result was 0.
	    mMyId = NetUtil.calculateChecksum(NetUtil.getBtMacAddress());
	    BeaconLog.logInfo(TAG, "TvControlManager ", "mMyID is "+ (int)mMyId);
	  }
  
  /**
   * Status 1 to 4 only, with a non-null address. Status 2 keeps language setup and cancels OOB for
   * that TV, status 3 keeps OOB and cancels language setup, and status 1 or 4 cancels both. In
   * each case the candidate is dropped and the running setup is stopped only if it is for this
   * address.
   */
  private void cancelSetupProgress(int status, String btMacAddress)
  {
    if ((btMacAddress == null) || (status <= 0) || (status > 4)) {
      return;
    }
    if ((status != 2) && (this.mTvLanguageSetup != null))
    {
      this.mTvLanguageSetup.removeCandidate(btMacAddress);
      String mTvLanguageSetupAddress = this.mTvLanguageSetup.getCurrentSetupAddress();
      if (btMacAddress.equals(mTvLanguageSetupAddress))
      {
        BeaconLog.logErrorMessage(TAG, "cancelSetupProgress: ", "mTvLanguageSetup stop");
        this.mTvLanguageSetup.cancelSetup();
      }
    }
    if ((status != 3) && (this.mTvOOBSetup != null))
    {
      this.mTvOOBSetup.removeCandidate(btMacAddress);
      String oobAddress = this.mTvOOBSetup.getCurrentSetupAddress();
      if (btMacAddress.equals(oobAddress))
      {
        BeaconLog.logErrorMessage(TAG, "cancelSetupProgress: ", "mTvOOBSetup stop");
        this.mTvOOBSetup.stopSetup();
      }
    }
  }
	  
  /**
   * Runs on mHandler's thread for each parsed packet.
   */
  private void handleTvMessage(Tv packet)
  {
    if (packet != null)
    {
    	// Takes the cached scan result out, so a later packet for this TV cannot reuse it.
    	ScanResult tempResult = (ScanResult)mScanResults.get(packet.getBleMac());
    	mScanResults.remove(packet.getBleMac());
    	
      BeaconLog.logDebug(TAG, "--handleMessage: ", "Status:  " + packet.getStatus());
      // Runs before the switch, so a TV that changes state stops the setup that belongs to its
      // previous state.
      cancelSetupProgress(packet.getStatus(), packet.getBtMac());
      
      switch (packet.getStatus())
      {
        // Both power states share this path. Only status -128 packets are enriched from the
        // registration record, and only for a registered TV whose advertised IDs include mMyId.
        case -128:
        case 1:
        { 
	  		if(packet.getDevType() == 1){
	  			// Mode 2 forwards every TV packet. checkRegisterDeviceList still runs for
	  			// registered TVs and may queue an unregister as a side effect.
	  			if(mControlMode == 2){
	  			
		    	if(mTvRegisterControl != null && mTvRegisterControl.isRegisteredTv(packet.getBleMac(), packet.getModelName())){
			    		BeaconLog.logInfo(TAG, "doTvControl", " isRegisteredTv sendPacket :" + packet.getModelName() + "/state :"+packet.getStatus());
			    		if(checkRegisterDeviceList(tempResult) && (packet.getStatus() == -128)){
			    			packet = updateByRegisterInfo(packet);
			    		}
		    	}
				
	    		sendPacket(packet);
	  			}
	  			else if(mControlMode == 1){
	  			
	  			// Mode 1 forwards a registered TV only when its advertisement lists this device;
	  			// otherwise nothing is sent.
	  			if(mTvRegisterControl != null && mTvRegisterControl.isRegisteredTv(packet.getBleMac(), packet.getModelName())){
		    		BeaconLog.logInfo(TAG, "doTvControl", " isRegisteredTv sendPacket :" + packet.getModelName() + "/state :"+packet.getStatus());
		    		if(checkRegisterDeviceList(tempResult)){
		    			if(packet.getStatus() == -128){
		    				packet = updateByRegisterInfo(packet);
		    			}
		    			sendPacket(packet);
		    	}else
	  					BeaconLog.logInfo(TAG, "doTvControl", "my device is removed.");
	  			}
		    	
		    	else if(mDeviceAddressList != null && mDeviceAddressList.contains(packet.getBleMac()))
		    	{
		    		// A TV that is not registered here is forwarded only when the client listed
		    		// its BLE MAC.
		    		sendPacket(packet);
		    	}
		    	}
	  			
	        	int status = packet.getStatus();
                BeaconLog.logDebug(TAG, "doTvControl: ", "Status:TV_STATUS_POWER_OFF / TV_STATUS_POWER_ON:" + status +
                        "mTvRegisterControl.needAutoRegisterPopup() =false");
        	}
        }
          
          break;
        // Language setup is not started while an OOB setup is in progress. TvLanguageSetup is
        // created on first use and reused afterwards.
        case 2:
        	BeaconLog.logDebug(TAG, "handleMessage: ", "Status:TV_STATUS_PLAYING_SPLASH_MOVIE");
        	if(packet.getDevType() == 1){
                if ((mTvOOBSetup != null) && (mTvOOBSetup.getCurrentSetupAddress() != null))
                {
                  BeaconLog.logErrorMessage(TAG, "handleMessage: ", "Splash but OOB Progressing");
                }
                else
                {
                  if (this.mTvLanguageSetup == null) {
                    this.mTvLanguageSetup = new TvLanguageSetup(mContext);
                  }
                  this.mTvLanguageSetup.startLanguageSetup(packet);
                }
        	}
          break;

        case 3:
        	BeaconLog.logDebug(TAG, "handleMessage: ", "Status:TV_STATUS_IN_OOBE");
        	boolean isOOBCondition=false;
        	
        	// Each OOBE advertisement from the watched TV restarts the 10 s timer. If the
        	// advertisements stop for 10 s, MSG_OOB_TIMEOUT sends the cancel broadcast.
        	if((mOobBtMac != null) && mOobBtMac.equalsIgnoreCase(packet.getBtMac()))
        	{
        		mHandler.removeMessages(MSG_OOB_TIMEOUT);
		        Message msg = mHandler.obtainMessage(MSG_OOB_TIMEOUT, 0, 0, mOobBtMac);
		        mHandler.sendMessageDelayed(msg, OOB_TIMEOUT_MS);
        	}
        	
        	if (packet != null && packet.getBtMac() != null)
            {
                // With no signed-in account and a wired connection, OOB is not offered: this TV's
                // candidate is removed, and its running setup is stopped.
                if (!BeaconUtil.hasSignInAccount(mContext) && packet.getWiredNetworkConnected() == 1)
                {
                  BeaconLog.logErrorMessage(TAG, "isOOBCondition: ", "wired connected and no account");
                  if (mTvOOBSetup != null)
                  {
                    mTvOOBSetup.removeCandidate(packet.getBtMac());
                    String mTvOOBSetupAddress = mTvOOBSetup.getCurrentSetupAddress();
                    if (packet.getBtMac().equals(mTvOOBSetupAddress))
                    {
                      BeaconLog.logErrorMessage(TAG, "cancelSetupProgress: ", "mTvOOBSetup stop");
                      mTvOOBSetup.stopSetup();
                    }
                  }
                }
                else if ((mTvLanguageSetup != null) && (mTvLanguageSetup.getCurrentSetupAddress() != null))
                {
                  BeaconLog.logErrorMessage(TAG, "handleMessage: ", "OOB but Splash Progressing");
                }
                else
                {
                    // Otherwise OOB starts only when the screen is off or on the home or
                    // quick-connect screen.
                    isOOBCondition = (!BeaconUtil.isScreenInteractive(mContext)) || (BeaconUtil.isHomeOrQuickConnectScreen(mContext));
                }
            }
            else
            {
              BeaconLog.logErrorMessage(TAG, "isOOBCondition: ", "invalid info.");
            }
        	
          if (isOOBCondition)
          {
            // Created on first use and reused, so its candidates carry over between packets.
            if (mTvOOBSetup == null) {
              mTvOOBSetup = new TvOobSetup(mContext);
            }
            mTvOOBSetup.startOobSetup(packet);
          }
          break;

        // Both statuses end OOB, but sendOOBCancelBroadcast does nothing unless the address
        // matches mOobBtMac.
        case 18:
        case 19:
          BeaconLog.logDebug(TAG, "handleMessage: ", "Status:TV_STATUS_IN_OOB_CANCEL/STARTED");
          sendOOBCancelBroadcast(packet.getBtMac());
          break;

        default:
          BeaconLog.logErrorMessage(TAG, "handleMessage: ", "not handled status:"+packet.getStatus());
          break;
      }    
    }
  }
  
  /**
   * Finds the registered entry with the same BLE MAC and builds connection flags from the packet
   * and that entry. Example: AP connected, service 1 supported, service 2 not, no wired link, a 4K
   * TV gives 1 | 8 | 2 | 32 = 43. The highest possible value, 63, fits in a byte. With no matching
   * entry, the packet is returned unchanged.
   */
  private Tv updateByRegisterInfo(Tv packet)
  {
	  BeaconLog.logErrorMessage(TAG, "updateByRegisterInfo: ", "");
	  if ((packet != null) && (packet.getBleMac() != null)){
		  
		  // May create TvRegisterControl as a side effect.
		  List patacketList = getRegisteredTvList();
		  if (patacketList != null){		
		    	Iterator it = patacketList.iterator();
		    	Tv temp = null;
		    	while(it.hasNext()){
		    		temp = (Tv)it.next();
		    		if(temp != null){
		    			if(packet.getBleMac().equals(temp.getBleMac())){
		    				
		    				byte option = 0x00;
		    				option |= packet.getApConnected() == 1 ? 1 : 0;
		    				option |= temp.hasSupportedService(1) ? 8 : 0;
		    				option |= temp.hasSupportedService(2) ? 4 : 0;
		    				// Bit 2 is set whenever either service bit (4 or 8) is set.
		    				if((option & 4 ) > 0 || (option & 8) > 0)
		    					option |= 2;
		    				
		    				option |= packet.getWiredNetworkConnected() == 1 ? 16 : 0;
		    				option |= packet.get4KTv() == 1 ? 32 :0;
		    				
		    				packet.setConnectionFlags(option);
		    				// A model name missing from the advertisement is taken from the
		    				// registration record.
		    				if(packet.getModelName() == null || packet.getModelName().length() == 0)
		    					packet.setModelName(temp.getModelName());
		    				
		    				return packet;
		    			}
		    		}
		    	}
		    }
		  }
	  else{
		  BeaconLog.logErrorMessage(TAG, "updateByRegisterInfo: ", "invalid input");
	  }
	  return packet;
  }
  
  private void checkPacket(ScanResult btDevice){
	  Tv packet = BleScanRecordParser.parse(btDevice);
	  
	  if(packet == null){
		  BeaconLog.logErrorMessage(TAG, "checkPacket", "VD device is null");
	  }else{
		  if(mScanResults.containsKey(packet.getBleMac())){
			  mScanResults.remove(packet.getBleMac());
		  }
		  mScanResults.put(packet.getBleMac(), btDevice);
		  
		  Message msg = mHandler.obtainMessage(MSG_CHECK_PACKET);
		  msg.obj = packet;
		  mHandler.sendMessage(msg);
	  }
  }
  
  private void sendOOBCancelBroadcast(String btMacAddress)
  {
    if ((mContext != null) && (mOobBtMac != null) && (mOobBtMac.equalsIgnoreCase(btMacAddress)))
    {
      BeaconLog.logErrorMessage(TAG, "sendOOBCancelBroadcast", "BtMac:" + btMacAddress);
      Intent stopIntent = new Intent("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB");
      stopIntent.putExtra("BT_MAC", btMacAddress);
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(stopIntent);
    }
  }
  
  /**
   * Returns true when there is no scan record or the manufacturer data is shorter than 24 bytes,
   * so an unreadable advertisement counts as still registered. Otherwise the result is true when
   * any of the six bytes equals mMyId. Example: bytes 12 00 00 00 00 00 with mMyId 0x12 gives
   * true. On a miss it also queues an unregister with code 1 for the advertising device's address.
   */
  private boolean checkRegisterDeviceList(ScanResult tempResult)
  {
	  boolean result = true;
	  if(tempResult != null && tempResult.getScanRecord() != null){
      byte[] temp = tempResult.getScanRecord().getManufacturerSpecificData(0x75);
      // bytes 18..23 of the manufacturer data hold the IDs of the devices registered to the TV
      byte[] macAddress = new byte[6];
      if(temp == null || temp.length < 18 + macAddress.length){
    	  	return result;
      }
      System.arraycopy(temp, 18, macAddress, 0, macAddress.length);
              

      if(mMyId == 0){
    	  mMyId = NetUtil.calculateChecksum(NetUtil.getBtMacAddress());
          BeaconLog.logInfo(TAG, "TvControlManager ", "mMyID is "+ mMyId);
      }
      
      result = false;
      for(int i = 0; i <macAddress.length ; i++){
    	  if(macAddress[i] == mMyId){
    		  result = true;
    		  break;
    	  }
      }
      
      if(!result){
    	  BeaconLog.logErrorMessage(TAG, "checkRegisterDeviceList", "can't find My ID (" + BeaconUtil.toHexString(new byte[]{mMyId}) + ") : " + BeaconUtil.toHexString(macAddress));
    	  // Queued, so the unregister runs after the current packet is finished.
    	  unregisterTvWithCode(tempResult.getDevice().getAddress(), 1);
      }
	  }
      return result;
  }
  
  private boolean isOOBCondition(Tv packet)
  {
	  boolean isOOBCondition=false;
	  if ((packet != null) && (packet.getBtMac() != null))
      {
          if (!BeaconUtil.hasSignInAccount(mContext) && packet.getWiredNetworkConnected() == 1)
          {
            BeaconLog.logErrorMessage(TAG, "isOOBCondition: ", "wired connected and no account");
            if (mTvOOBSetup != null)
            {
              mTvOOBSetup.removeCandidate(packet.getBtMac());
              String mTvOOBSetupAddress = mTvOOBSetup.getCurrentSetupAddress();
              if (packet.getBtMac().equals(mTvOOBSetupAddress))
              {
                BeaconLog.logErrorMessage(TAG, "cancelSetupProgress: ", "mTvOOBSetup stop");
                mTvOOBSetup.stopSetup();
              }
            }
          }
          else if ((mTvLanguageSetup != null) && (mTvLanguageSetup.getCurrentSetupAddress() != null))
          {
            BeaconLog.logErrorMessage(TAG, "handleMessage: ", "OOB but Splash Progressing");
          }
          else
          {
              isOOBCondition = (!BeaconUtil.isScreenInteractive(mContext)) || (BeaconUtil.isHomeOrQuickConnectScreen(mContext));
          }
      }
      else
      {
        BeaconLog.logErrorMessage(TAG, "isOOBCondition: ", "invalid info.");
      }
	  return isOOBCondition;
  }
  
	/**
	 * Locks the same monitor that registerIntentProxy and unregisterIntentProxy use to set
	 * mTvCallback, so the callback cannot be swapped during a call. A RemoteException, for example
	 * when the client process has died, is printed and the packet is dropped.
	 */
	final void sendPacket(Tv tv)
	{
			try {
				synchronized(this){
					if (mTvCallback != null){
						BeaconLog.logInfo(TAG, "sendPacket ", tv.getModelName() +" / "+tv.getStatus());
							mTvCallback.onScanRegisteredTv(tv);
					}else
						BeaconLog.logWarningMessage(TAG, "sendPacket", "mTvcallback  is null");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}
  
  /**
   * Builds the new option from scratch. Example: background scan allowed, a callback set, and mode
   * 2 gives 1 | 2 = 3, which selects the ALL filter pair.
   */
  private void changeScanOption()
  {
    if (mContext == null)
    {
      BeaconLog.logErrorMessage(TAG, "changeScanOption", "mContext is null");
    }
    else
    {
		// Drops any duplicate queued recompute, since this run covers it.
		if(mHandler != null)
			mHandler.removeMessages(MSG_CHANGE_SCAN_OPTION);
	    
		int newScanOption = SCAN_OPTION_NONE;
	    
	    if (BeaconUtil.isBackgroundScanAllowed(mContext)) {
	    	newScanOption |= SCAN_OPTION_OOBE;
	    }
	    if(mTvCallback != null){
		    if(mControlMode == 1){
		    	// Mode 1 scans for proxy packets only while there are registered TVs or listed
		    	// device addresses to report.
		    	if (getRegisteredTvList() != null && getRegisteredTvList().size() > 0) {
		    		newScanOption |= SCAN_OPTION_PROXY;
		    	}else if(mDeviceAddressList != null && mDeviceAddressList.size() > 0){
		    		newScanOption |= SCAN_OPTION_PROXY;
		    	}
		    }else if(mControlMode == 2){
		    	newScanOption |= SCAN_OPTION_PROXY;
		    }else{
		    	BeaconLog.logWarningMessage(TAG, "changeScanOption ", "Wrong Condition "+ mControlMode);
		    }
	    }
	    
	  
	    BeaconLog.logVerbose(TAG, "changeScanOption", "old: " + mScanOption + " >> new :" + newScanOption);
	    
	    // An unchanged option returns early, unless the primary mask holds the string compared
	    // here, in which case the filters are applied again.
	    if (mScanOption == newScanOption){
		  	if(!("FFFFFDEC".equals(mPrimaryFilter))){
			  		BeaconLog.logVerbose(TAG, "changeScanOption", "No change filter :" + newScanOption); 
		  			return;
		   	}BeaconLog.logVerbose(TAG, "changeScanOption", "need change filter..."); 
	    }
	    
	    if (newScanOption != SCAN_OPTION_NONE)
	    {	        
		    if (newScanOption == SCAN_OPTION_ALL){
		        this.mPrimaryFilter = "FFFFFD6C";
		    	this.mPrimaryFilterData = "42040100";
		        this.mSecondaryFilter = "FFFFFDEE";
		    	this.mSecondaryFilterData = "42040102";
		        
		        BeaconLog.logVerbose(TAG, "changeScanOption", "filter Set to ALL_SCAN");
		    }else if (newScanOption == SCAN_OPTION_OOBE){
		            this.mPrimaryFilter = "FFFFFDEE";
		        	this.mPrimaryFilterData = "42040102";
		            this.mSecondaryFilter = "FFFFFDEE";
		        	this.mSecondaryFilterData = "42040102";
		        
		        BeaconLog.logVerbose(TAG, "changeScanOption", "filter Set to OOBE_SCAN");
		    }else if(newScanOption == SCAN_OPTION_PROXY){
		        this.mPrimaryFilter = "FFFFFF7E";
		    	this.mPrimaryFilterData = "42040100";
		    	this.mSecondaryFilter = null;
		    	this.mSecondaryFilterData = null;
			    BeaconLog.logVerbose(TAG, "changeScanOption", "filter Set to PROXY_SCAN");
			}
		    
		    
		    // Coming from NONE, nothing is registered yet, so the callback is added; otherwise the
		    // existing one is updated in place.
		    if (this.mScanOption == SCAN_OPTION_NONE)
		    {
		      registerBeaconListener(mPrimaryFilterData, mPrimaryFilter, mSecondaryFilterData, mSecondaryFilter);
		    }
		    else
		    {
		    	updateBeaconListener(mPrimaryFilterData, mPrimaryFilter, mSecondaryFilterData, mSecondaryFilter);
		    }	
	    }
	    if(newScanOption == SCAN_OPTION_NONE){
	    	unregisterBeaconListener();
	    }
	    
	    // Saved last, so the comparisons above always see the previous option.
	    this.mScanOption = newScanOption;
	}
  }

	/**
	 * Called for each scan hit. The raw result is cached before the packet is posted, so
	 * handleTvMessage can read it back by BLE MAC on the handler thread. Unparseable results are
	 * logged and dropped.
	 */
	@Override
	public final void onScanResult(ScanResult result) {
		Tv packet = BleScanRecordParser.parse(result);
		  
		if(packet == null){
			BeaconLog.logErrorMessage(TAG, "checkPacket", "VD device is null");
		}else{
				if(mScanResults.containsKey(packet.getBleMac())){
					mScanResults.remove(packet.getBleMac());
				}
				mScanResults.put(packet.getBleMac(), result);
				  
				Message msg = mHandler.obtainMessage(MSG_CHECK_PACKET);
				msg.obj = packet;
				mHandler.sendMessage(msg);
		  }
	}
	
	@Override
	public final void onStart() {
		BeaconLog.logVerbose(TAG, "initalize", "--");
	    checkDiscoveryOption();
	}

	@Override
	public final void updateBeaconListener(String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask) {
		BeaconLog.logVerbose(TAG, "updateBleProxyCallback", "-- data -- ");
		BeaconManager.getInstance(mContext).updateBleProxyCallback(TAG, screenOnHex, screenOnHexMask, screenOffHex, screenOffHexMask, mBeaconCallback);
		
	}

	@Override
	public final void registerBeaconListener(String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask) {
		BeaconLog.logVerbose(TAG, "registerBeaconListener", "-- data -- ");
		BeaconManager.getInstance(mContext).addBleProxyCallback(TAG, screenOnHex, screenOnHexMask, screenOffHex, screenOffHexMask, mBeaconCallback);
	}

	@Override
	public final boolean isActive() {
		return ((mTvRegisterControl != null)? mTvRegisterControl .isRegisterProgressing():false);
	}

	@Override
	public final void onStop() {
		BeaconLog.logVerbose(TAG, "terminate", "--");
		// Runs first, while mContext is still set, because BeaconManager.getInstance takes it.
		unregisterBeaconListener();
		
	    if (this.mTvLanguageSetup != null)
	    {
	      this.mTvLanguageSetup.terminate();
	      this.mTvLanguageSetup = null;
	    }
	    if (this.mTvOOBSetup != null)
	    {
	      this.mTvOOBSetup.terminate();
	      this.mTvOOBSetup = null;
	    }
	    if (this.mTvRegisterControl != null)
	    {
	      this.mTvRegisterControl.terminate();
	      this.mTvRegisterControl = null;
	    }
	    // Drops any pending recompute and OOB timeout so they do not run after teardown.
	    if (mHandler != null){
	    	mHandler.removeMessages(MSG_CHANGE_SCAN_OPTION);
	    	mHandler.removeMessages(MSG_OOB_TIMEOUT);
	    }
	    	
	    mContext = null;
	    
	    BeaconLog.logDebug(TAG, "terminate", "clear all info");
		
	}

	@Override
	public final void onIntentReceived(Intent intent)
	{
		BeaconLog.logDebug(TAG, "screenOnIntentReceived: ", intent.getAction());
	    if (mTvLanguageSetup != null) {
	        // A static call, made only while a language setup instance exists.
	        TvLanguageSetup.handleScreenIntent(intent);
	    }
	    if (mTvOOBSetup != null) {
	        mTvOOBSetup.handleBroadcast(intent);
	    }
	}

	@Override
	public final void unregisterBeaconListener() {
		BeaconLog.logVerbose(TAG, "unregisterBeaconListener", "-- data -- ");
		BeaconManager.getInstance(mContext).removeBleProxyCallback(TAG);
	}
	
	/**
	 * Queued with code 0; a null address is ignored.
	 */
	public final  void unregisterTv(String BleAddress) {
		BeaconLog.logDebug(TAG, "onReceive", "UNREGISTER_TV:" + BleAddress);
		if (BleAddress != null)
		{
		  Message msg2 = mHandler.obtainMessage(MSG_UNREGISTER_TV, 0, 0, BleAddress);
		  mHandler.sendMessage(msg2);
		}
	}
	/**
	 * The code is carried in arg1; checkRegisterDeviceList uses code 1.
	 */
	public final  void unregisterTvWithCode(String BleAddress, int code) {
		BeaconLog.logDebug(TAG, "onReceive", "UNREGISTER_TV:" + BleAddress);
		if (BleAddress != null)
		{
		  Message msg2 = mHandler.obtainMessage(MSG_UNREGISTER_TV_WITH_CODE, code, 0, BleAddress);
		  mHandler.sendMessage(msg2);
		}
	}
	
	public final  void updateTv(String btMAc, String name){
		BeaconLog.logDebug(TAG, "updateTv", "model name : " + name);
	    if (btMAc != null)
	    {
	    	// The address goes into the slot registerTv uses for the BLE MAC, and the handler
	    	// reads it back with getBleMac.
	    	Tv info = new Tv(name, null, btMAc, null, 
	    			null, null, null,null, 0,1);
	    	Message msg = mHandler.obtainMessage(MSG_UPDATE_TV, 0, 0, info);
	    	mHandler.sendMessage(msg);
	    }
	}
	
	public final  void registerTv(String bleMAC, String btMAc, String devNickName, boolean doTvControl, boolean eegg) {
		BeaconLog.logDebug(TAG, "registerTv", "REGISTER_TV:" + btMAc + ". need Disable: " + doTvControl);
	    if (btMAc != null)
	    {
	    	// Addresses are upper-cased with Locale.ENGLISH so later matching does not depend on
	    	// the device locale.
	    	Tv info = new Tv(devNickName, btMAc.toUpperCase(Locale.ENGLISH), bleMAC.toUpperCase(Locale.ENGLISH), null, 
	    			null, null, null,null, 0,1);
	      // The two flags travel as 1 or 0 in arg1 and arg2.
	      Message msg = mHandler.obtainMessage(MSG_REGISTER_TV, doTvControl ? 1 : 0, eegg ? 1 : 0, info);
	      mHandler.sendMessage(msg);
	    }		
	}
	/**
	 * Runs on the caller's thread, not the handler's. The remote controller is shown only on
	 * devices with an IR emitter, with true when the WithTv app is installed.
	 */
	public final void completeEasySetup(boolean needtoDisableTv, String btMacAddress) {
	    BeaconLog.logDebug(TAG, "completeEasySetup", "btMac:" + btMacAddress);
	    if (mTvRegisterControl != null)
	    {
	      if (!FeatureUtil.hasIrEmitter(mContext))
	        BeaconLog.logDebug(TAG, "completeEasySetup", "hasIrEmitter false");
	      else if(FeatureUtil.isWithTvInstalled(mContext))
	    	  	mTvRegisterControl.showRemoteController(true);
	      else
	      		mTvRegisterControl.showRemoteController(false);
	      if (needtoDisableTv)
	        mTvRegisterControl.disableBt(btMacAddress);
	    }
	}

	/**
	 * Setting an address does not start a timer; the timer starts on that TV's next OOBE packet. A
	 * null address stops any pending timeout.
	 */
	public final void registerOobUnavailableEvent(String btAddress)
	{
	    BeaconLog.logDebug(TAG, "registerOOBunavailableEvent", "btMac: " + btAddress);
	    this.mOobBtMac = btAddress;
	    if ((this.mOobBtMac == null) && (mHandler != null)) {
	        mHandler.removeMessages(MSG_OOB_TIMEOUT);
	    }
	}
	
	public final void checkDiscoveryOption(){
		if(mHandler != null){
			// Only models for which FeatureUtil.isChinaModel returns true ever queue a recompute,
			// so on other models no scan filter is registered from here.
			if(FeatureUtil.isChinaModel() == false){
				BeaconLog.logErrorMessage(TAG, "checkDiscoveryOption", "The Smartly Connected is not supported");
				
			}else{
		       // Calls within the 500 ms window collapse into the one message already queued.
		       if(!mHandler.hasMessages(MSG_CHANGE_SCAN_OPTION)){
		    	   if(mHandler != null)
		    		   mHandler.sendEmptyMessageDelayed(MSG_CHANGE_SCAN_OPTION, 500L);
			    }
			}
		}
	}

	/**
	 * 0 while no scan option recompute is pending, 1 while one is queued.
	 */
	public final int getState(){
		return (mHandler != null && mHandler.hasMessages(MSG_CHANGE_SCAN_OPTION)) ? 1 : 0;
	}

	/**
	 * The registered TVs changed, so the scan options are recomputed.
	 */
	public final void updateState(){
		checkDiscoveryOption();
	}

	public final TvRegisterControl getTvRegisterControl(){
		return this.mTvRegisterControl;
	}
	/**
	 * Recreates TvRegisterControl if it is null, for example after onStop.
	 */
	public final List getRegisteredTvList() {
		if(mTvRegisterControl == null)
			mTvRegisterControl = new TvRegisterControl(mContext);
		
		BeaconLog.logErrorMessage(TAG, "getRegisteredTvList", "-");
		return mTvRegisterControl.getRegisteredTvList();
	}
	
	public final int getDeviceAddressCount(){
		
		return (mDeviceAddressList != null)? mDeviceAddressList.size():0;
	}
	/**
	 * Replaces any earlier callback, so the last client registered is the one reported to. The
	 * mode is set before the recompute reads it.
	 */
	public final void registerIntentProxy(IBleProxyTvCallback tvcallback, int mode, List devices){
		BeaconLog.logInfo(TAG, "registerIntentProxy", "register success: " + tvcallback + "  registerRefCount: " +  mRegisterRefCount);
		mRegisterRefCount++;
		synchronized(this){
			mTvCallback = tvcallback;
		}
		
		mControlMode = mode;
		
	    // The handler thread checks packets against this list, so it is locked and replaced whole.
	    if(mDeviceAddressList == null){
	    	mDeviceAddressList = Collections.synchronizedList(new ArrayList<String>());
	    }
	    synchronized(mDeviceAddressList){
	    	mDeviceAddressList.clear();
	    	if(devices != null){
	    		Iterator iter = null;
	    		iter = devices.iterator();
	    		while(iter.hasNext()){
	    			mDeviceAddressList.add((String)iter.next());
	    		}
	    	}
	    }
	    checkDiscoveryOption();
	}
	
	public final void unregisterIntentProxy(){
		BeaconLog.logInfo(TAG, "unregisterIntentProxy", "unregister success   registerRefCount:  " +  mRegisterRefCount);
	    synchronized(this){
	    	mTvCallback = null;
	    }
	    // A client may unregister without having registered: the count stays at zero and there
	    // is no list yet.
	    if (mRegisterRefCount > 0)
	    	mRegisterRefCount--;
	    // With no callback and mode 0, the recompute that follows selects at most the OOBE option.
	    mControlMode = 0;
	    if (mDeviceAddressList != null)
	    	mDeviceAddressList.clear();
	    checkDiscoveryOption();
	}
}
