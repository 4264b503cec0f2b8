/*
 * Host stand-in: the phone's controller puts an advertisement on air from startAdvertising until
 * stopAdvertising, which is what a TV nearby hears. Robolectric records only the advertising-set
 * form of the call.
 */
package standin;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@Implements(BluetoothLeAdvertiser.class)
public class ShadowOnAirBluetoothLeAdvertiser extends ShadowBluetoothLeAdvertiser {
    /** The manufacturer data (id 117) on air now, or null. */
    public static volatile byte[] onAir;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse,
            AdvertiseCallback callback) {
        onAir = data.getManufacturerSpecificData().get(117);
        callback.onStartSuccess(settings);
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        onAir = null;
    }
}
