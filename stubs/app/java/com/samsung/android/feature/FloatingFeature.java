/*
 * Stand-in for the vendor framework's floating feature table, which stock Android lacks. It
 * answers from system properties of the same name, so a run can set them; unset means false.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public final class FloatingFeature {
    private static final FloatingFeature INSTANCE = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return INSTANCE;
    }

    public boolean getEnableStatus(String tag) {
        return SystemProperties.getBoolean(tag, false);
    }
}
