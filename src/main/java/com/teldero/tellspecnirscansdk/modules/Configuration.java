/*
 * Reads the device's stored scan configurations in a chain driven by notifications, and sets the
 * active one. requestStoredConfigurationList writes a request, and the gathered index list fills
 * storedIndices. requestNextConf then asks for each configuration in turn, appending it to
 * storedConfs, and finally reads the active index, whose read answer resolves the list callback.
 * setActiveConfByName looks the name up in those two lists and writes the matching device index;
 * the write report resolves its callback.
 */
package com.teldero.tellspecnirscansdk.modules;

import com.teldero.tellspecnirscansdk.BluetoothService;
import com.teldero.tellspecnirscansdk.CallbackHandler;
import com.teldero.tellspecnirscansdk.NanoEnumerators;
import com.teldero.tellspecnirscansdk.ScanStorage;
import com.teldero.tellspecnirscansdk.TelderoNanoSDK;
import com.teldero.tellspecnirscansdk.containers.ScanConfiguration;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Reads the scan configurations stored on the device and sets the active one. Indices are 16-bit
 * little-endian.
 */
public class Configuration {

    TelderoNanoSDK sdk;
    BluetoothService bluetoothService;

    public int changedCount = 0;

    /**
     * One gatherer per characteristic, so list packets and configuration packets never mix in a
     * buffer.
     */
    private final PacketGatherer listPackets = new PacketGatherer();
    private final PacketGatherer confPackets = new PacketGatherer();

    /**
     * Parallel lists: storedConfs.get(i) is the configuration read for device index
     * storedIndices.get(i), since they are requested and appended in list order.
     */
    private final ArrayList<Integer> storedIndices = new ArrayList<>();
    private final ArrayList<ScanConfiguration> storedConfs = new ArrayList<>();
    private int activeIndex = -1;

    public Configuration(TelderoNanoSDK sdk, BluetoothService btService){
        this.sdk = sdk;
        this.bluetoothService = btService;

        this.bluetoothService.registerObserver(new BluetoothService.Observer(){
            @Override
            public void onCharacteristicChanged2(UUID uuid, byte[] buffer) {
                super.onCharacteristicChanged2(uuid, buffer);
                handleRead(uuid, buffer);
            }

            @Override
            public void onCharacteristicRead2(UUID uuid, byte[] buffer, int status) {
                super.onCharacteristicRead2(uuid, buffer, status);
                // The status is not checked; any read answer of the active characteristic resolves
                // the list request.
                handleActiveConf(uuid, buffer, TelderoNanoSDK.ON_EVENT.ACTIVE_SCAN_READ, "requestStoredConfigurationList");
            }

            @Override
            public void onCharacteristicWrite2(UUID uuid, byte[] buffer, int status) {
                super.onCharacteristicWrite2(uuid, buffer, status);
                handleActiveConf(uuid, buffer, TelderoNanoSDK.ON_EVENT.ACTIVE_SCAN_WRITE, "setActiveConfByName");
            }
        });
    }

    private void handleRead(UUID uuid, byte[] buffer){
        if(uuid.compareTo(NanoEnumerators.GSCIS_RET_STORED_CONF_LIST) == 0 && listPackets.add(buffer)) {
            byte[] list = listPackets.toByteArray();
            // Both lists are cleared so a new list replaces the old one and requestNextConf starts
            // again from position 0.
            storedIndices.clear();
            storedConfs.clear();
            for(int i = 0; i + 1 < list.length; i += 2) {
                // Two bytes per index, low byte first: {3, 0, 10, 1} gives 3 and 266; an odd
                // trailing byte is dropped.
                storedIndices.add(list[i + 1] << 8 | list[i] & 0xff);
            }
            // With no indices, this goes straight to reading the active index.
            requestNextConf();
        } else if(uuid.compareTo(NanoEnumerators.GSCIS_RET_SCAN_CONF_DATA) == 0 && confPackets.add(buffer)) {
            storedConfs.add((ScanConfiguration) TelderoNanoSDK.scanReadConfiguration(confPackets.toByteArray()));
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_CONFIG_READ);
            requestNextConf();
        }

        // Counts every notification, as Scan does.
        changedCount++;
    }

    /**
     * Asks for the data of the first configuration not read yet. After the last one, the active
     * index is read, and that read resolves "requestStoredConfigurationList".
     */
    private void requestNextConf() {
        // The count of configurations read so far is the position of the next index to request, so
        // only one request is out at a time.
        if(storedConfs.size() < storedIndices.size()) {
            bluetoothService.writeCharacteristic(NanoEnumerators.GSCIS_REQ_SCAN_CONF_DATA,
                    ScanStorage.toBytesLittleEndian(storedIndices.get(storedConfs.size())));
        } else {
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.ALL_SCAN_CONFIG_READ);
            bluetoothService.readCharacteristic(NanoEnumerators.GSCIS_ACTIVE_SCAN_CONF);
        }
    }

    private void handleActiveConf(UUID uuid, byte[] buffer, TelderoNanoSDK.ON_EVENT event, String callbackName){
        if(uuid.compareTo(NanoEnumerators.GSCIS_ACTIVE_SCAN_CONF) == 0) {
            // Little-endian, as in the list: {2, 0} gives 2. The buffer needs at least two bytes.
            activeIndex = buffer[1] << 8 | buffer[0] & 0xff;
            sdk.onEventCallback(event);
            sdk.mCallbackHandler.success(callbackName);
        }
    }

    public void requestStoredConfigurationList(CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestStoredConfigurationList", callback);
        bluetoothService.writeCharacteristic(NanoEnumerators.GSCIS_REQ_STORED_CONF_LIST, new byte[]{0});
    }

    /**
     * Writes the index of the stored configuration of that name as the active one. A name that
     * the last list read does not hold fails the callback.
     */
    public void setActiveConfByName(String name, CallbackHandler.Callback callback) {
        // Registered before the lookup so the failure below reaches this callback.
        sdk.mCallbackHandler.addCallback("setActiveConfByName", callback);
        for(int i = 0; i < storedConfs.size(); i++) {
            if(name.equals(storedConfs.get(i).name)) {
                // Writes the device's index for that name, not its position in the list.
                bluetoothService.writeCharacteristic(NanoEnumerators.GSCIS_ACTIVE_SCAN_CONF,
                        ScanStorage.toBytesLittleEndian(storedIndices.get(i)));
                return;
            }
        }
        sdk.mCallbackHandler.failure("setActiveConfByName", CallbackHandler.CALLBACK_ERROR.RUNTIME,
                "No stored configuration named " + name);
    }

    /**
     * The name of the active configuration, or null while it is not among those read.
     */
    public String getActiveConf() {
        // The bounds check covers a list read still under way, when an index is known but its
        // configuration has not yet been read.
        int i = storedIndices.indexOf(activeIndex);
        return i >= 0 && i < storedConfs.size() ? storedConfs.get(i).name : null;
    }
}
