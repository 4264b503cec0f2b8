package com.samsung.android.beaconmanager.appmanager;

import com.samsung.android.beaconmanager.utils.Util;

public class AppInfo {
	public AppInfo(String patten, String mask)
	{
		mBlePacketInfo = patten;
		mBlePacketMask = mask;
	}
	
	public AppInfo(String package_name, String packet_info, String packet_mask, String ble_lcd_state)
	{
		mPackageName = package_name;
		mBlePacketMask = packet_mask;
		mBlePacketInfo = packet_info;
		mBleWorkingLcdState = ble_lcd_state;
	}
	
	public AppInfo(String package_name, String version_code, String packet_info, String packet_mask, String ble_lcd_state, String etc, String additional_intent, boolean isStub)
	{
		mPackageName = package_name;
		// A null or non-decimal version string throws NumberFormatException.
		mVersionCode = Integer.parseInt(version_code, 10);
		mBlePacketInfo = packet_info;
		mBlePacketMask = packet_mask;
		mBleWorkingLcdState = ble_lcd_state;
		mSearchMethod = Util.ConvertAdditinalSearchMethod(etc);
		
		// Null or empty leaves mIntent null, which equals treats as matching any intent.
		if( (additional_intent != null)&& (! additional_intent.isEmpty()) && additional_intent.length() > 0)
		{
			mIntent = additional_intent;
		}
		
		mIsStub = isStub;
	}
	public String mPackageName = null;
	public int mVersionCode = 0;
	public String mBlePacketMask = null;
	public String mBlePacketInfo = null;
	public String mBleWorkingLcdState = null;
	public int mSearchMethod = 0;
	public String mIntent = null;
	public Boolean mIsStub = false;
	public Boolean mIsExistOnMarket = true;
	
	/**
	 * When all four fields are non-null and equal, intents must match unless either is null.
	 * Otherwise matching mask and packet alone make two entries equal, whatever their package
	 * names. A non-AppInfo argument throws ClassCastException.
	 */
	@Override
	public boolean equals(Object rhs)
	{
		AppInfo rhsInfo = (AppInfo) rhs;
		boolean res = false;
		
		if(rhsInfo != null)
		{
			if( (mPackageName != null && mPackageName.equals(rhsInfo.mPackageName))
					&&
				(mBlePacketMask != null && mBlePacketMask.equals(rhsInfo.mBlePacketMask)) 
					&&
				(mBleWorkingLcdState != null && mBleWorkingLcdState.equals(rhsInfo.mBleWorkingLcdState)) 
					&&
				(mBlePacketInfo != null && mBlePacketInfo.equals(rhsInfo.mBlePacketInfo)))
			{
				if(mIntent==null || rhsInfo.mIntent == null)
					return true;
				
				if(mIntent.equals(rhsInfo.mIntent))
					return true;
			}else{
				if( (mBlePacketMask != null && mBlePacketMask.equals(rhsInfo.mBlePacketMask)) 
						&&
					(mBlePacketInfo != null && mBlePacketInfo.equals(rhsInfo.mBlePacketInfo)))
					
					return true;
			}		
		}
		
		return res;
	}
}
