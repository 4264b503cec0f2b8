package com.samsung.android.beaconmanager.util;

/**
 * Single-method callback interface.
 */
public abstract interface Refreshable {
  public abstract void refresh();
}
