package com.teldero.tellspecnirscansdk;

import static com.teldero.tellspecnirscansdk.ConnectedNano.call;
import static com.teldero.tellspecnirscansdk.ConnectedNano.index;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.teldero.tellspecnirscansdk.containers.ScanConfiguration;
import com.teldero.tellspecnirscansdk.containers.ScanResults;
import com.teldero.tellspecnirscansdk.modules.Calibration;

import java.nio.BufferUnderflowException;
import java.util.Calendar;

import nanostandin.NanoStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's own calls, through TelderoNanoSDK and its modules, on the Nano stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private ConnectedNano device;
    private TelderoNanoSDK sdk;
    private NanoStandIn nano;

    @Before
    public void connect() {
        device = new ConnectedNano();
        sdk = device.sdk;
        nano = device.nano;
    }

    @After
    public void destroy() {
        sdk.destroy();
    }

    @Test
    public void initializeSucceedsOnceBluetoothIsTurnedOnAndTheScanListsEachDeviceByAddress() {
        // A second SDK instance, apart from the connected one, so initialize can be tried from the
        // start on a fresh object.
        TelderoNanoSDK phone = new TelderoNanoSDK(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // initialize gives false while the shadowed adapter is disabled and true once it is
        // enabled, on the same instance, so a failed attempt must not block a later one.
        assertFalse(phone.initialize());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(phone.initialize());

        new NanoStandIn("B0:B4:48:C9:3A:02", "NIRScanNano");
        phone.scanDevices(true);
        ConnectedNano.idle(100);
        assertEquals(2, phone.nanoDeviceList.size());
        assertEquals("B0:B4:48:C9:3A:02", phone.nanoDeviceList.get(1).getAddress());
    }

    @Test
    public void connectingToAnotherDeviceClosesTheFirstOnesClient() {
        // Kept because connecting to another device replaces the static
        // BluetoothService.mBluetoothGatt, and the test then needs the old client.
        BluetoothGatt first = BluetoothService.mBluetoothGatt;
        new NanoStandIn("B0:B4:48:C9:3A:02", "NIRScanNano");
        assertEquals("OK", call(callback -> sdk.connect("B0:B4:48:C9:3A:02", callback)));
        assertTrue(shadowOf(first).isClosed());

        // A late disconnection from the closed first gatt must neither clear the current client
        // nor raise STATE_DISCONNECTED, so the SDK has to tell a stale gatt's callback apart from
        // the live one.
        shadowOf(first).notifyDisconnection(ConnectedNano.MAC);
        ConnectedNano.idle(100);
        assertNotNull(BluetoothService.mBluetoothGatt);
        assertFalse(device.events.contains(TelderoNanoSDK.ON_EVENT.STATE_DISCONNECTED));
    }

    @Test
    public void aDisconnectEndsTheRequestInFlightAndReadiness() {
        // The battery request and the disconnect are issued back to back in one lambda; the
        // pending request must end with DISCONNECTED rather than go unanswered.
        assertEquals("DISCONNECTED", call(callback -> {
            sdk.mInformationAndStatus.requestDeviceBatteryLevel(callback);
            sdk.disconnect();
        }));
        assertFalse(sdk.isReady());
    }

    @Test
    public void storedScansListTheScansOnTheSdCardOverSeveralNotifications() {
        // Seven scans with indices 1 to 7, all on the SD card except index 3 (the last argument is
        // false only when i is 3), so the device counts 6.
        for (int i = 1; i <= 7; i++) {
            nano.scans.add(new NanoStandIn.StoredScan(i, "s" + i, 0, new byte[7], new byte[0], i != 3));
        }
        assertEquals("OK", call(sdk.mScan::requestScanIndicesList));

        assertEquals(6, sdk.mScan.getNumberStoredScans());
        // Index 3 is left out and the order is kept; the expected entries are the byte arrays that
        // index(n) builds.
        assertArrayEquals(new byte[][]{index(1), index(2), index(4), index(5), index(6), index(7)},
                sdk.mScan.getScanIndicesList().toArray(new byte[0][]));
    }

    @Test
    public void scanMetadataAndDataComeForTheLastScanAndByIndex() {
        // The first scan is stored on the SD card with configuration 0. Configuration 1 is then
        // made active, and a second scan, not stored, sees 25% reflectance. The "last scan" jobs
        // below must therefore refer to scan 2, even though it is not on the SD card.
        device.scan(true);
        nano.activeConfig = 1;
        nano.sample = nm -> 0.25;
        device.scan(false);

        assertEquals("OK", call(sdk.mScan::requestScanName));
        assertEquals("scan_2", sdk.mScan.getScanName());
        assertEquals("OK", call(sdk.mScan::requestScanType));
        // Scan 2 used configuration 1, whose type is 1, rendered as two hex digits.
        assertEquals("01", sdk.mScan.getScanType());
        assertEquals("OK", call(sdk.mScan::requestPacketFormatVersion));
        // packetFormatVersion 1 travels as four little-endian bytes, shown as hex pairs each
        // followed by a space.
        assertEquals("01 00 00 00 ", sdk.mScan.getPacketFormatVersion());
        assertEquals("OK", call(sdk.mScan::requestScanDate));
        assertTrue(sdk.mScan.getScanDate(), sdk.mScan.getScanDate().startsWith("2601010408"));
        // Each of the three multi-packet reads must equal the stored bytes, so a repeated read
        // cannot append to the previous result.
        for (int read = 0; read < 3; read++) {
            assertEquals("OK", call(sdk.mScan::requestScanData));
            assertArrayEquals(nano.scans.get(1).data, sdk.mScan.getScanData());
        }

        // With an explicit index, the jobs target scan 1, the SD scan made with configuration 0.
        assertEquals("OK", call(callback -> sdk.mScan.requestScanData(index(1), callback)));
        assertArrayEquals(nano.scans.get(0).data, sdk.mScan.getScanData());
        assertEquals("OK", call(callback -> sdk.mScan.requestScanName(index(1), callback)));
        assertEquals("scan_1", sdk.mScan.getScanName());
        assertEquals("TIME_OUT", call(callback -> sdk.mScan.requestScanType(index(9), callback)));
    }

    @Test
    public void deleteScanRemovesTheLastScanAndOneByIndex() {
        device.scan(true);
        device.scan(true);

        // Without an index, deleteScan removes the newest scan, index 2, and leaves index 1.
        assertEquals("OK", call(sdk.mScan::deleteScan));
        assertEquals(1, nano.scans.size());
        assertEquals(1, nano.scans.get(0).index);
        assertEquals("OK", call(callback -> sdk.mScan.deleteScan(index(1), callback)));
        assertTrue(nano.scans.isEmpty());
        assertTrue(device.events.contains(TelderoNanoSDK.ON_EVENT.SCAN_DELETED));
    }

    @Test
    public void theStubNamesTheNextScan() {
        assertEquals("OK", call(callback -> sdk.mScan.setStub("leaf".getBytes(), callback)));
        device.scan(false);

        assertEquals("OK", call(sdk.mScan::requestScanName));
        assertEquals("leaf_1", sdk.mScan.getScanName());
    }

    @Test
    public void timeAndThresholdsReachTheDevice() {
        // The device clock is moved away from today, so a scan dated today proves that setTime
        // rewrote it.
        nano.clock.set(2020, Calendar.MARCH, 3);
        sdk.mInformationAndStatus.setTime();
        sdk.mInformationAndStatus.setTemperatureThreshold(new byte[]{0x10, 0x0E});
        sdk.mInformationAndStatus.setHumidityThreshold(new byte[]{0x70, 0x17});
        ConnectedNano.idle(1000);

        assertArrayEquals(new byte[]{0x10, 0x0E}, nano.temperatureThreshold);
        assertArrayEquals(new byte[]{0x70, 0x17}, nano.humidityThreshold);
        device.scan(false);
        assertEquals("OK", call(sdk.mScan::requestScanDate));
        Calendar now = Calendar.getInstance();
        // Two-digit year, month and day, the first fields of the scan date text.
        String today = String.format("%02d%02d%02d", now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertTrue(sdk.mScan.getScanDate(), sdk.mScan.getScanDate().startsWith(today));
    }

    @Test
    public void scanStorageKeepsAConfigurationReadFromTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        ScanConfiguration read = (ScanConfiguration) TelderoNanoSDK.scanReadConfiguration(NanoStandIn.serialize(nano.configs.get(1)));
        assertEquals("Hadamard 1", read.name);

        assertTrue(ScanStorage.saveScanConfiguration(context, "active", read));
        assertEquals("Hadamard 1", ScanStorage.loadScanConfiguration(context, "active").name);
        // A key that was never saved loads as null.
        assertNull(ScanStorage.loadScanConfiguration(context, "missing"));
    }

    /**
     * Only the last call may throw: the test passes on the BufferUnderflowException from a
     * one-byte input, and every assertion above must hold to reach it.
     */
    @Test(expected = BufferUnderflowException.class)
    public void scanStorageByteHelpersKeepSixteenBits() {
        // Only the low 16 bits survive: 0x11234 gives 12 34 big-endian and 34 12 little-endian.
        assertArrayEquals(new byte[]{0x12, 0x34}, ScanStorage.toBytesBigEndian(0x11234));
        assertArrayEquals(new byte[]{0x34, 0x12}, ScanStorage.toBytesLittleEndian(0x11234));
        assertArrayEquals(new byte[]{2, 1}, ScanStorage.reverseBytes(new byte[]{1, 2, 3}));
        // FF FE read as a signed big-endian short is -2.
        assertEquals(-2, ScanStorage.bytesToShort(new byte[]{(byte) 0xFF, (byte) 0xFE}));
        ScanStorage.bytesToShort(new byte[]{1});
    }

    @Test
    public void theSpectrumLibraryDecodesTheScanAgainstTheReference() {
        device.scan(false);
        assertEquals("OK", call(sdk.mScan::requestScanData));
        byte[] data = sdk.mScan.getScanData();
        // Decoding before any reference calibration has been fetched gives null and raises
        // ERROR_DECODING_SCAN_NO_CALIBRATION.
        assertNull(sdk.mScan.decodeRawScanData(data));
        assertTrue(device.events.contains(TelderoNanoSDK.ON_EVENT.ERROR_DECODING_SCAN_NO_CALIBRATION));

        assertEquals("OK", call(sdk.mCalibration::requestRefCalCoefficients));
        assertEquals("OK", call(sdk.mCalibration::requestRefCalMatrix));
        ScanResults factory = sdk.mScan.decodeRawScanData(data);
        // Configuration 0 ("Column 1") has 101 points from 900 to 1700 nm, so the last decoded
        // wavelength is 1700.
        assertEquals(101, factory.originaLength);
        assertEquals(1700, factory.originalWavelength[100], 1e-9);
        for (int i = 0; i < factory.originaLength; i++) {
            double nm = factory.originalWavelength[i];
            // Configuration 0 has width 8, while the lamp is defined for reference width 6, so the
            // white reference should be the lamp times 8/6, within 100 counts.
            assertEquals(nano.lamp.applyAsDouble(nm) * 8 / 6, factory.whiteReferenceIntensity[i], 100);
            // The default sample reflects 0.5, so the absorbance is -log10(0.5), about 0.301.
            assertEquals(-Math.log10(0.5), factory.getAbsorvanceInTelderoFormat()[i], 0.005);
        }

        // A server calibration in which width 8 passes three times what width 6 does.
        Calibration.CustomCalibrationRecipient server = new Calibration.CustomCalibrationRecipient();
        // Width 8 passes 3000 counts against 1000 for width 6, a ratio of 3 instead of the factory
        // 8/6. The absorbance therefore becomes -log10(0.5 × 8/6 / 3), about 0.65.
        server.widths = new int[]{6, 8};
        server.wavelengths = new double[]{800, 1800};
        server.intensity_per_wavelength_for_each_width = new int[][]{{1000, 1000}, {3000, 3000}};
        sdk.mCalibration.setCustomCalibration(server);
        assertTrue(sdk.mCalibration.hasCustomRefMatrix());
        ScanResults custom = sdk.mScan.decodeRawScanDataWithCustomCalibration(data, sdk.mCalibration.getRefConf(), sdk.mCalibration.getCustomRefMatrix());
        for (int i = 0; i < custom.originaLength; i++) {
            assertEquals(-Math.log10(0.5 * 8 / 6 / 3), custom.getAbsorvanceInTelderoFormat()[i], 0.005);
        }
    }
}
