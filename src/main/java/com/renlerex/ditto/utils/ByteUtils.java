package com.renlerex.ditto.utils;

/**
 * Converts ints to the byte forms written to the Ditto device. The device takes multi-byte values
 * little-endian (low byte first), as in the vibration packet.
 */
public class ByteUtils {

    /**
     * Low 16 bits, low byte first. For example 0x0101 gives {0x01, 0x01} and 0x1000 gives
     * {0x00, 0x10}.
     */
    public static byte[] intToTwoByteArray(int value) {
        return new byte[] {
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF)
        };
    }

    /**
     * All 32 bits, low byte first. For example 90 gives {0x5A, 0x00, 0x00, 0x00}.
     */
    public static byte[] intToFourByteArray(int value) {
        return new byte[] {
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }
}
