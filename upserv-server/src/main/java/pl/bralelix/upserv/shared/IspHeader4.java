/*
 * Decodes a version-4 header in fixed big-endian order. The layout is: byte 0 header version, byte
 * 1 device id, bytes 2–5 version text, byte 6 skipped, bytes 7–16 date, byte 17 skipped, bytes
 * 18–49 description, byte 50 language and byte 51 crc. The version is checked against "M.mm", so
 * "1.05" gives major 1 and minor 5. A mismatch throws InvalidArgumentException.
 */
package pl.bralelix.upserv.shared;

import java.io.IOException;
import java.nio.ByteOrder;

import pl.bralelix.util.binary.BitInputStream;

public class IspHeader4 extends IspHeader {

    private static final String DATE_FORMAT = "yyy-MM-dd";
    private static final String VERSION_FORMAT = "M.mm";
    
    public IspHeader4(byte[] header) throws InvalidArgumentException, IOException {
        super(header);
        
        try (BitInputStream stream = new BitInputStream(header, ByteOrder.BIG_ENDIAN)) {
            // The header version byte is only skipped; IspHeaderFactory has already dispatched on
            // it.
            stream.readByte();
            stream.checkpoint(1);
            /*b)*/    devId = stream.readByte()&0xff;
                      stream.checkpoint(2);
            /*c)*/    String versionString = stream.readString(4);
            /*-)*/    stream.readByte();
                      stream.checkpoint(7);
            /*d)*/    String dateString = stream.readString(10);
                      version = new Version(versionString, VERSION_FORMAT, dateString, DATE_FORMAT);
                      stream.readByte();
                      stream.checkpoint(18);
            /*-)*/    description = stream.readString(32);
                      stream.checkpoint(50);
                      // Read as unsigned; 1 then maps to "EN" and 255 to "UN" in
                      // LanguageDefinitions.
                      language    = stream.readByte()&0xff;
                      stream.checkpoint(51);
                      crc = stream.readByte();
            
        }
    }
    
    @Override
    public String getVersionString() {
        return version.getVersionString(VERSION_FORMAT);
    }
}
