/*
 * Adapts the owning BeaconService to Refreshable: each refresh call runs its killService.
 * BeaconManager clears its listener after one refresh.
 */
package com.samsung.android.beaconmanager;

import com.samsung.android.beaconmanager.util.Refreshable;

final class ServiceTerminator implements Refreshable {
    final BeaconService service;

    ServiceTerminator(BeaconService service) {
        this.service = service;
    }

    @Override
    public final void refresh() {
        service.killService();
    }
}
