/*
 * Host stand-in: Robolectric shadows only the secure RFCOMM socket call; the phone's stack also
 * opens insecure links. Either link reaches the TV stand-in that is in range.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRfcommBluetoothDevice extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (TvStandIn.reachable == null) {
            throw new IOException("no device in range");
        }
        return TvStandIn.reachable.accept(uuid);
    }
}
