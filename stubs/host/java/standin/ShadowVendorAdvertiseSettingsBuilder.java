/*
 * Host stand-in: the vendor framework that this program ships on takes advertise mode 3 (its
 * custom-interval mode, paired with setCustomAdvInterval); stock Android accepts 0 to 2 only.
 */
package standin;

import android.bluetooth.le.AdvertiseSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AdvertiseSettings.Builder.class)
public class ShadowVendorAdvertiseSettingsBuilder {
    @RealObject
    private AdvertiseSettings.Builder builder;

    @Implementation
    protected AdvertiseSettings.Builder setAdvertiseMode(int mode) {
        if (mode < 0 || mode > 3) {
            throw new IllegalArgumentException("unknown mode " + mode);
        }
        ReflectionHelpers.setField(builder, "mMode", mode);
        return builder;
    }
}
