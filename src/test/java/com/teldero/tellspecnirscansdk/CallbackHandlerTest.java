/*
 * Checks how CallbackHandler ends a named callback: by time-out on the main looper, by a newer
 * callback under the same name, or by failing all at once. Each case records outcomes as the
 * callback's name plus OK or the error.
 */
package com.teldero.tellspecnirscansdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time-out and cancel paths that every SDK request rests on. */
@RunWith(RobolectricTestRunner.class)
public class CallbackHandlerTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh handler and empty outcomes.
     */
    private final CallbackHandler handler = new CallbackHandler(RuntimeEnvironment.getApplication());
    private final List<String> outcomes = new ArrayList<>();

    private CallbackHandler.Callback recording(String name, int timeout) {
        return new CallbackHandler.Callback(timeout) {
            @Override
            public void onSuccess() {
                outcomes.add(name + " OK");
            }

            @Override
            public void onError(CallbackHandler.CALLBACK_ERROR error, String detail) {
                outcomes.add(name + " " + error);
            }
        };
    }

    @Test
    public void aPendingCallbackTimesOutOnce() {
        handler.addCallback("read", recording("read", 100));
        ConnectedNano.idle(1000);
        // Comes after the 100 ms time-out has fired, and adds nothing.
        handler.success("read");

        assertEquals(List.of("read TIME_OUT"), outcomes);
    }

    @Test
    public void aNewCallbackCancelsThePendingOneAndSuccessStopsItsTimer() {
        handler.addCallback("read", recording("first", 100));
        handler.addCallback("read", recording("second", 100));
        handler.success("read");
        // Idling past 100 ms after success records no time-out for second.
        ConnectedNano.idle(1000);

        assertEquals(List.of("first CANCELED", "second OK"), outcomes);
    }

    @Test
    public void failureAllEndsEveryPendingCallback() {
        handler.addCallback("a", recording("a", 0));
        handler.addCallback("b", recording("b", 0));
        handler.failureAll(CallbackHandler.CALLBACK_ERROR.DISCONNECTED, "");
        // "a" has already ended, so this adds no outcome and the size stays 2.
        handler.failure("a", CallbackHandler.CALLBACK_ERROR.RUNTIME, "");

        assertEquals(2, outcomes.size());
        // containsAll is used because the order in which failureAll ends them is not asserted.
        assertEquals(true, outcomes.containsAll(List.of("a DISCONNECTED", "b DISCONNECTED")));
    }
}
