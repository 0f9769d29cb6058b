/*
 * Static helpers that convert between byte arrays and numbers, hex or dotted text, and ASCII
 * strings for the device protocol, plus an MD5 digest. Multi-byte numbers are read and written
 * with the most significant byte first.
 */
package belrabex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte and text conversions of the device protocol; numbers are big-endian.
 */
public class Utility {

    public static byte[] intToByteArray(int value) {
        // Unsigned shifts take the bytes from the top down, e.g. 0x01020304 gives {1, 2, 3, 4}.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /**
     * Reads len bytes from offset as an unsigned number.
     */
    public static int byteArrayToInt(byte[] b, int offset, int len) {
        // Each step shifts in one byte masked to 0..255. With len above 4 the leading bytes are
        // shifted out, and with len 4 a first byte of 0x80 or more gives a negative int, e.g.
        // {0xFF, 0, 0, 0} gives 0xFF000000.
        int value = 0;
        for (int i = offset; i < offset + len; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    public static int byteArrayToInt(byte[] b) {
        return byteArrayToInt(b, 0, b.length);
    }

    /**
     * Upper-case hex of each byte joined by the separator, e.g. "00:1A:2B".
     */
    public static String byteArrayToHexString(byte[] b, int offset, int len, String separator) {
        return join(b, offset, len, separator, "%02X");
    }

    /**
     * Decimal value of each byte joined by the separator, e.g. a dotted IPv4 address.
     */
    public static String byteArrayToString(byte[] b, int offset, int len, String separator) {
        return join(b, offset, len, separator, "%d");
    }

    private static String join(byte[] b, int offset, int len, String separator, String format) {
        if (b == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Each byte is masked to 0..255 before formatting, so the byte -1 prints as FF or 255
        // rather than as a negative value.
        for (int i = offset; i < offset + len; i++) {
            if (i > offset) {
                text.append(separator);
            }
            text.append(String.format(format, b[i] & 0xFF));
        }
        return text.toString();
    }

    public static String byteArrayToString(byte[] b, String separator) {
        return b == null ? null : byteArrayToString(b, 0, b.length, separator);
    }

    public static String byteArrayASCIIToString(byte[] b, int offset, int len) {
        return b == null ? null : new String(b, offset, len, StandardCharsets.US_ASCII);
    }

    public static String byteArrayASCIIToString(byte[] b, int offset) {
        return b == null ? null : byteArrayASCIIToString(b, offset, b.length - offset);
    }

    public static String byteArrayASCIIToString(byte[] b) {
        return byteArrayASCIIToString(b, 0);
    }

    /**
     * Dotted IPv4 text to its four bytes.
     */
    public static byte[] ipAddressToByteArray(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }
        // The text needs at least four dot-separated parts: fewer throw
        // ArrayIndexOutOfBoundsException, a part that is not a number throws
        // NumberFormatException, extra parts are ignored, and values above 255 wrap through the
        // byte cast, e.g. 256 becomes 0.
        String[] parts = ipAddress.split("\\.");
        byte[] address = new byte[4];
        for (int i = 0; i < address.length; i++) {
            address[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return address;
    }

    public static byte[] stringToByteArray(String text) {
        // Characters outside ASCII are encoded as '?' bytes.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String generateMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return byteArrayToHexString(digest, 0, digest.length, "").toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this path is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
