/*
 * Host stand-in: Robolectric shadows only the secure RFCOMM socket call; the phone's stack also
 * opens insecure links. An insecure link reaches the TV stand-in whose BT address was dialled.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRfcommBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice dialled;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        TvStandIn tv = TvStandIn.inRange.get(dialled.getAddress().toUpperCase(Locale.ROOT));
        if (tv == null) {
            throw new IOException("no device in range");
        }
        return tv.accept(uuid);
    }
}
