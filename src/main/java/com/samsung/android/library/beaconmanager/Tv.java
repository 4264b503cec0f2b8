/*
 * Value object for one TV that holds its model name, several network addresses, access-point
 * details, capability flags, status and a service value, and crosses Binder through writeToParcel
 * and CREATOR. The setters normalise address case: BT and BLE to upper case, and P2P, Wi-Fi,
 * Ethernet and BSSID to lower case. setConnectionFlags unpacks a flag byte into the 1/2 capability
 * fields, and setStatus and setDevType reject values outside fixed sets. Two TVs are equal when
 * any one of five address types matches, while hashCode uses only the BLE address; copyFrom merges
 * a second record into this one.
 */
package com.samsung.android.library.beaconmanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;

public class Tv implements Parcelable {
	/**
	 * CREATOR builds a Tv from a parcel and must read the fields in the exact order writeToParcel
	 * writes them.
	 */
	public static final Parcelable.Creator CREATOR = new TvCreator();
	private static final String TAG = "Tv";
	/**
	 * equals treats this value as no address, so two records that both carry it never match on
	 * that address.
	 */
	private static final String EMPTY_MAC = "00:00:00:00:00:00";
    /**
     * Starts at 1; setDevType accepts only 1 to 4.
     */
    private int devType = 1;
    /**
     * Each capability field stays 0 until setConnectionFlags or copyFrom runs, and is then 1 or 2.
     */
    int apConnected = 0;
    int p2pAvailable = 0;
    int mirroringSinkAvailable = 0;
    int mirroringSourceAvailable = 0;
    int wiredNetworkConnected = 0;
    String modelName = null;
    String btMac = null;
    String bleMac = null;
    String p2pMac = null;
    String wifiMac = null;
    String ethMac = null;
    String connectedApSsid = null;
    String connectedApBssid = null;
    int fourKTv = 0;
    /**
     * -1 means no status has been accepted yet; setStatus takes only the values listed in
     * isValidStatus.
     */
    int status = -1;
    int supportedService = 0;
    int p2pChannelNumber = 0;

	public Tv() {
	}

	/**
	 * Unlike the setters, this constructor stores addresses without changing their case.
	 */
	public Tv(String modelName, String btMac, String bleMac, String p2pMac, String wifiMac,
				  String ethMac, String apSsid, String apBssid, int supportedService, int... p2pChannelNumber) {

		this.modelName = modelName;
		this.btMac = btMac;
		this.bleMac = bleMac;
		this.p2pMac = p2pMac;
		this.wifiMac = wifiMac;
		this.ethMac = ethMac;
		this.connectedApSsid = apSsid;
		this.connectedApBssid = apBssid;
        this.supportedService = supportedService;
        // The channel is taken only when exactly one value is given: no value, several values or
        // an explicit null array leave it at 0.
        if ((p2pChannelNumber != null) && (p2pChannelNumber.length == 1)) {
            this.p2pChannelNumber = p2pChannelNumber[0];
        }
	}

	/**
	 * Accepts 1 to 4, 18, 19 and -128; anything else, such as 0 or 5, is rejected.
	 */
	private static boolean isValidStatus(int status2) {
		switch (status2) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 18:
		case 19:
        case -128:
			return true;
		}
		return false;
	}

    /**
     * Capability flags, 4K, status, service value and channel are always overwritten from tv.
     * Addresses and access-point fields are filled only where this object's value is null. The
     * model name and device type are left untouched, and a null tv changes nothing.
     */
    private void copyFrom(Tv tv) {
        if (tv != null) {
            this.apConnected = tv.apConnected;
            this.p2pAvailable = tv.p2pAvailable;
            this.mirroringSinkAvailable = tv.mirroringSinkAvailable;
            this.mirroringSourceAvailable = tv.mirroringSourceAvailable;
            this.wiredNetworkConnected = tv.wiredNetworkConnected;
            if (this.btMac == null) {
                this.btMac = tv.btMac;
            }
            if (this.bleMac == null) {
                this.bleMac = tv.bleMac;
            }
            if (this.p2pMac == null) {
                this.p2pMac = tv.p2pMac;
            }
            if (this.wifiMac == null) {
                this.wifiMac = tv.wifiMac;
            }
            if (this.ethMac == null) {
                this.ethMac = tv.ethMac;
            }
            if (this.connectedApSsid == null) {
                this.connectedApSsid = tv.connectedApSsid;
            }
            if (this.connectedApBssid == null) {
                this.connectedApBssid = tv.connectedApBssid;
            }
            this.fourKTv = tv.fourKTv;
            this.status = tv.status;
            this.supportedService = tv.supportedService;
            this.p2pChannelNumber = tv.p2pChannelNumber;
        }
    }

    private int getP2pChannelNumber() {
        return this.p2pChannelNumber;
    }

    private int getP2pAvailable() {
        return this.p2pAvailable;
    }

    private int getMirroringSinkAvailable() {
        return this.mirroringSinkAvailable;
    }

    private int getMirroringSourceAvailable() {
        return this.mirroringSourceAvailable;
    }

    public final int getDevType() {
        return this.devType;
    }

    public final void setP2pChannelNumber(int channelNumber) {
        this.p2pChannelNumber = channelNumber;
    }

    public final void setModelName(String name) {
        this.modelName = name;
    }

    // Each flag bit maps to 1 (set) or 2 (not set)
    public final boolean setConnectionFlags(byte flags) {
        // For example, flags 0x05 sets apConnected and mirroringSinkAvailable to 1 and the other
        // four fields to 2. Bits above 0x20 are ignored, and the method always returns true.
        this.apConnected = 1;
        if ((flags & 0x01) == 0) {
            this.apConnected = 2;
        }

        this.p2pAvailable = 1;
        if ((flags & 0x02) == 0) {
            this.p2pAvailable = 2;
        }

        this.mirroringSinkAvailable = 1;
        if ((flags & 0x04) == 0) {
            this.mirroringSinkAvailable = 2;
        }

        this.mirroringSourceAvailable = 1;
        if ((flags & 0x08) == 0) {
            this.mirroringSourceAvailable = 2;
        }

        this.wiredNetworkConnected = 1;
        if ((flags & 0x10) == 0) {
            this.wiredNetworkConnected = 2;
        }

        this.fourKTv = 1;
        if ((flags & 0x20) == 0) {
            this.fourKTv = 2;
        }
        return true;
    }

    public final int getSupportedService() {
        return this.supportedService;
    }

    public final void setBtMac(String macAddress) {
        // English locale keeps the upper-casing independent of the device language; for example,
        // "aa:bb:cc:dd:ee:ff" is stored as "AA:BB:CC:DD:EE:FF".
        this.btMac = macAddress != null ? macAddress.toUpperCase(Locale.ENGLISH) : macAddress;
    }

    public final boolean setDevType(int type) {
        // Only 1 to 4 inclusive are accepted; 0 or 5 logs an error, returns false and leaves
        // devType unchanged.
        if (type <= 0 || type >= 5) {
            Log.e(TAG, "setDevType invalid type:" + type);
            return false;
        }
        this.devType = type;
        return true;
    }

    public final int getApConnected() {
        return this.apConnected;
    }

    public final void setBleMac(String macAddress) {
        this.bleMac = macAddress != null ? macAddress.toUpperCase(Locale.ENGLISH) : macAddress;
    }

    public final void addSupportedService(int channelNumber) {
        // OR adds bits: adding 2 to a stored 5 gives 7, and adding a bit that is already set
        // changes nothing.
        this.supportedService |= channelNumber;
    }

    public final int getWiredNetworkConnected() {
        return this.wiredNetworkConnected;
    }

    public final void setP2pMac(String macAddress) {
        // P2P, Wi-Fi and Ethernet addresses are stored in lower case, the opposite of BT and BLE;
        // equals and the BLE and BT checks compare in upper case either way.
        this.p2pMac = macAddress != null ? macAddress.toLowerCase(Locale.ENGLISH) : macAddress;
    }

    public final boolean hasSupportedService(int channelNumber) {
        // True only when every bit of the argument is set: with 7 stored, 5 gives true and 8 gives
        // false, and an argument of 0 is always true.
        return (this.supportedService & channelNumber) == channelNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final int get4KTv() {
        return this.fourKTv;
    }

    public final void setWifiMac(String macAddress) {
        this.wifiMac = macAddress != null ? macAddress.toLowerCase(Locale.ENGLISH) : macAddress;
    }

    public final boolean setStatus(int status) {
        // An invalid status returns false and keeps the previous value.
        boolean isValidStatus = isValidStatus(status);
        if (isValidStatus) {
            this.status = status;
        }
        return isValidStatus;
    }

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Tv) {
			Tv tv = (Tv) obj;

			// Addresses are checked in the order BLE, BT, P2P, Wi-Fi, Ethernet, and the first one
			// that both sides have, is not EMPTY_MAC and matches ignoring case makes the result
			// true. So two records with different BLE addresses but the same BT address are equal.
			// A null or non-Tv argument gives false.
			if (tv.bleMac != null && this.bleMac != null &&
			   !tv.bleMac.equals(EMPTY_MAC) &&!this.bleMac.equals(EMPTY_MAC) &&
			   tv.bleMac.toUpperCase(Locale.ENGLISH).equals(this.bleMac.toUpperCase(Locale.ENGLISH))) {
				result = true;
			} else if (tv.btMac != null && this.btMac != null
					&& !tv.btMac.equals(EMPTY_MAC) && !this.btMac.equals(EMPTY_MAC)
					&& tv.btMac.toUpperCase(Locale.ENGLISH).equals(this.btMac.toUpperCase(Locale.ENGLISH))) {
				result = true;
			} else if (tv.p2pMac != null && this.p2pMac != null &&
					   !tv.p2pMac.equals(EMPTY_MAC) && !this.p2pMac.equals(EMPTY_MAC) &&
					   tv.p2pMac.toUpperCase(Locale.ENGLISH).equals(this.p2pMac.toUpperCase(Locale.ENGLISH))) {
				result = true;
			} else if (tv.wifiMac != null && this.wifiMac != null &&
					   !tv.wifiMac.equals(EMPTY_MAC) && !this.wifiMac.equals(EMPTY_MAC) &&
					   tv.wifiMac.toUpperCase(Locale.ENGLISH).equals(this.wifiMac.toUpperCase(Locale.ENGLISH))) {
				result = true;
			} else if (tv.ethMac != null && this.ethMac != null &&
					   !tv.ethMac.equals(EMPTY_MAC) && !this.ethMac.equals(EMPTY_MAC) &&
					   tv.ethMac.toUpperCase(Locale.ENGLISH).equals(this.ethMac.toUpperCase(Locale.ENGLISH))) {
				result = true;
			}
		}
		return result;
	}

	public final String getModelName() {
		return this.modelName;
	}

	public final void setEthMac(String macAddress) {
		this.ethMac = macAddress != null ? macAddress.toLowerCase(Locale.ENGLISH) : macAddress;
	}

	public final String getBtMac() {
		return this.btMac;
	}

	public final void setConnectedApSsid(String ssid) {
		this.connectedApSsid = ssid;
	}

	public final String getBleMac() {
		return this.bleMac;
	}

	public final void setConnectedApBssid(String bssid) {
		this.connectedApBssid = bssid != null ? bssid.toLowerCase(Locale.ENGLISH) : bssid;
	}

	@Override
	public int hashCode() {
        // Uses the last four hex digits of the BLE MAC: "AA:BB:CC:DD:EE:FF" gives "EEFF", which is
        // 61183. A TV without a BLE MAC hashes to 0.
        if (bleMac == null) {
            return 0;
        }
        // The address must have at least eight characters after its colons are removed, and the
        // rest must be hex; otherwise substring or parseInt throws.
        String ble_mac = bleMac.replace(":", "").substring(8);
        Integer i =  Integer.parseInt(ble_mac, 16);
		return Integer.valueOf(i);
	}

	public final String getP2pMac() {
		return this.p2pMac;
	}

	public final int getStatus() {
		return this.status;
	}

	public final String getWifiMac() {
		return this.wifiMac;
	}

	public final String getEthMac() {
		return this.ethMac;
	}

	public final String getConnectedApSsid() {
		return this.connectedApSsid;
	}

	public final String getConnectedApBssid() {
		return this.connectedApBssid;
	}

	@Override
	public String toString() {
		StringBuffer logBuffer = new StringBuffer();
		// Null fields appear as "null" in this text.
		logBuffer
				.append("Model Name: ").append(this.modelName)
				.append(", BT MAC: ").append(this.btMac)
				.append(", BLE MAC: ").append(this.bleMac)
				.append(", P2P MAC: ").append(this.p2pMac)
				.append(", WIFI MAC: ").append(this.wifiMac)
				.append(", ETH MAC: ").append(this.ethMac)
				.append(", connected AP SSID: ").append(this.connectedApSsid)
				.append(", connected AP BSSID: ").append(this.connectedApBssid)
				.append(", device Type: ").append(this.devType)
				.append(", AP Connected: ").append(this.apConnected)
				.append(", P2P Available: ").append(this.p2pAvailable)
				.append(", Mirroring Sink Available: ").append(this.mirroringSinkAvailable)
				.append(", Mirroring Source Available: ").append(this.mirroringSourceAvailable)
				.append(",Wired Network Connected: ").append(this.wiredNetworkConnected)
				.append(", 4K TV?(1:Avail 2:UnAvail): ").append(this.fourKTv)
				.append(", status: ").append(this.status)
				.append(", supportedService: ").append(this.supportedService)
				.append(", P2P channelNumber: ").append(this.p2pChannelNumber);
		return logBuffer.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: six ints, eight strings, then four ints. CREATOR must
        // read in the same order, so adding a field means changing both.
        dest.writeInt(this.devType);
        dest.writeInt(this.apConnected);
        dest.writeInt(this.p2pAvailable);
        dest.writeInt(this.mirroringSinkAvailable);
        dest.writeInt(this.mirroringSourceAvailable);
        dest.writeInt(this.wiredNetworkConnected);

		dest.writeString(this.modelName);
		dest.writeString(this.btMac);
		dest.writeString(this.bleMac);
		dest.writeString(this.p2pMac);
		dest.writeString(this.wifiMac);
		dest.writeString(this.ethMac);
		dest.writeString(this.connectedApSsid);
		dest.writeString(this.connectedApBssid);
		dest.writeInt(this.fourKTv);
		dest.writeInt(this.status);
		dest.writeInt(this.supportedService);
        dest.writeInt(this.p2pChannelNumber);
	}
}
