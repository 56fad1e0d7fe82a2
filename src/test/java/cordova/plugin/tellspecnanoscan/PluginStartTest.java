package cordova.plugin.tellspecnanoscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.List;

import example.PluginHost;
import nanostandin.NanoStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's start in its Cordova host, as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {
    static final String NANO = "B0:B4:48:C9:3A:01";
    private PluginHost host;

    @Before
    public void startHost() throws Exception {
        new NanoStandIn(NANO, "NIRScanNano");
        host = new PluginHost();
    }

    @Test
    public void initializeAnswersOk() throws Exception {
        assertEquals(List.of("OK"), host.messages(host.exec("initialize", "[]", 100)));
    }

    @Test
    public void initializeWithBluetoothOffFails() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // With the adapter disabled, initialize fails through the error callback with this text as
        // its only reply.
        assertEquals(List.of("TelderoNanoSDK not initialized"), host.messages(host.exec("initialize", "[]", 100)));
        assertFalse(host.replies.get(0).success);
    }

    @Test
    public void registerForEventsAnswersOk() throws Exception {
        host.exec("initialize", "[]", 100);
        assertEquals(List.of("OK"), host.messages(host.exec("registerForEvents", "[]", 100)));
    }

    @Test
    public void scanDevicesReportsTheNanoUntilTurnedOff() throws Exception {
        host.exec("initialize", "[]", 100);
        String reports = host.exec("scanDevices", "[true]", 500);
        assertEquals(List.of("OK", "{\"nanoMac\":\"" + NANO + "\", \"nanoName\":\"NIRScanNano\", \"scanner\":\"false\"}"),
                host.messages(reports));

        // Turning scanning off answers on its own callback, and the first callback's messages stay
        // at 2, so no further reports arrive.
        assertEquals(List.of("OK"), host.messages(host.exec("scanDevices", "[false]", 500)));
        assertEquals(2, host.messages(reports).size());
    }

    @Test
    public void scanDevicesBeforeInitializeFails() throws Exception {
        // Before initialize, scanDevices fails with its action name prefixed to the message.
        assertEquals(List.of("scanDevices, TelderoNanoSDK not initialized"), host.messages(host.exec("scanDevices", "[true]", 100)));
        assertFalse(host.replies.get(0).success);
    }

    @Test
    public void destroyAnswersOk() throws Exception {
        host.exec("initialize", "[]", 100);
        assertEquals(List.of("OK"), host.messages(host.exec("destroy", "[]", 100)));
    }
}
