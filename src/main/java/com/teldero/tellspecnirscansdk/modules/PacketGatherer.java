package com.teldero.tellspecnirscansdk.modules;

import java.io.ByteArrayOutputStream;

/**
 * Gathers a multi-packet notification as Scan gathers the scan data: a packet whose first byte is 0
 * is the header, with the total size in bytes 1-2, little-endian, and starts a new transfer. Every
 * other packet drops its first byte and appends the rest.
 */
class PacketGatherer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int size = -1;

    /**
     * Returns true once the bytes gathered since the header equal its size.
     */
    boolean add(byte[] packet) {
        if (packet[0] == 0x00) {
            buffer.reset();
            size = packet[2] << 8 | packet[1] & 0xff;
        } else {
            buffer.write(packet, 1, packet.length - 1);
        }
        return buffer.size() == size;
    }

    byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
