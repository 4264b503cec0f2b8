/*
 * Implemented by objects that move one step forward on each tick call.
 */
package com.samsung.android.beaconmanager.util;

public interface Tickable {
  void tick();
}
