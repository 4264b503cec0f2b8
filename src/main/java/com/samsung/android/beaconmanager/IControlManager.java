/*
 * Contract for a controller offering start, stop, a working-state query, screen-on intent handling
 * and callback option updates.
 */
package com.samsung.android.beaconmanager;

import android.content.Intent;

public interface IControlManager {
    void init();
    void terminate();
    boolean isWorking();
    void screenOnIntentReceived(Intent intent);
    boolean updateBeaconCallbackOption(int cmd);
}
