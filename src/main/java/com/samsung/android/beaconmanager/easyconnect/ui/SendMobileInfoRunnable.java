package com.samsung.android.beaconmanager.easyconnect.ui;

import com.samsung.android.beaconmanager.easyconnect.connection.ConnectionManagerCore;
import com.samsung.android.beaconmanager.easyconnect.message.MobileInfoRequest;
import com.samsung.android.beaconmanager.easyconnect.message.SamsungAccountRequest;

final class SendMobileInfoRunnable implements Runnable {
    final EzConActivity activity;

    SendMobileInfoRunnable(EzConActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds one MobileInfoRequest from the enabled transfers and sends it even when nothing is
     * attached.
     */
    public final void run() {
        // Bit flags of the attached data: 1 = Wi-Fi info, 2 = Samsung account info
        int dataTypes = 0;
        MobileInfoRequest request = new MobileInfoRequest();
        request.setContext(this.activity);
        if(this.activity.transferWifiInfo) {
            // dataTypes is still 0 here, so the increment sets bit 1.
            ++dataTypes;
            request.setWifiConnect(this.activity.makeWifiRequest());
        }

        if(this.activity.transferSaInfo) {
            SamsungAccountRequest account = EzConActivity.access$1700(this.activity);
            // The account bit is set only when account data was obtained: Wi-Fi plus account gives
            // 3, a failed account lookup alone gives 0.
            if(account != null) {
                dataTypes += 2;
                request.setSamsungAccount(account);
            }
        }

        request.putInt("data_types", dataTypes);
        ConnectionManagerCore.getInstance().sendRequest(request);
    }
}
