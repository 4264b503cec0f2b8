/*
 * Six connection and authentication states, NONE through AUTH_SUCESSED; no transitions are defined
 * here.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

enum ConnectionState {
    NONE,

    SERVICE_CONNECTING,

    SERVICE_READY,

    AUTH_STARTED,

    AUTH_FAILED,

    AUTH_SUCESSED
}
