/*
 * Drives a Bluetooth LE link to a device for the SDK. initialize obtains the adapter and LE
 * scanner, scanLeDevice reports nearby devices, and connect opens a GATT client. discoverServices
 * then sorts the device's characteristics into read, write and notify tables keyed by UUID. Reads,
 * writes and notification setup are queued for 100 ms on a main-looper handler and look up those
 * tables, so a successful discovery must come first. Results from the system's GATT and scan
 * callbacks are reposted to each registered Observer on the main looper, while connect and
 * discoverServices settle named callbacks held by the SDK's CallbackHandler, and a disconnect
 * closes the client and fails every pending callback.
 */
package com.teldero.tellspecnirscansdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class BluetoothService {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothLeScanner leScanner;

    /**
     * Used both for logging and for its mCallbackHandler, which holds the pending "connect" and
     * "discoverServices" callbacks settled from this class.
     */
    TelderoNanoSDK sdk;
    Context context;

    /**
     * Bound to the context's main looper; every delayed GATT operation and every observer
     * notification goes through it, so observers are called on the main thread and not on the
     * callback's own thread.
     */
    private Handler handler = null;

    /**
     * Static, so one GATT client is shared by all instances of this class; it is null whenever
     * close has run, which each delayed read, write and notification task checks before it touches
     * the client.
     */
    public static BluetoothGatt mBluetoothGatt;

    /**
     * Filled only by a successful service discovery and cleared at the start of each one. A
     * characteristic goes into every table whose property bit it has, so one UUID may sit in
     * several tables, and if two services carry the same UUID the one seen later replaces the
     * earlier.
     */
    private Hashtable<UUID, BluetoothGattCharacteristic> writeCharacteristics;
    private Hashtable<UUID, BluetoothGattCharacteristic> readCharacteristics;
    private Hashtable<UUID, BluetoothGattCharacteristic> notifyCharacteristics;

    /**
     * Tracks whether startScan is in effect, so scanLeDevice neither starts a second scan nor
     * stops one it never started.
     */
    private boolean scanning = false;
    private boolean active = true;

    /**
     * Address given to the last connect that reached connectGatt, compared on the next connect to
     * decide whether the open client can be reused. It is not cleared on disconnect, but the
     * client is then null, so no reuse happens.
     */
    public String mBluetoothConnectedDeviceAddress = "";

    /**
     * Counts onCharacteristicChanged callbacks; reset to zero by every connect and by each
     * initialize that gets past the early return.
     */
    public int changedCount = 0;

    /**
     * Every method has an empty body, so a subclass overrides only what it needs; the calls made
     * from this class arrive on the main looper.
     */
    public static class Observer {
        public void onScanResult2(String address, String name, int rssi, byte[] scanRecord){}
        public void onConnectionStateChange2(int status, final TelderoNanoSDK.ON_EVENT event){}
        public void onCharacteristicRead2(final UUID uuid, final byte[] value, final int status){}
        public void onCharacteristicChanged2(final UUID uuid, final byte[] value){}
        public void onCharacteristicWrite2(final UUID uuid, final byte[] value, final int status){}
        public void onDescriptorWrite2(final UUID uuid, final int status){}
        public void onEvent(TelderoNanoSDK.ON_EVENT event){}
        public void onStateReset(){}
    }

    /**
     * Plain list with no duplicate check, so an observer registered twice is notified twice for
     * each event.
     */
    public List<Observer> bluetoothServiceObservers = new ArrayList<Observer>();

    public boolean isScanning(){
        return scanning;
    }

    public void registerObserver(Observer observer){
        bluetoothServiceObservers.add(observer);
    }

    /**
     * The three tables start empty, so reads, writes and notification setups find no
     * characteristic until discoverServices has succeeded.
     */
    public BluetoothService(Context context, TelderoNanoSDK sdk) {
        this.context = context;
        this.sdk = sdk;

        writeCharacteristics = new Hashtable<>();
        readCharacteristics = new Hashtable<>();
        notifyCharacteristics = new Hashtable<>();

        handler = new Handler(context.getMainLooper());
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        sdk.onLog("BluetoothService initialize called.", false);

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager. Only a call that got as far as the LE scanner is done; one that found
        // Bluetooth off is tried again in full.
        if (bluetoothAdapter != null && leScanner != null) {
            return true;
        }

        Log.d("ContentValues", "Initializing BLE");
        // Reached only past the early return, so a call that returns true at once keeps the
        // current count.
        changedCount = 0;

        // The manager is cached across calls, while the adapter and scanner are fetched again on
        // each call that gets this far.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                sdk.onLog("Unable to initialize BluetoothManager.", true);
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            sdk.onLog("Unable to obtain a BluetoothAdapter.", true);
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            sdk.onLog("BluetoothAdapter not enabled!", true);
            return false;
        }

        leScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (leScanner == null){
            sdk.onLog("Unable to obtain a BluetoothLeScanner.", true);
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     */
    public void connect(final String address, CallbackHandler.Callback callback) {

        sdk.onLog("BluetoothService connect called.", false);

        // Registered before any check so that every early exit below reports through this
        // callback; registering also cancels any earlier pending connect callback with CANCELED.
        // Success is reported later by onConnectionStateChange once the state reaches connected.
        sdk.mCallbackHandler.addCallback("connect", callback);

        changedCount = 0;
        if (bluetoothAdapter == null || address == null) {
            sdk.onLog("BluetoothAdapter not initialized or unspecified address.", true);
            sdk.mCallbackHandler.failure("connect", CallbackHandler.CALLBACK_ERROR.RUNTIME, "BluetoothAdapter not initialized or unspecified address.");
            return;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothConnectedDeviceAddress != null && address.equals(mBluetoothConnectedDeviceAddress) && mBluetoothGatt != null) {
            sdk.onLog("Trying to use an existing BluetoothGatt for connection.", false);
            // Asks the existing client to reconnect. If the request is accepted, refreshGatt is
            // invoked on it and the callback waits for onConnectionStateChange; a rejected request
            // fails the callback at once with an empty detail.
            if (mBluetoothGatt.connect()) {
                refreshConnectedGatt();
            } else{
                sdk.mCallbackHandler.failure("connect", CallbackHandler.CALLBACK_ERROR.RUNTIME, "");
            }
            return;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            sdk.onLog("Device not found.  Unable to connect.", true);
            sdk.mCallbackHandler.failure("connect", CallbackHandler.CALLBACK_ERROR.RUNTIME, "Device not found.  Unable to connect.");
            return;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false. A GATT client still open for another device is closed first, so
        // that its later callbacks cannot end the new connection.
        close();

        // On API 23 and later the LE transport is requested explicitly, since the transport
        // parameter of connectGatt exists only from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sdk.onLog("Using LE Transport", false);
            mBluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

        }
        else{
            mBluetoothGatt = device.connectGatt(context, false, gattCallback);
        }

        sdk.onLog("Trying to create a new connection.", false);
        // Recorded only after connectGatt has been called, so a later connect to the same address
        // while this client is still open takes the reuse path above.
        mBluetoothConnectedDeviceAddress = address;
    }

    public void disconnect() {
        // Each missing piece is logged on its own before the combined check, so the log shows
        // whether the adapter, the client or both were absent.
        if (bluetoothAdapter == null) {
            sdk.onLog("BluetoothAdapter is null", false);
        }
        if (mBluetoothGatt == null) {
            sdk.onLog("BluetoothGatt is null", false);
        }
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            sdk.onLog("BluetoothAdapter not initialized", false);

            return;
        }

        // This only asks for the link to drop; onConnectionStateChange later closes the client and
        // fails any remaining callbacks. Any connect callback still pending is failed here with
        // RUNTIME and an empty detail.
        mBluetoothGatt.disconnect();
        sdk.mCallbackHandler.failure("connect", CallbackHandler.CALLBACK_ERROR.RUNTIME, "");
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Nulling the shared static field is what the delayed read, write and notification tasks
        // test, so tasks queued before close do nothing.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     */
    public void readCharacteristic(UUID c) {

        // Without an adapter or an open client the request is dropped with no log and no observer
        // call.
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        if(c == null){
            sdk.onLog("ERROR: Reading NULL characteristic", true);
        }
        else {
            // The characteristic is looked up now, but the read runs 100 ms later on the main
            // looper. A rediscovery in between does not change which object is read. A disconnect
            // in between has closed the GATT client and failed the pending callbacks, so the read
            // is dropped.
            final BluetoothGattCharacteristic characteristic = readCharacteristics.get(c);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothGatt == null) {
                        return;
                    }
                    mBluetoothGatt.readCharacteristic(characteristic);
                }
            }, 100);
        }
    }


    public void writeCharacteristic(final UUID c, final byte[] value){
        if(c == null){
            sdk.onLog("Error writing NULL characteristic", true);
        }
        else {
            // Checked before posting as well as inside the task, because the client can close
            // during the 100 ms delay.
            if (bluetoothAdapter == null || mBluetoothGatt == null) {
                sdk.onLog("ERROR: BluetoothAdapter is null", true);
                return;
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Unlike reads, the lookup happens when the delayed task runs, so it uses the
                    // write table as it stands after the 100 ms. As with reads, a disconnect in
                    // between drops the write.
                    if (mBluetoothGatt == null) {
                        return;
                    }
                    // The value is set on the characteristic object from the table just before the
                    // write; the outcome comes back through onCharacteristicWrite.
                    BluetoothGattCharacteristic characteristic = writeCharacteristics.get(c);
                    characteristic.setValue(value);
                    mBluetoothGatt.writeCharacteristic(characteristic);
                }
            }, 100);
        }
    }

    /**
     * Unlike reads and writes, nothing is checked before posting. The task needs discovery to have
     * listed the characteristic as notifiable and needs that characteristic to carry the given
     * descriptor.
     */
    public void enableNotification(final UUID characteristicUuid, final UUID descriptorUuid) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both steps are needed to receive notifications. Enabling locally routes changes
                // to onCharacteristicChanged, and writing ENABLE_NOTIFICATION_VALUE to the
                // descriptor asks the device to send them. The outcome is reported through
                // onDescriptorWrite2. As with reads, a disconnect in between drops the step.
                if (mBluetoothGatt == null) {
                    return;
                }
                BluetoothGattCharacteristic characteristic = notifyCharacteristics.get(characteristicUuid);
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }, 100);

    }

    /**
     * Needs an open client, since mBluetoothGatt is used directly. A second call before the first
     * completes cancels the first callback with CANCELED, and the callback is settled by
     * onServicesDiscovered or failed by a disconnect.
     */
    public void discoverServices(CallbackHandler.Callback callback){
        sdk.mCallbackHandler.addCallback("discoverServices", callback);
        mBluetoothGatt.discoverServices();
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            TelderoNanoSDK.ON_EVENT event = null;

            // On connected, only the connect callback is resolved and no discovery starts here, so
            // the caller must call discoverServices before reading or writing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                event =  TelderoNanoSDK.ON_EVENT.STATE_CONNECTED;
                sdk.mCallbackHandler.success("connect");
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                event = TelderoNanoSDK.ON_EVENT.STATE_DISCONNECTED;
                // Order matters: the refresh needs the client before close sets it to null, and
                // close runs before failureAll, so callbacks reacting to the failure find no open
                // client.
                refreshConnectedGatt();
                close();
                sdk.mCallbackHandler.failureAll(CallbackHandler.CALLBACK_ERROR.DISCONNECTED, "Connection lost!");
            }
            else if (newState == BluetoothProfile.STATE_CONNECTING){
                event = TelderoNanoSDK.ON_EVENT.STATE_CONNECTING;
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTING){
                event = TelderoNanoSDK.ON_EVENT.STATE_DISCONNECTING;
            }

            final TelderoNanoSDK.ON_EVENT currentEvent = event;
            // Logging is posted to the main looper like the observer notifications below, not run
            // on the callback's own thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sdk.onLog("onConnectionStateChange received: " + currentEvent.toString(), false);
                }
            });

            // Each observer gets its own posted task, and the raw status is passed on even when it
            // is not GATT_SUCCESS.
            for(final Observer observer : bluetoothServiceObservers){
                final TelderoNanoSDK.ON_EVENT e = event;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onConnectionStateChange2(status, e);
                    }
                });

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                List<BluetoothGattService> services = mBluetoothGatt.getServices();

                // Cleared only on success, so a failed discovery leaves the previous tables in
                // place.
                readCharacteristics.clear();
                writeCharacteristics.clear();
                notifyCharacteristics.clear();

                for (BluetoothGattService service : services) {

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : characteristics) {

                        // Example: a characteristic whose properties are READ|NOTIFY (0x02|0x10 =
                        // 0x12) goes into the read and notify tables but not the write table. A
                        // characteristic with only write-without-response set does not count as
                        // writable.
                        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0){
                            readCharacteristics.put(characteristic.getUuid(), characteristic);
                        }
                        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0){
                            writeCharacteristics.put(characteristic.getUuid(), characteristic);
                        }
                        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
                            notifyCharacteristics.put(characteristic.getUuid(), characteristic);
                        }
                    }
                }
                // Resolved only after all three tables are filled, so the callback can start
                // reads, writes and notification setup straight away.
                sdk.mCallbackHandler.success("discoverServices");
            }
            else{
                sdk.onLog("onServicesDiscovered received: " + status, true);
                sdk.mCallbackHandler.failure("discoverServices", CallbackHandler.CALLBACK_ERROR.RUNTIME, TelderoNanoSDK.ON_EVENT.ERROR_SERVICES_DISCOVERED_FAILED.toString());
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            super.onCharacteristicRead(gatt, characteristic, status);

            final UUID uuid = characteristic.getUuid();
            // UUID and value are taken here, before posting, so observers get the array returned
            // at the time of this callback.
            final byte[] value = characteristic.getValue();

            // A failed read is only logged; observers are not called, so a caller waiting on the
            // result receives nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for(final Observer observer : bluetoothServiceObservers){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onCharacteristicRead2(uuid, value, status);
                        }
                    });
                }
            }
            else{
                sdk.onLog("onCharacteristicRead received: " + status, true);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            // As with reads, a failed write is only logged and no observer is called.
            if(status == BluetoothGatt.GATT_SUCCESS){
                for(final Observer observer : bluetoothServiceObservers){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onCharacteristicWrite2(uuid, value, status);
                        }
                    });

                }
            }
            else{
                sdk.onLog("onCharacteristicWrite received: " + status, true);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();

            // Every change is counted with no filter on UUID, and since there is no status here,
            // observers are always notified.
            changedCount ++;

            for(final Observer observer : bluetoothServiceObservers){

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onCharacteristicChanged2(uuid, value);
                    }
                });


            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Observers receive the UUID of the characteristic that owns the descriptor, not the
            // descriptor's own UUID, so it matches the characteristicUuid given to
            // enableNotification.
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            if(status == BluetoothGatt.GATT_SUCCESS){
                for(final Observer observer : bluetoothServiceObservers){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onDescriptorWrite2(uuid, status);
                        }
                    });
                }
            }
            else{
                sdk.onLog("onDescriptorWrite received: " + status, true);
            }
        }
    };

    /**
     * Looks up a public no-argument method named refresh on the client's runtime class and returns
     * its boolean result. If the method is missing or the call throws, the exception is logged and
     * false is returned.
     */
    private boolean refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh!=null){
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            sdk.onLog("An exception occurred while refreshing device", false);
        }
        return false;
    }

    private boolean refreshConnectedGatt() {
        return refreshGatt(mBluetoothGatt);
    }

    // Shared by start and stop so that stopScan receives the same callback as startScan.
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            // Address, name, signal strength and raw advertisement bytes are taken before posting;
            // getName returns null when the device name is not available.
            final BluetoothDevice device = result.getDevice();
            final String address  = device.getAddress();
            final String name = device.getName();
            final int rssi = result.getRssi();
            final byte[] scanRecord = result.getScanRecord().getBytes();

            for(final Observer observer : bluetoothServiceObservers){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onScanResult2(address, name, rssi, scanRecord);
                    }
                });

            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    /**
     * leScanner must have been set by a successful initialize, and a call that matches the current
     * state does nothing. Example: calling scanLeDevice(true) twice starts one scan, and a single
     * scanLeDevice(false) then stops it.
     */
    public void scanLeDevice(final boolean enable) {

        if (enable && !scanning) {

            scanning = true;
            leScanner.startScan(scanCallback);
        } else if(!enable && scanning){
            scanning = false;
            leScanner.stopScan(scanCallback);
        }
    }
}
