/*
 * Builds Cordova plugin results, pairing an OK or ERROR status with a string or integer payload
 * and a keep-callback flag.
 */
package cordova.plugin.tellspecnanoscan;

import org.apache.cordova.PluginResult;

public final class CreateResult {

    public static PluginResult success(boolean keepCallback, String resultString) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultString);
        // True keeps the JavaScript callback registered so later results can still reach it; false
        // ends it after this one.
        pluginResult.setKeepCallback(keepCallback);
        return pluginResult;
    }

    public static PluginResult success(boolean keepCallback, Integer resultInt) {
        // The Integer is unboxed for the int constructor, so null throws NullPointerException.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultInt);
        pluginResult.setKeepCallback(keepCallback);
        return pluginResult;
    }

    /**
     * ERROR routes the payload to the JavaScript error callback.
     */
    public static PluginResult error(boolean keepCallback, String resultString) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, resultString);
        pluginResult.setKeepCallback(keepCallback);
        return pluginResult;
    }

    public static PluginResult error(boolean keepCallback, Integer resultInt) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, resultInt);
        pluginResult.setKeepCallback(keepCallback);
        return pluginResult;
    }


}
