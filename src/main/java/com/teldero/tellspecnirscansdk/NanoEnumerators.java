/*
 * Holds the UUID of every Nano characteristic the SDK touches, built by two helpers: sig for short
 * ids in the Bluetooth base UUID, and custom for ids in the device's own base. Calibration and
 * Configuration write a REQ characteristic and gather the answer from the RET one with the next
 * id.
 */
package com.teldero.tellspecnirscansdk;

import java.util.UUID;

/**
 * GATT characteristic UUIDs of the Nano. DIS and BAS use the Bluetooth SIG 16-bit UUIDs; the
 * custom ones are 0x434841xx-444C-5020-4E49-52204E616E6F. Prefixes name the service: GGIS general
 * information, GDTS date and time, GCIS calibration, GSCIS scan configuration, GSDIS scan data.
 */
public final class NanoEnumerators {

    /**
     * Places the 16-bit id in the Bluetooth base UUID: sig("2a19") gives
     * 00002a19-0000-1000-8000-00805f9b34fb.
     */
    private static UUID sig(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Prefixes the two hex digits of id to complete the first group: custom("0c") gives
     * 4348410c-444c-5020-4e49-52204e616e6f.
     */
    private static UUID custom(String id) {
        return UUID.fromString("434841" + id + "-444c-5020-4e49-52204e616e6f");
    }

    //Device information service
    public static final UUID DIS_MANUF_NAME = sig("2a29");
    public static final UUID DIS_MODEL_NUMBER = sig("2a24");
    public static final UUID DIS_SERIAL_NUMBER = sig("2a25");
    public static final UUID DIS_HW_REV = sig("2a27");
    public static final UUID DIS_TIVA_FW_REV = sig("2a26");
    public static final UUID DIS_SPECC_REV = sig("2a28");

    //Battery service
    public static final UUID BAS_BATT_LVL = sig("2a19");

    //General information service
    public static final UUID GGIS_TEMP_MEASUREMENT = custom("01");
    public static final UUID GGIS_HUMID_MEASUREMENT = custom("02");
    public static final UUID GGIS_DEV_STATUS = custom("03");
    public static final UUID GGIS_ERR_STATUS = custom("04");
    public static final UUID GGIS_TEMP_THRESH = custom("05");
    public static final UUID GGIS_HUMID_THRESH = custom("06");

    //Date and time service
    public static final UUID GDTS_TIME = custom("0c");

    //Calibration information service
    public static final UUID GCIS_REQ_REF_CAL_COEFF = custom("0f");
    /**
     * Each RET id is its REQ id plus one: requestRefCalCoefficients writes 0f and handleRead waits
     * on 10.
     */
    public static final UUID GCIS_RET_REF_CAL_COEFF = custom("10");
    public static final UUID GCIS_REQ_REF_CAL_MATRIX = custom("11");
    public static final UUID GCIS_RET_REF_CAL_MATRIX = custom("12");

    //Scan configuration information service
    public static final UUID GSCIS_REQ_STORED_CONF_LIST = custom("14");
    public static final UUID GSCIS_RET_STORED_CONF_LIST = custom("15");
    public static final UUID GSCIS_REQ_SCAN_CONF_DATA = custom("16");
    public static final UUID GSCIS_RET_SCAN_CONF_DATA = custom("17");
    /**
     * Has no REQ and RET pair: Configuration reads it for the current index and writes it to
     * change that index.
     */
    public static final UUID GSCIS_ACTIVE_SCAN_CONF = custom("18");

    //Scan data information service
    public static final UUID GSDIS_NUM_SD_STORED_SCANS = custom("19");
    public static final UUID GSDIS_SD_STORED_SCAN_IND_LIST = custom("1a");
    public static final UUID GSDIS_SD_STORED_SCAN_IND_LIST_DATA = custom("1b");
    public static final UUID GSDIS_SET_SCAN_NAME_STUB = custom("1c");
    public static final UUID GSDIS_START_SCAN = custom("1d");
    public static final UUID GSDIS_CLEAR_SCAN = custom("1e");
    public static final UUID GSDIS_REQ_SCAN_NAME = custom("1f");
    public static final UUID GSDIS_RET_SCAN_NAME = custom("20");
    public static final UUID GSDIS_REQ_SCAN_TYPE = custom("21");
    public static final UUID GSDIS_RET_SCAN_TYPE = custom("22");
    public static final UUID GSDIS_REQ_SCAN_DATE = custom("23");
    public static final UUID GSDIS_RET_SCAN_DATE = custom("24");
    public static final UUID GSDIS_REQ_PKT_FMT_VER = custom("25");
    public static final UUID GSDIS_RET_PKT_FMT_VER = custom("26");
    public static final UUID GSDIS_REQ_SER_SCAN_DATA_STRUCT = custom("27");
    public static final UUID GSDIS_RET_SER_SCAN_DATA_STRUCT = custom("28");

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private NanoEnumerators() {
    }
}
