/*
 * Stand-in for the NIRscan Nano spectrometer, on Robolectric's Bluetooth shadows. It advertises to
 * an LE scan under a name and an address, accepts the GATT connection that connectGatt opens and
 * stands between that gatt and the SDK's callback: it offers the Nano's services and
 * characteristics, answers reads with its current values, acts on writes, and notifies only the
 * characteristics whose notifications were enabled through their descriptor. Its answers are
 * computed from the public state below, which a caller may set. Multi-packet answers are a header
 * (0, then the size as four bytes) and packets of up to 19 bytes after a 1-based packet index; the
 * byte layouts of configurations, scans and the reference calibration are those that
 * stubs/spectrumLib/spectrumLib.c describes.
 */
package nanostandin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.teldero.tellspecnirscansdk.NanoEnumerators;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Emulates the spectrometer's side of a Bluetooth LE link for Robolectric tests. The constructor
 * builds the GATT services and registers the device with the adapter's shadows. accept then
 * installs this object as the connection's callback and keeps the SDK's callback as client, so
 * every GATT event passes through here first. A read replaces the characteristic's value with one
 * that read computes from the public fields at that moment, while a write is reported to the
 * client first and only then acted on by write. Each notification and the connection itself are
 * posted to the main looper, ANSWER_MILLIS later (a finished scan SCAN_MILLIS later), so none
 * reaches the SDK until the test advances that looper. notify drops a value until a connection has
 * been accepted or while that characteristic's notifications are off, and a disconnect turns all
 * of them off.
 */
public class NanoStandIn extends BluetoothGattCallback {
    private static final long ANSWER_MILLIS = 20;
    private static final long SCAN_MILLIS = 1500;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final String address;
    public final String name;

    public String manufacturer = "Stand-in Instruments";
    public String model = "Nano stand-in";
    public String serial = "SN-0001";
    public String hardwareRev = "B";
    public String tivaRev = "2.1.0";
    public String spectrumRev = "2.0.6";
    public int battery = 87;
    public double temperature = 24.5;
    public double humidity = 41.25;
    public byte[] deviceStatus = {0x01, 0x00};
    public byte[] errorStatus = {0x00, 0x00};
    public byte[] temperatureThreshold;
    public byte[] humidityThreshold;

    /** The device's clock; a time write sets it, and it runs on with SystemClock from then. */
    public Calendar clock = Calendar.getInstance();
    private long clockSetAt = SystemClock.uptimeMillis();

    public static class Config {
        public final String name;
        public final int type, width, points, first, last;

        public Config(String name, int type, int width, int points, int first, int last) {
            this.name = name;
            this.type = type;
            this.width = width;
            this.points = points;
            this.first = first;
            this.last = last;
        }
    }

    /** The stored scan configurations; a configuration's index is its place in this list. */
    public final List<Config> configs = new ArrayList<>(Arrays.asList(
            new Config("Column 1", 0, 8, 101, 900, 1700),
            new Config("Hadamard 1", 1, 10, 61, 950, 1650)));
    public int activeConfig = 0;

    /**
     * Reference calibration: the lamp's counts at each wavelength (nm) through a pattern of
     * referenceWidth; a pattern of width w passes w / referenceWidth of that. The reference scan and
     * the matrix are sampled at calibrationWavelengths.
     */
    public DoubleUnaryOperator lamp = nm -> 20000 + 8000 * Math.sin((nm - 900) / 800 * Math.PI);
    public int referenceWidth = 6;
    public int[] matrixWidths = {2, 4, 6, 8, 10, 12};
    public double[] calibrationWavelengths = evenly(850, 1750, 46);

    /** The sample in front of the device: the share of light that it reflects at each wavelength. */
    public DoubleUnaryOperator sample = nm -> 0.5;
    public int pga = 16;
    public String stub = "scan";
    public int packetFormatVersion = 1;

    public static class StoredScan {
        public final int index;
        public final String name;
        public final int type;
        public final byte[] date, data;
        public final boolean onSd;

        public StoredScan(int index, String name, int type, byte[] date, byte[] data, boolean onSd) {
            this.index = index;
            this.name = name;
            this.type = type;
            this.date = date;
            this.data = data;
            this.onSd = onSd;
        }
    }

    /** Every finished scan, whether or not it was stored on the SD card. */
    public final List<StoredScan> scans = new ArrayList<>();
    private int nextScanIndex = 1;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;

    public NanoStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        clock.set(2026, Calendar.JANUARY, 1, 8, 0, 0);
        service(sig("180a"), NanoEnumerators.DIS_MANUF_NAME, R, NanoEnumerators.DIS_MODEL_NUMBER, R,
                NanoEnumerators.DIS_SERIAL_NUMBER, R, NanoEnumerators.DIS_HW_REV, R,
                NanoEnumerators.DIS_TIVA_FW_REV, R, NanoEnumerators.DIS_SPECC_REV, R);
        service(sig("180f"), NanoEnumerators.BAS_BATT_LVL, R);
        service(custom("53455201"), NanoEnumerators.GGIS_TEMP_MEASUREMENT, R,
                NanoEnumerators.GGIS_HUMID_MEASUREMENT, R, NanoEnumerators.GGIS_DEV_STATUS, R | N,
                NanoEnumerators.GGIS_ERR_STATUS, R | N, NanoEnumerators.GGIS_TEMP_THRESH, W | N,
                NanoEnumerators.GGIS_HUMID_THRESH, W | N);
        service(custom("53455203"), NanoEnumerators.GDTS_TIME, W);
        service(custom("53455204"), custom("4348410d"), W, custom("4348412e"), N,
                NanoEnumerators.GCIS_REQ_REF_CAL_COEFF, W, NanoEnumerators.GCIS_RET_REF_CAL_COEFF, N,
                NanoEnumerators.GCIS_REQ_REF_CAL_MATRIX, W, NanoEnumerators.GCIS_RET_REF_CAL_MATRIX, N);
        service(custom("53455205"), custom("43484113"), R, NanoEnumerators.GSCIS_REQ_STORED_CONF_LIST, W,
                NanoEnumerators.GSCIS_RET_STORED_CONF_LIST, N, NanoEnumerators.GSCIS_REQ_SCAN_CONF_DATA, W,
                NanoEnumerators.GSCIS_RET_SCAN_CONF_DATA, N, NanoEnumerators.GSCIS_ACTIVE_SCAN_CONF, R | W);
        service(custom("53455206"), NanoEnumerators.GSDIS_NUM_SD_STORED_SCANS, R,
                NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST, W, NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST_DATA, N,
                NanoEnumerators.GSDIS_SET_SCAN_NAME_STUB, W, NanoEnumerators.GSDIS_START_SCAN, W | N,
                NanoEnumerators.GSDIS_CLEAR_SCAN, W | N, NanoEnumerators.GSDIS_REQ_SCAN_NAME, W,
                NanoEnumerators.GSDIS_RET_SCAN_NAME, N, NanoEnumerators.GSDIS_REQ_SCAN_TYPE, W,
                NanoEnumerators.GSDIS_RET_SCAN_TYPE, N, NanoEnumerators.GSDIS_REQ_SCAN_DATE, W,
                NanoEnumerators.GSDIS_RET_SCAN_DATE, N, NanoEnumerators.GSDIS_REQ_PKT_FMT_VER, W,
                NanoEnumerators.GSDIS_RET_PKT_FMT_VER, N, NanoEnumerators.GSDIS_REQ_SER_SCAN_DATA_STRUCT, W,
                NanoEnumerators.GSDIS_RET_SER_SCAN_DATA_STRUCT, N);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = ByteBuffer.allocate(5 + nameBytes.length)
                .put(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}).put(nameBytes).array();
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -55, 0));
    }

    private static UUID sig(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID custom(String id) {
        return UUID.fromString(id + "-444c-5020-4e49-52204e616e6f");
    }

    private void service(UUID uuid, Object... characteristicsAndProperties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristicsAndProperties.length; i += 2) {
            int properties = (Integer) characteristicsAndProperties[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) characteristicsAndProperties[i],
                    properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The gatt shadow answers a read only when the characteristic holds a value.
            c.setValue(new byte[0]);
            if ((properties & N) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
            characteristics.put(c.getUuid(), c);
        }
        services.add(service);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        client = shadow.getGattCallback();
        shadow.setGattCallback(this);
        services.forEach(shadow::addDiscoverableService);
        characteristics.values().forEach(shadow::allowCharacteristicNotification);
        later(() -> shadow.notifyConnection(address));
    }

    private void later(Runnable answer) {
        handler.postDelayed(answer, ANSWER_MILLIS);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            notifying.clear();
        }
        client.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        client.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        UUID uuid = descriptor.getCharacteristic().getUuid();
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(uuid);
        } else {
            notifying.remove(uuid);
        }
        client.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        c.setValue(read(c.getUuid()));
        client.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue();
        client.onCharacteristicWrite(g, c, status);
        write(c.getUuid(), value);
    }

    private byte[] read(UUID uuid) {
        if (uuid.equals(NanoEnumerators.BAS_BATT_LVL)) return new byte[]{(byte) battery};
        if (uuid.equals(NanoEnumerators.GGIS_TEMP_MEASUREMENT)) return le((int) Math.round(temperature * 100), 2);
        if (uuid.equals(NanoEnumerators.GGIS_HUMID_MEASUREMENT)) return le((int) Math.round(humidity * 100), 2);
        if (uuid.equals(NanoEnumerators.GGIS_DEV_STATUS)) return deviceStatus;
        if (uuid.equals(NanoEnumerators.GGIS_ERR_STATUS)) return errorStatus;
        if (uuid.equals(NanoEnumerators.DIS_MANUF_NAME)) return text(manufacturer);
        if (uuid.equals(NanoEnumerators.DIS_MODEL_NUMBER)) return text(model);
        if (uuid.equals(NanoEnumerators.DIS_SERIAL_NUMBER)) return text(serial);
        if (uuid.equals(NanoEnumerators.DIS_HW_REV)) return text(hardwareRev);
        if (uuid.equals(NanoEnumerators.DIS_TIVA_FW_REV)) return text(tivaRev);
        if (uuid.equals(NanoEnumerators.DIS_SPECC_REV)) return text(spectrumRev);
        if (uuid.equals(custom("43484113"))) return le(configs.size(), 2);
        if (uuid.equals(NanoEnumerators.GSCIS_ACTIVE_SCAN_CONF)) return le(activeConfig, 2);
        if (uuid.equals(NanoEnumerators.GSDIS_NUM_SD_STORED_SCANS)) return le(sdScans().size(), 4);
        return new byte[0];
    }

    private void write(UUID uuid, byte[] value) {
        if (uuid.equals(NanoEnumerators.GDTS_TIME)) {
            clock.set(2000 + value[0], value[1] - 1, value[2], value[4], value[5], value[6]);
            clockSetAt = SystemClock.uptimeMillis();
        } else if (uuid.equals(NanoEnumerators.GGIS_TEMP_THRESH)) {
            temperatureThreshold = value;
        } else if (uuid.equals(NanoEnumerators.GGIS_HUMID_THRESH)) {
            humidityThreshold = value;
        } else if (uuid.equals(NanoEnumerators.GCIS_REQ_REF_CAL_COEFF)) {
            ByteBuffer b = buffer(4 + 12 * calibrationWavelengths.length)
                    .putShort((short) referenceWidth).putShort((short) calibrationWavelengths.length);
            for (double nm : calibrationWavelengths) b.putDouble(nm);
            for (double nm : calibrationWavelengths) b.putInt((int) Math.round(lamp.applyAsDouble(nm)));
            send(NanoEnumerators.GCIS_RET_REF_CAL_COEFF, b.array());
        } else if (uuid.equals(NanoEnumerators.GCIS_REQ_REF_CAL_MATRIX)) {
            int widths = matrixWidths.length, points = calibrationWavelengths.length;
            ByteBuffer b = buffer(4 + 2 * widths + 8 * points + 4 * widths * points)
                    .putShort((short) widths).putShort((short) points);
            for (int w : matrixWidths) b.putShort((short) w);
            for (double nm : calibrationWavelengths) b.putDouble(nm);
            for (int w : matrixWidths) {
                for (double nm : calibrationWavelengths) b.putInt((int) Math.round(counts(nm, w)));
            }
            send(NanoEnumerators.GCIS_RET_REF_CAL_MATRIX, b.array());
        } else if (uuid.equals(NanoEnumerators.GSCIS_REQ_STORED_CONF_LIST)) {
            ByteBuffer b = buffer(2 * configs.size());
            for (int i = 0; i < configs.size(); i++) b.putShort((short) i);
            send(NanoEnumerators.GSCIS_RET_STORED_CONF_LIST, b.array());
        } else if (uuid.equals(NanoEnumerators.GSCIS_REQ_SCAN_CONF_DATA)) {
            int index = (int) unsigned(value);
            if (index < configs.size()) send(NanoEnumerators.GSCIS_RET_SCAN_CONF_DATA, serialize(configs.get(index)));
        } else if (uuid.equals(NanoEnumerators.GSCIS_ACTIVE_SCAN_CONF)) {
            activeConfig = (int) unsigned(value);
        } else if (uuid.equals(NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST)) {
            List<StoredScan> sd = sdScans();
            for (int i = 0; i < sd.size(); i += 5) {
                ByteBuffer b = buffer(4 * Math.min(5, sd.size() - i));
                for (StoredScan s : sd.subList(i, i + b.capacity() / 4)) b.putInt(s.index);
                answer(NanoEnumerators.GSDIS_SD_STORED_SCAN_IND_LIST_DATA, b.array());
            }
        } else if (uuid.equals(NanoEnumerators.GSDIS_SET_SCAN_NAME_STUB)) {
            stub = new String(value, StandardCharsets.UTF_8);
        } else if (uuid.equals(NanoEnumerators.GSDIS_START_SCAN)) {
            startScan(value.length > 0 && value[0] != 0);
        } else if (uuid.equals(NanoEnumerators.GSDIS_CLEAR_SCAN)) {
            answer(NanoEnumerators.GSDIS_CLEAR_SCAN, new byte[]{(byte) (scans.remove(find(value)) ? 0 : 1)});
        } else {
            StoredScan scan = find(value);
            if (scan == null) {
                return;
            }
            if (uuid.equals(NanoEnumerators.GSDIS_REQ_SCAN_NAME)) {
                byte[] name = text(scan.name);
                answer(NanoEnumerators.GSDIS_RET_SCAN_NAME, Arrays.copyOf(name, Math.min(20, name.length)));
            } else if (uuid.equals(NanoEnumerators.GSDIS_REQ_SCAN_TYPE)) {
                answer(NanoEnumerators.GSDIS_RET_SCAN_TYPE, new byte[]{(byte) scan.type});
            } else if (uuid.equals(NanoEnumerators.GSDIS_REQ_SCAN_DATE)) {
                answer(NanoEnumerators.GSDIS_RET_SCAN_DATE, scan.date);
            } else if (uuid.equals(NanoEnumerators.GSDIS_REQ_PKT_FMT_VER)) {
                answer(NanoEnumerators.GSDIS_RET_PKT_FMT_VER, le(packetFormatVersion, 4));
            } else if (uuid.equals(NanoEnumerators.GSDIS_REQ_SER_SCAN_DATA_STRUCT)) {
                send(NanoEnumerators.GSDIS_RET_SER_SCAN_DATA_STRUCT, scan.data);
            }
        }
    }

    /** Says that the scan began, and SCAN_MILLIS later that it finished, with its index. */
    private void startScan(boolean onSd) {
        Config config = configs.get(activeConfig);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(serialize(config));
        data.write(pga);
        ByteBuffer counts = buffer(4 * config.points);
        for (double nm : evenly(config.first, config.last, config.points)) {
            counts.putInt((int) Math.round(counts(nm, config.width) * sample.applyAsDouble(nm)));
        }
        data.writeBytes(counts.array());
        int index = nextScanIndex++;
        StoredScan scan = new StoredScan(index, stub + "_" + index, config.type, now(), data.toByteArray(), onSd);
        answer(NanoEnumerators.GSDIS_START_SCAN, new byte[]{0x00});
        handler.postDelayed(() -> {
            scans.add(scan);
            notify(NanoEnumerators.GSDIS_START_SCAN, buffer(5).put((byte) 0xFF).putInt(index).array());
        }, SCAN_MILLIS);
    }

    private double counts(double nm, int width) {
        return lamp.applyAsDouble(nm) * width / referenceWidth;
    }

    private List<StoredScan> sdScans() {
        List<StoredScan> sd = new ArrayList<>();
        for (StoredScan s : scans) if (s.onSd) sd.add(s);
        return sd;
    }

    private StoredScan find(byte[] index) {
        for (StoredScan s : scans) if (s.index == unsigned(index)) return s;
        return null;
    }

    private byte[] now() {
        Calendar c = (Calendar) clock.clone();
        c.add(Calendar.MILLISECOND, (int) (SystemClock.uptimeMillis() - clockSetAt));
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    public static byte[] serialize(Config c) {
        byte[] name = text(c.name);
        return buffer(10 + name.length).put((byte) c.type).putShort((short) c.width).putShort((short) c.points)
                .putShort((short) c.first).putShort((short) c.last).put((byte) name.length).put(name).array();
    }

    /** One notification, ANSWER_MILLIS from now. */
    private void answer(UUID uuid, byte[] value) {
        later(() -> notify(uuid, value));
    }

    /** A multi-packet notification, ANSWER_MILLIS from now. */
    private void send(UUID uuid, byte[] data) {
        later(() -> {
            notify(uuid, buffer(5).put((byte) 0).putInt(data.length).array());
            for (int at = 0, packet = 0; at < data.length; at += 19, packet++) {
                byte[] p = new byte[1 + Math.min(19, data.length - at)];
                p[0] = (byte) (1 + packet % 255);
                System.arraycopy(data, at, p, 1, p.length - 1);
                notify(uuid, p);
            }
        });
    }

    private void notify(UUID uuid, byte[] value) {
        if (gatt != null && notifying.contains(uuid)) {
            BluetoothGattCharacteristic c = characteristics.get(uuid);
            c.setValue(value);
            client.onCharacteristicChanged(gatt, c);
        }
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] le(int value, int size) {
        return Arrays.copyOf(buffer(4).putInt(value).array(), size);
    }

    private static long unsigned(byte[] littleEndian) {
        long v = 0;
        for (int i = littleEndian.length - 1; i >= 0; i--) v = v << 8 | littleEndian[i] & 0xff;
        return v;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static double[] evenly(double first, double last, int points) {
        double[] values = new double[points];
        for (int i = 0; i < points; i++) values[i] = points > 1 ? first + (last - first) * i / (points - 1) : first;
        return values;
    }
}
