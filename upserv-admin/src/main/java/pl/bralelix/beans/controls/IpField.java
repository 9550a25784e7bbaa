package pl.bralelix.beans.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pl.bralelix.beans.lang.Localization;
import pl.bralelix.beans.utils.DocumentChangeListener;

/**
 * Simple class for IP field.
 */

public class IpField extends JPanel {

    private Color backgroundColor;
    IpPartField[] ipPartFields;

    /**
     * Logger object.
     */
    private static final Logger log = Logger.getLogger(IpField.class.getName());

    private JLabel dot1;

    private JLabel dot2;

    private JLabel dot3;

    private JTextField ipPart1;

    private JTextField ipPart2;

    private JTextField ipPart3;

    private JTextField ipPart4;

    /**
     * Basic constructor.
     */
    public IpField() {
        initComponents();
        // The casts hold because initComponents creates each part as an IpPartField, so this array
        // must be built after it. Index i must equal the part's number, since getNext and getPrev
        // look up neighbours by number.
        ipPartFields = new IpPartField[] {(IpPartField)ipPart1, (IpPartField)ipPart2, (IpPartField)ipPart3, (IpPartField)ipPart4};
        // Replaces the white that the setBackground override stored during initComponents.
        // setEnabled restores this look-and-feel colour when the field is re-enabled.
        backgroundColor = UIManager.getColor("TextField.background");
    }

    /**
     * Set the IP address.
     *
     * @param ip IP address as String.
     * @return <CODE>true</CODE> if operation is successful, <CODE>false</CODE> otherwise.
     */
    public Boolean setIp(String ip) {

        // A null address clears all four parts and counts as success.
        if (ip == null) {
            clear();
            return true;
        }

        // split drops trailing empty strings, so "1.2.3.4." still gives four parts. "1..3.4" gives
        // an empty part, which parseInt rejects below.
        String[] ipParts = ip.split("\\.");

        if (ipParts.length == 4) {

            int ipPart;
            // All four parts are validated before any field is written, so a rejected string
            // leaves the current address untouched.
            for (int i = 0; i < 4; i++) {
                try {
                    ipPart = Integer.parseInt(ipParts[i]);
                    if ((ipPart > 255) || (ipPart < 0)) {
                        log.log(Level.INFO, "String {0} is not valid IP address.", new Object[] {ip});
                        return false;
                    }
                }
                catch (NumberFormatException ex) {
                    log.log(Level.INFO, "String {0} is not valid IP address.", new Object[] {ip});
                    return false;
                }
            }
            for (int i = 0; i < 4; i++) {
                // Text is copied as given, not as parsed, so "010" stays "010".
                ipPartFields[i].setText(ipParts[i]);
            }
            return true;
        }
        else {
            log.log(Level.INFO, "String {0} is not valid IP address.", new Object[] {ip});
            return false;
        }
    }

    /**
     * Set the IP address.
     *
     * @param ip IP address as int[4].
     * @return <CODE>true</CODE> if operation is successful, <CODE>false</CODE> otherwise.
     */
    public Boolean setIp(int[] ip) {
        if (ip == null) {
            clear();
            return true;
        }
        // As with the String form, every element is range-checked before any field changes.
        if (ip.length == 4) {
            for (int i = 0; i < 4; i++) {
                if ((ip[i] > 255) || (ip[i] < 0)) {
                    log.log(Level.INFO, "{0}.{1}.{2}.{3} is not valid IP address.", new Object[] {ip[0], ip[1], ip[2], ip[3]});
                    return false;
                }
            }
            for (int i = 0; i < 4; i++) {
                ipPartFields[i].setText(String.valueOf(ip[i]));
            }
            return true;
        }
        else {
            log.log(Level.INFO, "IP address consists of four numbers.");
            return false;
        }
    }

    /**
     * Set the IP address.
     *
     * @param ip IP address as byte[4].
     * @return <CODE>true</CODE> if operation is successful, <CODE>false</CODE> otherwise.
     */
    public Boolean setIp(byte[] ip) {
        if (ip == null) {
            clear();
            return true;
        }
        if (ip.length == 4) {
            for (int i = 0; i < 4; i++) {
                // Masking turns a signed byte into 0–255, e.g. (byte) 0xC0 = -64 becomes 192. No
                // range check is needed.
                ipPartFields[i].setText(String.valueOf(ip[i] & 0xFF));
            }
            return true;
        }
        else {
            log.log(Level.INFO, "IP address consists of four numbers.");
            return false;
        }
    }

    /**
     * Clear all fields.
     */
    public void clear() {
        for (int i = 0; i < 4; i++) {
            ipPartFields[i].setText("");
        }
    }

    /**
     * Getter of the IP address.
     *
     * @return IP address or <CODE>null</CODE> if IP address is not set.
     */
    public int[] getIp() {

        int[] ip = new int[4];

        for (int i = 0; i < 4; i++) {
            // If any part is empty, the whole address is reported as unset (null), not as a
            // partial array.
            if (ipPartFields[i].getText().length() <= 0) {
                log.log(Level.INFO, "IP address has not been set yet.");
                return null;
            }
            else {
                ip[i] = Integer.parseInt(ipPartFields[i].getText());
            }
        }
        return ip;
    }

    /**
     * Getter of the IP address String.
     *
     * @return IP address String or <CODE>null</CODE> if IP address is not set.
     */
    public String getIpString() {

        String ip = "";

        for (int i = 0; i < 4; i++) {
            if (ipPartFields[i].getText().length() <= 0) {
                log.log(Level.INFO, "IP address has not been set yet.");
                return null;
            }
            else {
                ip = ip + ipPartFields[i].getText() + ".";
            }
        }
        ip = ip.substring(0, ip.length() - 1);

        return ip;
    }

    /**
     * Getter of the IP address.
     *
     * @return IP address or <CODE>null</CODE> if IP address is not set.
     */
    public byte[] getIpBytes() {

        byte[] ip = new byte[4];

        for (int i = 0; i < 4; i++) {
            if (ipPartFields[i].getText().length() <= 0) {
                log.log(Level.INFO, "IP address has not been set yet.");
                return null;
            }
            else {
                // The cast wraps values 128–255 to negatives, e.g. 192 becomes -64. This is the
                // inverse of the mask in setIp(byte[]).
                ip[i] = (byte) Integer.parseInt(ipPartFields[i].getText());
            }
        }
        return ip;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled colour comes from the stored backgroundColor, not the current one, so a
        // disabled/enabled cycle restores it.
        Color bg = enabled
                ? backgroundColor
                : UIManager.getColor("TextField.inactiveBackground");
        super.setBackground(bg);
        // Children include the dot labels as well as the four parts.
        for (Component comp : getComponents()) {
            comp.setBackground(bg);
            comp.setEnabled(enabled);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        for (Component comp : getComponents()) {
            comp.setForeground(fg);
        }
    }

    @Override
    public void setBackground(Color bg) {
        // The colour is stored even while disabled, and shows on the next setEnabled(true).
        backgroundColor = bg;
        if (isEnabled()) {
            super.setBackground(bg);
            for (Component comp : getComponents()) {
                comp.setBackground(bg);
            }
        }
    }

    /**
     * Gets the default background color of the component. Color changes automatically if component enters/leaves disabled state.
     * @return default background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        for (Component comp : getComponents()) {
            comp.setFont(font);
        }
    }

    /**
     * Adds DocumentListener to IPField component.
     *
     * @param listener DocumentListener.
     */
    public void addDocumentListener(javax.swing.event.DocumentListener listener) {
        // One listener instance is registered on all four documents, so it fires for an edit in
        // any part. Remove it with the same instance.
        for (IpField.IpPartField part : ipPartFields) {
            part.getDocument().addDocumentListener(listener);
        }
    }

    /**
     * Removes DocumentListener in IPField component.
     *
     * @param listener DocumentListener
     */
    public void removeDocumentListener(javax.swing.event.DocumentListener listener) {
        for (IpField.IpPartField part : ipPartFields) {
            part.getDocument().removeDocumentListener(listener);
        }
    }

    public void addIpChangeListener(final IpListener listener) {
        // The wrapper is not returned, so removeDocumentListener cannot reach it later. The
        // listener receives null while any part is empty.
        addDocumentListener(new DocumentChangeListener() {
            public void update(DocumentEvent e) {
                try {
                    listener.onIpChanged(getIp());
                } catch(NumberFormatException ex) {
                    // invalid ip value, leave the user alone, he may not have finished typing yet
                }
            }
        });
    }

    public void addIpPartsListener(final IpPartsListener listener) {

        for (int i = 0; i < ipPartFields.length; i++) {
            final IpPartField ipPartField = ipPartFields[i];
            // The index is copied into a final local so each anonymous listener reports its own
            // part, 0–3.
            final int finalI = i;
            ipPartField.getDocument().addDocumentListener(new DocumentChangeListener() {
                public void update(DocumentEvent e) {
                    try {
                        listener.onIpPartChanged(ipPartField.getText(), finalI);
                    } catch(NumberFormatException ex) {
                        // invalid ip value, leave the user alone, he may not have finished typing yet
                    }
                }
            });
        }
    }

    /**
     * Listener for advanced use.
     */
    public interface IpPartsListener {
        void onIpPartChanged(String part, int index);
    }
    
    /**
     * Listener for everyday use.
     */
    public interface IpListener {
        void onIpChanged(int[] ip);
    }

    /**
     * Private class for ip part fields (1 of 4) in IpField.
     */
    private class IpPartField extends VeryfingTextField {

        private final int number;

        IpPartField(int number) {
            super();
            this.number = number;
            // At most three digits, so a part can hold 0–999. verify caps values above 255.
            setMaximumLength(3);
            setAcceptableChars("0123456789");
            // Traversal keys are disabled so Tab reaches IpPartKeyListener, which moves focus out
            // of the whole control rather than between parts.
            setFocusTraversalKeysEnabled(false);
            addKeyListener(new IpPartKeyListener(this));
            addFocusListener(new IpPartFocusListener());
            this.getDocument().addDocumentListener(new IpPartDocumentListener(this));
        }

        /**
         * Pasting into any part replaces the whole address. If the clipboard text is not a valid
         * address, setIp rejects it and nothing changes.
         */
        @Override
        public void paste() {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            String result;
            try {
                result = (String) clipboard.getData(DataFlavor.stringFlavor);
                IpField.this.setIp(result);
            } catch (UnsupportedFlavorException e) {
                log.log(Level.WARNING, "Paste operation unavilable. Cliboard does not contain string.");
            } catch (IOException e) {
                log.log(Level.WARNING, "Paste operation unavilable. Cliboard does not contain string.");
            }
        }

        /**
         * Getter of part number.
         *
         * @return Part number: 0-3.
         */
        public int getNumber() {
            return number;
        }

        /**
         * Getter of the next part field.
         *
         * @return Next part field or null.
         */
        private IpPartField getNext() {

            if (number < 3) {
                return IpField.this.ipPartFields[number + 1];
            } else {
                return null;
            }
        }

        /**
         * Getter of the previous part field.
         *
         * @return Previous part field or null.
         */
        private IpPartField getPrev() {

            if (number > 0) {
                return IpField.this.ipPartFields[number - 1];
            } else {
                return null;
            }
        }

        /**
         * Go to next part field and set the cursor at the begining.
         */
        private void goNext() {
            IpPartField next = getNext();
            if (next != null) {
                next.requestFocus();
                next.setCaretPosition(0);
            }
        }

        /**
         * Go to previous part field and set the cursor at the end.
         */
        private void goBack() {
            IpPartField prev = getPrev();
            if (prev != null) {
                prev.requestFocus();
                prev.setCaretPosition(prev.getText().length());
            }
        }

        /**
         * Processing key bindings.
         */
        @Override
        protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            // verify runs after the superclass has applied the key, so it sees the updated text.
            // It runs for every key binding processed.
            boolean ret = super.processKeyBinding(ks, e, condition, pressed);
            verify();
            return ret;
        }

        /**
         * Check if the ip part nummber is not bigger than 255.
         */
        private void verify() {
            // Only three-digit text can exceed 255. parseInt relies on the digits-only,
            // three-character limits set in the constructor.
            if (this.getText().length() == 3) {
                // checking if number is larger than 255:
                int ipPart = Integer.parseInt(this.getText());
                if (ipPart > 255) {
                    JOptionPane.showMessageDialog(IpField.this,
                            Localization.getString("IpField.warning.message.out.of.range"),
                            Localization.getString("IpField.warning.tittle.out.of.range"),
                            JOptionPane.WARNING_MESSAGE);
                    this.requestFocus();
                    // Out-of-range input is capped to 255 rather than cleared, e.g. 300 becomes
                    // 255.
                    this.setText("255"); // Now we are setting value 255
                }
            }
        }
    }

    /**
     * Key listener class for fields in IPField Component.
     */
    private class IpPartKeyListener implements KeyListener {
        private final IpPartField ipPartField;

        protected IpPartKeyListener(IpField.IpPartField f) {
            ipPartField = f;
        }

        @Override
        public void keyTyped(KeyEvent keyEvent) {
        }

        /**
         * Handles navigation between the part fields.
         * 
         * @param keyEvent Key event.
         */
        @Override
        public void keyPressed(KeyEvent keyEvent) {
            int keyCode = keyEvent.getKeyCode();
            switch (keyCode) {
                case KeyEvent.VK_RIGHT:
                    // Right arrow leaves the part only when the caret is already at its end.
                    if (ipPartField.getCaretPosition() == ipPartField.getText().length()) {
                        ipPartField.goNext();
                    }
                    break;
                case KeyEvent.VK_LEFT:
                    if (ipPartField.getCaretPosition() == 0) {
                        ipPartField.goBack();
                    }
                    break;
                case KeyEvent.VK_BACK_SPACE:
                    IpPartField previous = ipPartField.getPrev();
                    // Backspace at the start of a part deletes the last digit of the previous part
                    // and moves there, so the four parts edit like one text.
                    if (previous != null && ipPartField.getCaretPosition() == 0) {
                        String s = previous.getText();
                        if (s.length() > 0) {
                            previous.setText(s.substring(0, s.length() - 1));
                        }
                        previous.requestFocus();
                        previous.setCaretPosition(previous.getText().length());
                    }
                    break;
                case KeyEvent.VK_PERIOD: {
                    // A dot moves on only after at least one digit. The next part's contents are
                    // selected so typing replaces them.
                    if (ipPartField.getText().length() > 0) {
                        IpPartField next = ipPartField.getNext();
                        if (next != null) {
                            next.requestFocus();
                            next.setSelectionStart(0);
                            next.setSelectionEnd(next.getText().length());
                        }
                    }
                }
                break;
                case KeyEvent.VK_TAB:
                    // Tab from any part leaves the whole control. Shift+Tab traverses backward
                    // from the first part, plain Tab forward from the last.
                    if (keyEvent.isShiftDown()) {
                        IpField.this.ipPartFields[0].transferFocusBackward();
                    } else {
                        IpField.this.ipPartFields[3].transferFocus();
                    }
                    break;
            }
        }

        @Override
        public void keyReleased(KeyEvent keyEvent) {
        }
    }

    /**
     * Focus listener that selects existing content.
     */
    private class IpPartFocusListener implements FocusListener {

        public void focusGained(FocusEvent e) {
            FocusEvent.Cause cause = e.getCause();
            // Only keyboard traversal selects the contents. Focus from a mouse click keeps the
            // clicked caret position.
            if (cause == FocusEvent.Cause.TRAVERSAL_FORWARD || cause == FocusEvent.Cause.TRAVERSAL_BACKWARD) {
                IpPartField ipPartField = (IpPartField) e.getComponent();
                ipPartField.setSelectionStart(0);
                ipPartField.setSelectionEnd(ipPartField.getText().length());
            }
        }

        public void focusLost(FocusEvent e) {
        }
    }

    /**
     * Document listener for advanced auto navigation.
     */
    private class IpPartDocumentListener implements DocumentListener {

        IpPartField ipPartField;

        IpPartDocumentListener(IpPartField ipPartField) {
            this.ipPartField = ipPartField;
        }

        public void insertUpdate(DocumentEvent e) {
            check();
        }

        public void removeUpdate(DocumentEvent e) {
            check();
        }

        public void changedUpdate(DocumentEvent e) {
            check();
        }

        void check() {
            // Typing a third digit with a value of 255 or less jumps to the next part and selects
            // it, e.g. "192". Larger values stay put so verify can cap them. This also fires on
            // setText, so setIp moves the focus only while it is inside this control.
            if (ipPartField.getText().length() == 3) {
                try {
                    int ipPart = Integer.parseInt(ipPartField.getText());
                    if ((ipPart <= 255) && (ipPart >= 0)) {
                        IpPartField next = ipPartField.getNext();
                        if (next != null && IpField.this.isAncestorOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner())) {
                            next.requestFocus();
                            next.setSelectionStart(0);
                            next.setSelectionEnd(next.getText().length());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Numbers 0–3 must match each part's position in ipPartFields.
        ipPart1 = new IpPartField(0);
        dot1 = new JLabel();
        ipPart2 = new IpPartField(1);
        dot2 = new JLabel();
        ipPart3 = new IpPartField(2);
        dot3 = new JLabel();
        ipPart4 = new IpPartField(3);

        // This goes through the setBackground override, which also stores the colour in
        // backgroundColor.
        setBackground(new Color(255, 255, 255));
        setBorder(UIManager.getBorder("TextField.border"));
        setMinimumSize(new Dimension(150, 20));
        setPreferredSize(new Dimension(150, 20));
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

        // Parts have no border so the panel's text-field border frames
        // all four as one field.
        ipPart1.setHorizontalAlignment(JTextField.CENTER);
        ipPart1.setBorder(null);
        ipPart1.setMinimumSize(new Dimension(30, 14));
        ipPart1.setPreferredSize(new Dimension(30, 14));
        add(ipPart1);

        dot1.setText(".");
        add(dot1);

        ipPart2.setHorizontalAlignment(JTextField.CENTER);
        ipPart2.setBorder(null);
        ipPart2.setMinimumSize(new Dimension(30, 14));
        ipPart2.setPreferredSize(new Dimension(30, 14));
        add(ipPart2);

        dot2.setText(".");
        add(dot2);

        ipPart3.setHorizontalAlignment(JTextField.CENTER);
        ipPart3.setBorder(null);
        ipPart3.setMinimumSize(new Dimension(30, 14));
        ipPart3.setPreferredSize(new Dimension(30, 14));
        add(ipPart3);

        dot3.setText(".");
        add(dot3);

        ipPart4.setHorizontalAlignment(JTextField.CENTER);
        ipPart4.setBorder(null);
        ipPart4.setMinimumSize(new Dimension(30, 14));
        ipPart4.setPreferredSize(new Dimension(30, 14));
        add(ipPart4);
    }
}
