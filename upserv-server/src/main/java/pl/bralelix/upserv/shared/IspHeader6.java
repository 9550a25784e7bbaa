/*
 * Reads a big-endian binary header with no separator bytes into the inherited language, device id,
 * version, description and crc fields, after passing the same bytes to the superclass constructor.
 * Six version digits and eight date digits are parsed into one Version. The digit-only input
 * pattern differs from the dotted pattern that getVersionString prints.
 */
package pl.bralelix.upserv.shared;

import java.io.IOException;
import java.nio.ByteOrder;

import pl.bralelix.util.binary.BitInputStream;

/**
 * Offsets: 1 language, 2-3 devId, 4-9 version digits, 10-17 date, 18-49 description, 50 crc; no
 * separators between fields.
 */
public class IspHeader6 extends IspHeader {
    
    /**
     * Each mnemonic run takes that many digits in turn: one major, two minor, three build.
     */
    private static final String VERSION_FORMAT_IN = "Mmmbbb";
    private static final String VERSION_FORMAT_OUT = "M.mm.bbb";
    private static final String DATE_FORMAT = "yyyyMMdd";
    
    public IspHeader6(byte[] header) throws InvalidArgumentException, IOException {
        super(header);

        try (BitInputStream stream = new BitInputStream(header, ByteOrder.BIG_ENDIAN)) {
            // Byte 0 is consumed without being stored, so that language is read from offset 1.
            stream.readByte();
            stream.checkpoint(1);
            language = stream.readByte()&0xff;
            stream.checkpoint(2);
            devId    = stream.readShort()&0xffff;
            stream.checkpoint(4);
            // The date follows directly at offset 10, so no byte is skipped here.
            String versionString = stream.readString(6);
            stream.checkpoint(10);
            String dateString = stream.readString(8);
            
            // Digits are split by position: "105012" gives major 1, minor 5, build 12, printed as
            // "1.05.012".
            version  = new Version(versionString, VERSION_FORMAT_IN, dateString, DATE_FORMAT);
                       
            stream.checkpoint(18);
            description = stream.readString(32);
            stream.checkpoint(50);
            // Stored without the mask applied to language and devId.
            crc = stream.readByte();
        }
    }
    
    @Override
    public String getVersionString() {
        return version.getVersionString(VERSION_FORMAT_OUT);
    }
}
