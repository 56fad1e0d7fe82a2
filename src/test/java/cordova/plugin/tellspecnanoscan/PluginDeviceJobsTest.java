/*
 * Sends the plugin's actions through the example PluginHost as JSON argument strings, and checks
 * the messages each callback id receives. The device is a NanoStandIn at PluginStartTest's
 * address. Before each test, the host runs initialize and keeps registerForEvents' callback id;
 * events later appear under that id as {"id":…,"data":""} texts. The connect and exec helpers pass
 * 5000 as exec's last argument, where setup passes 100.
 */
package cordova.plugin.tellspecnanoscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teldero.tellspecnirscansdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import example.PluginHost;
import nanostandin.NanoStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's device jobs through its Cordova host, on the Nano stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginDeviceJobsTest {
    static final String NANO = PluginStartTest.NANO;
    private NanoStandIn nano;
    private PluginHost host;
    /**
     * Callback id of registerForEvents; sawEvent reads every event message from it later in the
     * test.
     */
    private String events;

    @Before
    public void startHost() throws Exception {
        nano = new NanoStandIn(NANO, "NIRScanNano");
        host = new PluginHost();
        host.exec("initialize", "[]", 100);
        events = host.exec("registerForEvents", "[]", 100);
    }

    private List<String> connect() throws Exception {
        // The address is wrapped as a one-element JSON array string.
        return host.messages(host.exec("connect", "[\"" + NANO + "\"]", 5000));
    }

    private List<String> exec(String action, String args) throws Exception {
        return host.messages(host.exec(action, args, 5000));
    }

    /** The messages that reached the page's error callback for one action. */
    private List<String> errors(String callbackId) {
        List<String> errors = new ArrayList<>();
        for (PluginHost.Reply reply : host.replies) {
            // Only failed replies count, so an action that first sent OK yields just its failure
            // text.
            if (reply.callbackId.equals(callbackId) && !reply.success) errors.add(reply.message);
        }
        return errors;
    }

    private boolean sawEvent(String id) {
        // Events carry empty data, so matching the exact JSON text is enough.
        return host.messages(events).contains("{\"id\":\"" + id + "\",\"data\":\"\"}");
    }

    private JSONObject readScan() throws Exception {
        List<String> replies = exec("readScan", "[]");
        // readScan sends OK first, then the scan as a JSON object string.
        assertEquals("OK", replies.get(0));
        return new JSONObject(replies.get(1));
    }

    @Test
    public void connectAnswersOkThenReady() throws Exception {
        // Both messages arrive on connect's callback: OK on starting, READY once the device is
        // usable.
        assertEquals(List.of("OK", "READY"), connect());
        assertTrue(sawEvent("STATE_CONNECTED"));
    }

    @Test
    public void connectToAnAddressThatNothingAnswersFails() throws Exception {
        assertEquals(List.of("OK", "FAILED"), host.messages(host.exec("connect", "[\"00:11:22:33:44:55\"]", 31000)));
    }

    @Test
    public void disconnectEndsTheConnection() throws Exception {
        connect();
        assertEquals(List.of("OK"), exec("disconnect", "[]"));
        assertTrue(sawEvent("STATE_DISCONNECTED"));
        assertNull(BluetoothService.mBluetoothGatt);
    }

    @Test
    public void getInfoGivesTheDeviceInformation() throws Exception {
        connect();
        List<String> replies = exec("getInfo", "[]");
        assertEquals("OK", replies.get(0));
        JSONObject info = new JSONObject(replies.get(1));
        assertEquals(87, info.getInt("battLevel"));
        assertEquals(24.5, info.getDouble("temp"), 1e-6);
        assertEquals(41.25, info.getDouble("humidity"), 1e-6);
        assertEquals("0100", info.getString("devStatus"));
        assertEquals("Stand-in Instruments", info.getString("manufName"));
        assertEquals("SN-0001", info.getString("serialNum"));
        assertEquals("2.0.6", info.getString("spectrumRev"));
        assertTrue(sawEvent("DEVICE_INFORMATION_READ"));
    }

    @Test
    public void getBatteryLevelReadsTheBatteryAlone() throws Exception {
        connect();
        nano.battery = 42;
        List<String> replies = exec("getBatteryLevel", "[]");
        assertEquals(42, new JSONObject(replies.get(1)).getInt("battLevel"));
        // Only the battery is read, so the device-information fields are JSON null.
        assertTrue(new JSONObject(replies.get(1)).isNull("manufName"));
    }

    @Test
    public void getInfoAndGetBatteryLevelSentTogetherBothAnswer() throws Exception {
        connect();
        // With 0 as the last argument, getInfo is left pending while getBatteryLevel is sent; both
        // replies must still arrive under their own ids.
        String info = host.exec("getInfo", "[]", 0);
        assertEquals(87, new JSONObject(exec("getBatteryLevel", "[]").get(1)).getInt("battLevel"));
        assertEquals("SN-0001", new JSONObject(host.messages(info).get(1)).getString("serialNum"));
    }

    @Test
    public void configurationFilesAreReadAndOneIsMadeActiveByName() throws Exception {
        connect();
        // The second message is empty; the configurations show up as the two events.
        assertEquals(List.of("OK", ""), exec("getConfigurationFilesFromDevice", "[]"));
        assertTrue(sawEvent("ALL_SCAN_CONFIG_READ") && sawEvent("ACTIVE_SCAN_READ"));

        assertEquals(List.of(""), exec("setActiveConfigurationFile", "[\"Hadamard 1\"]"));
        assertEquals(1, nano.activeConfig);
        // An unknown name fails through the error callback and leaves the active configuration
        // unchanged.
        assertEquals(List.of("FAILED"), errors(host.exec("setActiveConfigurationFile", "[\"Not stored\"]", 5000)));
        assertEquals(1, nano.activeConfig);
    }

    @Test
    public void scanAnswersOkWhenItBeginsAndReadScanDecodesItWithTheFactoryCalibration() throws Exception {
        connect();
        exec("getConfigurationFilesFromDevice", "[]");
        assertEquals(List.of("OK", ""), exec("getCalibrationFromDevice", "[]"));
        assertEquals(List.of("OK"), exec("scan", "[]"));
        assertTrue(sawEvent("SCAN_STARTED") && sawEvent("SCAN_FINISHED"));

        TimeZone zone = TimeZone.getDefault();
        // A non-UTC zone checks that timeStamp carries an offset that the XXX pattern honours; the
        // finally block restores the default even if readScan throws.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        long now = System.currentTimeMillis();
        JSONObject scan;
        try {
            scan = readScan();
        } finally {
            TimeZone.setDefault(zone);
        }
        long stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX").parse(scan.getString("timeStamp")).getTime();
        // The parsed stamp must lie within one minute of the time taken before the read.
        assertEquals(now, stamped, 60000.0);
        assertEquals("Column 1", scan.getString("activeConf"));
        assertEquals(101, scan.getInt("originaLength"));
        JSONArray absorbance = scan.getJSONArray("absorbanceFloat");
        for (int i = 0; i < absorbance.length(); i++) {
            assertEquals(-Math.log10(0.5), absorbance.getDouble(i), 0.005);
        }
        // With no server calibration, the factory absorbance equals the absorbance in use.
        assertEquals(absorbance.toString(), scan.getJSONArray("factoryAbsorbanceFloat").toString());
    }

    @Test
    public void readScanUsesTheCalibrationFromTheServer() throws Exception {
        connect();
        exec("getCalibrationFromDevice", "[]");
        exec("scan", "[]");
        String server = "{\"widths\":[6,8],\"wavelengths\":[800,1800],"
                + "\"intensity_per_wavelength_for_each_width\":[[1000,1000],[3000,3000]]}";
        // A string that is not valid JSON is refused with one error message.
        assertEquals(1, errors(host.exec("setCalibrationFromServer", "[\"{widths\"]", 1000)).size());
        assertEquals(List.of("OK"), exec("setCalibrationFromServer", "[" + JSONObject.quote(server) + "]"));

        JSONObject scan = readScan();
        // At point 50, the server ratio of 3 replaces the factory 8/6, while the factory
        // absorbance stays at -log10(0.5).
        assertEquals(-Math.log10(0.5 * 8 / 6 / 3), scan.getJSONArray("absorbanceFloat").getDouble(50), 0.005);
        assertEquals(-Math.log10(0.5), scan.getJSONArray("factoryAbsorbanceFloat").getDouble(50), 0.005);
        assertNotEquals(scan.getJSONArray("whiteReferenceIntensity").toString(),
                scan.getJSONArray("factoryWhiteReferenceIntensity").toString());
    }

    @Test
    public void readScanBeforeAnyCalibrationFails() throws Exception {
        connect();
        exec("scan", "[]");
        // Without getCalibrationFromDevice, readScan sends OK and then FAILED through the error
        // callback.
        String read = host.exec("readScan", "[]", 5000);
        assertEquals(List.of("OK", "FAILED"), host.messages(read));
        assertEquals(List.of("FAILED"), errors(read));
    }

    @Test
    public void destroyAndTheHostsDestroyReleaseTheConnection() throws Exception {
        connect();
        // The plugin's destroy action and the host's own destroy must each leave the static gatt
        // null; connect runs again so that the second destroy has a connection to release.
        assertEquals(List.of("OK"), exec("destroy", "[]"));
        assertNull(BluetoothService.mBluetoothGatt);

        connect();
        host.destroy();
        assertNull(BluetoothService.mBluetoothGatt);
    }
}
