/*
 * Computes the CRC-32 checksum used for PNG chunks, with a 256-entry lookup table built on first
 * use.
 */
package app.image;

final class Crc32
{
    private static int[] crcTable;
    
    private static void buildTable() {
        Crc32.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int n = i;
            for (int j = 0; j < 8; ++j) {
                if ((n & 0x1) == 0x1) {
                    n = -306674912 ^ n >>> 1;
                }
                else {
                    n >>>= 1;
                }
            }
            Crc32.crcTable[i] = n;
        }
    }
    
    /**
     * Starts from all ones and handles one byte per table lookup. The & 0xFF keeps the index in
     * 0..255 even though bytes are signed. checksum inverts the final value.
     */
    private static int crcUpdate(final byte[] data, final int offset, final int len) {
        int crcVal = -1;
        if (Crc32.crcTable == null) {
            buildTable();
        }
        for (int n = offset; n < len + offset; ++n) {
            crcVal = Crc32.crcTable[(crcVal ^ data[n]) & 0xFF] ^ crcVal >>> 8;
        }
        return crcVal;
    }
    
    static int checksum(final byte[] data, final int offset, final int len) {
        return ~crcUpdate(data, offset, len);
    }
}
