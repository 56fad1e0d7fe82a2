/*
 * Reads battery level, temperature, humidity, status codes and identification strings from the
 * connected device over Bluetooth LE, and writes the time and thresholds to it. Each public
 * request registers a callback under a string key and then starts a characteristic read. Results
 * come back through the observer registered in the constructor, which passes them to
 * handleReadResult or handleWriteResult. A device information request walks a fixed chain of
 * reads, each result starting the next read, and every value lands in fields that
 * getDeviceInformation copies into one container. Write results are only logged.
 */
package com.teldero.tellspecnirscansdk.modules;

import com.teldero.tellspecnirscansdk.BluetoothService;
import com.teldero.tellspecnirscansdk.CallbackHandler;
import com.teldero.tellspecnirscansdk.NanoEnumerators;
import com.teldero.tellspecnirscansdk.TelderoNanoSDK;
import com.teldero.tellspecnirscansdk.containers.DeviceInformation;

import java.util.Calendar;
import java.util.UUID;

public class InformationAndStatus {

    TelderoNanoSDK sdk;
    BluetoothService bluetoothService;
    boolean active = true;

    /**
     * The observer is registered at construction, so read and write results are handled from then
     * on. Each override calls the base observer method before dispatching the UUID, bytes and
     * status.
     */
    public InformationAndStatus(TelderoNanoSDK sdk, BluetoothService btService){
        this.sdk = sdk;
        this.bluetoothService = btService;

        this.bluetoothService.registerObserver(new BluetoothService.Observer(){
            @Override
            public void onCharacteristicRead2(UUID uuid, byte[] buffer, int status) {
                super.onCharacteristicRead2(uuid, buffer, status);
                handleReadResult(uuid, buffer, status);
            }

            @Override
            public void onCharacteristicWrite2(UUID uuid, byte[] buffer, int status) {
                super.onCharacteristicWrite2(uuid, buffer, status);
                handleWriteResult(uuid, buffer, status);

            }
        });
    }

    //status and information

    private String manufName;
    /**
     * Identification strings from the device information chain; each stays null until its step of
     * the chain has run.
     */
    private String modelNum;
    private String serialNum;
    private String hardwareRev;
    private String tivaRev;
    private String spectrumRev;

    /**
     * Latest battery and environment values; they keep their Java defaults (0, 0.0 or null) until
     * their read result arrives.
     */
    private int batteryLevel;
    private float temp;
    private float humidity;
    private String devStatus;
    private String errStatus;

    private byte[] pendingData;
    private byte[] pendingDataCopy;
    boolean infoChainEnabled = false;


    /**
     * Matches the UUID against each known characteristic in turn and ignores any other. Hex
     * strings are built by formatting each byte as two uppercase digits, and a Byte argument
     * prints unsigned, so 0xFF becomes "FF". The chain order is battery, temperature, humidity,
     * device status, error status, manufacturer, model, serial, hardware revision, Tiva firmware
     * revision, spectrum revision.
     */
    private void handleReadResult(UUID uuid, byte[] buffer, int status){

        if(uuid.compareTo(NanoEnumerators.BAS_BATT_LVL) == 0) {
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02X", byteChar));
            sdk.onLog("batt level:" + stringBuilder.toString(),false);

            // Only the first byte is kept as the level; neither this step nor any later one checks
            // the status argument.
            batteryLevel = buffer[0];

            // Every battery result answers a pending battery request. Only this step checks
            // infoChainEnabled, which a device information request sets and its first battery
            // result clears. Once temperature is requested, every later step continues to the end
            // and resolves "requestDeviceInformation".
            sdk.mCallbackHandler.success("requestDeviceBatteryLevel");
            if(infoChainEnabled) {
                infoChainEnabled = false;
                bluetoothService.readCharacteristic(NanoEnumerators.GGIS_TEMP_MEASUREMENT);
            }

        }
        else if(uuid.compareTo(NanoEnumerators.GGIS_TEMP_MEASUREMENT) == 0) {
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02X", byteChar));
            sdk.onLog("temp level string:" + stringBuilder.toString(),false);

            // Two bytes, little-endian, in hundredths. & binds tighter than |, so only the low
            // byte is masked and the high byte keeps its sign: {0x2C, 0x09} gives 0x092C = 2348,
            // or 23.48, and a high byte of 0xFF yields a negative value.
            temp = (buffer[1] << 8 | buffer[0] & 0xFF)/(float)100;
            sdk.onLog("temp level int:" + temp, false);

            bluetoothService.readCharacteristic(NanoEnumerators.GGIS_HUMID_MEASUREMENT);
        }
        else if(uuid.compareTo(NanoEnumerators.GGIS_HUMID_MEASUREMENT) == 0) {
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02X", byteChar));
            sdk.onLog("humid level:" + stringBuilder.toString(),false);

            // Decoded the same way as temperature, so {0x10, 0x0E} gives 0x0E10 = 3600, or 36.00.
            humidity = (buffer[1] << 8 | buffer[0] & 0xFF)/(float)100;

            bluetoothService.readCharacteristic(NanoEnumerators.GGIS_DEV_STATUS);
        } else if(uuid.compareTo(NanoEnumerators.GGIS_DEV_STATUS) == 0) {
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02X", byteChar));
            sdk.onLog("dev status:" + stringBuilder.toString(),false);
            // Device and error status are stored as the hex string of the raw bytes, not parsed
            // into flags.
            devStatus = stringBuilder.toString();

            bluetoothService.readCharacteristic(NanoEnumerators.GGIS_ERR_STATUS);
        } else if(uuid.compareTo(NanoEnumerators.GGIS_ERR_STATUS) == 0) {
            StringBuilder stringBuilder = new StringBuilder(buffer.length);
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02X", byteChar));
            sdk.onLog("error status:" + stringBuilder.toString(),false);
            errStatus = stringBuilder.toString();

            bluetoothService.readCharacteristic(NanoEnumerators.DIS_MANUF_NAME);
        } else if(uuid.compareTo(NanoEnumerators.DIS_MANUF_NAME) == 0) {
            // Decoded with the platform default charset. Newlines are stripped from the
            // manufacturer and model names only; the later strings keep the bytes as sent.
            manufName = new String(buffer).replace("\n","");
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.MANUF_NAME_READ);

            bluetoothService.readCharacteristic(NanoEnumerators.DIS_MODEL_NUMBER);
        } else if(uuid.compareTo(NanoEnumerators.DIS_MODEL_NUMBER) == 0) {
            modelNum = new String(buffer).replace("\n","");
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.MODEL_NUM_READ);

            bluetoothService.readCharacteristic(NanoEnumerators.DIS_SERIAL_NUMBER);
        } else if(uuid.compareTo(NanoEnumerators.DIS_SERIAL_NUMBER) == 0)  {
            serialNum = new String(buffer);
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SERIAL_NUM_READ);

            bluetoothService.readCharacteristic(NanoEnumerators.DIS_HW_REV);
        } else if(uuid.compareTo(NanoEnumerators.DIS_HW_REV) == 0) {
            hardwareRev = new String(buffer);
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.HARDWARE_REV_READ);

            bluetoothService.readCharacteristic(NanoEnumerators.DIS_TIVA_FW_REV);
        } else if(uuid.compareTo(NanoEnumerators.DIS_TIVA_FW_REV) == 0) {
            tivaRev = new String(buffer);
            sdk.onLog("tivaRev: " + tivaRev, false);
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.TIVA_REV_READ);

            bluetoothService.readCharacteristic(NanoEnumerators.DIS_SPECC_REV);
        } else if(uuid.compareTo(NanoEnumerators.DIS_SPECC_REV) == 0) {
            spectrumRev = new String(buffer);
            sdk.onLog("spectrumRev: " + spectrumRev, false);
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.SPECTRUM_REV_READ);
            // The last step fires the spectrum event and then the overall device-information event
            // before resolving the pending request.
            sdk.onEventCallback(TelderoNanoSDK.ON_EVENT.DEVICE_INFORMATION_READ);
            sdk.mCallbackHandler.success("requestDeviceInformation");
        }
    }

    /**
     * Write acknowledgements only produce a log line with the GATT status and resolve no callback.
     * Callers of setTime and the threshold setters therefore get no success or failure report.
     */
    private void handleWriteResult(UUID uuid, byte[] buffer, int status){


        if(uuid.compareTo(NanoEnumerators.GDTS_TIME) == 0) {
            sdk.onLog("Wrote Time! Status=" + status, false);
        }else if(uuid.compareTo(NanoEnumerators.GGIS_TEMP_THRESH) == 0) {
            sdk.onLog("Wrote Temperature threshold! status=" + status,false);
        } else if(uuid.compareTo(NanoEnumerators.GGIS_HUMID_THRESH) == 0) {
            sdk.onLog("Wrote Humidity threshold! status=" + status,false);
        }
    }


    /**
     * Returns the value stored by the last battery read, not a fresh reading.
     */
    public int getDeviceBatteryLevel() {
        return batteryLevel;
    }


    /**
     * get device info
     *
     * @return deviceInfo object
      */
    public DeviceInformation getDeviceInformation()
    {
        // Builds a new container from the current fields on each call. A call made while a chain
        // is running gets new values for the finished steps and older ones for the rest.
        DeviceInformation deviceInfo = new DeviceInformation();
        deviceInfo.manufName = manufName;
        deviceInfo.modelNum = modelNum;
        deviceInfo.serialNum = serialNum;
        deviceInfo.hardwareRev = hardwareRev;
        deviceInfo.tivaRev = tivaRev;
        deviceInfo.spectrumRev = spectrumRev;

        deviceInfo.battLevel = batteryLevel;
        deviceInfo.temp = temp;
        deviceInfo.humidity = humidity;
        deviceInfo.devStatus = devStatus;
        deviceInfo.errStatus = errStatus;

        return deviceInfo;
    }

    /**
     * Resolved from handleReadResult when the battery result arrives, after which
     * getDeviceBatteryLevel returns the new value.
     */
    public void requestDeviceBatteryLevel(CallbackHandler.Callback callback) {

        sdk.mCallbackHandler.addCallback("requestDeviceBatteryLevel",callback);

        // Leaves infoChainEnabled as it is, so a device information request still waiting for its
        // battery result goes on with its chain.
        bluetoothService.readCharacteristic(NanoEnumerators.BAS_BATT_LVL);
    }

    /**
     * Starts the same battery read as requestDeviceBatteryLevel, but with the flag set the battery
     * result goes on to read temperature. The callback resolves only after the spectrum revision,
     * the eleventh read, arrives.
     */
    public void requestDeviceInformation(CallbackHandler.Callback callback) {

        sdk.mCallbackHandler.addCallback("requestDeviceInformation",callback);

        //will setup a reading chain
        infoChainEnabled = true;
        bluetoothService.readCharacteristic(NanoEnumerators.BAS_BATT_LVL);
    }


    /**
     * The threshold bytes are written exactly as given, so their layout is the caller's to build.
     */
    public void setHumidityThreshold(byte[] threshold) {
        bluetoothService.writeCharacteristic(NanoEnumerators.GGIS_HUMID_THRESH, threshold);
    }

    public void setTemperatureThreshold(byte[] threshold) {
        bluetoothService.writeCharacteristic(NanoEnumerators.GGIS_TEMP_THRESH, threshold);
    }

    public void setTime() {
        Calendar cal = Calendar.getInstance();

        // Seven bytes in this order: year minus 2000, month made one-based because Calendar months
        // start at 0, day of month, and day of week shifted so Calendar's Sunday (1) becomes 0 and
        // Saturday (7) becomes 6. Then come hour in 24-hour form, minute and second, all from the
        // phone's default time zone.
        byte[] timeBuf = new byte[7];
        timeBuf[0] = (byte) (cal.get(Calendar.YEAR) - 2000);
        timeBuf[1] = (byte) (cal.get(Calendar.MONTH)+1);
        timeBuf[2] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        timeBuf[3]  = (byte) (cal.get(Calendar.DAY_OF_WEEK) -1) ;
        timeBuf[4] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        timeBuf[5] = (byte) cal.get(Calendar.MINUTE);
        timeBuf[6] = (byte) cal.get(Calendar.SECOND);

        bluetoothService.writeCharacteristic(NanoEnumerators.GDTS_TIME, timeBuf);
    }

}
