/*
 * Checks how a Firmware built from a 64-byte header and a raw image pads its flash to whole pages,
 * slices parts of it, and reports its CRC, hash name, device id and order. It also checks the
 * language and state lookups, the rotating checksum and KnownDevice equality. Each test builds its
 * own objects through the firmware helper, so the tests share no state and may run in any order.
 */
package pl.bralelix.upserv.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.upserv.shared.tables.KnownDevice;
import pl.bralelix.util.math.Checksum;

/**
 * Firmware images and the texts and checksums around them.
 */
class FirmwareTest {

    /**
     * Builds a layout-4 header: byte 0 picks the layout, byte 1 holds device id 180, the version
     * and date text starts at offset 2, and byte 50 holds the language, with all other bytes left
     * zero.
     */
    private static Firmware firmware(String version, int language, byte[] image, int pageSize) {
        byte[] header = new byte[64];
        header[0] = 4;
        header[1] = (byte) 180;
        byte[] text = (version + " 2024-01-31").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, header, 2, text.length);
        header[50] = (byte) language;
        return new Firmware(5, header, image, 65536, pageSize);
    }

    @Test
    void imagesArePaddedToWholePages() {
        // At page size 256, the 1000 bytes round up to four pages, 1024 bytes. The image bytes
        // stay 1, and indexes 1000 to 1023 are expected to be 0xff.
        byte[] image = new byte[1000];
        Arrays.fill(image, (byte) 1);
        Firmware firmware = firmware("1.05", 1, image, 256);
        assertEquals(1024, firmware.getFlash().length);
        assertEquals(1, firmware.getFlash()[999]);
        assertEquals((byte) 0xff, firmware.getFlash()[1000]);
        assertEquals((byte) 0xff, firmware.getFlash()[1023]);

        // With 512-byte pages, 1000 also rounds to 1024. A page size of 0 leaves the length
        // unchanged, and an image that is already whole pages (512 at 256) is not grown.
        assertEquals(1024, firmware("1.05", 1, new byte[1000], 512).getFlash().length);
        assertEquals(1000, firmware("1.05", 1, new byte[1000], 0).getFlash().length);
        assertEquals(512, firmware("1.05", 1, new byte[512], 256).getFlash().length);
    }

    @Test
    void partsAreClippedAtTheImageEnd() {
        // Each byte holds its own index modulo 256, so any slice can be checked against
        // copyOfRange.
        byte[] image = new byte[512];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        Firmware firmware = firmware("1.05", 1, image, 256);
        assertArrayEquals(Arrays.copyOfRange(image, 256, 512), firmware.getFlashPart(256, 256));
        // Asking for 256 bytes at offset 500 of a 512-byte image yields only the 12 bytes left,
        // not a padded page.
        assertArrayEquals(Arrays.copyOfRange(image, 500, 512), firmware.getFlashPart(500, 256));
    }

    @Test
    void crcHashNameAndOrder() {
        // The ASCII digits 1 to 9 are the standard CRC-32 check input, and its check value is
        // expected most significant byte first.
        Firmware firmware = firmware("1.05", 0, "123456789".getBytes(StandardCharsets.US_ASCII), 0);
        assertArrayEquals(new byte[] {(byte) 0xcb, (byte) 0xf4, 0x39, 0x26}, firmware.getCRC32());
        // Language 0 appends the code PL after the version and date text.
        assertEquals("1.05 2024-01-31 PL", firmware.getHashName());
        assertEquals(180, firmware.getDevId());
        // Version 1.05 sorts before 1.06, although the other image is a single byte.
        assertTrue(firmware.compareTo(firmware("1.06", 0, new byte[1], 0)) < 0);
    }

    @Test
    void languageAndStateTexts() {
        assertEquals("Polish", LanguageDefinitions.getLangName(0));
        assertEquals("Unknown", LanguageDefinitions.getLangName(77));
        // An unknown language gives the name Unknown but a null code, so callers of getLangCode
        // must handle null.
        assertEquals(null, LanguageDefinitions.getLangCode(77));
        assertEquals("Flashing", KnownDeviceState.get(5).getText());
        // A state number with no entry throws InternalError rather than returning null.
        assertThrows(InternalError.class, () -> KnownDeviceState.get(8));
    }

    @Test
    void checksumRotatesTheSum() {
        // An empty array yields 0x4D66, while the two-argument form takes the start value
        // explicitly.
        assertEquals(0x4D66, Checksum.calculate(new byte[0]));
        assertEquals(0x9ACE, Checksum.calculate(new byte[] {1}));
        // From start 0, byte 1 gives 2 and byte -2 gives 0xFFFD. From start 0xFFFF, byte 1 gives
        // 0, so the result stays within 16 bits.
        assertEquals(0x0002, Checksum.calculate(new byte[] {1}, 0));
        assertEquals(0x0000, Checksum.calculate(new byte[] {1}, 0xFFFF));
        assertEquals(0xFFFD, Checksum.calculate(new byte[] {-2}, 0));
    }

    @Test
    void knownDevicesCompareWithEmptyFields() {
        // The devices differ only in the first argument, and most fields are null, yet they are
        // expected equal. So equals must tolerate null fields and not depend on that first value.
        KnownDevice first = new KnownDevice(1, "127.0.0.1", null, 180, new byte[] {1}, null, null, null, 0, 0, 1, null);
        KnownDevice second = new KnownDevice(2, "127.0.0.1", null, 180, new byte[] {1}, null, null, null, 0, 0, 1, null);
        assertTrue(first.equals(second));
        // A name on one side against null on the other makes them unequal.
        second.setDevName("HALL");
        assertFalse(first.equals(second));
    }
}
