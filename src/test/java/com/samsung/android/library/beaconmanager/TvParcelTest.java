/*
 * Round-trips a Tv through a Parcel and checks that the creator rebuilds a copy with the same
 * toString, Bluetooth LE address and connected access point, and that it reads exactly the bytes
 * writeToParcel wrote.
 */
package com.samsung.android.library.beaconmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvParcelTest {
    @Test
    public void tvSurvivesItsParcelThroughTvCreator() {
        Tv tv = new Tv("Living room", "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:03",
                "AA:BB:CC:DD:EE:04", "AA:BB:CC:DD:EE:05", "home", "00:11:22:33:44:55", 7, 11);
        tv.setDevType(2);
        tv.setStatus(1);
        Parcel parcel = Parcel.obtain();
        tv.writeToParcel(parcel, 0);
        // The trailing 99 is a marker: if the creator read more or fewer bytes than writeToParcel
        // wrote, the next readInt would not return it.
        parcel.writeInt(99);
        // The position is rewound to the start, or the creator would read past the written data.
        parcel.setDataPosition(0);

        Tv copy = (Tv) Tv.CREATOR.createFromParcel(parcel);

        assertEquals(99, parcel.readInt());
        assertEquals(tv.toString(), copy.toString());
        assertEquals("AA:BB:CC:DD:EE:02", copy.getBleMac());
        assertEquals("00:11:22:33:44:55", copy.getConnectedApBssid());
        parcel.recycle();

        // A TV known only by its BT address can be kept in a set too.
        assertTrue(new java.util.HashSet<Tv>().add(new Tv("Kitchen", "AA:BB:CC:DD:EE:01", null, null, null, null, null, null, 0, 0)));
    }
}
