package com.teldero.tellspecnirscansdk.modules;

import com.teldero.tellspecnirscansdk.BluetoothService;
import com.teldero.tellspecnirscansdk.CallbackHandler;
import com.teldero.tellspecnirscansdk.NanoEnumerators;
import com.teldero.tellspecnirscansdk.TelderoNanoSDK;

import java.util.UUID;

/**
 * Reads the device's reference calibration (coefficients and matrix) and keeps a custom reference
 * matrix built from a server's calibration. Each request is a write, answered by a multi-packet
 * notification that resolves the callback registered under the request's name.
 */
public class Calibration {

    TelderoNanoSDK sdk;
    BluetoothService bluetoothService;

    public int changedCount = 0;

    private byte[] refConf = new byte[0];
    private byte[] refMatrix = new byte[0];
    private byte[] customRefMatrix = null;

    private final PacketGatherer refConfPackets = new PacketGatherer();
    private final PacketGatherer refMatrixPackets = new PacketGatherer();

    /**
     * A calibration from the server; Gson maps its JSON keys onto these fields.
     */
    public static class CustomCalibrationRecipient {
        public int[] widths;
        public int[][] intensity_per_wavelength_for_each_width;
        public double[] wavelengths;
    }

    public Calibration(TelderoNanoSDK sdk, BluetoothService btService){
        this.sdk = sdk;
        this.bluetoothService = btService;

        this.bluetoothService.registerObserver(new BluetoothService.Observer(){
            @Override
            public void onCharacteristicChanged2(UUID uuid, byte[] buffer) {
                super.onCharacteristicChanged2(uuid, buffer);
                handleRead(uuid, buffer);
            }
        });
    }

    private void handleRead(UUID uuid, byte[] buffer){
        if(uuid.compareTo(NanoEnumerators.GCIS_RET_REF_CAL_COEFF) == 0 && refConfPackets.add(buffer)) {
            refConf = refConfPackets.toByteArray();
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_CALIBRATION_READ);
            sdk.mCallbackHandler.success("requestRefCalCoefficients");
        } else if(uuid.compareTo(NanoEnumerators.GCIS_RET_REF_CAL_MATRIX) == 0 && refMatrixPackets.add(buffer)) {
            refMatrix = refMatrixPackets.toByteArray();
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SCAN_CALIBRATION_READ);
            sdk.mCallbackHandler.success("requestRefCalMatrix");
        }

        // Counts every notification, as Scan does.
        changedCount++;
    }

    public void requestRefCalCoefficients(CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestRefCalCoefficients", callback);
        bluetoothService.writeCharacteristic(NanoEnumerators.GCIS_REQ_REF_CAL_COEFF, new byte[]{0});
    }

    public void requestRefCalMatrix(CallbackHandler.Callback callback) {
        sdk.mCallbackHandler.addCallback("requestRefCalMatrix", callback);
        bluetoothService.writeCharacteristic(NanoEnumerators.GCIS_REQ_REF_CAL_MATRIX, new byte[]{0});
    }

    /**
     * Empty until the coefficients have been read.
     */
    public byte[] getRefConf() {
        return refConf;
    }

    /**
     * Empty until the matrix has been read.
     */
    public byte[] getRefMatrix() {
        return refMatrix;
    }

    public void setCustomCalibration(CustomCalibrationRecipient recipient) {
        customRefMatrix = TelderoNanoSDK.scanGetCalibration(recipient);
    }

    public boolean hasCustomRefMatrix() {
        return customRefMatrix != null;
    }

    public byte[] getCustomRefMatrix() {
        return customRefMatrix;
    }
}
