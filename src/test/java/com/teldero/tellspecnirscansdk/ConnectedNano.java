/*
 * Sets up each SDK test: enables the shadow Bluetooth adapter and builds an SDK subclass that
 * records events and counts onReady calls. It then connects to a NanoStandIn at MAC and enables
 * notifications, asserting that both succeed and that onReady ran once. call and idle drive
 * requests by running the main looper.
 */
package com.teldero.tellspecnirscansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import nanostandin.NanoStandIn;

import org.robolectric.RuntimeEnvironment;

/** A TelderoNanoSDK connected to the Nano stand-in with every notification enabled. */
class ConnectedNano {
    static final String MAC = "B0:B4:48:C9:3A:01";
    final NanoStandIn nano = new NanoStandIn(MAC, "NIRScanNano");
    final List<TelderoNanoSDK.ON_EVENT> events = new ArrayList<>();
    final TelderoNanoSDK sdk;
    private int readyCalls = 0;

    ConnectedNano() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk = new TelderoNanoSDK(RuntimeEnvironment.getApplication()) {
            @Override
            public void onEventCallback(ON_EVENT event) {
                events.add(event);
            }

            @Override
            public void onReady() {
                readyCalls++;
            }
        };
        sdk.initialize();
        assertEquals("OK", call(callback -> sdk.connect(MAC, callback)));
        assertEquals("OK", call(sdk::discoverServicesAndEnableNotifications));
        assertTrue(sdk.isReady() && readyCalls == 1);
    }

    /** Makes the request, runs the main looper past its 10 s time-out, and gives "OK" or the error. */
    static String call(Consumer<CallbackHandler.Callback> request) {
        // An array so the anonymous callback can set it; it stays NO ANSWER if neither method
        // runs.
        String[] result = {"NO ANSWER"};
        request.accept(new CallbackHandler.Callback(10000) {
            @Override
            public void onSuccess() {
                result[0] = "OK";
            }

            @Override
            public void onError(CallbackHandler.CALLBACK_ERROR error, String detail) {
                result[0] = error.name();
            }
        });
        // 11 s passes the callback's 10 s time-out, so the result is final when returned.
        idle(11000);
        return result[0];
    }

    /**
     * Runs the main-looper tasks due within millis of shadow time, including callback time-outs.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A scan through the SDK, which the device keeps on its SD card or not. */
    void scan(boolean storeOnSd) {
        // The single payload byte is 1 to store on the SD card and 0 not to.
        assertEquals("OK", call(callback -> sdk.mScan.startScan(new byte[]{(byte) (storeOnSd ? 1 : 0)}, callback)));
    }

    /**
     * Four bytes, low first: index(258) gives {2, 1, 0, 0}.
     */
    static byte[] index(int i) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
    }
}
