/*
 * Stand-in for the vendor framework's carrier (CSC) feature table, which stock Android lacks. It
 * answers from system properties of the same name, so a run can set them; unset means "".
 */
package com.sec.android.app;

import android.os.SystemProperties;

public final class CscFeature {
    private static final CscFeature INSTANCE = new CscFeature();

    public static CscFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String tag) {
        return SystemProperties.get(tag, "");
    }
}
