/*
 * Controls scans on the connected device over Bluetooth LE: starting a scan, fetching a scan's
 * name, type, date, packet format version and serialized data, counting and listing scans stored
 * on the SD card, and deleting scans. Each public request registers a callback under a string key
 * and then writes or reads a characteristic. The constructor's observer routes notifications to
 * handleRead, read results to handleNumStoredScansRead and write acknowledgements to
 * handleWriteResult, and these store the answer and resolve the same key. Overloads without a scan
 * ID send scanIndex, which each scan-finished notification replaces, and decoding turns collected
 * bytes into ScanResults with calibration data.
 */
package com.teldero.tellspecnirscansdk.modules;

import android.bluetooth.BluetoothGatt;

import com.teldero.tellspecnirscansdk.BluetoothService;
import com.teldero.tellspecnirscansdk.CallbackHandler;
import com.teldero.tellspecnirscansdk.NanoEnumerators;
import com.teldero.tellspecnirscansdk.TelderoNanoSDK;
import com.teldero.tellspecnirscansdk.containers.ScanResults;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class Scan {

    TelderoNanoSDK sdk;
    BluetoothService bluetoothService;
    boolean active = true;

    /**
     *
     * @param sdk - pointer to the sdk
     */
    public Scan(TelderoNanoSDK sdk, BluetoothService btService){
        // Registering the observer here means notifications, reads and writes are handled from
        // construction on. Each override calls the base observer method before dispatching.
        this.sdk = sdk;
        this.bluetoothService = btService;
        changedCount = 0;

        this.bluetoothService.registerObserver(new BluetoothService.Observer(){
            @Override
            public void onCharacteristicChanged2(UUID uuid, byte[] buffer) {
                super.onCharacteristicChanged2(uuid, buffer);
                handleRead(uuid, buffer);

            }
            @Override
            public void onCharacteristicRead2(UUID uuid, byte[] buffer, int status) {
                super.onCharacteristicRead2(uuid, buffer, status);
                handleNumStoredScansRead(uuid, buffer, status);
            }

            @Override
            public void onCharacteristicWrite2(UUID uuid, byte[] buffer, int status) {
                super.onCharacteristicWrite2(uuid, buffer, status);
                handleWriteResult(uuid, buffer, status);

            }
        });
    }

    private boolean finished = false;
    private boolean stubbed = false;
    /**
     * Four-byte index of the latest finished scan, copied from the scan-finished notification. The
     * no-ID request overloads and deleteScan(callback) send this array itself.
     */
    private byte[] scanIndex = {0,0,0,0};

    /**
     * Indices gathered from list notifications, four bytes each; requestScanIndicesList clears it
     * once the count is known.
     */
    private ArrayList<byte[]> storedIndices = new ArrayList<byte[]>();

    private String scanName;
    private String scanType;
    private String scanDate;
    private String packetFormatVersion;

    private byte[] rawBytes;

    ByteArrayOutputStream scanDataBuffer = new ByteArrayOutputStream();
    /**
     * Expected total size of the serialized data, taken from the header packet and compared with
     * scanDataBuffer after every packet.
     */
    int dataStructSize;

    /**
     * Stays -1 until a stored-scan count is read successfully; the list step compares the number
     * of collected indices against it.
     */
    int numStoredScans =  -1;

    /**
     * Counts every notification passed to handleRead, including ones for UUIDs it does not handle.
     */
    public int changedCount = 0;

    /**
     * Dispatches notifications by UUID; an unmatched UUID falls through to the counter at the end.
     */
    private void handleRead(UUID uuid, byte[] buffer){

        if(uuid.compareTo(NanoEnumerators.GSDIS_START_SCAN) == 0) {
            // Also cleared on each start-scan notification, so the data of the scan that begins
            // is not mixed with an earlier scan's bytes.
            scanDataBuffer.reset();
            dataStructSize = 0;
            // A first byte of 0xFF marks scan completion, and bytes 1-4 carry the new scan's
            // index. Any other first byte is the device confirming the scan began, which is what
            // resolves startScan.
            if(buffer[0] == (byte)0xFF) { //scan finished
                sdk.onLog("Scan finished, data is ready to be read", false);
                scanIndex[0] = buffer[1];
                scanIndex[1] = buffer[2];
                scanIndex[2] = buffer[3];
                scanIndex[3] = buffer[4];

                sdk.onLog("the Scan index is:" + scanIndex[0] + " " + scanIndex[1] + " " + scanIndex[2] + " " + scanIndex[3], false);

                sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_FINISHED);
            } else { //scan ready
                sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_STARTED);
                sdk.mCallbackHandler.success("startScan");
            }
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_RET_SCAN_NAME) == 0) {
            // The scan name is decoded as text with the platform default charset.
            scanName = new String(buffer);
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_NAME_READ);
            sdk.mCallbackHandler.success("requestScanName");
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_RET_SCAN_TYPE) == 0) {
            // The scan type is kept as hex, two uppercase digits per byte, so a single byte 0x01
            // gives "01".
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02X", byteChar));

            scanType = stringBuilder.toString();
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_TYPE_READ);
            sdk.mCallbackHandler.success("requestScanType");
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_RET_SCAN_DATE) == 0) {
            // Each date byte is printed as at least two decimal digits with no separator, so {3,
            // 9, 14} gives "030914".
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02d", byteChar));

            scanDate = stringBuilder.toString();
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_DATE_READ);
            sdk.mCallbackHandler.success("requestScanDate");
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_RET_PKT_FMT_VER) == 0) {
            // Bytes are joined as hex with a space after each, the last included, so {0x01, 0x02}
            // gives "01 02 ".
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02X ", byteChar));

            packetFormatVersion =  stringBuilder.toString();
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_PKT_FMT_VER_READ);
            sdk.mCallbackHandler.success("requestPacketFormatVersion");
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_RET_SER_SCAN_DATA_STRUCT) == 0) {

            // A packet whose first byte is 0 is the header: bytes 1-2 hold the total size,
            // little-endian. For example, {0x00, 0x6C, 0x0C} gives 0x0C6C = 3180. The header
            // clears the buffer, so a second transfer does not land on an earlier one's bytes.
            // Every other packet drops its first byte and appends the rest.
            if(buffer[0] == 0x00) {
                scanDataBuffer.reset();
                dataStructSize =  buffer[2]<<8 | buffer[1] & 0xff;
                sdk.onLog("GSDIS_RET_SER_SCAN_DATA_STRUCT size, " + dataStructSize,false);

            } else {
                //continue to fill buffer
                for(int i = 1; i < buffer.length; i++)
                    scanDataBuffer.write(buffer[i]);

            }

            // Completion is tested after every packet, the header included. requestScanData
            // succeeds only when the collected size equals the announced size exactly, so a header
            // announcing 0 resolves at once. A transfer that overshoots only logs an error and
            // does not resolve.
            if(scanDataBuffer.size() == dataStructSize) {
                sdk.onLog("GSDIS_RET_SER_SCAN_DATA_STRUCT size match.",false);

                sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.NEW_SCAN_RESULTS_READ);
                sdk.mCallbackHandler.success("requestScanData");

            }
            if(scanDataBuffer.size() > dataStructSize) {
                sdk.onLog("GSDIS_RET_SER_SCAN_DATA_STRUCT size not match! " + scanDataBuffer.size() + ", " + dataStructSize,true);

            }

        } else if(uuid.compareTo(NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST_DATA) == 0){

            // Each complete group of four bytes becomes one index, so a 9-byte packet adds two
            // indices and ignores its last byte. Later packets keep adding to the same list.
            for(int i = 0; i < buffer.length/4; i++) {
                byte[] currentScanIndices = {buffer[i*4],
                        buffer[i*4 + 1],
                        buffer[i*4 + 2],
                        buffer[i*4 + 3]};

                storedIndices.add(currentScanIndices);
                sdk.onLog("new storedScanList size:" + storedIndices.size(),false);

            }

            // Resolves only on the packet that brings the list length exactly to the count read
            // earlier.
            if(storedIndices.size() == numStoredScans)
                sdk.mCallbackHandler.success("requestScanIndicesList");

        } else if(uuid.compareTo(NanoEnumerators.GSDIS_CLEAR_SCAN) == 0) {
            // This notification confirms the deletion; the write acknowledgement for the same
            // characteristic is only logged.
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_DELETED);
            sdk.mCallbackHandler.success("deleteScan");
        }

        changedCount++;

    }

    /**
     * Only the stored-scan count read is handled. Its two bytes are little-endian, so {0x05, 0x00}
     * gives 5 and {0x2C, 0x01} gives 300. Any status other than GATT_SUCCESS fails the pending
     * request instead.
     */
    private void handleNumStoredScansRead(UUID uuid, byte[] buffer, int status){

        if(uuid.compareTo(NanoEnumerators.GSDIS_NUM_SD_STORED_SCANS) == 0) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                numStoredScans =  buffer[1]<<8 | buffer[0] & 0xff;
                sdk.onLog("Num stored SD scans:" + numStoredScans,false);
                sdk.mCallbackHandler.success("requestNumberStoredScans");
            } else {
                sdk.onLog("onCharacteristicRead GSDIS_NUM_SD_STORED_SCANS error:" + status,true);
                sdk.mCallbackHandler.failure("requestNumberStoredScans", CallbackHandler.CALLBACK_ERROR.RUNTIME,
                        "Error reading number os scans on SD!");

            }
        }
    }

    /**
     * Write acknowledgements are logged with their status. Only setStub resolves here, and it does
     * so on any status; the other requests wait for a notification or read instead.
     */
    private void handleWriteResult(UUID uuid, byte[] buffer, int status){
        if(uuid.compareTo(NanoEnumerators.GSDIS_START_SCAN) == 0) {
            sdk.onLog("Wrote start Scan! status=" + status,false);
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_REQ_SER_SCAN_DATA_STRUCT) == 0) {
            sdk.onLog("Wrote Request for Scan Data Struct! status=" + status,false);
      } else if(uuid.compareTo(NanoEnumerators.GSDIS_REQ_SCAN_TYPE) == 0) {
            sdk.onLog("Wrote Request for Scan Type! status=" + status,false);
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_REQ_SCAN_NAME) == 0) {
            sdk.onLog("Wrote Request for Scan Name! status=" + status,false);
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_REQ_SCAN_DATE) == 0) {
            sdk.onLog("Wrote Request for Scan Date! status=" + status,false);
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_REQ_PKT_FMT_VER) == 0) {
            sdk.onLog("Wrote Request for Packet Format Version! status=" + status,false);
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST) == 0){
            sdk.onLog("Wrote Request for SD Stored Scan indices list! status=" + status,false);
        } else if(uuid.compareTo(NanoEnumerators.GSDIS_SET_SCAN_NAME_STUB) == 0) {
            sdk.onLog("Wrote Request for Scan stub! status=" + status,false);
            sdk.mCallbackHandler.success("setStub");
        } else if( uuid.compareTo(NanoEnumerators.GSDIS_CLEAR_SCAN) == 0) {
            sdk.onLog("wrote clear Scan! status=" + status, false);
        }
    }

    /**
     * The reference configuration and matrix held by the SDK's calibration module must both be
     * non-empty. Otherwise the method reports ERROR_DECODING_SCAN_NO_CALIBRATION as an event and
     * as an error log and returns null, so callers must check for null. The result comes from the
     * SDK's static scanInterpReference, cast to ScanResults.
     */
    public ScanResults decodeRawScanData(byte[] rawSpectrumData) {

        ScanResults results = null;
        byte[] refConf = sdk.mCalibration.getRefConf();
        byte[] refMatrix = sdk.mCalibration.getRefMatrix();

        if(refConf.length > 0 && refMatrix.length > 0) {
            results = (ScanResults) TelderoNanoSDK.scanInterpReference(rawSpectrumData, refConf, refMatrix);
        } else {
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.ERROR_DECODING_SCAN_NO_CALIBRATION);
            sdk.onLog(TelderoNanoSDK.ON_EVENT.ERROR_DECODING_SCAN_NO_CALIBRATION.toString(), true);
        }

        return results;

    }

    /**
     * Same as decodeRawScanData but takes the calibration arrays from the caller; the same empty
     * check and null result apply.
     */
    public ScanResults decodeRawScanDataWithCustomCalibration(byte[] rawSpectrumData,byte[] refConf,byte[] refMatrix) {

        ScanResults results = null;
        if(refConf.length > 0 && refMatrix.length > 0) {
            results = (ScanResults) TelderoNanoSDK.scanInterpReference(rawSpectrumData, refConf, refMatrix);

        } else {
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.ERROR_DECODING_SCAN_NO_CALIBRATION);
            sdk.onLog(TelderoNanoSDK.ON_EVENT.ERROR_DECODING_SCAN_NO_CALIBRATION.toString(), true);
        }

        return results;

    }

    /**
     * Deletes the scan whose index the last scan-finished notification gave; the callback resolves
     * on the clear-scan notification.
     */
    public void deleteScan(CallbackHandler.Callback callback){
        sdk.mCallbackHandler.addCallback("deleteScan", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_CLEAR_SCAN, scanIndex);
    }

    public void deleteScan(byte[] scanID, CallbackHandler.Callback callback){
        sdk.mCallbackHandler.addCallback("deleteScan", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_CLEAR_SCAN, scanID);
    }

    public int getNumberStoredScans() {
        return numStoredScans;
    }

    public String getPacketFormatVersion() {
        return packetFormatVersion;
    }

    /**
     * Returns a copy of the bytes collected so far, which is partial while a transfer is still
     * arriving.
     */
    public byte[] getScanData() {
        return scanDataBuffer.toByteArray();
    }

    public String getScanDate() {
        return scanDate;
    }

    /**
     * Returns the live list rather than a copy, so later list notifications change it and the next
     * requestScanIndicesList clears it.
     */
    public ArrayList<byte[]> getScanIndicesList() {
        return storedIndices;
    }

    public String getScanName() {
        return scanName;
    }

    public String getScanType() {
        return scanType;
    }

    /**
     * Resolved by handleNumStoredScansRead, which also stores the count that getNumberStoredScans
     * returns.
     */
    public void requestNumberStoredScans(CallbackHandler.Callback callback) {

        sdk.mCallbackHandler.addCallback("requestNumberStoredScans", callback);

        bluetoothService.readCharacteristic(NanoEnumerators.GSDIS_NUM_SD_STORED_SCANS);
    }

    public void requestPacketFormatVersion(CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestPacketFormatVersion", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_PKT_FMT_VER, scanIndex);
    }

    public void requestPacketFormatVersion(byte[] scanID, CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestPacketFormatVersion", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_PKT_FMT_VER, scanID);
    }

    /**
     * Writes the scan index to the request characteristic. The data then arrives as a header
     * packet followed by data packets, which handleRead assembles.
     */
    public void requestScanData(CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestScanData", callback);
        sdk.onLog("requestScanData", false);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SER_SCAN_DATA_STRUCT, scanIndex);
    }

    public void requestScanData(byte[] scanID, CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestScanData", callback);
        sdk.onLog("requestScanData", false);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SER_SCAN_DATA_STRUCT, scanID);
    }

    public void requestScanDate(CallbackHandler.Callback callback) {

        sdk.mCallbackHandler.addCallback("requestScanDate", callback);
        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SCAN_DATE, scanIndex);
    }

    public void requestScanDate(byte[] scanID, CallbackHandler.Callback callback) {

        sdk.mCallbackHandler.addCallback("requestScanDate", callback);
        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SCAN_DATE, scanID);
    }

    /**
     * Works in two steps. It first reads the stored-scan count, and only when that succeeds does
     * it write a one-byte {0} request for the list. Indices arrive by notification, and the outer
     * callback succeeds once as many have arrived as the count says. A failed count read fails the
     * outer callback instead.
     */
    public void requestScanIndicesList(CallbackHandler.Callback callback) {

        sdk.mCallbackHandler.addCallback("requestScanIndicesList", callback);

        requestNumberStoredScans(new CallbackHandler.Callback(0) {

            @Override
            public void onSuccess() {

                super.onSuccess();

                // Cleared after the count is known, so the length compared in handleRead counts
                // only this request's indices.
                storedIndices.clear();
                final byte[] scanIndexRequest = {0};
                bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST, scanIndexRequest);
            }

            @Override
            public void onError(CallbackHandler.CALLBACK_ERROR error, String msg) {

                super.onError(error, msg);

                sdk.mCallbackHandler.failure("requestScanIndicesList", CallbackHandler.CALLBACK_ERROR.RUNTIME,
                        "Error reading number or stored scans!");

            }
        });
    }

    public void requestScanName(CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestScanName", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SCAN_NAME, scanIndex);

    }

    public void requestScanName(byte[] scanID, CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestScanName", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SCAN_NAME, scanID);

    }

    public void requestScanType(CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestScanType", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SCAN_TYPE, scanIndex);
    }

    public void requestScanType(byte[] scanID, CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestScanType", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_REQ_SCAN_TYPE, scanID);
    }

    /**
     * The stub bytes are written as given, and the callback resolves on their write
     * acknowledgement.
     */
    public void setStub(byte[] stubData, CallbackHandler.Callback callback)
    {
        sdk.mCallbackHandler.addCallback("setStub",callback);
        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_SET_SCAN_NAME_STUB, stubData);

    }

    /**
     * stubData is written to the start-scan characteristic, and the callback resolves when the
     * device's start notification arrives. Completion comes later as the SCAN_FINISHED event,
     * which also updates scanIndex.
     */
    public void startScan(byte[] stubData, CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("startScan", callback);

        bluetoothService.writeCharacteristic(NanoEnumerators.GSDIS_START_SCAN, stubData);

    }
}
