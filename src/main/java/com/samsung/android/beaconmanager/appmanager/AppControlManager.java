/*
 * Watches BLE scan results for configured manufacturer-data patterns and, when a wearable or
 * app-install advertisement matches, starts a dialog activity in another package. init builds the
 * app set and prunes it with installation checks, then calls checkDiscoveryOption, which registers
 * a scan filter per type with BeaconManager or stops scanning when Util.isBGScanCondition is
 * false. Results come through mAppPackageCallback into checkPacketFilter, which tests each entry
 * against both manufacturer ids and hands a match to handleGearPacket or handleAppInstallPacket. A
 * package broadcast receiver edits mCheckAppList and posts to mAppControlHandler so filters are
 * rebuilt on the handler's thread. Binder callbacks added through registerIntentProxy are kept in
 * a list that sendPacket forwards results to.
 */
package com.samsung.android.beaconmanager.appmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.IControlManager;
import com.samsung.android.beaconmanager.utils.BLEScanInfo;
import com.samsung.android.beaconmanager.utils.Const;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.FeatureUtil;
import com.samsung.android.beaconmanager.utils.Util;
import com.samsung.android.library.beaconmanager.IBleProxyCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AppControlManager implements IControlManager
{
	private static final String TAG = "AppControlManager";

	/**
	 * Only message mAppControlHandler acts on; it is posted after a package add or removal changed
	 * mCheckAppList and makes the handler rebuild scan filters.
	 */
	private static final int MSG_UPDATE_PACKET = 1; //app changed.
	
    // Beacon Discovery Mode
    private static final int NONE_SCAN = 0;

    /**
     * Manufacturer ids under which checkPacketFilter looks up manufacturer-specific data, the
     * older one first; GEARMANAGER_ID has the same value and is written into the rebuilt
     * advertisement in handleGearPacket.
     */
    private static final int OLD_APP_MANUFACTURE = 29952;
    private static final int APPCONTROL_MANUFACTURE_ID = 117;
    private static final int GEARMANAGER_ID = 117;
    /**
     * handleGearPacket compares RSSI plus the payload's last byte against these, so tablets accept
     * a weaker signal (-50) than phones (-45).
     */
    private static final int GEAR_FOUND_RSSI_THRESHOLD_TABLET = -50;
    private static final int GEAR_FOUND_RSSI_THRESHOLD_PHONE = -45;
    /**
     * Accepted values of payload byte 4 in handleGearPacket; isGearConnected compares byte 8 of a
     * bonded device's manager name against the same value.
     */
    private static final int GM_TYPE_GEAR = 1;
    private static final int GM_TYPE_WEARABLE = 2;
    /**
     * Value payload byte 5 must hold before handleGearPacket starts the dialog.
     */
    private static final int GUID_ADV_TYPE_PURPOSE = 1;

    private Context mContext = null;
    
    /**
     * Device addresses whose gear dialog was already started; static, so shared across instances,
     * consulted so a device prompts once, and cleared on every ACTION_SCREEN_ON.
     */
    public static ArrayList<String> mShowInstallDialog = new ArrayList<String>();
    
    /**
     * Entries whose patterns checkPacketFilter tests and for which checkDiscoveryOption registers
     * scans; filled from AppConst.AppList in init and edited by the package receiver.
     */
    private HashSet<AppInfo> mCheckAppList = new HashSet<AppInfo>();
        
    /**
     * Filter strings passed to registerBeaconListener and rewritten on each loop pass of
     * checkDiscoveryOption; the LCD-off pair stays null unless an install entry uses
     * SCANTYPE_LCD_ONOFF.
     */
    private String mLcdOnStateMask = null;
    private String mLcdOnStatePacket = null;
    private String mLcdOffStateMask = null;
    private String mLcdOffStatePacket = null;
    
    /**
     * Set to 1 or 2 in checkDiscoveryOption after the matching filter is registered.
     */
    private int mGearCondition = NONE_SCAN;
    private int mAppInstallCondition = NONE_SCAN;
    /**
     * Lets terminate unregister mPackageReceiver only when it was registered; unregistering an
     * unregistered receiver throws IllegalArgumentException.
     */
    private boolean registerPackageChangeListener = false;
    
    /**
     * Number of distinct binder callbacks in the list: registerIntentProxy increments only for a
     * new binder, unregisterIntentProxy decrements per removal.
     */
    private int registerRefCount = 0;
    /**
     * True once init finds AppInstallConst.AppInstallList non-empty; enables the app-install entry
     * and the type-1 unregister.
     */
    private boolean mIsSupportAppInstall = false;
    
    /**
     * Remote callbacks sendPacket delivers results to; guarded by synchronized(this).
     */
    private ArrayList<IBleProxyCallback> mIBleProxyCallbackList = new ArrayList<IBleProxyCallback>();
    
    public AppControlManager(Context ctx)
	{
    	mContext = ctx;
	}

    @Override
    public void init()
    {
    	// Both static tables must be built before the install list is checked and AppConst.AppList
    	// is copied.
    	AppConst.makeAppList();
    	AppInstallConst.makeAppInstallList();
    	
    	if(!AppInstallConst.AppInstallList.isEmpty())
    	{
    		mIsSupportAppInstall = true;
    	}
    	
    	if(mIsSupportAppInstall)
    	{
    		// Key 2 holds the app-install entry, added only when at least one install package is
    		// configured, so with none the install filter is never registered.
    		AppConst.AppList.put(2, AppConst.mAppInstallInfo);
    	}
    	
        // Clearing first makes a repeated init rebuild the set rather than merge into it; the
        // HashSet also drops duplicates by AppInfo equality.
        mCheckAppList.clear();

    	for(AppInfo info: AppConst.AppList.values())
        {
    		mCheckAppList.add(info);
        }    	

    	DLog.i(TAG, "init", "init mCheckAppList.size() ="+ mCheckAppList.size());
    	// Prunes uninstalled stub entries and registers the first filters; the receiver is
    	// registered afterward, so package changes before this point are not tracked.
    	iniAppList();

    	registerInstallObserver();
    }
	
	@Override
    public void terminate()
    {
    	// Guards against unregistering a receiver init never registered.
    	if(registerPackageChangeListener)
    	{
    		mContext.unregisterReceiver(mPackageReceiver);
    		registerPackageChangeListener = false;
    	}

    	// mContext is nulled only after unregisterReceiver above has used it; reversing the order
    	// would break that call.
    	mContext = null;

    	if(mIBleProxyCallbackList != null)

    	{
    		mIBleProxyCallbackList.clear();
    	}
    	mIBleProxyCallbackList = null;

    	mCheckAppList.clear();

    	DLog.d(TAG, "terminate", "clear all info");
    }
	
    @Override
	public boolean isWorking() {
    	return false ;
	}

	@Override
    public boolean updateBeaconCallbackOption(int reason)
    {
    	// The reason is ignored; each call rebuilds filters from the current mCheckAppList and
    	// background-scan condition.
    	checkDiscoveryOption();
		return true;
    }

	@Override
	public void screenOnIntentReceived(Intent intent) {
		DLog.d(TAG, "screenOnIntentReceived", "start");
        // Clearing on screen-on lets a device already in mShowInstallDialog trigger the gear
        // dialog again in the next screen session.
        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        	mShowInstallDialog.clear();
        }
		DLog.d(TAG, "screenOnIntentReceived", "end");
	}
	
    /**
     * Created in a field initializer, so the no-argument Handler binds to the Looper of the thread
     * constructing this object; broadcast-driven rebuilds run there.
     */
    private Handler mAppControlHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			DLog.i(TAG, "mAppControlHandler", "handleMessage msg what :"+msg.what);
			switch(msg.what)
			{
				case MSG_UPDATE_PACKET:
					checkDiscoveryOption();
					break;
			}
		}
	};
	
    /**
     * Listener placed in each BLEScanInfo; every result BeaconManager delivers through it goes to
     * checkPacketFilter.
     */
    private BeaconManager.IPacketReceivedListener mAppPackageCallback = new BeaconManager.IPacketReceivedListener()
    {
         @Override
         public void onReceive(ScanResult result)
         {
        	 checkPacketFilter(result);
         }
     };

     /**
      * The "package" data scheme is needed because these broadcasts carry package: URIs, and a
      * filter without a scheme would not match them. Returns false only when mContext is null.
      */
     private boolean registerInstallObserver()
     {
     	boolean res = true;
     	if(mContext != null)
     	{
     		IntentFilter mFilter = new IntentFilter();
     		mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
     		mFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
     		mFilter.addDataScheme("package");
     		mContext.registerReceiver(mPackageReceiver, mFilter);	
     		
     		registerPackageChangeListener = true;
     	}else{	
     		res =  false;
     	}
     	return res;
     }
     
    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            DLog.w(TAG, "mPackageReceiver", ""+intent);
            String packageName;
            boolean result = false;

            String action = intent.getAction();
            // An added package is dropped from mCheckAppList by removeAppOnList when it matches an
            // entry and is installed; a removed one is put back from AppConst.AppList.
            if(action.equals(Intent.ACTION_PACKAGE_ADDED))
            {
                packageName = intent.getData().getSchemeSpecificPart();
                result = removeAppOnList(packageName);
            }
            else if(action.equals(Intent.ACTION_PACKAGE_REMOVED))
            {
                packageName = intent.getData().getSchemeSpecificPart();
                DLog.d(TAG, "mPackageReceiver", "ACTION_PACKAGE_REMOVED "+ packageName);
                result = addAppOnList(packageName);
            }

            // Filters are rebuilt only when the set changed, so unrelated packages cause no
            // re-registration.
            if(result) mAppControlHandler.sendEmptyMessage(MSG_UPDATE_PACKET);
            

        }
     };     

     private void iniAppList()
      {

    	 if(mCheckAppList != null)
    	 {
        // The iterator's remove lets entries be dropped while walking the HashSet without
        // ConcurrentModificationException; only stub entries are checked, and a stub
        // Util.isAppInstalled reports absent is removed.
        Iterator<AppInfo> iter = mCheckAppList.iterator();
        while(iter.hasNext())
           {
        	   AppInfo appinfo = iter.next();
        	   if( appinfo.mIsStub == true)
        	   {
        		   if(Util.isAppInstalled(mContext, appinfo) == false)
        		   {
        			   iter.remove();
        		   }
        	   }
           }
    	 }
    	 // If pruning emptied the set, no scan is registered here.
    	 if ((mCheckAppList != null) && (mCheckAppList.size() > 0))
         {
     		checkDiscoveryOption();

     		DLog.i(TAG, "iniAppList", "updated mCheckAppList.getSize() ="+ mCheckAppList.size());
         }
      }

     
    /**
     * Walks every AppConst.AppList entry, so all entries sharing the package name are added;
     * returns true on any match even if the entry was already in the set.
     */
    private boolean addAppOnList(String packageName)
    {
    	boolean result = false;

    	for(AppInfo appinfo: AppConst.AppList.values())
    	{
    		if(appinfo.mPackageName!=null && appinfo.mPackageName.equals(packageName))
    		{
    			mCheckAppList.add(appinfo);
    			result = true;
    			
    			DLog.i(TAG, "addAppOnList", "updated mCheckAppList :"+ appinfo.mPackageName);
    		}
    	}
    	return result;
    }

    /**
     * Removes every entry with that package name that Util.isAppInstalled also confirms; entries
     * with a null package name are skipped.
     */
    private boolean removeAppOnList(String packageName)
    {
    	boolean result = false;

    	Iterator<AppInfo> iter = mCheckAppList.iterator();
    	while(iter.hasNext())
    	{
    		AppInfo app = iter.next();
    		if(app.mPackageName!=null && app.mPackageName.equals(packageName)
    				&& Util.isAppInstalled(mContext, app))
    		{
    			iter.remove();
    			result = true;
    			
    			DLog.i(TAG, "removeAppOnList", "updated mCheckAppList :"+app.mPackageName);
    		}    		
    	}
    	
    	return result;
    }

     
    
     /**
      * Wraps the four filter strings with mAppPackageCallback and the normal scan interval; the
      * registration is keyed by type, which checkDiscoveryOption passes as 1 for app install and 2
      * for wearable.
      */
     public void registerBeaconListener(int type, String lcd_on_packet, String lcd_on_mask, String lcd_off_packet, String lcd_off_mask)
     {
    	 DLog.v(TAG, "registerBeaconListener",  "-- data -- ");

    	 BLEScanInfo scanInfo = new BLEScanInfo(type, lcd_on_packet, lcd_on_mask, lcd_off_packet, lcd_off_mask, mAppPackageCallback, Const.SCAN_INTERVAL_NORMAL);

 		BeaconManager.getInstance(mContext).registernUpdateBeaconCallback(type, scanInfo);
     }
     
     /**
      * Duplicates are detected by binder hash code, so the same remote object registered twice is
      * stored and counted once; bleproxycb must be non-null because its binder is dereferenced.
      */
     public void registerIntentProxy(IBleProxyCallback bleproxycb, String packageName, String filter, String mask)
     {        	 
    	 DLog.i(TAG, "registerIntentProxy", "register success: "+bleproxycb+"  registerRefCount: "+registerRefCount);
    	 synchronized(this)
    	 {
    		 boolean isAppScan = false;
    		 
    		 for(IBleProxyCallback cb: mIBleProxyCallbackList)
    		 {
    			 if(cb!=null && cb.asBinder().hashCode() == bleproxycb.asBinder().hashCode())
    			 {
    				 isAppScan = true;
    				 break;
    			 }
    		 }
    		 
    		 
    		 if(isAppScan == false)
    		 {
    			 DLog.i(TAG, "registerIntentProxy", "mIBleProxyCallbackList.add");
    			 mIBleProxyCallbackList.add(bleproxycb);
    		 
    			 registerRefCount++;
    		 }
    	 }
     }
     
     /**
      * Removes the first entry whose binder hash equals the argument's by loop index; breaking
      * right after remove keeps the for-each iterator from throwing
      * ConcurrentModificationException. When the count reaches zero the list is cleared outright.
      */
     public void unregisterIntentProxy(IBleProxyCallback bleproxycb)
     {        	 
    	 DLog.i(TAG, "unregisterIntentProxy", "~~unregister success   registerRefCount:  "+registerRefCount);

   		if(bleproxycb!=null && bleproxycb.asBinder()!=null)
   		{
   			DLog.i(TAG, "unregisterIntentProxy", "unregister success: "+bleproxycb.asBinder().hashCode());
   			synchronized(this)
    		 {
   				int i=0;
   				for(IBleProxyCallback cb: mIBleProxyCallbackList)
   				{
   					if(bleproxycb.asBinder().hashCode() == cb.asBinder().hashCode())
   					{
   						DLog.d(TAG, "unregisterIntentProxy", "remove Callback!! ");
   						mIBleProxyCallbackList.remove(i);
   						registerRefCount--;
   						break;
   					}
   					i++;
   				}
   				
   				if(registerRefCount == 0)
   				{
   					mIBleProxyCallbackList.clear();
   				}
    		 }
   			
   		}else{
   		DLog.i(TAG, "unregisterIntentProxy", "unregister fail, callback is null!! ");
   		}
     }
     
     /**
      * Delivers the result to each callback in order. A DeadObjectException from one remote ends
      * delivery of this result and unregisters that callback; the nested synchronized in
      * unregisterIntentProxy works because Java monitors are reentrant. Other RemoteExceptions
      * reach the outer catch and are printed.
      */
     private void sendPacket(ScanResult scanResult)
     {
    	 try {
    		 synchronized(this)
    		 {
    			 if(mIBleProxyCallbackList!=null && mIBleProxyCallbackList.size()!=0)
    			 {
    				 
    				 IBleProxyCallback bleProxyCallback = null;
					 Iterator<IBleProxyCallback> iter = mIBleProxyCallbackList.iterator();
					 try {
						 while(iter.hasNext())
						 {
							 bleProxyCallback = iter.next();
							 bleProxyCallback.onScanResultCallback(scanResult);
						 }

					 }catch(DeadObjectException de){
						 DLog.e(TAG, "sendPacket", ""+de);
						 unregisterIntentProxy(bleProxyCallback);
					 }
    			 }else{
            		 DLog.w(TAG, "sendPacket", "mIBleProxyCallback  is null");
            	 }    			
    		 }
    	 } catch (RemoteException e) {
			e.printStackTrace();
		 }
     }
     
     public int getRegisterRefCount()
     {
    	 return registerRefCount;
     }
     
 	
    /**
     * Type 2 is always unregistered, type 1 only when the install entry exists, matching the types
     * checkDiscoveryOption can register.
     */
    public void unregisterBeaconListener()
    {
    	DLog.v(TAG, "unregisterBeaconListener",  "-- data -- ");
    	
    	BeaconManager.getInstance(mContext).unregisterBeaconCallback(2); 
    	if(mIsSupportAppInstall)
    	{
    		BeaconManager.getInstance(mContext).unregisterBeaconCallback(1); 
    	}
    }
	 
   public  void checkDiscoveryOption()
    {
    	int newCondition = 0;
    	int type = 0;
    	// Without the background-scan condition, both listener types are unregistered and
    	// BeaconManager's service is stopped.
    	if(Util.isBGScanCondition(mContext))
		{
			for(AppInfo app: mCheckAppList)
		    {
				// Entries are matched by equals against AppConst's wearable and install entries;
				// the wearable filter has no LCD-off pattern and registers as type 2.
				if(app.equals(AppConst.mWearableInfo))
		    	{
					newCondition = 1;
					mLcdOnStateMask = AppConst.mWearableInfo.mBlePacketMask;
					mLcdOnStatePacket = AppConst.mWearableInfo.mBlePacketInfo;
					mLcdOffStateMask = null;
					mLcdOffStatePacket = null;
					DLog.v(TAG, "checkDiscoveryOption", "filter Set to WEARABLE");
					type = 2;
		    	}else if(app.equals(AppConst.mAppInstallInfo)){
		    		
		    		newCondition = 2;
		    		mLcdOnStateMask = AppConst.mAppInstallInfo.mBlePacketMask;
		    		mLcdOnStatePacket = AppConst.mAppInstallInfo.mBlePacketInfo;
		    		
		    		boolean bLcdOffPatten = false;
		    		
		            // One install entry with SCANTYPE_LCD_ONOFF is enough to enable the LCD-off
		            // filter for the whole install type.
		            for(AppInstallInfo appinstallinfo: AppInstallConst.AppInstallList.values())
		        	{
		            	if(appinstallinfo.mScanType == AppInstallConst.SCANTYPE_LCD_ONOFF)
		            	{
		            		bLcdOffPatten = true;
		            	}
		        	}

		            if(bLcdOffPatten == false)
		            {
		            	mLcdOffStatePacket = null;
		            	mLcdOffStateMask = null;
		            }else{
		            	// The LCD-off packet and mask are the LCD-on strings each extended by the
		            	// same "0001" suffix.
		            	mLcdOffStatePacket = AppConst.mAppInstallInfo.mBlePacketInfo + "0001";
		            	mLcdOffStateMask = AppConst.mAppInstallInfo.mBlePacketMask + "0001";
		            }

		            type = 1;
		    	}
		    	// Registration happens per matching entry inside the loop, so a set holding both
		    	// entries registers both types in one pass.
		    	registerBeaconListener(type, mLcdOnStatePacket, mLcdOnStateMask, mLcdOffStatePacket, mLcdOffStateMask);
		    	if(newCondition == 1)
		    	{
		    		mGearCondition = newCondition;
		    	}else if (newCondition == 2)
		    	{
		    		mAppInstallCondition = newCondition;
		    	}
		    }
		
		}else{
			unregisterBeaconListener();
			BeaconManager.getInstance(mContext).serviceStop();
		}
    }
   
   /**
    * Returns true if some bonded device reports itself connected and byte 8 of its manager name
    * equals type; if the runtime BluetoothDevice lacks getGearIsConnected or getGearManagerName,
    * NoSuchMethodError is caught and false is returned.
    */
   public boolean isGearConnected(int type)
   {
	      BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	      if(btAdapter != null)
	      {
	    	  try{
		          Set<BluetoothDevice> bondedList = btAdapter.getBondedDevices();
		          if (bondedList != null)
		          {
		            for (BluetoothDevice bondedDevice : bondedList)
		            {
		              if ((bondedDevice != null) && (bondedDevice.getGearIsConnected()))
		              {
		                byte[] data = bondedDevice.getGearManagerName();
		                // length > 8 guards the read of index 8, and & 0xFF maps a negative byte
		                // into 0..255 before comparing with type.
		                if ((data != null) && (data.length > 8) && ((data[8] & 0xFF) == type))
		                {
		                  return true;
		                }
		              }
		            }
		          }
	    	  }catch(NoSuchMethodError e)
	    	  {
	    		  DLog.e(TAG, "isGearConnected", "Exception:"+e);  
	    	  }
	      } 	  
	   	 return false;
   }
   
   /**
    * synchronized serializes calls on this instance, including against registerIntentProxy and
    * sendPacket, which lock the same monitor. For each entry the OLD_APP_MANUFACTURE data is
    * compared first and APPCONTROL_MANUFACTURE_ID only if that fails; manufacture records which
    * matched so the handler re-reads the same payload.
    */
   public synchronized void checkPacketFilter(ScanResult scanresult)
    {
    	boolean result = false;
    	// getManufacturerSpecificData returns null when the record lacks that id, so both arrays
    	// are null-checked below.
    	byte[] data_N = scanresult.getScanRecord().getManufacturerSpecificData(OLD_APP_MANUFACTURE);
    	byte[] data_B = scanresult.getScanRecord().getManufacturerSpecificData(APPCONTROL_MANUFACTURE_ID);
    	int manufacture = 0;
		for(AppInfo info: mCheckAppList){
			result = false;

                                    if( data_N!=null && data_N.length > 0)
                                    {
                                    	result = comparePacket(info.mBlePacketInfo, info.mBlePacketMask, data_N);
                                    	manufacture = OLD_APP_MANUFACTURE;
                                    }

	    			if(result==false && data_B!=null && data_B.length > 0)
	    			{
		    			result = comparePacket(info.mBlePacketInfo, info.mBlePacketMask, data_B);
		    			manufacture = APPCONTROL_MANUFACTURE_ID;
	    			}

                                    if(result)
                                    {
                                          // A matching entry that is neither the wearable nor the
                                          // install entry is ignored.
                                          if(info.equals(AppConst.mWearableInfo))
                                          {
                                              handleGearPacket(info, scanresult, manufacture);
                                          }else if(info.equals(AppConst.mAppInstallInfo))
                                          {
                                              handleAppInstallPacket(info, scanresult, manufacture);
                                          }
                                    }
		}
    }

    private void handleGearPacket(AppInfo info, ScanResult scanresult, int manufacture)
    {
    	// Index reads on short payloads raise IndexOutOfBoundsException and a null payload or
    	// record raises NullPointerException; both are caught below and only logged.
    	try
    	{
    		byte[] data = scanresult.getScanRecord().getManufacturerSpecificData(manufacture);
    		int length = data.length;

	         int txPower = data[length-1];
	         int rssithreshold;
	         if(FeatureUtil.isTablet(mContext)){
	        	 rssithreshold = GEAR_FOUND_RSSI_THRESHOLD_TABLET;
	         }else {
	        	 rssithreshold = GEAR_FOUND_RSSI_THRESHOLD_PHONE;
	         }

		        // The last payload byte is read signed and added to RSSI. Example: RSSI -60 with
		        // last byte 10 gives -50, which passes the tablet threshold of -50 but fails the
		        // phone threshold of -45.
		        if (scanresult.getRssi() + txPower < rssithreshold) {
	        	 DLog.d(TAG, "handleGearPacket", "Not enough");
	         } else if (mShowInstallDialog.contains(scanresult.getDevice().getAddress())) {
	        	 DLog.d(TAG, "handleGearPacket", "Already showed -  "+mShowInstallDialog.contains(scanresult.getDevice().getAddress()));
	         } else if (!Util.checkHomeScreen(mContext)) {
	        	 DLog.d(TAG, "handleGearPacket", "home check");
	         } else {
	        	 int DeviceType = data[4] & 0xFF;

	 			if (DeviceType != GM_TYPE_GEAR && DeviceType != GM_TYPE_WEARABLE){
	 				DLog.d(TAG, "handleGearPacket", "Invalid DeviceType :" + DeviceType);
	 	        }else if (isGearConnected(DeviceType)) {
	 				DLog.d(TAG, "handleGearPacket", "Already paired" + DeviceType);
	          } else if (AppBlackList.contains(scanresult.getDevice().getAddress().substring(9), mContext)) {
	  			DLog.d(TAG, "handleGearPacket", "Already contains in AppBlackList");
	        } else {
		            int nIndex = 5;

		            DLog.d(TAG, "handleGearPacket", "Purpose:" + data[nIndex]);
		            if(data[nIndex] == GUID_ADV_TYPE_PURPOSE)
		            {
			            String packageName = null;
			            // rebuild the advertising structure: length, type 0xFF, manufacturer id, payload
			            byte[] gearData = new byte[length+4];
			            // The length byte counts the type byte, two id bytes and the payload: a
			            // 20-byte payload gives a 24-byte gearData whose byte 0 is 23.
			            gearData[0] = (byte)(length+3);
			            gearData[1] = (byte) 0xFF;
			            
			            // The id bytes are written in opposite orders, so DATA carries
			            // GEARMANAGER_ID in byte 3 for the old id and in byte 2 otherwise.
			            if(manufacture == OLD_APP_MANUFACTURE)
			            {
				            gearData[2] = (byte)0x00;
				            gearData[3] = (byte)GEARMANAGER_ID;
			            }else{
			            	gearData[3] = (byte)0x00;
				            gearData[2] = (byte)GEARMANAGER_ID;
			            }
			            System.arraycopy(data, 0, gearData, 4, length);  
			            
			            // Byte 6 is the name length and the name starts at byte 7. Example: with
			            // length 20, packlen may be 0 to 13; anything else, including a negative
			            // signed byte, returns without a dialog. With 7 or fewer bytes, MANAGER is
			            // sent as null.
			            if(length > 7)
			            {
				            byte packlen = data[6];
				            if(packlen < 0 || packlen > length - 7)
				            {
				            	DLog.e(TAG, "handleGearPacket", "Not valid Packet for Gear");
				            	return;
				            }
				            byte[] byte_packagename = new byte[packlen];
				            System.arraycopy(data, 7, byte_packagename, 0, packlen);
				            // Decoded with the platform default charset.
				            packageName = new String(byte_packagename);
				            DLog.d(TAG, "handleGearPacket", "packageName :" + packageName);
			            }
	                	// The address is recorded before the activity starts, so later packets
	                	// from this device are skipped until the next screen-on.
	                	mShowInstallDialog.add(scanresult.getDevice().getAddress());
	                	
	                        Intent intent = new Intent();
	                        intent.setClassName("com.samsung.android.easysetup", "com.samsung.android.easysetup.appmanager.ui.GearFoundDialog");
	                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	                        intent.putExtra("NAME", scanresult.getDevice().getName());
	                        intent.putExtra("MAC", scanresult.getDevice().getAddress());
	                        intent.putExtra("MANAGER", packageName);
	                        intent.putExtra("DATA", gearData);
	                        DLog.d(TAG, "handleGearPacket", "StartActivity");
	                        mContext.startActivity(intent);
	         		}
		         }          
	      }
    	} catch(IndexOutOfBoundsException e)
    	{
    		DLog.e(TAG, "handleGearPacket", "Not valid Packet for Gear");
    	} catch(NullPointerException e)
    	{
    		DLog.e(TAG, "handleGearPacket", "Exception. ");
    	}
    }   
   
	/**
	 * Payload layout read here: byte 2 version code, byte 3 sequence number, byte 4 scan type in
	 * its low seven bits with an action flag in the top bit, byte 5 package id, byte 7 market,
	 * byte 8 auth type, bytes 9 to 14 auth data, and extra data from byte 15 on.
	 */
	private void handleAppInstallPacket(AppInfo info, ScanResult scanresult, int manufacture)
	{   
    	byte[] data = scanresult.getScanRecord().getManufacturerSpecificData(manufacture);
    	int length = data.length;

        // Six bytes are needed before byte 5 is read; the full 15-byte check waits until after the
        // package lookup.
        if (length < 6)
        {
        	DLog.d(TAG, "handleAppInstallPacket", "Not valid Packet for AppInstall");
        	return;
        }

        boolean bAction = false;

    	int nScanType = data[4] & 0x7F;
        // Scan type 2 (SCANTYPE_LCD_ON) requires the home screen and other types skip this check.
        // Example: byte 4 = 0x82 gives type 2 and sets the action flag.
        if (nScanType == 2 && Util.checkHomeScreen(mContext) == false) {
        	DLog.d(TAG, "handleAppInstallPacket", "NO home");
        	return;
        }

    	int nPkgId = 0;

    	// Read as a signed byte, so 0x80 becomes -128 and must match an mPkgId of -128.
    	nPkgId = data[5];

    	String strPkgName = null;
    	String strAppName = null;
        boolean bFindPkgId = false;
        
        // The last sequence number lives on the shared AppInstallInfo, so a repeated advertisement
        // with the same number is dropped; any different number, not only a larger one, is
        // accepted and recorded.
        int packetSeq =  data[3];

    	for(AppInstallInfo appinstallinfo: AppInstallConst.AppInstallList.values())
        {
            if (appinstallinfo.mPkgId == nPkgId)
            {
            	bFindPkgId = true;
            	strPkgName = appinstallinfo.mPkgName;
            	strAppName = appinstallinfo.mAppName;

        		if (appinstallinfo.mAppInstallPacketNum == packetSeq)
        		{
        			DLog.d(TAG, "handleAppInstallPacket", "Same Packet received" );
        			return;
        		}
        		DLog.d(TAG, "handleAppInstallPacket", "set Init packet number" );
        		appinstallinfo.mAppInstallPacketNum = packetSeq;
        		break;
            }
        }

        if (bFindPkgId == false)
        {
        	DLog.d(TAG, "handleAppInstallPacket", "Can't find PackageId");
            return;
        }

        // Fifteen bytes reach the last auth byte at index 14.
        if (length < 15)
        {
        	DLog.d(TAG, "handleAppInstallPacket", "Not valid Packet for AppInstall");
        	return;
        }

        int nAuthType = data[8];

        // Only auth type 2 is handled.
        if (nAuthType != 0x02)
        {
        	DLog.d(TAG, "handleAppInstallPacket", "Not support Auth type");
            return;
        }

        byte[] AuthInfoData = new byte[6];
        System.arraycopy(data, 9, AuthInfoData, 0, 6);

        int nMarket = data[7];

        if ((data[4]&0x80) != 0)
        {
        	bAction = true;
        }else{
        	bAction = false;
        }
        int nVersionCode = data[2];

        byte[] SpcData = null;

        String strSpcData = null;

        // With the action bit set, everything from index 15 becomes spcdata; a 15-byte payload
        // gives an empty array.
        if (bAction == true)
        {
        	SpcData = new byte[length-15];
            System.arraycopy(data, 15, SpcData, 0, length-15);
        	strSpcData = Util.byteToString(SpcData);
        }

        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.easysetup", "com.samsung.android.easysetup.appmanager.ui.AppInstallDialog");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("packageName",strPkgName);
        intent.putExtra("appName", strAppName);
        intent.putExtra("marketType", nMarket);
        intent.putExtra("spcdata", strSpcData);

        // The version code, a signed byte from index 2, goes with the package name to
        // Util.isAppInstalled, whose answer picks dialogType 2 or 1.
        boolean isInstalled = Util.isAppInstalled(mContext, strPkgName, nVersionCode);

        if (isInstalled == true)
        {
             intent.putExtra("dialogType", 2); // app is already installed
        }
        else
        {
               intent.putExtra("dialogType", 1); // app is not installed
        }

        DLog.d(TAG, "handleAppInstallPacket", "for AppInstall startActivity");
        mContext.startActivity(intent);	
    }
     
	 
	 
	 /**
	  * Both strings go through Util.stringToByte, and only the first packet.length payload bytes
	  * are compared, each under its mask byte, so extra payload bytes are ignored. Example:
	  * pattern 0x12, mask 0xF0 and data 0x1F give 0x10 on both sides and match. A null pattern,
	  * null data or a payload shorter than the pattern returns false.
	  */
	 private boolean comparePacket(String packetString, String maskString, byte[] data) {
         boolean result = true;

         byte[] packet = Util.stringToByte(packetString);
         byte[] mask = Util.stringToByte(maskString);

         if(packet != null && data != null && data.length >= packet.length)
         {
             byte[] received_packet = new byte[packet.length];
             System.arraycopy(data, 0, received_packet, 0, packet.length);
             
             for (int i = 0; i < packet.length; i++)
             {
                 if (result == false) break;

                 int packet_mask = (int)((packet[i]) & (mask[i]));
                 int data_mask = (int)((received_packet[i]) & (mask[i]));

                 if (packet_mask != data_mask)
                     result = false;
             }
         }
    	 else{
    		 result = false;

    		 DLog.i(TAG, "comparePacket", "data.length < packet.length");
    	 }
         return result;
       }
	 
}
