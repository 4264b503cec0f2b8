/*
 * RfCommManager modes; isActive, and so isBusy, is true in any mode but IDLE.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

enum ManagerState
{
	IDLE, SERVER, CLIENT;
}
