/*
 * Parcelable.Creator that rebuilds Tv objects from Parcel data. Fields are read in one fixed
 * sequence, six ints, then eight strings, then four ints, so the writer must have written them in
 * exactly that order; any mismatch shifts every later field. newArray supplies a Tv array of the
 * requested size.
 */
package com.samsung.android.library.beaconmanager;

import android.os.Parcel;
import android.os.Parcelable;

final class TvCreator implements Parcelable.Creator {
    TvCreator() {
    }

    /**
     * Reads the same field sequence as createFromParcel and returns the result typed as Tv.
     */
    private static Tv readTvFromParcel(Parcel parcel) {
        Tv aTV = new Tv();
        aTV.setDevType(parcel.readInt());
        aTV.apConnected = parcel.readInt();
        aTV.p2pAvailable = parcel.readInt();
        aTV.mirroringSinkAvailable = parcel.readInt();
        aTV.mirroringSourceAvailable = parcel.readInt();
        aTV.wiredNetworkConnected = parcel.readInt();
        aTV.modelName = parcel.readString();
        aTV.btMac = parcel.readString();
        aTV.bleMac = parcel.readString();
        aTV.p2pMac = parcel.readString();
        aTV.wifiMac = parcel.readString();
        aTV.ethMac = parcel.readString();
        aTV.connectedApSsid = parcel.readString();
        aTV.connectedApBssid = parcel.readString();
        aTV.fourKTv = parcel.readInt();
        aTV.status = parcel.readInt();
        aTV.supportedService = parcel.readInt();
        aTV.p2pChannelNumber = parcel.readInt();
        return aTV;
    }

    private static Tv[] newTvArray(int size) {
        return new Tv[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        Tv aTV = new Tv();
        // Device type goes through setDevType; every other field is assigned directly as it is
        // read.
        aTV.setDevType(in.readInt());
        aTV.apConnected = in.readInt();
        aTV.p2pAvailable = in.readInt();
        aTV.mirroringSinkAvailable = in.readInt();
        aTV.mirroringSourceAvailable = in.readInt();
        aTV.wiredNetworkConnected = in.readInt();
        aTV.modelName = in.readString();
        aTV.btMac = in.readString();
        aTV.bleMac = in.readString();
        aTV.p2pMac = in.readString();
        aTV.wifiMac = in.readString();
        aTV.ethMac = in.readString();
        aTV.connectedApSsid = in.readString();
        aTV.connectedApBssid = in.readString();
        aTV.fourKTv = in.readInt();
        aTV.status = in.readInt();
        aTV.supportedService = in.readInt();
        aTV.p2pChannelNumber = in.readInt();
        return aTV;
    }

    @Override
    public final Object[] newArray(int size) {
        return new Tv[size];
    }
}
