package com.samsung.android.beaconmanager.appmanager;

import com.samsung.android.beaconmanager.util.BeaconUtil;

public class AppEntry {
	public AppEntry(String patten, String mask)
	{
		packet = patten;
		filter = mask;
	}
	
	public AppEntry(String package_name, String packet_info, String packet_mask, String ble_lcd_state)
	{
		packageName = package_name;
		filter = packet_mask;
		packet = packet_info;
		mBleWorkingLcdState = ble_lcd_state;
	}
	
	public AppEntry(String package_name, String version_code, String packet_info, String packet_mask, String ble_lcd_state, String etc, String additional_intent, boolean isStub)
	{
		packageName = package_name;
		// A null or non-decimal version string throws NumberFormatException.
		mVersionCode = Integer.parseInt(version_code, 10);
		packet = packet_info;
		filter = packet_mask;
		mBleWorkingLcdState = ble_lcd_state;
		mSearchMethod = BeaconUtil.parseFeatureFlags(etc);
		
		// Null or empty leaves action null, which equals treats as matching any intent.
		if( (additional_intent != null)&& (! additional_intent.isEmpty()) && additional_intent.length() > 0)
		{
			action = additional_intent;
		}
		
		requireInstalled = isStub;
	}
	public String packageName = null;
	public int mVersionCode = 0;
	public String filter = null;
	public String packet = null;
	public String mBleWorkingLcdState = null;
	public int mSearchMethod = 0;
	public String action = null;
	public Boolean requireInstalled = false;
	public Boolean mIsExistOnMarket = true;
	
	/**
	 * When all four fields are non-null and equal, intents must match unless either is null.
	 * Otherwise matching mask and packet alone make two entries equal, whatever their package
	 * names. A non-AppEntry argument throws ClassCastException.
	 */
	@Override
	public boolean equals(Object rhs)
	{
		AppEntry rhsInfo = (AppEntry) rhs;
		boolean res = false;
		
		if(rhsInfo != null)
		{
			if( (packageName != null && packageName.equals(rhsInfo.packageName))
					&&
				(filter != null && filter.equals(rhsInfo.filter)) 
					&&
				(mBleWorkingLcdState != null && mBleWorkingLcdState.equals(rhsInfo.mBleWorkingLcdState)) 
					&&
				(packet != null && packet.equals(rhsInfo.packet)))
			{
				if(action==null || rhsInfo.action == null)
					return true;
				
				if(action.equals(rhsInfo.action))
					return true;
			}else{
				if( (filter != null && filter.equals(rhsInfo.filter)) 
						&&
					(packet != null && packet.equals(rhsInfo.packet)))
					
					return true;
			}		
		}
		
		return res;
	}
}
