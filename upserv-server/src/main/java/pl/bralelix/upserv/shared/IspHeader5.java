/*
 * Reads a fixed-offset, big-endian binary header into the language, device id, version,
 * description and crc fields inherited from IspHeader, after first passing the same bytes to the
 * superclass constructor. The four-character version text and the ten-character date text are
 * parsed together into one Version. getVersionString then prints that Version with the same
 * pattern used to parse it.
 */
package pl.bralelix.upserv.shared;

import java.io.IOException;
import java.nio.ByteOrder;

import pl.bralelix.util.binary.BitInputStream;

/**
 * Offsets: 1 language, 2-3 devId, 4-7 version, 8 separator, 9-18 date, 19 skipped, 20-51
 * description, 52 crc, the furthest byte any layout reads.
 */
public class IspHeader5 extends IspHeader {

    private static final String DATE_FORMAT = "yyy-MM-dd";
    private static final String VERSION_FORMAT = "M.mm";
    
    public IspHeader5(byte[] header) throws InvalidArgumentException, IOException{
        super(header);

        try (BitInputStream stream = new BitInputStream(header, ByteOrder.BIG_ENDIAN)) {
            // Byte 0 is consumed without being stored, so that language is read from offset 1.
            stream.readByte();
            stream.checkpoint(1);
            language = stream.readByte()&0xff;
            stream.checkpoint(2);
            // Two bytes in the stream's big-endian order, read unsigned like the single-byte fields.
            devId    = stream.readShort()&0xffff;
            stream.checkpoint(4);
            String versionString = stream.readString(4);
            // Skips the separator at offset 8, which is not validated.
            stream.readByte();
            stream.checkpoint(9);
            String dateString = stream.readString(10);
            version = new Version(versionString, VERSION_FORMAT, dateString, DATE_FORMAT);
            // Skips offset 19, between the date and the description.
            stream.readByte();
            stream.checkpoint(20);
            description = stream.readString(32);
            stream.checkpoint(52);
            // Stored without the mask applied to language and devId.
            crc = stream.readByte();
        }
    }
    
    @Override
    public String getVersionString() {
        return version.getVersionString(VERSION_FORMAT);
    }
}
