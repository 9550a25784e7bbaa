/*
 * Builds one selectable row for a firmware file: it reads the file, decodes the 80-byte header at
 * its end, checks the result against the database, and shows the outcome as a checkbox, two labels
 * and a coloured border. Data flows from loadFirmware, which yields the Firmware or sets a failure
 * state, to the constructor, which asks the database only while the state is still UNKNOWN. The
 * state then sets the labels, the border colour and whether the checkbox is ticked and enabled.
 * Callers read the choice through isSelected, getFirmware and getDevice.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.Color;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.swing.border.LineBorder;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.IspHeader;
import pl.bralelix.upserv.shared.IspHeaderFactory;
import pl.bralelix.upserv.shared.LanguageDefinitions;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.util.binary.BitInputStream;

public class NewFirmwarePanel extends javax.swing.JPanel {

    /**
     * The coded header sits after the firmware body as the file's last 80 bytes.
     */
    private final static int CODED_GCD_HEADER_LENGTH = 80;
    private final static Logger logger = LoggerFactory.getLogger(NewFirmwarePanel.class);

    private final Firmware firmware;
    private Device device = null;
    /**
     * UNKNOWN doubles as "no failure yet": loadFirmware overwrites it only on error, and the
     * constructor tests it before going on.
     */
    private FirmwareFileState state = FirmwareFileState.UNKNOWN;

    public NewFirmwarePanel(File f, DatabaseRmiInterface db) {
        initComponents();
        firmware = loadFirmware(f);
        // Runs only when loadFirmware returned a Firmware, because every path that returns null
        // also sets a failure state.
        if (state == FirmwareFileState.UNKNOWN) {
            try {
                device = db.getDeviceById(firmware.getDevId());
                if (device == null) {
                    state = FirmwareFileState.UNKNOWN_DEVICE;
                } else {
                    Firmware[] firmwares = db.getFirmwaresByVersion(device, firmware.getVersionString(), firmware.getDateString());
                    // A stored firmware of the same device, version and date counts as a duplicate
                    // only if its language matches too, so one version can be added once per
                    // language.
                    for (Firmware f2 : firmwares) {
                        if (firmware.getLanguage() == f2.getLanguage()) {
                            state = FirmwareFileState.ALREADY_ADDED;
                        }
                    }
                    if (state == FirmwareFileState.UNKNOWN) {
                        state = FirmwareFileState.CORRECT_NEW;
                    }
                }
            } catch (SQLException | RemoteException ex) {
                // On a database error the state stays UNKNOWN, so the default branch below shows
                // its description with a red border.
                device = null;
                logger.error(ex.getMessage(), ex);
            }
        }

        firmwareFileCheckBox.setText(f.getName());
        // Only CORRECT_NEW files start ticked and can be toggled; every other state leaves the
        // checkbox unticked and disabled.
        firmwareFileCheckBox.setSelected(state == FirmwareFileState.CORRECT_NEW);
        firmwareFileCheckBox.setEnabled(state == FirmwareFileState.CORRECT_NEW);
        deviceLabel.setEnabled(state == FirmwareFileState.CORRECT_NEW);
        firmwareVersionLabel.setEnabled(state == FirmwareFileState.CORRECT_NEW);
        switch (state) {
            case CORRECT_NEW:
            case ALREADY_ADDED:
                // device is non-null here, since both states are set only after a successful
                // lookup.
                deviceLabel.setText(device.getDescription());
                // The version is left-justified and padded to 8 characters so rows line up in the
                // monospaced label; for example "1.2" becomes "1.2" followed by five spaces.
                firmwareVersionLabel.setText(MessageFormat.format("v. {0} {1} {2} {3}",
                        String.format("%1$-8s", firmware.getVersionString()),
                        firmware.getDateString(),
                        LanguageDefinitions.getLangName(firmware.getLanguage()),
                        state.getDescription()));
                break;
            case UNKNOWN_DEVICE:
                // The bundle text for this state is used as a format pattern that takes the device
                // id.
                deviceLabel.setText(String.format(state.getDescription(),firmware.getDevId()));
                firmwareVersionLabel.setText("-");
                break;
            default:
                deviceLabel.setText(state.getDescription());
                firmwareVersionLabel.setText("-");
                break;
        }
        setBorder(new LineBorder(state.getColor(), 2, true));
    }

    public boolean isSelected() {
        return firmwareFileCheckBox.isSelected();
    }

    public void setSelected(boolean selected) {
        firmwareFileCheckBox.setSelected(selected);
    }

    public Firmware getFirmware() {
        return firmware;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * This is false unless the state was CORRECT_NEW, because the enabled flag is set only in the
     * constructor.
     */
    public boolean isSelectionEnabled() {
        return firmwareFileCheckBox.isEnabled();
    }

    public void addSelectionListener(ItemListener l) {
        firmwareFileCheckBox.addItemListener(l);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings({"unchecked", "Convert2Diamond"})
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        firmwareFileCheckBox = new javax.swing.JCheckBox();
        deviceLabel = new javax.swing.JLabel();
        firmwareVersionLabel = new javax.swing.JLabel();

        // The constructor replaces this placeholder border with one in the state's colour.
        setBorder(new javax.swing.border.LineBorder(new java.awt.Color(255, 153, 51), 2, true));
        // The height is capped so stacked rows do not stretch vertically.
        setMaximumSize(new java.awt.Dimension(32767, 83));

        firmwareFileCheckBox.setText("file_name"); // NOI18N

        deviceLabel.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        deviceLabel.setText("device"); // NOI18N

        firmwareVersionLabel.setFont(new java.awt.Font("Monospaced", 0, 11)); // NOI18N
        firmwareVersionLabel.setText("xx.xx.xxx 0000-00-00 EN-Angielska");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(firmwareVersionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(deviceLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(firmwareFileCheckBox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(firmwareFileCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deviceLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(firmwareVersionLabel)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private Firmware loadFirmware(File f) {
        try {
            // a file shorter than the header cannot hold a firmware
            if (f == null || !f.canRead() || f.length() < CODED_GCD_HEADER_LENGTH) {
                throw new IOException();
            }
            // The body is everything before the trailing header; for a 1080-byte file that is 1000
            // bytes, read first, followed by the 80 header bytes.
            byte[] codedFirmware = new byte[(int) f.length() - CODED_GCD_HEADER_LENGTH];
            byte[] codedGCDHeader = new byte[CODED_GCD_HEADER_LENGTH];
            try (FileInputStream fin = new FileInputStream(f)) {
                fin.read(codedFirmware);
                fin.read(codedGCDHeader);
            }
            // Decoding happens in place, so codedGCDHeader holds the decoded bytes after this
            // call; the copy below relies on that.
            byte[] gcdHeader = decodeGcdHeader(codedGCDHeader);
            BitInputStream bin = new BitInputStream(gcdHeader, ByteOrder.BIG_ENDIAN);
            // The first 10 decoded bytes are skipped.
            for (int i = 0; i < 10; i++) {
                bin.readByte();
            }
            // The checkpoints at 10 and 16 fit a 4-byte flash size followed by a 2-byte page size.
            bin.checkpoint(10);

            int flashSize = bin.readInt();
            int pageSize = bin.readShort();
            bin.checkpoint(16);
            
            byte[] ispHeaderRaw = new byte[IspHeader.ISP_HEADER_SIZE];
            // The ISP header starts at offset 16 of the decoded header.
            System.arraycopy(codedGCDHeader, 16, ispHeaderRaw, 0, ispHeaderRaw.length);
            IspHeader ispHeader = IspHeaderFactory.getIspHeader(ispHeaderRaw);
            // A null result means the bytes are not a recognised ISP header.
            if (ispHeader == null) {
                state = FirmwareFileState.WRONG_FORMAT;
                return null;
            }
            return new Firmware(ispHeader.getDevId(), ispHeader.getHeader(), codedFirmware, flashSize, pageSize);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            state = FirmwareFileState.CANNOT_READ;
            return null;
        }
    }

    /**
     * Rotates an 8-bit value left by one: the bit shifted past bit 7 comes back as bit 0. Example:
     * 0x81 becomes 0x102, then 0x103, then 0x03. A negative input (sign-extended byte) has its
     * high bits set after the shift, so it also wraps its top bit.
     */
    private int shl(int x) {
        x <<= 1;
        if ((x & ~0xff) != 0) {
            x |= 1;
        }
        x &= 0xff;
        return x;
    }

    /**
     * Each byte is XORed with the key, then the previous coded byte is subtracted (a fixed start
     * value for byte 0), the result is rotated left five times, and its index is subtracted. The
     * original coded byte is kept as the next "previous", so every byte depends on the one before
     * it.
     */
    private byte[] decodeGcdHeader(byte[] coded) {
        // XOR key applied cyclically to the coded header
        final byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00};
        int previous = 0x85;
        int value;
        int original;

        for (int i = 0; i < CODED_GCD_HEADER_LENGTH; i++) {
            original = value = coded[i];
            value ^= key[i % 5];
            // The cast keeps the difference within byte range before rotating.
            value = (byte) (value - previous);
            for (int a = 0; a < 5; a++) {
                value = shl(value);
            }
            value -= i;
            coded[i] = (byte) value;
            previous = original;
        }
        return coded;
    }

    /**
     * Each state pairs a message-bundle key with the border colour for the row.
     */
    private enum FirmwareFileState {

        UNKNOWN("firmware.file.state.unknown", Color.RED),
        CANNOT_READ("firmware.file.state.not.read", Color.RED),
        WRONG_FORMAT("firmware.file.state.wrong.format", Color.RED),
        UNKNOWN_DEVICE("gen.unknown.device.(%D)", Color.ORANGE),
        ALREADY_ADDED("firmware.file.state.existing", Color.ORANGE),
        CORRECT_NEW("firmware.file.state.new", Color.BLUE);

        private final String bundleKey;
        private final Color color;

        private FirmwareFileState(String bundleKey, Color color) {
            this.bundleKey = bundleKey;
            this.color = color;
        }

        /**
         * The text is looked up from the bundle on each call.
         */
        String getDescription() {
            return NbBundle.getMessage(FirmwareFileState.class, bundleKey);
        }

        Color getColor() {
            return color;
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel deviceLabel;
    private javax.swing.JCheckBox firmwareFileCheckBox;
    private javax.swing.JLabel firmwareVersionLabel;
    // End of variables declaration//GEN-END:variables
}
