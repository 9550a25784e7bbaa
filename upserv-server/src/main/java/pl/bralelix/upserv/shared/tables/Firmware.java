/*
 * Models one firmware release: a ROM header parsed into an IspHeader, plus a flash image padded to
 * whole pages. The header supplies the device id, version, date, description and language, and the
 * version also drives ordering and the display name. Only the five-argument constructor parses the
 * header, so the version, date, description, language and name methods need an object built that
 * way. The flash image moves to and from a database column through getGecod and setGecod, and is
 * read back in slices by getFlashPart or checked with getCRC32.
 */
package pl.bralelix.upserv.shared.tables;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.shared.IspHeader;
import pl.bralelix.upserv.shared.IspHeaderFactory;
import pl.bralelix.upserv.shared.LanguageDefinitions;
import pl.bralelix.upserv.shared.Version;
import pl.bralelix.util.math.Crc32;

public class Firmware implements Serializable, Comparable<Firmware> {

    private static final Logger logger = LoggerFactory.getLogger(Firmware.class);
    private int id;
    private int devId;
    private Blob gecod = null;
    /**
     * Page-aligned by the five-argument constructor; setGecod replaces it as read, without
     * padding.
     */
    private byte[] flashImage;
    private byte[] romHeader = null;
    /**
     * Parsed from romHeader. It stays null unless the five-argument constructor ran.
     */
    private IspHeader header = null;
    private Integer pageSize;
    private Integer flashSize;

    public Firmware() {
    }

    /**
     * Stores the raw header bytes without parsing them, so header stays null here.
     */
    public Firmware(int id, int devId, byte[] romHeader, Integer pageSize, Integer flashSize) {
        this.id = id;
        this.devId = devId;
        this.romHeader = romHeader;
        this.pageSize = pageSize;
        this.flashSize = flashSize;
    }

    /**
     * The ROM bytes are cloned before parsing, so later changes to the caller's array do not reach
     * this object. For example, a 1000-byte flash with pageSize 256 gives align 232, and 24 bytes
     * of 0xFF are appended to reach 1024. A pageSize of 0 or an already aligned image skips
     * padding, and a null flash stays null.
     */
    public Firmware(int id, byte[] rom, byte[] flash, int flashSize, int pageSize) {
        this.id = id;
        this.romHeader = rom.clone();
        this.header = IspHeaderFactory.getIspHeader(this.romHeader);
        if (flash != null) {
            int align = 0;
            if (pageSize != 0) {
                align = flash.length % pageSize;
            }
            // pad the image with 0xFF up to the next page boundary
            if (align != 0) {
                byte[] f = new byte[flash.length + (pageSize - align)];
                System.arraycopy(flash, 0, f, 0, flash.length);
                for (int i = 0; i < pageSize - align; i++) {
                    f[flash.length + i] = (byte) 0xff;
                }
                flash = f;
            }
        }

        // The device id comes from the parsed header, not from a parameter.
        this.devId = header.getDevId();
        this.flashImage = flash;
        this.flashSize = flashSize;
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        return getHashName();
    }

    public Version getVersion() {
        return header.getVersion();
    }

    public String getVersionString() {
        return header.getVersionString();
    }

    public String getDateString() {
        return header.getDateString();
    }

    public String getDescription() {
        return header.getDescription();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    /**
     * Wraps the current flash image as a SerialBlob for storage; on SQLException the error is
     * logged and null is returned.
     */
    public Blob getGecod() {
        try {
            return new SerialBlob(flashImage);
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    public byte[] getFlash() {
        return flashImage;
    }

    public void setGecod(Blob gecod) {
        try {
            // Blob positions start at 1. The length is cast to int. On SQLException the error is
            // logged and the image becomes null.
            flashImage = gecod.getBytes(1L, (int) gecod.length());
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
            this.flashImage = null;
        }
    }

    public byte[] getRomHeader() {
        return romHeader;
    }

    public void setRomHeader(byte[] romHeader) {
        this.romHeader = romHeader;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getFlashSize() {
        return flashSize;
    }

    public void setFlashSize(Integer flashSize) {
        this.flashSize = flashSize;
    }

    /**
     * The requested length is clamped to the end of the image before copying. For example, an
     * image of 1024 bytes with offset 1000 and length 64 yields 24 bytes. A negative resulting
     * length or an out-of-range offset throws inside the try, and the method returns null instead.
     */
    public byte[] getFlashPart(int offset, int length) {
        if (this.flashImage.length < offset + length) {
            length = this.flashImage.length - offset;
        }
        byte[] rv;
        try {
            rv = new byte[length];
            System.arraycopy(this.flashImage, offset, rv, 0, rv.length);
        } catch (Exception e) {
            rv = null;
        }
        return rv;
    }

    /**
     * Computes a CRC-32 over the whole flash image and returns it as four bytes, most significant
     * first. For example, the value 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
     */
    public byte[] getCRC32() {
        Crc32 crc = new Crc32();
        crc.reset();
        crc.update(flashImage);
        byte[] crcBytes = new byte[4];
        long crcValue = crc.getValue();

        crcBytes[0] = (byte) (crcValue >> 24);
        crcBytes[1] = (byte) (crcValue >> 16);
        crcBytes[2] = (byte) (crcValue >> 8);
        crcBytes[3] = (byte) crcValue;

        return crcBytes;
    }

    public int getLanguage() {
        return header.getLanguage();
    }
    
    public void setLanguage(int lang) {
    }

    public String getVersionId() {
        return header.getVersionString();
    }

    public void setVersionId(String id) {
    }

    public String getVersionDate() {
        return header.getDateString();
    }

    public void setVersionDate(String id) {
    }

    /**
     * True only when this version is strictly greater, so equal versions give false.
     */
    public boolean isThisNewer(IspHeader header) {
        return getVersion().compareTo(header.getVersion()) > 0;
    }

    /**
     * Orders by version alone, so two firmwares with the same version compare as 0 even if their
     * language or image differ.
     */
    @Override
    public int compareTo(Firmware o) {
        return getVersion().compareTo(o.getVersion());
    }

    /**
     * Joins the version string, the date string and the language code with single spaces. toString
     * returns this same value.
     */
    public String getHashName() {
        return getVersionId() + " " + getVersionDate() + " " + LanguageDefinitions.getLangCode(getLanguage());
    }
}
