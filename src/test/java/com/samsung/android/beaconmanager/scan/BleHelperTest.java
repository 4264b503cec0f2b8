/*
 * Checks how BleHelper turns BeaconScanFilter entries into the platform scan filters it starts,
 * and how a screen-off broadcast swaps the running set. Each test resets the host feature caches,
 * turns Bluetooth on and builds a new helper, then reads the scans that the shadow LE scanner
 * holds. tearDown terminates the helper so that no scan outlives its test.
 */
package com.samsung.android.beaconmanager.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.ScanResultListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {
    private BleHelper helper;
    private final ScanResultListener listener = new ScanResultListener() {
        @Override
        public void onResult(ScanResult result) {
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.resetFeatureCaches();
        Host.bluetoothOn();
        helper = new BleHelper(Host.context());
    }

    @After
    public void tearDown() {
        helper.terminate();
    }

    /**
     * The LE scans now running on the default adapter, as the Robolectric shadow records them.
     */
    private List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        return Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void filtersPickTheManufacturerIdByFirstByteAndTheSetByLcdMode() throws Exception {
        ArrayList filters = new ArrayList();
        // The first byte of the data picks the manufacturer ID: 01 gives 29952 with data {0x01,
        // 0x42}, and 02 gives 117. Only the LCD_ON and LCD_ON_OFF entries go into the started set.
        filters.add(new BeaconScanFilter("tv", "0142", "FFFF", "LCD_ON"));
        filters.add(new BeaconScanFilter("app", "0242", "FFFF", "LCD_ON_OFF"));
        filters.add(new BeaconScanFilter("tv", "0043", "FFFF", "LCD_OFF"));

        helper.setScanFilters(listener, filters);

        // The scan starts later than setScanFilters returns, so the test waits for it.
        assertTrue(Host.waitFor(() -> !activeScans().isEmpty()));
        List<ScanFilter> started = activeScans().get(0).scanFilters();
        assertEquals(2, started.size());
        assertEquals(29952, started.get(0).getManufacturerId());
        assertArrayEquals(new byte[] {1, 0x42}, started.get(0).getManufacturerData());
        assertEquals(117, started.get(1).getManufacturerId());
        // Two filters are kept for screen off, matching the LCD_OFF and LCD_ON_OFF entries.
        assertEquals(2, helper.screenOffFilters.size());
    }

    @Test
    public void screenOffRestartsTheScanWithTheLcdOffSet() throws Exception {
        ArrayList filters = new ArrayList();
        filters.add(new BeaconScanFilter("tv", "0142", "FFFF", "LCD_ON"));
        filters.add(new BeaconScanFilter("tv", "0043", "FFFF", "LCD_OFF"));
        helper.setScanFilters(listener, filters);
        assertTrue(Host.waitFor(() -> !activeScans().isEmpty()));

        // After screen off exactly one scan runs, and its first filter has 0x43 as its second data
        // byte, which comes from the LCD_OFF entry.
        helper.handleBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));

        assertTrue(Host.waitFor(() -> activeScans().size() == 1
                && activeScans().get(0).scanFilters().get(0).getManufacturerData()[1] == 0x43));
    }
}
