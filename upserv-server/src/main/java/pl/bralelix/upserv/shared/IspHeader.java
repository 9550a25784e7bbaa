/*
 * Holds one parsed 64-byte firmware header for every header version. Subclass constructors decode
 * the raw bytes into the protected fields, and this class turns them into text. Dates and versions
 * are formatted through Version. The language byte is turned into a code or name through
 * LanguageDefinitions.
 */
package pl.bralelix.upserv.shared;

import java.io.Serializable;

public abstract class IspHeader implements Serializable {

    protected int language;
    protected int devId;
    protected Version version;
    protected String description;
    /**
     * Keeps the caller's array reference without copying it; getRawHeader and getHeader both
     * return that same array.
     */
    private   final byte[] header;
    protected byte  crc;
    
    /**
     * Minimum byte count IspHeaderFactory requires before parsing.
     */
    public static final int ISP_HEADER_SIZE = 64;
    
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    
    public IspHeader(byte[] header) {
        this.header = header;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getDevId() {
        return devId;
    }
    
    public byte[] getRawHeader() {
        return header;
    }

    public Version getVersion() {
        return version;
    }
  
    public abstract String getVersionString();
    
    public String getDateString() {
        // Falls back to a four-digit year format; subclasses parse with their own formats.
        return version.getDateString(DEFAULT_DATE_FORMAT);
    }
    
    public final String getDateString(String format) {
        return version.getDateString(format);
    }
   
    public final String getVersionString(String format) {
        return version.getVersionString(format);
    }
    
    public final String getLanguageCode() {
        // Returns null when the language byte has no entry in LanguageDefinitions.
        return LanguageDefinitions.getLangCode(language);
    }
   
    public final String getLanguageName() {
        return LanguageDefinitions.getLangName(language);
    }
    
    public int getLanguage() {
        return language;
    }

    public byte getCrc() {
        return crc;
    }
    
    public byte[] getHeader() {
        return header;
    }
}
