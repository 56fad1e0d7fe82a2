/*
 * Bridges Cordova JavaScript calls to a TelderoNanoSDK instance for finding, connecting to and
 * reading a scanning device over its SDK. The execute method sends each action name to a private
 * handler. Most handlers start an SDK request with a CallbackHandler.Callback and answer later
 * from its onSuccess or onError, often after an interim "OK" on the same context. initialize must
 * run first, because it creates both the SDK object and the Gson instance that the other handlers
 * use. Device-found and event notifications reach JavaScript through contexts that are stored once
 * and then reused for every later notification.
 */
package cordova.plugin.tellspecnanoscan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.teldero.tellspecnirscansdk.CallbackHandler;
import com.teldero.tellspecnirscansdk.TelderoNanoSDK;
import com.teldero.tellspecnirscansdk.containers.DeviceInformation;
import com.teldero.tellspecnirscansdk.containers.ScanResults;
import com.teldero.tellspecnirscansdk.modules.Calibration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge to TelderoNanoSDK. Most actions answer asynchronously through SDK callbacks, and
 * many send an interim "OK" on the same context before the final result. Failures are also
 * reported to Crashlytics.
 */
public class TelderoNanoScanPlugin extends CordovaPlugin {
    /**
     * Context that receives every SDK event, set by the first registerForEvents call and never
     * replaced or cleared, so events keep going to that first caller.
     */
    private CallbackContext onNewEvent = null;
    /**
     * Context that receives every discovered device, taken from the first scanDevices call and
     * then kept for all later discoveries.
     */
    private CallbackContext onNewDeviceFound = null;
    private CallbackContext onSetActiveConfigurationFile = null;
    /**
     * Null until initialize runs; handlers without an isInitialized check dereference it directly.
     */
    private TelderoNanoSDK telderoNanoSDK = null;
    /**
     * Holds the boolean returned by telderoNanoSDK.initialize(); some handlers check it, while
     * others call the SDK without checking it.
     */
    private boolean isInitialized = false;
    /**
     * Created only in initialize; getInfo, getBatteryLevel, setCalibrationFromServer, readScan and
     * event delivery all serialize or parse with it.
     */
    private Gson mGson;

    /**
     * Dispatches on the exact action string. Returning false for an unknown name lets Cordova
     * report an invalid action. A missing or mistyped argument makes args.getBoolean or
     * args.getString throw JSONException out of this method before any handler runs.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays true for every known action, even when the handler later reports an error through
        // the callback; only the final else sets it to false.
        boolean res = true;
        if (action.equals("initialize")) {
            initialize(callbackContext);
        }else if (action.equals("registerForEvents")){
            registerForEvents(callbackContext);
        } else if (action.equals("scanDevices")) {
            // Index 0 must be a JSON boolean: true starts device discovery and false stops it, as
            // passed to telderoNanoSDK.scanDevices.
            boolean enable = args.getBoolean(0);
            scanDevices(callbackContext, enable);
        }else if (action.equals("connect")) {
            String nanoMac = args.getString(0);
            connect(callbackContext, nanoMac);
        }else if (action.equals("disconnect")) {
            disconnect(callbackContext);
        }else if (action.equals("getInfo")) {
            getInfo(callbackContext);
        }else if (action.equals("getBatteryLevel")) {
            getBatteryLevel(callbackContext);
        }else if (action.equals("getConfigurationFilesFromDevice")) {
            getConfigurationFilesFromDevice(callbackContext);
        }else if (action.equals("setActiveConfigurationFile")) {
            String configurationFile = args.getString(0);
            setActiveConfigurationFile(callbackContext, configurationFile);
        }else if (action.equals("getCalibrationFromDevice")) {
            getCalibrationFromDevice(callbackContext);
        }else if (action.equals("setCalibrationFromServer")) {
            String calibration = args.getString(0);
            setCalibrationFromServer(callbackContext, calibration);
        }else if (action.equals("scan")) {
            scan(callbackContext);
        }else if (action.equals("readScan")) {
            readScan(callbackContext);
        } else if (action.equals("destroy")) {
            destroy(callbackContext);
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Builds the SDK with the application context so it doesn't hold the activity. Overrides of
     * the SDK's hooks forward device and event notifications to this plugin. The init result is
     * stored in isInitialized. Each call creates a new SDK object and a new Gson instance and
     * overwrites the fields.
     */
    private void initialize(final CallbackContext callbackContext){
        try {

            Context context = cordova.getActivity().getApplicationContext();
            // Assigned before the SDK is built, so the event callback path can serialize with it
            // as soon as the SDK starts reporting.
            mGson = new Gson();
            Crashlytics.log("SDK Plugin initialize");
            telderoNanoSDK = new TelderoNanoSDK(context){
                // Calls the SDK's own handling first and then forwards the device to the stored
                // JavaScript context; rssi and scanRecord are passed on but onNewDeviceFoundPlugin
                // does not put them in the JSON.
                @Override
                public void onNewDeviceFound(String nanoMac, String nanoName, final int rssi, final byte[] scanRecord){
                    super.onNewDeviceFound(nanoMac, nanoName, rssi, scanRecord);
                    onNewDeviceFoundPlugin(nanoMac,nanoName, rssi, scanRecord);
                }

                @Override
                public void onEventCallback(final ON_EVENT event) {
                    super.onEventCallback(event);
                    onEventCallbackPlugin(event);
                }

                // Sends fatal SDK log lines to Crashlytics as non-fatal exceptions whose message
                // is "initialize" joined directly to msg. Other lines become breadcrumb logs with
                // priority 1 and the tag "initialize".
                @Override
                public void onLog(final String msg, final boolean fatal) {
                    super.onLog(msg, fatal);
                    if (fatal){
                        Crashlytics.logException(new Exception("initialize" +msg));
                    }
                    else{
                        Crashlytics.log(1, "initialize", msg);
                    }
                }
            };
            // Success and failure use callbackContext.success and error directly instead of
            // CreateResult, so this action gets one plain result with no interim "OK".
            isInitialized = telderoNanoSDK.initialize();

            if (isInitialized){
                callbackContext.success("OK");
            }
            else{
                callbackContext.error("TelderoNanoSDK not initialized");
            }
        }
        catch (Exception e){
            callbackContext.error("Exception: " + e.getMessage());
        }
    }

    /**
     * Answers "OK" to every caller, but only the first caller's context is stored, so repeated
     * registration doesn't redirect events.
     */
    private void registerForEvents(final CallbackContext callbackContext){
        try{
            if (onNewEvent == null){
                onNewEvent = callbackContext;
            }
            // The same context that was stored later carries the event JSON built in
            // onEventCallbackPlugin, after this "OK".
            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
        }
        catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
        }
    }

    private void scanDevices(final CallbackContext callbackContext, final boolean enable){
        try {
            // The context is captured before the isInitialized check, so even a failed first call
            // becomes the permanent receiver of device-found messages.
            setOnNewDeviceFoundCallback(callbackContext);
            // Without initialization, the SDK is not touched; the failure is logged and returned
            // on the same context.
            if(isInitialized) {
                telderoNanoSDK.scanDevices(enable);
                callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
            }
            else {
                Crashlytics.logException(new Exception("scanDevices, TelderoNanoSDK not initialized"));
                callbackContext.sendPluginResult(CreateResult.error(true, "scanDevices, TelderoNanoSDK not initialized"));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
        }
    }

    private void setOnNewDeviceFoundCallback(final CallbackContext callbackContext){

        // Only the first context is kept; later scanDevices calls still toggle discovery, but
        // their results arrive on the first caller's context.
        if (onNewDeviceFound == null) {
            onNewDeviceFound = callbackContext;
        }
    }

    /**
     * Drops the discovery when no scanDevices call has stored a context yet.
     */
    private void onNewDeviceFoundPlugin(final String nanoMac, final String nanoName, final int rssi, final byte[] scanRecord){
        if (onNewDeviceFound != null) {
            // Builds the JSON by hand, with JSONObject.quote adding quotes and escapes, so a name
            // such as a"b becomes "a\"b". The scanner value is the string "false", not a JSON
            // boolean.
            String jsonObject = "{\"nanoMac\":" + JSONObject.quote(nanoMac) + ", \"nanoName\":" + JSONObject.quote(nanoName) + ", \"scanner\":\"false\"}";
            onNewDeviceFound.sendPluginResult(CreateResult.success(true, jsonObject));
        }
    }

    /**
     * Reports progress in three steps on one context: "OK" right away, then "READY" after
     * connecting and discovering services, or "FAILED" if either step errors. When the SDK is not
     * initialized, only "FAILED" is sent and no "OK" comes first.
     */
    private void connect(final CallbackContext callbackContext, String nanoMac) {
        try {
            if (isInitialized) {
                callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
                // Device discovery is turned off before the connect request, and the device-found
                // context keeps its registration.
                telderoNanoSDK.scanDevices(false);
                // The start time is captured for the Crashlytics timing log and covers only the
                // connect step; discovery gets its own start time below.
                final Long startTime = System.currentTimeMillis();
                Crashlytics.log("telderoNanoSDK.connect");
                telderoNanoSDK.connect(nanoMac, new CallbackHandler.Callback(30000){
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        Long elapsedTime = System.currentTimeMillis() - startTime;
                        Crashlytics.log("telderoNanoSDK.connect success elapsedTime: " + elapsedTime);

                        // Wait 500 ms before discovering services.
                        final Long startTimeDiscover = System.currentTimeMillis();
                        // The posted Runnable runs on the main thread no matter which thread
                        // delivered onSuccess. Service discovery begins 500 ms after that.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Only this second step's success produces "READY", so JavaScript
                                // should treat "OK" as accepted, not as connected.
                                telderoNanoSDK.discoverServicesAndEnableNotifications(new CallbackHandler.Callback(30000) {
                                    @Override
                                    public void onSuccess() {
                                        super.onSuccess();
                                        Long elapsedTimeDiscover = System.currentTimeMillis() - startTimeDiscover;
                                        Crashlytics.log("telderoNanoSDK.discoverServicesAndEnableNotifications success elapsedTime: " + elapsedTimeDiscover);
                                        callbackContext.sendPluginResult(CreateResult.success(true, "READY"));
                                    }

                                    @Override
                                    public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                                        super.onError(error, msg);
                                        Crashlytics.logException(new Exception("discoverServicesAndEnableNotifications, " + error.toString() + msg));
                                        callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
                                    }
                                });
                            }
                        }, 500);
                    }

                    // Covers failure of the connect request itself; a failure during service
                    // discovery is reported separately above with the same "FAILED" text.
                    @Override
                    public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                        super.onError(error, msg);
                        Crashlytics.logException(new Exception("connect, " + error.toString() + msg));
                        callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
                    }
                });

            }
            else {
                // Uses the same "FAILED" text as the asynchronous errors, so JavaScript cannot
                // tell a missing initialization apart from a failed connection.
                Crashlytics.logException(new Exception("Connect, " + "TelderoNanoSDK not initialized"));
                callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
            }
        } catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
        }
    }

    /**
     * Checks isInitialized, calls the SDK's disconnect and answers "OK" straight away without
     * waiting for any SDK callback.
     */
    private void disconnect (final CallbackContext callbackContext){
        try {
            if (isInitialized) {
                telderoNanoSDK.disconnect();
                callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
            }
            else {
                callbackContext.sendPluginResult(CreateResult.error(true, "TelderoNanoSDK not initialized"));
            }
        }
        catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
        }
    }

    /**
     * Tears down the SDK and answers through plain success or error calls. The field and
     * isInitialized keep their values, so later actions still pass the isInitialized check.
     */
    private void destroy(final CallbackContext callbackContext) {
        try {
            if (isInitialized) {
                telderoNanoSDK.destroy();
                callbackContext.success("OK");
            }
            else{
                callbackContext.error("TelderoNanoSDK not initialized");
            }
        }
        catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.error("Exception: " + e.getMessage());
        }
    }

    /**
     * Sends "OK", then asks the device for its information. On success it serializes the SDK's
     * whole DeviceInformation object with Gson and sends that JSON on the same context.
     */
    private void getInfo(final CallbackContext callbackContext){

        try {
            // Boxed start time read inside the callback to log how long the request took.
            final Long startTime = System.currentTimeMillis();
            Crashlytics.log("telderoNanoSDK.mInformationAndStatus.requestDeviceInformation");
            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
            // There is no isInitialized check here. Before initialize, telderoNanoSDK is null and
            // this line throws after "OK" has already gone out, so the caller sees "OK" and then
            // the error from the catch below.
            telderoNanoSDK.mInformationAndStatus.requestDeviceInformation(new CallbackHandler.Callback(10000) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    try {
                        Long elapsedTime = System.currentTimeMillis() - startTime;
                        Crashlytics.log("telderoNanoSDK.mInformationAndStatus.requestDeviceInformation success elapsedTime: " + elapsedTime);

                        // Read only after the request succeeds, so the object holds the values the
                        // SDK stored for this request.
                        DeviceInformation di = telderoNanoSDK.mInformationAndStatus.getDeviceInformation();

                        String jsonString = mGson.toJson(di);
                        callbackContext.sendPluginResult(CreateResult.success(true, jsonString));
                    }
                    catch (Exception e){
                        Crashlytics.logException(e);
                        callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
                    }
                }

                // Sends both the SDK's error code and its message text to JavaScript, unlike the
                // generic "FAILED" used by connect.
                @Override
                public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                    super.onError(error, msg);
                    Crashlytics.logException(new Exception("getInfo error: " + error.toString() + ", " + msg));
                    callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + error.toString() + ", " + msg));
                }
            });
        }
        catch (Exception e){
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
            Crashlytics.logException(new Exception("Exception: " + e.getMessage()));
        }
    }

    /**
     * Follows the same flow as getInfo but issues requestDeviceBatteryLevel. The success payload
     * is the full DeviceInformation JSON, so any battery value has to be read from that object.
     */
    private void getBatteryLevel(final CallbackContext callbackContext){

        try {
            final Long startTime = System.currentTimeMillis();
            Crashlytics.log("telderoNanoSDK.mInformationAndStatus.requestDeviceBatteryLevel");
            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
            telderoNanoSDK.mInformationAndStatus.requestDeviceBatteryLevel(new CallbackHandler.Callback(10000) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    try {
                        Long elapsedTime = System.currentTimeMillis() - startTime;
                        Crashlytics.log("telderoNanoSDK.mInformationAndStatus.requestDeviceBatteryLevel success elapsedTime: " + elapsedTime);

                        // The same getter as getInfo; this action has no separate battery object
                        // in the code.
                        DeviceInformation di = telderoNanoSDK.mInformationAndStatus.getDeviceInformation();

                        String jsonString = mGson.toJson(di);
                        callbackContext.sendPluginResult(CreateResult.success(true, jsonString));
                    }
                    catch (Exception e){
                        Crashlytics.logException(e);
                        callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
                    }
                }

                @Override
                public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                    super.onError(error, msg);
                    Crashlytics.logException(new Exception("getInfo error: " + error.toString() + ", " + msg));
                    callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + error.toString() + ", " + msg));
                }
            });
        }
        catch (Exception e){
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
            Crashlytics.logException(new Exception("Exception: " + e.getMessage()));
        }
    }

    /**
     * Gson writes the public fields as they are, so one event becomes JSON such as {"id":"<event
     * text>","data":""}; renaming a field changes the key JavaScript reads.
     */
    public static class eventWrapper {
        public String id;
        public String data;
        public eventWrapper(String eid, String edata)
        {
            id = eid;
            data = edata;
        }
    }


    /**
     * Called from the SDK override built in initialize; events are dropped until registerForEvents
     * has stored a context.
     */
    private void onEventCallbackPlugin(TelderoNanoSDK.ON_EVENT event) {
        if (onNewEvent != null) {
            try {
                // id is the event's toString() and data is always empty at this call site.
                eventWrapper ew = new eventWrapper(event.toString(), "");
                String jsonString = mGson.toJson(ew);

                Crashlytics.log(jsonString);
                onNewEvent.sendPluginResult(CreateResult.success(true, jsonString));
            } catch (Exception e){
                Crashlytics.logException(e);
            }
        }
    }


    /**
     * Starts the SDK's request for the stored configuration list and then sends "OK". On success,
     * an empty-string result follows 200 ms later on the main thread; the list itself is not put
     * in any result here.
     */
    private void getConfigurationFilesFromDevice(final CallbackContext callbackContext) {

        try {
            final Long startTime = System.currentTimeMillis();
            Crashlytics.log("telderoNanoSDK.mConfiguration.requestStoredConfigurationList");
            // The callback is registered before the interim "OK" below is sent, unlike getInfo,
            // which sends "OK" first.
            telderoNanoSDK.mConfiguration.requestStoredConfigurationList(new CallbackHandler.Callback(30000) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Long elapsedTime = System.currentTimeMillis() - startTime;
                    Crashlytics.log("telderoNanoSDK.mConfiguration.requestStoredConfigurationList success elapsedTime: " + elapsedTime);
                    // Short delay before reporting completion.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.sendPluginResult(CreateResult.success(true, ""));
                        }
                    }, 200);
                }
                @Override
                public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                    super.onError(error, msg);
                    Crashlytics.logException(new Exception("getConfigurationFilesFromDevice" + error.toString() + msg));
                    callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
                }
            });
            // Sent only if the request call above returns without throwing; a thrown exception
            // skips it and sends "FAILED" instead.
            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
        }
        catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
        }
    }

    /**
     * Activates a configuration by the name given in args[0]. There is no interim "OK": the only
     * results are an empty string 200 ms after success, "FAILED" from the SDK, or the text of a
     * thrown exception.
     */
    private void setActiveConfigurationFile(final CallbackContext callbackContext, final String configurationFile) {
        try {
            final Long startTime = System.currentTimeMillis();
            Crashlytics.log("telderoNanoSDK.mConfiguration.setActiveConfByName");
            telderoNanoSDK.mConfiguration.setActiveConfByName(configurationFile, new CallbackHandler.Callback(10000) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Long elapsedTime = System.currentTimeMillis() - startTime;
                    Crashlytics.log("telderoNanoSDK.mConfiguration.setActiveConfByName success elapsedTime: " + elapsedTime);
                    // Short delay before reporting completion.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.sendPluginResult(CreateResult.success(true, ""));
                        }
                    }, 200);
                }
                @Override
                public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                    super.onError(error, msg);
                    Crashlytics.logException(new Exception("setActiveConfigurationFile" + error.toString() + msg));
                    callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
                }
            });
        }
        catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
        }
    }

    /**
     * Chains two requests: the calibration matrix is requested only after the coefficients arrive.
     * Completion is an empty-string result 200 ms after the second succeeds, and an error from
     * either step ends the chain with its error code and message.
     */
    private void getCalibrationFromDevice(final CallbackContext callbackContext) {
        try {
            final Long startTime = System.currentTimeMillis();
            Crashlytics.log("telderoNanoSDK.mCalibration.requestRefCalCoefficients");
            telderoNanoSDK.mCalibration.requestRefCalCoefficients(new CallbackHandler.Callback(30000) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    telderoNanoSDK.mCalibration.requestRefCalMatrix(new CallbackHandler.Callback(30000) {
                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            // Measured from before the first request, so the logged time covers
                            // both the coefficient and the matrix steps, though the log text names
                            // only the first.
                            Long elapsedTime = System.currentTimeMillis() - startTime;
                            Crashlytics.log("telderoNanoSDK.mCalibration.requestRefCalCoefficients success elapsedTime: " + elapsedTime);
                            // Short delay before reporting completion.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callbackContext.sendPluginResult(CreateResult.success(true, ""));
                                }
                            }, 200);
                        }

                        @Override
                        public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                            super.onError(error, msg);
                            Crashlytics.logException(new Exception("requestRefCalMatrix, " + error.toString() + msg));
                            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + error.toString() + ", " + msg));
                        }
                    });
                }
                @Override
                public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                    super.onError(error, msg);
                    Crashlytics.logException(new Exception("requestRefCalCoefficients" + error.toString() + msg));
                    callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + error.toString() + ", " + msg));
                }
            });
            // Sent after the first request has been issued; a synchronous exception skips it and
            // sends "FAILED".
            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
        }
        catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
        }
    }

    /**
     * Parses args[0] as JSON into the SDK's CustomCalibrationRecipient and installs it. readScan
     * later checks hasCustomRefMatrix to choose between custom and factory decoding.
     */
    private void setCalibrationFromServer(final CallbackContext callbackContext, final String calibration) {
        try {
            if(isInitialized) {
                try {
                    // Malformed JSON makes Gson throw here, so the inner catch below handles it
                    // before setCustomCalibration is called.
                    Calibration.CustomCalibrationRecipient customCalibration = mGson.fromJson(calibration, Calibration.CustomCalibrationRecipient.class);
                    telderoNanoSDK.mCalibration.setCustomCalibration(customCalibration);
                    // "OK" is sent 200 ms after installation on the main thread; nothing waits for
                    // any confirmation from the device.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
                        }
                    }, 200);
                }
                catch (Exception e){
                    // Logs the raw calibration text together with the exception so the input that
                    // failed to parse or install can be inspected.
                    Crashlytics.log(calibration);
                    Crashlytics.logException(e);
                    callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
                }
            }
            else{
                callbackContext.sendPluginResult(CreateResult.error(true, "TelderoNanoSDK not initialized"));
                Crashlytics.logException(new Exception("setCalibrationFromServer, TelderoNanoSDK not initialized"));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + e.getMessage()));
        }
    }

    /**
     * Starts a scan with no isInitialized check and no interim "OK". Success sends "OK" 200 ms
     * later, and readScan must be called afterwards to fetch the data.
     */
    private void scan(final CallbackContext callbackContext){

        try {
            // Passed unchanged to startScan; this method never builds any other value for it.
            byte[] scanParams = new byte[]{0, 0};

            telderoNanoSDK.mScan.startScan(scanParams, new CallbackHandler.Callback(10000) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));
                        }
                    }, 200);
                }
                @Override
                public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                    super.onError(error, msg);
                    Crashlytics.logException(new Exception("scan, " + error.toString() + msg));
                    callbackContext.sendPluginResult(CreateResult.error(true, "Exception: " + error.toString() + ", " + msg));
                }
            });
        }
        catch (Exception e){
            Crashlytics.logException(e);
            callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
        }
    }

    /**
     * Gson turns these public fields into the readScan JSON, so each field name, including
     * originaLength as written, is a key JavaScript reads. The factory fields always hold
     * factory-calibrated values; the unprefixed spectrum fields hold custom-calibrated values when
     * a custom matrix exists.
     */
    public static class ScanResultsWrapper {
        public String  scanUUID;
        public String  activeConf;
        public double  originalWavelength[];
        public int     originalIntensity[];
        public int     originaLength;
        public int     whiteReferenceIntensity[];
        public float   absorbanceFloat[];
        public int     whiteReferenceLength;
        public double  whiteReferenceWavelength[];
        public String  info;
        public String  timeStamp;
        public String  source;
        public String  modelNum;
        public String  serialNum;
        public String  tivaRev;
        public int     factoryWhiteReferenceIntensity[];
        public float   factoryAbsorbanceFloat[];
        public int     pga;
    }

    /**
     * Sends "OK", fetches the raw scan bytes and decodes them, adds device and configuration
     * details, and sends the JSON 200 ms later. Any exception while decoding or assembling becomes
     * "FAILED" and no JSON result is sent.
     */
    private void readScan(final CallbackContext callbackContext){

        try {
            callbackContext.sendPluginResult(CreateResult.success(true, "OK"));

            telderoNanoSDK.mScan.requestScanData(new CallbackHandler.Callback(10000) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    try {
                        // Read after requestScanData succeeds; both decode paths below use these
                        // same bytes.
                        byte[] rawScanResults = telderoNanoSDK.mScan.getScanData();

                        ScanResultsWrapper newScanResults =  new ScanResultsWrapper();

                        // The factory decode always runs, because the factory-prefixed fields, pga
                        // and info are filled from it in both branches.
                        ScanResults factoryCalibrationScanResults = telderoNanoSDK.mScan.decodeRawScanData(rawScanResults);

                        newScanResults.factoryWhiteReferenceIntensity = factoryCalibrationScanResults.whiteReferenceIntensity;
                        newScanResults.factoryAbsorbanceFloat = factoryCalibrationScanResults.getAbsorvanceInTelderoFormat();
                        newScanResults.pga = factoryCalibrationScanResults.pga;
                        newScanResults.info = factoryCalibrationScanResults.info;

                        // Chooses the calibration for the main spectrum fields. A matrix installed
                        // through setCalibrationFromServer, or any the SDK reports through
                        // hasCustomRefMatrix, makes the custom decode run; otherwise the factory
                        // values are copied and a non-fatal exception is logged.
                        if (telderoNanoSDK.mCalibration.hasCustomRefMatrix()) {
                            // Decodes the same raw bytes again, this time with the SDK's reference
                            // configuration and custom matrix.
                            ScanResults customCalibrationScanResults = telderoNanoSDK.mScan.decodeRawScanDataWithCustomCalibration  (rawScanResults,   telderoNanoSDK.mCalibration.getRefConf(), telderoNanoSDK.mCalibration.getCustomRefMatrix());
                            newScanResults.originalWavelength = customCalibrationScanResults.originalWavelength;
                            newScanResults.originalIntensity  = customCalibrationScanResults.originalIntensity;
                            newScanResults.originaLength = customCalibrationScanResults.originaLength;
                            newScanResults.whiteReferenceIntensity = customCalibrationScanResults.whiteReferenceIntensity;
                            newScanResults.absorbanceFloat = customCalibrationScanResults.getAbsorvanceInTelderoFormat();
                            newScanResults.whiteReferenceLength = customCalibrationScanResults.whiteReferenceLength;
                            newScanResults.whiteReferenceWavelength = customCalibrationScanResults.whiteReferenceWavelength;
                        }
                        else{
                            // No custom matrix: fall back to the factory calibration results.
                            Crashlytics.logException(new Exception("readScan FAILED, No custom matrix!"));

                            // In this branch the unprefixed fields equal the factory-prefixed
                            // ones, so JavaScript sees two identical spectra.
                            newScanResults.originalWavelength = factoryCalibrationScanResults.originalWavelength;
                            newScanResults.originalIntensity  = factoryCalibrationScanResults.originalIntensity;
                            newScanResults.originaLength = factoryCalibrationScanResults.originaLength;
                            newScanResults.whiteReferenceIntensity = factoryCalibrationScanResults.whiteReferenceIntensity;
                            newScanResults.absorbanceFloat = factoryCalibrationScanResults.getAbsorvanceInTelderoFormat();
                            newScanResults.whiteReferenceLength = factoryCalibrationScanResults.whiteReferenceLength;
                            newScanResults.whiteReferenceWavelength = factoryCalibrationScanResults.whiteReferenceWavelength;
                        }

                        // Uses whatever DeviceInformation the SDK holds; this method makes no
                        // information request of its own.
                        DeviceInformation di = telderoNanoSDK.mInformationAndStatus.getDeviceInformation();

                        // A new random UUID is made on every call, so reading the same scan twice
                        // yields two different scanUUID values.
                        newScanResults.scanUUID = UUID.randomUUID().toString();
                        newScanResults.modelNum = di.modelNum;
                        newScanResults.serialNum = di.serialNum;
                        newScanResults.tivaRev   = di.tivaRev;
                        // Always the literal "sample"; no path in this file sets any other source.
                        newScanResults.source = "sample";
                        newScanResults.activeConf = telderoNanoSDK.mConfiguration.getActiveConf();

                        // The time is written in UTC, as its +00:00 offset says.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss+00:00");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        newScanResults.timeStamp = sdf.format(new Date());

                        // Serialized before posting, so the Runnable sends a fixed string built on
                        // the callback's thread.
                        String jsonString = mGson.toJson(newScanResults);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.sendPluginResult(CreateResult.success(true, jsonString));
                            }
                        }, 200);

                    }
                    catch (Exception e){
                        Crashlytics.logException(e);
                        callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
                    }
                }
                @Override
                public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                    super.onError(error, msg);
                    Crashlytics.logException(new Exception("readScan FAILED" + error.toString() + msg));
                    callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
                }
            });
        }
        catch (Exception e){
            // A new exception replaces the original one, so the Crashlytics entry and the result
            // both lack the original cause.
            Crashlytics.logException(new Exception("readScan FAILED"));
            callbackContext.sendPluginResult(CreateResult.error(true, "FAILED"));
        }
    }

    /**
     * Called by Cordova when the plugin is torn down. It destroys the SDK whenever an instance
     * exists, whether or not its initialize call succeeded.
     */
    @Override
    public void onDestroy() {
        if (telderoNanoSDK != null) {
            telderoNanoSDK.destroy();
        }
        // Runs on every teardown, even when no SDK exists, so Crashlytics receives a non-fatal
        // record each time.
        Crashlytics.logException(new Exception("Destroyed with success!"));
        super.onDestroy();
    }
}
