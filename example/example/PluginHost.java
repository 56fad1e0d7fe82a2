package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does the Cordova host's part, under Robolectric: Cordova's own host objects on an activity, the
 * plugin entries of plugin.xml, and the page's side of the bridge as cordova.js plays it in its
 * polling mode: the handshake, then cordova.exec and the polls through the page's _cordovaNative
 * object. It keeps every reply that the page receives.
 */
public class PluginHost {
    public static final String SERVICE = "TelderoNanoScan";

    /** A plugin result as the page receives it. */
    public static class Reply {
        public final String callbackId;
        public final boolean success;
        public final String message;

        Reply(String callbackId, boolean success, String message) {
            this.callbackId = callbackId;
            this.success = success;
            this.message = message;
        }

        @Override
        public String toString() {
            return callbackId + (success ? " success: " : " error: ") + message;
        }
    }

    public final List<Reply> replies = new ArrayList<>();
    private final CordovaWebViewImpl webView;
    private final ExposedJsApi page;
    private final int bridgeSecret;
    private int callbacks = 0;

    public PluginHost() throws Exception {
        // The phone that runs the app has Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        try (Reader reader = new FileReader("plugin.xml")) {
            xml.setInput(reader);
            config.parse(xml);
        }
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        webView.init(cordova, config.getPluginEntries(), config.getPreferences());
        cordova.onCordovaInit(webView.getPluginManager());

        // cordova.js asks for a bridge mode (0: the page polls) through a prompt, which Cordova
        // answers with the bridge secret.
        WebView view = (WebView) webView.getView();
        JsPromptResult prompt = new JsPromptResult(r -> { });
        view.getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
        page = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Sends the action as cordova.exec does, runs the host for millis, and returns its callback id. */
    public String exec(String action, String argsJson, long millis) throws Exception {
        String callbackId = SERVICE + ++callbacks;
        receive(page.exec(bridgeSecret, SERVICE, action, callbackId, argsJson));
        run(millis);
        return callbackId;
    }

    /** The messages that the page received for one callback id, in order. */
    public List<String> messages(String callbackId) {
        List<String> messages = new ArrayList<>();
        for (Reply reply : replies) {
            if (reply.callbackId.equals(callbackId)) messages.add(reply.message);
        }
        return messages;
    }

    /** Runs the main looper task by task for millis, with a poll of the page after each. */
    public void run(long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        for (Duration next; !(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end; ) {
            looper.runOneTask();
            receive(page.retrieveJsMessages(bridgeSecret, false));
        }
        looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        receive(page.retrieveJsMessages(bridgeSecret, false));
    }

    /** The host's activity ends: Cordova destroys its plugins. */
    public void destroy() throws Exception {
        webView.handleDestroy();
        run(0);
    }

    /**
     * Reads Cordova's encoding of queued messages: each is its length, a space, and the message;
     * a plugin result is S (success) or F, the keep-callback flag and the status, a space, the
     * callback id, a space, and the payload, where a string payload is 's' and the string.
     */
    private void receive(String encoded) {
        for (int at = 0; encoded != null && at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, end);
            at = end;
            String[] parts = message.split(" ", 3);
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                String payload = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
                replies.add(new Reply(parts[1], message.charAt(0) == 'S', payload));
            }
        }
    }
}
