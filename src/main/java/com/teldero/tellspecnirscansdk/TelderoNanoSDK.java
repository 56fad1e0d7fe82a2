/*
 * Fronts a Bluetooth LE spectrometer connection by wrapping a BluetoothService and relaying its
 * events to overridable hooks. Discovered devices build up in a list keyed by address. After
 * service discovery, notifications are switched on one characteristic at a time, each
 * descriptor-write callback starting the next, and only the last one sets the ready flag and
 * completes the caller's stored callback. Static methods hand spectrum, reference and calibration
 * data to native routines in a library loaded when the class initializes.
 */
package com.teldero.tellspecnirscansdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.teldero.tellspecnirscansdk.modules.Calibration;
import com.teldero.tellspecnirscansdk.modules.Configuration;
import com.teldero.tellspecnirscansdk.modules.InformationAndStatus;
import com.teldero.tellspecnirscansdk.modules.Scan;

import java.util.ArrayList;
import java.util.UUID;

public class TelderoNanoSDK {
    public static final long SCAN_PERIOD = 6000L;
    public String telderoConfigFileName = "Teldero";
    /**
     * Filled by onScanResult2 with one entry per device address.
     */
    public ArrayList<NanoDevice> nanoDeviceList = new ArrayList<>();
    public Context mContext;

    private boolean busy  = false;
    /**
     * Set only in the observer: true at the end of the notification chain, false on disconnect.
     */
    private boolean ready = false;
    private boolean enabled = true;

    /**
     * Passed with every enableNotification call in the chain.
     */
    UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public CallbackHandler    mCallbackHandler;
    /**
     * Shared with the four modules, which each get this same service in their constructors.
     */
    BluetoothService  bluetoothService;

    public InformationAndStatus mInformationAndStatus;
    public Configuration        mConfiguration;
    public Calibration          mCalibration;
    public Scan                 mScan;

    /**
     * Unpacks the recipient's three arrays for the native routine and returns the bytes it builds.
     */
    public static byte[] scanGetCalibration(Calibration.CustomCalibrationRecipient r) {
        return dlpSpecGetCalibration(r.widths, r.intensity_per_wavelength_for_each_width, r.wavelengths);
    }

    /**
     * These natives resolve against the library loaded in the static block, which runs when the
     * class initializes, before any of them can be called.
     */
    private static native byte[] dlpSpecGetCalibration(int[] widths, int[][] intensity_per_wavelength_for_each_width, double[] wavelengths);

    private static native Object dlpSpecScanInterpReference(byte[] scanned, byte[] reference, byte[] scanConfiguration);
    private static native Object dlpSpecScanReadConfiguration(byte[] buffer);

    /**
     * scanData is kept from a device's first sighting; later sightings of the same address update
     * only rssi.
     */
    public static class NanoDevice {
        private int rssi;
        private String name, address;
        byte[] scanData;

        public NanoDevice(String address, String name, int rssi, byte[] scanData) {
            this.rssi = rssi;
            this.scanData = scanData;
            this.name = name;
            this.address = address;
        }

        public String getRssi() {
            return String.valueOf(rssi);
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return this.address;
        }
    }

    public TelderoNanoSDK(Context context) {
        this.mContext = context;
        bluetoothService = new BluetoothService(mContext, this);
        mCallbackHandler = new CallbackHandler(mContext);
        // The observer is registered before the modules below exist, and onCharacteristicChanged2
        // reads counters from three of them, so they must be in place before notifications arrive.
        bluetoothService.registerObserver(new BluetoothService.Observer() {

            @Override
            public void onConnectionStateChange2(int status, ON_EVENT event) {
                super.onConnectionStateChange2(status, event);
                // A lost connection takes its notifications with it.
                if (event == ON_EVENT.STATE_DISCONNECTED) {
                    ready = false;
                }
                // Every state change is forwarded to the hook after ready is updated, so the hook
                // sees the new isReady value.
                onEventCallback(event);
            }

            @Override
            public void onEvent(ON_EVENT event) {
                super.onEvent(event);
                onEventCallback(event);
            }

            @Override
            public void onScanResult2(String address, String name, int rssi, byte[] scanRecord) {
                super.onScanResult2(address, name, rssi, scanRecord);

                // Advertisements without a name or scan record are not listed, but
                // onNewDeviceFound at the end still receives them.
                if (name != null && scanRecord != null ) {
                    boolean hasFound = false;
                    // Built on every call but added only when no listed entry has this address.
                    NanoDevice nanoDevice = new NanoDevice(address, name, rssi, scanRecord);

                    // Entries match on address, so devices that share a name are listed apart. The
                    // matching entry gets the new RSSI.
                    for (NanoDevice device : nanoDeviceList) {
                        if ( device.getAddress().equals(address) ) {
                            hasFound = true;
                            device.setRssi(rssi);
                        }
                    }

                    if (!hasFound) {
                        nanoDeviceList.add(nanoDevice);
                    }
                }
                onNewDeviceFound( address,  name, rssi, scanRecord);
            }

            @Override
            public void onDescriptorWrite2(UUID characteristicUuid, int status) {
                super.onDescriptorWrite2(characteristicUuid,status);

                // A failed write reports failure on the stored callback but does not stop the
                // chain; the branches below still enable the next characteristic.
                if(status!=BluetoothGatt.GATT_SUCCESS){
                    mCallbackHandler.failure("discoverServicesAndEnableNotifications", CallbackHandler.CALLBACK_ERROR.RUNTIME, "onBLEDescriptorWrite failed with status:" + status);
                }

                onLog("__onDescriptorWrite,  characteristic: " + characteristicUuid + ". status: " + status, false);


                //Each written descriptor enables the notification of the next characteristic in the chain
                if ( characteristicUuid.compareTo(NanoEnumerators.GCIS_RET_REF_CAL_COEFF)==0) {
                    onLog("Wrote Notify request for GCIS_RET_REF_CAL_COEFF", false);
                    // Only one descriptor write is in flight at a time, because the next enable is
                    // issued only from this callback. To add a characteristic, give it an else-if
                    // branch and point the previous branch's enable at it.
                    bluetoothService.enableNotification(NanoEnumerators.GCIS_RET_REF_CAL_MATRIX, descriptorUuid);
                }
                else if ( characteristicUuid.compareTo(NanoEnumerators.GCIS_RET_REF_CAL_MATRIX)==0) {
                    onLog("Wrote Notify request for GCIS_RET_REF_CAL_MATRIX", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_START_SCAN, descriptorUuid);
                }
                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_START_SCAN)==0) {
                    onLog("Wrote Notify request for GSDIS_START_SCAN", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_RET_SCAN_NAME, descriptorUuid);
                }
                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_RET_SCAN_NAME)==0) {
                    onLog("Wrote Notify request for GSDIS_RET_SCAN_NAME", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_RET_SCAN_TYPE, descriptorUuid);
                }
                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_RET_SCAN_TYPE)==0) {
                    onLog("Wrote Notify request for GSDIS_RET_SCAN_TYPE", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_RET_SCAN_DATE, descriptorUuid);
                }
                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_RET_SCAN_DATE)==0) {
                    onLog("Wrote Notify request for GSDIS_RET_SCAN_DATE", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_RET_PKT_FMT_VER, descriptorUuid);
                }
                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_RET_PKT_FMT_VER)==0) {
                    onLog("Wrote Notify request for GSDIS_RET_PKT_FMT_VER", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_RET_SER_SCAN_DATA_STRUCT, descriptorUuid);
                }
                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_RET_SER_SCAN_DATA_STRUCT)==0) {
                    onLog("Wrote Notify request for GSDIS_RET_SER_SCAN_DATA_STRUCT", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSCIS_RET_STORED_CONF_LIST, descriptorUuid);
                }

                else if ( characteristicUuid.compareTo(NanoEnumerators.GSCIS_RET_STORED_CONF_LIST)==0) {
                    onLog("Wrote Notify request for GSCIS_RET_STORED_CONF_LIST", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_CLEAR_SCAN, descriptorUuid);
                }

                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_CLEAR_SCAN)==0) {
                    onLog("Wrote Notify request for GSDIS_CLEAR_SCAN", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST_DATA, descriptorUuid);

                }

                else if ( characteristicUuid.compareTo(NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST_DATA)==0) {
                    onLog("Wrote Notify request for GSDIS_SD_STORED_SCAN_IND_LIST_DATA", false);
                    bluetoothService.enableNotification( NanoEnumerators.GSCIS_RET_SCAN_CONF_DATA, descriptorUuid);
                }

                else if ( characteristicUuid.compareTo(NanoEnumerators.GSCIS_RET_SCAN_CONF_DATA)==0) {
                    onLog("Wrote Notify request for GSCIS_RET_SCAN_CONF_DATA", false);
                    // ready turns true, onReady runs, and the stored callback succeeds, only after
                    // the last characteristic in the chain is enabled.
                    ready = true;
                    onReady();
                    // Runs after onReady, so the hook finishes before the caller's callback
                    // completes.
                    mCallbackHandler.success("discoverServicesAndEnableNotifications");
                }
            }

            @Override
            public void onCharacteristicRead2(UUID uuid, byte[] data, int status) {
                super.onCharacteristicRead2(uuid, data, status);
            }

            @Override
            public void onCharacteristicWrite2(UUID uuid, byte[] data, int status) {
                super.onCharacteristicWrite2(uuid, data, status);
            }

            @Override
            public void onCharacteristicChanged2(UUID uuid, byte[] data) {
                // Logs the service's and three modules' changedCount values before the base class
                // handles the change.
                onLog("bleCount: " + bluetoothService.changedCount + ", scanCount: " + mScan.changedCount + ", configCount: " + mConfiguration.changedCount + ", calibCount: " + mCalibration.changedCount, false);
                super.onCharacteristicChanged2(uuid, data);
            }
        });


        //Create modules
        mInformationAndStatus= new InformationAndStatus(this, bluetoothService);
        mConfiguration=new Configuration(this, bluetoothService);
        mCalibration=new Calibration(this, bluetoothService);
        mScan=new Scan(this, bluetoothService);
    }

    public boolean initialize() {
        return bluetoothService.initialize();
    }

    public boolean isScanning() {
        return bluetoothService.isScanning();
    }
    public void scanDevices(boolean enable) {
        bluetoothService.scanLeDevice(enable);
    }

    /**
     * Stops an LE scan that is running before connecting.
     */
    public void connect(String deviceAddress, CallbackHandler.Callback callback) {
        if(isScanning()) {
            bluetoothService.scanLeDevice(false);
        }
        bluetoothService.connect(deviceAddress, callback);
    }

    public void disconnect() {
        bluetoothService.disconnect();
    }

    /**
     * Disconnects before closing the service; the object is not reused after this in the shown
     * code.
     */
    public void destroy() {
        bluetoothService.disconnect();
        bluetoothService.close();
    }

    /**
     * The callback is stored under this key and resolved later by success or failure calls with
     * the same string, so the key must match across all of them.
     */
    public void discoverServicesAndEnableNotifications(CallbackHandler.Callback callback) {
        mCallbackHandler.addCallback("discoverServicesAndEnableNotifications", callback);
        bluetoothService.discoverServices(new CallbackHandler.Callback() {
            @Override
            public void onSuccess() {
                super.onSuccess();

                // Waits 200 ms after discovery succeeds, then starts the chain from the main
                // looper's thread.
                new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Starts the notification chain continued in onDescriptorWrite2
                        bluetoothService.enableNotification(NanoEnumerators.GCIS_RET_REF_CAL_COEFF, descriptorUuid);
                    }
                }, 200);
            }

            @Override
            public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {
                super.onError(error, msg);

                // The service's own error and message are not forwarded; the stored callback gets
                // RUNTIME with a fixed message.
                mCallbackHandler.failure("discoverServicesAndEnableNotifications", CallbackHandler.CALLBACK_ERROR.RUNTIME, "discoverServicesAndEnableNotifications Failed.");
            }
        });
    }

    /**
     * The type of the returned object is decided by the native routine.
     */
    public static Object scanInterpReference(byte[] scannedSpectrum, byte[] referenceSpectrum, byte[] scanConfiguration) {
        return dlpSpecScanInterpReference(scannedSpectrum, referenceSpectrum, scanConfiguration);
    }

    public static Object scanReadConfiguration(byte[] buffer) {
        return dlpSpecScanReadConfiguration(buffer);
    }

    /**
     * Empty hook for subclasses; called once the notification chain completes, just before the
     * stored callback succeeds.
     */
    public void onReady(){
    }

    /**
     * Empty hook called for every scan result, including ones that are not added to
     * nanoDeviceList.
     */
    public void onNewDeviceFound(String address, String name, int rssi, byte[] scanData) {

    }

    //Callback for the types of events
    public void onEventCallback(ON_EVENT event) {

    }

    /**
     * Becomes true only when every notification in the chain is enabled, and false again when the
     * device disconnects.
     */
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Values passed to onEventCallback; connection-state changes arrive as the STATE_ values.
     */
    public enum ON_EVENT {
        DEVICE_INFORMATION_READ,
        SCAN_CALIBRATION_READ,
        SCAN_CONFIG_READ,
        ALL_SCAN_CONFIG_READ,

        MANUF_NAME_READ,
        MODEL_NUM_READ,
        SERIAL_NUM_READ,
        HARDWARE_REV_READ,
        TIVA_REV_READ,
        SPECTRUM_REV_READ,
        BATTERY_READ,
        TEMPERATURE_READ,
        HUMIDITY_READ,
        DEV_STATUS_READ,
        ERROR_STATUS_READ,
        NEW_SCAN_RESULTS_READ,

        SCAN_STARTED,
        SCAN_FINISHED,

        ACTIVE_SCAN_WRITE,
        ACTIVE_SCAN_READ,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCONNECTING,
        STATE_DISCONNECTED,
        DISCOVERING_DEVICE_SERVICES,
        SERVICES_DISCOVERED,

        SCAN_NAME_READ,
        SCAN_TYPE_READ,
        SCAN_DATE_READ,
        SCAN_PKT_FMT_VER_READ,
        SCAN_DELETED,

        ERROR_SERVICES_DISCOVERED_FAILED,
        ERROR_GETTING_CALIBRATION_FROM_DEVICE,
        ERROR_DECODING_SCAN_NO_CALIBRATION
    };

    static {
        // Runs when the class first initializes, so the native library is loaded before any native
        // method is called.
        System.loadLibrary("spectrumLib");
    }

    /**
     * Every message, including descriptor-write failures, is written at debug level under one
     * fixed tag.
     */
    public void onLog(String msg, boolean fatal) {
        // fatal, true for errors, has no effect in this implementation.
        Log.d("ContentValues", msg);
    }
}
