/*
 * Tests IspHeaderFactory, which turns a 64-byte header into an IspHeader chosen by the layout byte
 * at index 0, and tests Version parsing, formatting and ordering. The header helper writes the
 * layout byte, then offset/value pairs, into a zeroed buffer, so each case sets only the fields
 * its layout reads. Missing, short, unknown or malformed headers are expected to give null rather
 * than an exception.
 */
package pl.bralelix.upserv.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Header layouts 3 to 6 and the versions they carry.
 */
class IspHeaderFactoryTest {

    /**
     * Arguments alternate offset then value. A String is copied as ASCII starting at the offset,
     * and an Integer writes its low byte there. An odd count fails on the missing value, and text
     * running past byte 63 fails in arraycopy.
     */
    private static byte[] header(int layout, Object... offsetsAndValues) {
        byte[] header = new byte[64];
        header[0] = (byte) layout;
        for (int i = 0; i < offsetsAndValues.length; i += 2) {
            int offset = (Integer) offsetsAndValues[i];
            Object value = offsetsAndValues[i + 1];
            if (value instanceof String) {
                byte[] text = ((String) value).getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, header, offset, text.length);
            } else {
                header[offset] = ((Integer) value).byteValue();
            }
        }
        return header;
    }

    @Test
    void readsEachLayout() {
        // Layout 3 reads the id from byte 1, version and date from offset 2, and the description
        // from 18. With no language byte read, it reports UN.
        IspHeader h3 = IspHeaderFactory.getIspHeader(header(3, 1, 200, 2, "1.05 2024-01-31", 18, "INTEGRA"));
        assertEquals(200, h3.getDevId());
        assertEquals("1.05", h3.getVersionString());
        assertEquals("2024-01-31", h3.getDateString());
        assertEquals("UN", h3.getLanguageCode());
        assertTrue(h3.getDescription().startsWith("INTEGRA"));

        // Layout 4 takes the language from byte 50, and value 15 maps to FR.
        IspHeader h4 = IspHeaderFactory.getIspHeader(header(4, 1, 180, 2, "2.10 2023-12-24", 50, 15));
        assertEquals(180, h4.getDevId());
        assertEquals("2.10", h4.getVersionString());
        assertEquals("FR", h4.getLanguageCode());

        // Layout 5 keeps the language at byte 1 and a big-endian id in bytes 2 and 3: 1 and 52
        // give 1*256+52 = 308.
        IspHeader h5 = IspHeaderFactory.getIspHeader(header(5, 1, 4, 2, 1, 3, 52, 4, "3.01 2022-05-06"));
        assertEquals(308, h5.getDevId());
        assertEquals(4, h5.getLanguage());
        assertEquals("3.01", h5.getVersionString());
        assertEquals("2022-05-06", h5.getDateString());

        // Layout 6 packs digits without separators: the first six give 1.05.012 in Mmmbbb form,
        // and the next eight give the date. High byte 1 with 54 gives id 310, and language 1 gives
        // EN.
        IspHeader h6 = IspHeaderFactory.getIspHeader(header(6, 1, 1, 2, 1, 3, 54, 4, "10501220240131"));
        assertEquals(310, h6.getDevId());
        assertEquals("EN", h6.getLanguageCode());
        assertEquals("1.05.012", h6.getVersionString());
        assertEquals("2024-01-31", h6.getDateString());
        // The date can be reformatted with any pattern string, here day first.
        assertEquals("31.01.2024", h6.getDateString("dd.MM.yyyy"));

        // High byte 0x80 with low byte 1 gives 0x8001, so the id is read unsigned, not as a
        // negative byte.
        assertEquals(0x8001, IspHeaderFactory.getIspHeader(header(5, 2, 0x80, 3, 1, 4, "3.01 2022-05-06")).getDevId());
        assertEquals(0x8001, IspHeaderFactory.getIspHeader(header(6, 2, 0x80, 3, 1, 4, "10501220240131")).getDevId());
    }

    @Test
    void rejectsShortUnknownAndMalformedHeaders() {
        // Null input, 63 bytes, layout 7 and a version or date with the wrong separators all
        // return null instead of throwing.
        assertNull(IspHeaderFactory.getIspHeader(null));
        assertNull(IspHeaderFactory.getIspHeader(new byte[63]));
        assertNull(IspHeaderFactory.getIspHeader(header(7, 2, "1.05 2024-01-31")));
        assertNull(IspHeaderFactory.getIspHeader(header(4, 2, "1-05 2024-01-31")));
        assertNull(IspHeaderFactory.getIspHeader(header(4, 2, "1.05 31/01/2024")));
    }

    @Test
    void versionsParseFormatAndOrder() throws InvalidArgumentException {
        // The Mmmbbb pattern splits 105012 into major 1, minor 05 and build 012.
        Version version = new Version("105012", "Mmmbbb", "20240131", "yyyyMMdd");
        assertEquals("1.05.012", version.getVersionString("M.mm.bbb"));
        // Single pattern letters drop leading zeros, so minor 05 prints as 5.
        assertEquals("1.5", version.getVersionString("M.m"));
        // Unlike the header factory, the Version constructor throws on a string that fails its
        // pattern.
        assertThrows(InvalidArgumentException.class, () -> new Version("1-05", "M.mm", null, null));

        Version older = new Version("1.05", "M.mm", "2024-01-31", "yyyy-MM-dd");
        Version sameLater = new Version("1.05", "M.mm", "2024-02-01", "yyyy-MM-dd");
        Version newer = new Version("1.10", "M.mm", "2020-01-01", "yyyy-MM-dd");
        Version major = new Version("2.00", "M.mm", "2019-01-01", "yyyy-MM-dd");
        // The version is compared first and the date only breaks ties, so 1.10 beats 1.05 despite
        // its older date.
        assertTrue(older.compareTo(sameLater) < 0);
        assertTrue(sameLater.compareTo(newer) < 0);
        assertTrue(newer.compareTo(major) < 0);
        // The build part counts too: 1.05.012 sorts after plain 1.05 with the same date.
        assertTrue(version.compareTo(new Version("1.05", "M.mm", "2024-01-31", "yyyy-MM-dd")) > 0);
        assertEquals(0, older.compareTo(new Version("1.05", "M.mm", "2024-01-31", "yyyy-MM-dd")));
    }
}
