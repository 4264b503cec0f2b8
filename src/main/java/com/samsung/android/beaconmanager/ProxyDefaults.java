/*
 * Declares an empty final class with no fields or methods.
 */
package com.samsung.android.beaconmanager;

public final class ProxyDefaults {}
