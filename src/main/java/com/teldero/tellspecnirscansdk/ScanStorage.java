/*
 * Saves and loads one ScanConfiguration as a Java-serialized object in a file in the app's private
 * storage, and converts between ints and two-byte arrays. The file methods report failure by a
 * null or false return and print the stack trace instead of throwing; the underlying file stream
 * is closed in a finally block on every path.
 */
package com.teldero.tellspecnirscansdk;

import android.content.Context;

import com.teldero.tellspecnirscansdk.containers.ScanConfiguration;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public class ScanStorage {

    /**
     * Returns null if the file is missing, cannot be read, holds an unknown class, or holds
     * something other than a ScanConfiguration.
     */
    public static ScanConfiguration loadScanConfiguration (Context appContext, String fileName) {
        ScanConfiguration sc = null;
        ObjectInputStream objectIn = null;
        FileInputStream fis = null;

        try {
            fis = appContext.openFileInput(fileName);
            objectIn = new ObjectInputStream(fis);
            Object object = objectIn.readObject();
            objectIn.close();

            if (object != null) {
                if(object instanceof ScanConfiguration) {
                    sc = (ScanConfiguration)object;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return sc;
    }

    /**
     * Returns false only when an IOException escapes the write, which includes an object graph
     * that is not Serializable; MODE_PRIVATE replaces any earlier file of the same name.
     */
    public static boolean saveScanConfiguration(Context appContext, String fileName, ScanConfiguration sc)
    {
        ObjectOutputStream objectOut = null;
        FileOutputStream fos = null;
        try {
            fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fos);
            objectOut.writeObject(sc);
            objectOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(fos);
        }
        return true;
    }

    /**
     * Closes the file under an object stream on every path; after a normal close this does nothing.
     */
    private static void closeQuietly(Closeable file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the low 16 bits, high byte first: 300 (0x012C) gives {0x01, 0x2C}, and higher
     * bits are dropped.
     */
    public static byte[] toBytesBigEndian(int i)
    {
        return new byte[] {
                (byte)(i >> 8),
                (byte)(i >> 0)};
    }

    /**
     * Uses only the first two elements, so longer arrays lose their tail and shorter ones throw
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] reverseBytes(byte[] b)
    {
        return new byte[] {b[1],
                b[0]};
    }

    /**
     * Reads the first two bytes as a big-endian signed short and widens it, so {0xFF, 0xFE} gives
     * -2; fewer than two bytes throws BufferUnderflowException.
     */
    public static int bytesToShort(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getShort();
    }

    /**
     * Same 16 bits as toBytesBigEndian in the opposite order: 300 gives {0x2C, 0x01}.
     */
    public static byte[] toBytesLittleEndian(int i)
    {
        return new byte[] {
                (byte)(i >> 0),
                (byte)(i >> 8)};
    }

}
