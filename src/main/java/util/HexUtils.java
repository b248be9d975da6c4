/*
 * Stateless conversions between byte arrays and hex text: compact upper-case hex for values,
 * spaced hex for logs, parsing from hex pairs, and an int as hex.
 */
package util;

/**
 * Conversions between bytes and hex text for the NFC-V frames and the values sent to Flutter.
 */
public final class HexUtils {
    private HexUtils() {
    }

    /** Two upper-case hex digits per byte, no separators. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // With a byte argument, %02X prints the byte's unsigned value, so (byte) 0xAB gives AB
            // rather than a sign-extended FFFFFFAB.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Hex digits to bytes, two digits a byte ("0180" gives 01 80). */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd digit count drops the last digit, because the length is halved with rounding
        // down; a pair that is not hex makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The hex digits of n, lower case and without leading zeros. */
    public static String intToHexStr(int n) {
        return Integer.toHexString(n);
    }

    /** The bytes as hex separated by spaces, for logs. */
    public static String arrayToString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
