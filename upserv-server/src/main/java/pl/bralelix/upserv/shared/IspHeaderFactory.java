/*
 * Chooses the header parser from the first byte of a raw firmware header. A null or too-short
 * array, an unknown version byte or a parse failure each yields null rather than an exception.
 * Callers must therefore check the result for null.
 */
package pl.bralelix.upserv.shared;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IspHeaderFactory {

    private final static Logger logger = LoggerFactory.getLogger(IspHeaderFactory.class);
    
    public static IspHeader getIspHeader(byte[] header) {
        
        // Rejects input below 64 bytes before any subclass reads fixed offsets.
        if(header == null || header.length < IspHeader.ISP_HEADER_SIZE) {
            return null;
        }
         
        IspHeader ispHeader = null;
        try {

            // For example, header[0] == 4 selects IspHeader4, while 7 falls to default and leaves
            // null.
            switch (header[0]) {
                case 3 :
                    ispHeader = new IspHeader3(header);
                break;
                case 4 :
                    ispHeader = new IspHeader4(header);
                break;
                case 5 :
                    ispHeader = new IspHeader5(header);
                break;
                case 6 :
                    ispHeader = new IspHeader6(header);
                break;
                default:
                 break;
            }
            
        } catch (InvalidArgumentException | IOException ex) {
            // The failure is logged and swallowed, so the caller sees only null.
            logger.error(ex.getMessage(), ex);
            return null;
        }
        return ispHeader;
    }
}
