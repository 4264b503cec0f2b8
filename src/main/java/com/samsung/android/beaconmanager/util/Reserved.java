/*
 * Final class that declares no fields, methods or constructors.
 */
package com.samsung.android.beaconmanager.util;

public final class Reserved {
}
