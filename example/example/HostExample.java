/*
 * Runs the plugin once through PluginHost against a NanoStandIn at a fixed address, sending a
 * scripted series of actions. It prints each action with its callback id, followed by the replies
 * that arrived while the host ran.
 */
package example;

import nanostandin.NanoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the plugin in its Cordova host, with the Nano stand-in in reach, sent the actions in
 * the order an app sends them. Prints every reply that the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final String NANO = "B0:B4:48:C9:3A:01";
    /**
     * Keys match the fields of Calibration's server calibration: two widths, three wavelengths,
     * and one row of three intensities per width.
     */
    static final String SERVER_CALIBRATION = "{\"widths\":[6,8],\"wavelengths\":[900,1300,1700],"
            + "\"intensity_per_wavelength_for_each_width\":[[20000,28000,20000],[28000,36000,28000]]}";

    @Test
    public void run() throws Exception {
        new NanoStandIn(NANO, "NIRScanNano");
        PluginHost host = new PluginHost();
        // Each row is the action, its JSON argument array, and how many milliseconds the host runs
        // after sending it.
        String[][] steps = {
                {"initialize", "[]", "100"},
                {"registerForEvents", "[]", "100"},
                {"scanDevices", "[true]", "500"},
                {"scanDevices", "[false]", "100"},
                {"connect", "[\"" + NANO + "\"]", "5000"},
                {"getInfo", "[]", "3000"},
                {"getBatteryLevel", "[]", "1000"},
                {"getConfigurationFilesFromDevice", "[]", "3000"},
                {"setActiveConfigurationFile", "[\"Hadamard 1\"]", "1000"},
                {"getCalibrationFromDevice", "[]", "3000"},
                {"scan", "[]", "2500"},
                {"readScan", "[]", "3000"},
                {"setCalibrationFromServer", "[" + org.json.JSONObject.quote(SERVER_CALIBRATION) + "]", "1000"},
                {"readScan", "[]", "3000"},
                {"disconnect", "[]", "1000"},
                {"destroy", "[]", "1000"},
        };
        int shown = 0;
        for (String[] step : steps) {
            String callbackId = host.exec(step[0], step[1], Long.parseLong(step[2]));
            System.out.println("> " + step[0] + " " + step[1] + " (" + callbackId + ")");
            // shown carries over between steps, so each reply prints once, under the step during
            // which it arrived, even when it answers an earlier callback.
            for (; shown < host.replies.size(); shown++) {
                System.out.println("  " + host.replies.get(shown));
            }
        }
    }
}
