/*
 * Computes a 16-bit checksum by adding each byte, then rotating left one bit, starting from a
 * fixed or caller-given seed.
 */
package pl.bralelix.util.math;

public class Checksum {
	private static final int DEFAULT_INIT_VALUE = 0x4D66;

    public static int calculate(byte[] byteArray) {
        return calculate(byteArray, DEFAULT_INIT_VALUE);
    }

    public static int calculate(byte[] byteArray, int initCheckSum) {
        int checkSum = initCheckSum;
        for (byte value : byteArray) {
            // Java bytes are signed, so bytes above 0x7F subtract; the mask wraps the sum into
            // 0..0xFFFF.
            checkSum = (checkSum + value) & 0xFFFF;
            // rotate left by one bit within 16 bits
            checkSum = ((checkSum >>> 15) | (checkSum <<  1)) & 0xFFFF;
        }
        return checkSum;
    }
}
