package pl.bralelix.upserv.shared;

import java.io.IOException;
import java.nio.ByteOrder;

import pl.bralelix.util.binary.BitInputStream;

public class IspHeader3 extends IspHeader {

    private static final String DATE_FORMAT = "yyy-MM-dd";
    private static final String VERSION_FORMAT = "M.mm";
    
    public IspHeader3(byte[] header) throws InvalidArgumentException, IOException  {
        super(header); 

        // Byte offsets: 0 id, 1 devId, 2-5 version, 6 separator, 7-16 date, 17 skipped, 18-49
        // description, 50 crc. Each checkpoint argument is the offset reached by the reads before
        // it.
        try (BitInputStream stream = new BitInputStream(header, ByteOrder.BIG_ENDIAN)) {
            // a) 00h        ispId
            // b) 01h        ispDevId
            // c) 02h        ispVer[4] - Format specifier is M.mm 
            // d) 07h        ispDate[10] - Format specifier is yyy-MM-dd
            
            //Element at index 0 holds identifier of header version (ispId).
            /*a)*/    stream.readByte();
                      stream.checkpoint(1);
            //Element at index 1 holds devId - a device id of target device.
            /*b)*/    devId = stream.readByte()&0xff;
                      stream.checkpoint(2);
            //Next 4 bytes of version string
            /*c)*/    String versionString = stream.readString(4);
            // Version separator -> skip this byte.
            /*-)*/    stream.readByte();
                      stream.checkpoint(7);
            //Next 10 bytes of date string
            /*d)*/    String dateString = stream.readString(10);
                      
                      // Throws InvalidArgumentException if the version does not fit M.mm; for
                      // example "1.05" gives major 1, minor 5.
                      version = new Version(versionString, VERSION_FORMAT, dateString, DATE_FORMAT);
                      stream.readByte(); 
                      stream.checkpoint(18);
            /*-)*/    description = stream.readString(32);
                      stream.checkpoint(50);
                      // This layout carries no language; 0xff is the id LanguageDefinitions maps
                      // to UN.
                      crc = stream.readByte();
            //Language code isn't supported in this version - setting code to UN(known)
                      language = 0xff;
        }    
    }
    
    @Override
    public String getVersionString() {
        return version.getVersionString(VERSION_FORMAT);
    }
}
