package com.teldero.tellspecnirscansdk.containers;

/**
 * Identity strings and status readings of the device, as InformationAndStatus last read them.
 * Gson writes the public fields as the JSON that the plugin returns.
 */
public class DeviceInformation {
    public String manufName;
    public String modelNum;
    public String serialNum;
    public String hardwareRev;
    public String tivaRev;
    public String spectrumRev;

    public int battLevel;
    public float temp;
    public float humidity;
    public String devStatus;
    public String errStatus;
}
