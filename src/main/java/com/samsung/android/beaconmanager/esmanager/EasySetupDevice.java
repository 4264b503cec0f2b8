/*
 * Carries the values decoded from one setup advertisement as mostly public fields, which the
 * parser fills and the manager reads. setDevType stores both the raw type and a normalized one,
 * and the manager filters devices on the normalized one; toString joins most fields into one log
 * line.
 */
package com.samsung.android.beaconmanager.esmanager;

import java.util.Locale;

public class EasySetupDevice {
    private static final String TAG = "EasySetupDevice";
    public int mServiceID = 0;
    public int mPacketSequence = 0;
    /**
     * Normalized type set by setDevType; for devices flagged old it equals the raw value.
     */
    private int mDevPriType = 0;
    /**
     * Raw type exactly as last passed to setDevType.
     */
    private int mDevPriType_External = 0;
    public int mDevIcon = 0;
    public boolean mIsOOB = false;
    public boolean mIsApConNeeded = false;
    public boolean mIsP2PNeeded = false;
    public boolean mIsEthConnected = false;
    public boolean mIsSANeeded = false;
    public boolean mIsMBRNeeded = false;
    public String mAuthInfo = null;
    public String mIndicatedAddr = null;
    public String mBLEAddr = null;
    public String mBDAddr = null;
    public String mP2PAddr = null;
    public int mP2PListenChannel = 0;
    public String mDeviceName = null;
    public int mTVSubStatus = 0;
    public String mIdCode = "";
    public boolean mIsOldDevice = false;

    public int getDevType() {
        return this.mDevPriType;
    }

    public int getExternalDevType() {
        return this.mDevPriType_External;
    }

    /**
     * mIsOldDevice must be set before this call, since it picks the branch. Otherwise raw 1 or 2
     * map to 2, 6 to 1, 7 to 3 and any other value to 0; e.g. setDevType(6) leaves external 6 and
     * primary 1, and setDevType(4) leaves primary 0.
     */
    public void setDevType(int devType) {
        this.mDevPriType_External = devType;
        if(this.mIsOldDevice) {
            this.mDevPriType = devType;
            return;
        }
        switch(devType) {
            case 1:
            case 2:
                this.mDevPriType = 2;
                break;
            case 6:
                this.mDevPriType = 1;
                break;
            case 7:
                this.mDevPriType = 3;
                break;
            default:
                this.mDevPriType = 0;
        }

    }

    public boolean isWiredNetworkConnected() {
        return this.mIsEthConnected;
    }

    /**
     * Uppercases with a fixed locale so the result does not depend on the device language; a null
     * argument keeps the previous address.
     */
    public void setBtMac(String BDAddr) {
        if(BDAddr != null) {
            this.mBDAddr = BDAddr.toUpperCase(Locale.ENGLISH);
        }

    }

    public String getBtMac() {
        return this.mBDAddr;
    }

    public String getBleMac() {
        return this.mBLEAddr;
    }

    /**
     * The cast keeps only the low 8 bits, so a service id of 300 comes back as 44.
     */
    public byte getAssociatedServiceID() {
        return (byte)this.mServiceID;
    }

    public byte getPacketSequence() {
        return (byte)this.mPacketSequence;
    }

    /**
     * Prints the normalized type only; the raw type, the icon and the MBR flag are left out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ServiceID: ").append(this.mServiceID).append(", PacketSequence: ").append(this.mPacketSequence).append(", DevPriType: ").append(this.mDevPriType).append(", IsOOB: ").append(this.mIsOOB).append(", IsApConNeeded: ").append(this.mIsApConNeeded).append(", IsP2PNeeded: ").append(this.mIsP2PNeeded).append(", IsEthConnected: ").append(this.mIsEthConnected).append(", IsSANeeded: ").append(this.mIsSANeeded).append(", AuthInfo: ").append(this.mAuthInfo).append(", IndicatedAddr: ").append(this.mIndicatedAddr).append(", BLEAddr: ").append(this.mBLEAddr).append(", BDAddr: ").append(this.mBDAddr).append(", P2PAddr: ").append(this.mP2PAddr).append(",P2PListenChannel: ").append(this.mP2PListenChannel).append(",DeviceName: ").append(this.mDeviceName).append(", TVSubStatus : ").append(this.mTVSubStatus).append(", IdCode: ").append(this.mIdCode).append(", IsOldDevice: ").append(this.mIsOldDevice);
        return sb.toString();
    }
}
