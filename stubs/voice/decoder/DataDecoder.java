/*
 * Stand-in for the closed sound-code SDK (voice.decoder, native library voiceRecog), which no
 * registry serves: decodes the hex digits of a recognised message. The first two digits are the
 * info type; after them, a string (type 0x03) is its UTF-8 bytes as hex pairs.
 */
package voice.decoder;

import java.nio.charset.StandardCharsets;

public class DataDecoder {

    /** The info type of the hex digits in data, or -1 when it has fewer than two hex digits. */
    public static int decodeInfoType(byte[] data) {
        return data.length < 2 ? -1 : hexByte(data, 0);
    }

    /** The UTF-8 string in the hex pairs after the info type; null for a failed result or bad hex. */
    public static String decodeString(int result, byte[] data) {
        if (result != 0 || data.length < 2) {
            return null;
        }
        byte[] bytes = new byte[(data.length - 2) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = hexByte(data, 2 + 2 * i);
            if (b < 0) {
                return null;
            }
            bytes[i] = (byte) b;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int hexByte(byte[] data, int at) {
        int high = Character.digit(data[at], 16), low = Character.digit(data[at + 1], 16);
        return high < 0 || low < 0 ? -1 : high * 16 + low;
    }
}
