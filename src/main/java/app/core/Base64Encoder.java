/*
 * Standard Base64 encoding with the A–Z, a–z, 0–9, '+', '/' alphabet and '=' padding, returned as
 * a char array. The static block fills the encode table in that order and also builds a 128-entry
 * reverse table: each alphabet character maps to its index and every other ASCII code maps to -1.
 */
package app.core;

public abstract class Base64Encoder {


    private static final char[] ENCODE_TABLE = new char[64];
    private static final byte[] DECODE_TABLE;

    static {
        char c;
        int i;
        for (i = 'A', c = 0; i <= 'Z'; ++i, ++c) {
            ENCODE_TABLE[c] = (char) i;
        }
        for (i = 'a'; i <= 'z'; ++i, ++c) {
            ENCODE_TABLE[c] = (char) i;
        }
        for (i = '0'; i <= '9'; ++i, ++c) {
            ENCODE_TABLE[c] = (char) i;
        }
        ENCODE_TABLE[c++] = '+';
        ENCODE_TABLE[c] = '/';
        DECODE_TABLE = new byte[128];
        for (c = 0; c < DECODE_TABLE.length; c++) {
            DECODE_TABLE[c] = -1;
        }
        for (i = 0; i < 64; ++i) {
            DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
        }
    }
    public static char[] encode(byte[] data) {
        return encodeWithLength(data, data.length);
    }
    public static char[] encodeWithLength(byte[] data, int dataLength) {
        // The output is rounded up to whole 4-char groups, and charLength counts only the
        // significant chars; positions at or past charLength become '='. Example: 4 bytes give 8
        // output chars and a charLength of (16+2)/3 = 6, so the last two chars are '='.
        char[] out = new char[((dataLength + 2) / 3) * 4];
        int charLength = (dataLength * 4 + 2) / 3;

        int i = 0;
        for (int index = 0; i < dataLength; ) {
            int ip = i + 1;
            int first = data[i] & 255;
            int second;
            // A missing second or third byte in the last group counts as zero; the chars it would
            // produce are later replaced by '='.
            if (ip < dataLength) {
                second = data[ip++] & 255;
            } else {
                second = 0;
            }

            int third;
            if (ip < dataLength) {
                third = data[ip++] & 255;
            } else {
                third = 0;
            }

            // Splits the 24 bits of the group into four 6-bit table indexes.
            int idx0 = first >>> 2;
            int idx1 = (first & 3) << 4 | second >>> 4;
            int idx2 = (second & 15) << 2 | third >>> 6;
            int idx3 = third & 63;
            out[index++] = ENCODE_TABLE[idx0];
            out[index++] = ENCODE_TABLE[idx1];
            out[index] = index < charLength ? ENCODE_TABLE[idx2] : '=';
            index++;
            out[index] = index < charLength ? ENCODE_TABLE[idx3] : '=';
            index++;
            i = ip;
        }

        return out;
    }

}
