/*
 * Checks four components. The bean descriptors of IpField and ObjectComboBox must give their names
 * and icon sizes, and a flat Led must paint its current state's colour and nothing for an unknown
 * state. The verifying text field must refuse over-long and non-digit text, and the extension
 * filter must accept folders and matching extensions whatever their case.
 */
package pl.bralelix.beans.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pl.bralelix.beans.controls.led.LedState;
import pl.bralelix.beans.utils.ExtensionFileFilter;

/**
 * Bean descriptors, the Led, the verifying text field and the file filter.
 */
class BeansTest {

    @Test
    void beanInfosDescribeTheBeansWithIcons() throws Exception {
        BeanInfo ipField = Introspector.getBeanInfo(IpField.class);
        assertEquals("Ip field", ipField.getBeanDescriptor().getDisplayName());
        assertEquals(16, ipField.getIcon(BeanInfo.ICON_COLOR_16x16).getWidth(null));
        assertEquals(32, ipField.getIcon(BeanInfo.ICON_MONO_32x32).getWidth(null));
        BeanInfo comboBox = Introspector.getBeanInfo(ObjectComboBox.class);
        assertEquals(ObjectComboBox.class, comboBox.getBeanDescriptor().getBeanClass());
        assertEquals("Object combobox", comboBox.getBeanDescriptor().getDisplayName());
        assertEquals(32, comboBox.getIcon(BeanInfo.ICON_COLOR_32x32).getHeight(null));
        // An icon kind outside the BeanInfo constants gives no icon.
        assertNull(comboBox.getIcon(99));
    }

    /**
     * Paints the Led into a transparent 16 by 16 image and returns the pixel at (8, 8). The oval
     * there is 16 - 2 = 14 pixels wide at offset 1, so that pixel lies well inside it.
     */
    private static int centre(Led led) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        led.setSize(16, 16);
        led.paint(image.getGraphics());
        return image.getRGB(8, 8);
    }

    @Test
    void ledShowsTheCurrentStatesColour() {
        Led led = new Led();
        led.setStates(Arrays.asList(new LedState("CON", "connected", Color.GREEN), new LedState("DIS", "disconnected", Color.RED)));
        // Flat painting gives a single solid colour; a shaded light would put a gradient colour at
        // the centre, which could not be compared exactly.
        led.setFlat(true);
        led.setCurrentState("CON");
        assertEquals(Color.GREEN.getRGB(), centre(led));
        led.setCurrentState("DIS");
        assertEquals(Color.RED.getRGB(), centre(led));
        led.setCurrentState("OFF");
        // An unknown id clears the current state, so nothing is painted and the pixel stays fully
        // transparent, which reads as 0.
        assertEquals(0, centre(led));
    }

    @Test
    void verifyingFieldRefusesLongAndForeignText() throws Exception {
        // Runs on the event thread, where Swing components are meant to be used.
        SwingUtilities.invokeAndWait(() -> {
            VeryfingTextField field = new VeryfingTextField();
            field.setMaximumLength(3);
            field.setAcceptableChars("0123456789");
            field.setText("12");
            // With no selection, replaceSelection inserts at the caret after "12". "a" is not a
            // digit, so it is dropped.
            field.replaceSelection("a");
            assertEquals("12", field.getText());
            field.replaceSelection("3");
            // "4" would make a fourth character, over the maximum of 3, so it is refused.
            field.replaceSelection("4");
            assertEquals("123", field.getText());
            // setText replaces the whole text: 3 - 3 + 4 = 4 characters, over the maximum, so
            // "123" stays.
            field.setText("9876");
            assertEquals("123", field.getText());
            // Empty text passes, since length 0 is within the maximum and there are no characters
            // to check.
            field.setText("");
            assertEquals("", field.getText());
        });
    }

    @Test
    void fileFilterTakesFoldersAndItsExtensions() {
        ExtensionFileFilter filter = new ExtensionFileFilter(new String[] {"gcd"});
        assertTrue(filter.accept(new File("firmware.GCD")));
        assertFalse(filter.accept(new File("firmware.bin")));
        // The temporary folder is a directory, so it is accepted whatever its name.
        assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertEquals("*.gcd", filter.getDescription());
    }
}
