/*
 * Stand-in for a wearable waiting for setup: its BLE advertisement as the phone's scanner reports
 * it, manufacturer data under the old id 0x7500 (version 1, service 2, the device type, purpose
 * setup, the length and name of its manager app, then the RSSI correction).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;

import org.robolectric.Shadows;

public final class WearableStandIn {
    public final String name;
    public final String mac;
    public final String manager;

    public WearableStandIn(String name, String mac, String manager) {
        this.name = name;
        this.mac = mac;
        this.manager = manager;
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName(name);
    }

    public byte[] data(int deviceType) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {1, 0, 2, 0, (byte) deviceType, 1, (byte) manager.length()}, 0, 7);
        data.write(manager.getBytes(), 0, manager.length());
        data.write(15);
        return data.toByteArray();
    }

    /** Heard at rssi dBm; the packet says near when rssi plus its correction (15) is -50 or more. */
    public ScanResult advertisement(int deviceType, int rssi) {
        byte[] data = data(deviceType);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 1, 6, (byte) (data.length + 3), (byte) 0xFF, 0x00, 0x75}, 0, 7);
        record.write(data, 0, data.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(record.toByteArray()), rssi, System.nanoTime());
    }
}
