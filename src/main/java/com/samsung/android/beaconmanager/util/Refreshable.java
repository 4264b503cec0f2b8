/*
 * Implemented by objects that can be told to refresh themselves.
 */
package com.samsung.android.beaconmanager.util;

public interface Refreshable {
  void refresh();
}
