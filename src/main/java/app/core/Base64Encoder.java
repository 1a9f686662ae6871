package app.core;

public abstract class Base64Encoder {


    /**
     * The static block fills it from three contiguous character ranges plus two single characters,
     * 64 entries in all.
     */
    private static final char[] ENCODE_TABLE = new char[64];
    private static final byte[] DECODE_TABLE;

    static {
        char c;
        int i;
        for (i = (char) 65,c = 0; i <= 90; ++i, ++c) {
            ENCODE_TABLE[c] = (char) i;
        }
        for (i = (char) 97; i <= 122; ++i, ++c) {
            ENCODE_TABLE[c] = (char) i;
        }
        for (i = (char) 48; i <= 57; ++i, ++c) {
            ENCODE_TABLE[c] = (char) i;
        }
        ENCODE_TABLE[c++] = 43;
        ENCODE_TABLE[c] = 47;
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
    /**
     * Every 3 input bytes become 4 chars. A short final group is zero-filled and its unused
     * positions become '='. For 4 bytes, out has ((4+2)/3)*4 = 8 chars and charLength is (16+2)/3
     * = 6, so the last two chars are padding.
     */
    public static char[] encodeWithLength(byte[] data, int dataLength) {
        char[] out = new char[((dataLength + 2) / 3) * 4];
        int charLength = (dataLength * 4 + 2) / 3;

        int i = 0;
        for (int index = 0; i < dataLength; ) {
            int ip = i + 1;
            // Masking with 255 reads negative bytes as 0..255.
            int val2 = data[i] & 255;
            int val1;
            if (ip < dataLength) {
                val1 = data[ip++] & 255;
            } else {
                val1 = 0;
            }

            int val3;
            if (ip < dataLength) {
                val3 = data[ip++] & 255;
            } else {
                val3 = 0;
            }

            // Splits the 24 bits of the group into four 6-bit table indexes.
            int idx0 = val2 >>> 2;
            int idx1 = (val2 & 3) << 4 | val1 >>> 4;
            int idx2 = (val1 & 15) << 2 | val3 >>> 6;
            int idx3 = val3 & 63;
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
