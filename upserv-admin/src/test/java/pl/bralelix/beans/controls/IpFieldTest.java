/*
 * Unit tests for IpField, a four-part address editor, run without showing a window. Each test gets
 * its own fresh field and reaches the parts through the package-visible ipPartFields array. Typing
 * is simulated by calling a part's key-binding method on the event dispatch thread. The
 * range-error dialog is found among the open windows and answered from the test thread.
 */
package pl.bralelix.beans.controls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The IP address field.
 */
class IpFieldTest {

    /**
     * JUnit creates one test instance per test method by default, so each test gets a new field
     * and no state crosses tests.
     */
    private final IpField ipField = new IpField();

    private JTextField part(int index) {
        return ipField.ipPartFields[index];
    }

    /** Types a character into a part the way a key binding does, including the range check. */
    private void type(int index, char c) throws Exception {
        // invokeAndWait blocks until the key is handled, so assertions see its result. It cannot
        // be used when the key opens a modal dialog, because it would then block until the dialog
        // closed.
        SwingUtilities.invokeAndWait(() -> typeOnEdt(index, c));
    }

    private void typeOnEdt(int index, char c) {
        try {
            bind(index, c);
        } catch (Exception ex) {
            // A Runnable cannot throw checked exceptions, so reflection failures are wrapped;
            // invokeAndWait then reports them as an InvocationTargetException.
            throw new IllegalStateException(ex);
        }
    }

    private void bind(int index, char c) throws Exception {
        JTextField part = part(index);
        // getDeclaredMethod looks only at the part's own class, so that class must itself declare
        // processKeyBinding; setAccessible opens the protected method.
        Method binding = part.getClass().getDeclaredMethod("processKeyBinding", KeyStroke.class, KeyEvent.class, int.class, boolean.class);
        binding.setAccessible(true);
        // A KEY_TYPED event with VK_UNDEFINED carries only the character, as a real keystroke of c
        // would.
        KeyEvent event = new KeyEvent(part, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
        binding.invoke(part, KeyStroke.getKeyStrokeForEvent(event), event, JComponent.WHEN_FOCUSED, false);
    }

    @Test
    void setsAndGetsAddressesInEachForm() {
        // Each setter form returns true on success, and all three getters report the same four
        // values. Values above 127 come back as negative bytes: 192 becomes (byte) 192 = -64.
        assertTrue(ipField.setIp("192.168.0.10"));
        assertArrayEquals(new int[] {192, 168, 0, 10}, ipField.getIp());
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 0, 10}, ipField.getIpBytes());
        assertTrue(ipField.setIp(new int[] {10, 0, 0, 255}));
        assertEquals("10.0.0.255", ipField.getIpString());
        assertTrue(ipField.setIp(new byte[] {(byte) 172, 16, 1, 2}));
        assertEquals("172.16.1.2", ipField.getIpString());

        assertFalse(ipField.setIp("172.16.1.256"));
        assertFalse(ipField.setIp("172.16.1"));
        assertFalse(ipField.setIp("172.x.1.2"));
        assertFalse(ipField.setIp(new int[] {1, 2, -3, 4}));
        assertFalse(ipField.setIp(new byte[3]));
        assertEquals("172.16.1.2", ipField.getIpString());

        // With any part empty the address is incomplete, so every getter returns null rather than
        // a partial address.
        part(2).setText("");
        assertNull(ipField.getIp());
        assertNull(ipField.getIpString());
        assertNull(ipField.getIpBytes());
        ipField.setIp("1.2.3.4");
        ipField.clear();
        assertEquals("", part(0).getText());
        // A null string is accepted and reported as success.
        assertTrue(ipField.setIp((String) null));
    }

    @Test
    void typingTakesDigitsOnlyAndCapsPartsAt255() throws Exception {
        // 'x' is dropped, so the typed digits give 30.
        type(0, '3');
        type(0, 'x');
        type(0, '0');
        assertEquals("30", part(0).getText());
        // Typing 0 into 30 would make 300. invokeLater is used because the key opens a modal
        // dialog, which would block invokeAndWait.
        SwingUtilities.invokeLater(() -> typeOnEdt(0, '0'));
        JOptionPane pane = null;
        // Polls the open windows for up to about 10 seconds. The option pane is taken as the
        // dialog's first content component.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
        }
        assertEquals("A part of an IP address cannot be greater than 255.", pane.getMessage());
        JOptionPane shown = pane;
        // Setting the value closes the dialog. The part is then expected to hold the capped value
        // 255, and the loop waits up to about 5 seconds for it.
        SwingUtilities.invokeAndWait(() -> shown.setValue(JOptionPane.OK_OPTION));
        for (int i = 0; i < 100 && !"255".equals(part(0).getText()); i++) {
            Thread.sleep(50);
        }
        assertEquals("255", part(0).getText());
        // At 255 a further digit is ignored. invokeAndWait returns here, so no modal dialog was
        // opened.
        type(0, '1');
        assertEquals("255", part(0).getText());
    }

    @Test
    void backspaceAndPasteWorkAcrossParts() throws Exception {
        ipField.setIp("10.20.30.40");
        // Runs on the event thread: the caret is put at the start of the second part, and
        // Backspace goes straight to its key listeners.
        SwingUtilities.invokeAndWait(() -> {
            part(1).setCaretPosition(0);
            for (KeyListener listener : part(1).getKeyListeners()) {
                listener.keyPressed(new KeyEvent(part(1), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b'));
            }
        });
        // Backspace at the start of a part removes the last digit of the previous part (10 becomes
        // 1) and leaves the current part unchanged.
        assertEquals("1", part(0).getText());
        assertEquals("20", part(1).getText());

        // Uses the system clipboard. Pasting a whole address into the last part fills all four
        // parts.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("8.8.4.4"), null);
        part(3).paste();
        assertEquals("8.8.4.4", ipField.getIpString());
        // Text that is not an address is not pasted, and the address stays 8.8.4.4.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("not an address"), null);
        part(3).paste();
        assertEquals("8.8.4.4", ipField.getIpString());
    }

    @Test
    void listenersHearEveryChange() {
        List<String> heard = new ArrayList<>();
        // Each change notice is recorded as first.last part, or as none when the address is
        // incomplete. Each part notice is recorded as index:text.
        ipField.addIpChangeListener(ip -> heard.add(ip == null ? "none" : ip[0] + "." + ip[3]));
        ipField.addIpPartsListener((part, index) -> heard.add(index + ":" + part));
        ipField.setIp("1.2.3.4");
        assertTrue(heard.contains("none"));
        assertTrue(heard.contains("3:4"));
        assertEquals("1.4", heard.get(heard.size() - 1));
    }

    @Test
    void disablingGreysEveryPartAndKeepsTheColour() {
        // While the field is disabled, a background set on it does not show on the parts but is
        // kept. Enabling the field again applies it to the parts and to getBackgroundColor.
        ipField.setEnabled(false);
        assertFalse(part(2).isEnabled());
        ipField.setBackground(Color.CYAN);
        assertNotEquals(Color.CYAN, part(2).getBackground());
        ipField.setEnabled(true);
        assertTrue(part(2).isEnabled());
        assertEquals(Color.CYAN, part(2).getBackground());
        assertEquals(Color.CYAN, ipField.getBackgroundColor());
    }
}
