/*
 * Host stand-in: the phone's Bluetooth controller filters LE scans in hardware, as the vendor
 * devices this program ships on do; Robolectric's adapter says it does not.
 */
package standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowVendorBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    protected boolean isOffloadedFilteringSupported() {
        return true;
    }
}
