/*
 * Runnable that builds one MobileInfoRequest from the activity's flags and passes it to the
 * ConnectionManagerCore singleton through addListener. Wi-Fi and account data are attached only
 * when their transfer flag is set and the activity returns a non-null object. A data_types bit
 * mask records which of the two were attached.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import com.samsung.android.beaconmanager.easyconnect.connection.ConnectionManagerCore;
import com.samsung.android.beaconmanager.easyconnect.message.MobileInfoRequest;
import com.samsung.android.beaconmanager.easyconnect.message.SamsungAccountRequest;
import com.samsung.android.beaconmanager.easyconnect.message.WifiConnectRequest;

final class SendMobileInfoRunnable implements Runnable {
    final EzConActivity activity;

    SendMobileInfoRunnable(EzConActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        // Bit flags of the attached data: 1 = Wi-Fi info, 2 = Samsung account info
        int dataTypes = 0;
        MobileInfoRequest request = new MobileInfoRequest();
        request.setHandler(this.activity);
        if(this.activity.transferWifiInfo) {
            // The Wi-Fi bit is set only when there is a Wi-Fi configuration to send.
            WifiConnectRequest wifi = this.activity.makeWifiRequest();
            if(wifi != null) {
                ++dataTypes;
                request.setWifiConnect(wifi);
            }
        }

        if(this.activity.transferSaInfo) {
            SamsungAccountRequest account = this.activity.tryToMakeSamsungAccount();
            if(account != null) {
                // With both attached, dataTypes is 1 + 2 = 3. With neither, it stays 0 and the
                // request is still added.
                dataTypes += 2;
                request.setSamsungAccount(account);
            }
        }

        request.putInt("data_types", dataTypes);
        ConnectionManagerCore.getInstance().addListener(request);
    }
}
