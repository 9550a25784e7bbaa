package pl.bralelix.util.math;

import java.util.zip.CRC32;

/**
 * The standard CRC-32, computed by the JDK's {@link CRC32}.
 */
public class Crc32 {

    private final CRC32 crc = new CRC32();

    public void reset() {
        crc.reset();
    }

    public void update(byte[] data) {
        crc.update(data);
    }

    public long getValue() {
        return crc.getValue();
    }
}
