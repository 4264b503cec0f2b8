package permissionui;

import android.Manifest;

/**
 * What the permission screen asks for: IDLE the background scan's permissions (request code 1),
 * SETUP those of a device setup (request code 2), NONE nothing.
 */
public enum PermissionCategory {
    IDLE(1, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION),
    SETUP(2, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.RECORD_AUDIO),
    NONE(0);

    public final int requestCode;
    public final String[] permissions;

    PermissionCategory(int requestCode, String... permissions) {
        this.requestCode = requestCode;
        this.permissions = permissions;
    }
}
