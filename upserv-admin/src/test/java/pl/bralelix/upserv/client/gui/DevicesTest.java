/*
 * Checks the Devices tab. A device identified over the device port appears in the table; its
 * details, name, updater flag and desired and default firmware are edited; then it is removed.
 * Server data is prepared through ServerFixture, and the table model and buttons are driven on the
 * event thread. Each change is confirmed both in the database and in the tab's labels. DEV_ID
 * differs from the one ProfilesTest uses, so cleaning it touches only this test's device.
 */
package pl.bralelix.upserv.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralelix.upserv.client.gui.ClientFixture.answer;
import static pl.bralelix.upserv.client.gui.ClientFixture.database;
import static pl.bralelix.upserv.client.gui.ClientFixture.field;
import static pl.bralelix.upserv.client.gui.ClientFixture.identify;
import static pl.bralelix.upserv.client.gui.ClientFixture.mainWindow;
import static pl.bralelix.upserv.client.gui.ClientFixture.onEdt;
import static pl.bralelix.upserv.server.ServerFixture.addFirmware;
import static pl.bralelix.upserv.server.ServerFixture.clean;
import static pl.bralelix.upserv.server.ServerFixture.header;
import static pl.bralelix.upserv.server.ServerFixture.knownDevice;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.bralelix.beans.controls.ObjectComboBox;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;

/**
 * The Devices tab against a running server.
 */
class DevicesTest {

    private static final int DEV_ID = 182;
    private static Devices devices;
    private static JTable table;
    private static KnownDevicesTableModel model;

    @BeforeAll
    static void setUp() throws Exception {
        ClientFixture.start();
        devices = field(mainWindow, "devicesPanel");
        table = field(devices, "devicesTable");
        model = field(devices, "model");
    }

    /**
     * Polls the model up to 50 times, 100 ms apart, for the row whose column 2 equals the name. It
     * returns -1 if none appears, which the final removal check relies on.
     */
    private static int row(String name) throws Exception {
        for (int i = 0; i < 50; i++) {
            int row = onEdt(() -> {
                for (int r = 0; r < model.getRowCount(); r++) {
                    if (name.equals(model.getValueAt(r, 2))) {
                        return r;
                    }
                }
                return -1;
            });
            if (row >= 0) {
                return row;
            }
            Thread.sleep(100);
        }
        return -1;
    }

    private static String text(String labelField) throws Exception {
        JLabel label = field(devices, labelField);
        return onEdt(label::getText);
    }

    @Test
    void knownDeviceIsListedEditedAndRemoved() throws Exception {
        // Starts with no data for the device, then adds two firmwares and makes 3.00 the default.
        // Only then does the device identify itself with 2.00 under serial CLIENT01.
        Device device = clean(DEV_ID);
        Firmware standard = addFirmware(device, header(DEV_ID, "3.00", "2024-01-31", 1), new byte[256]);
        Firmware special = addFirmware(device, header(DEV_ID, "3.01", "2024-02-01", 1), new byte[256]);
        database.setDeviceDefaultFirmware(device, standard.getId());
        identify(header(DEV_ID, "2.00", "2024-01-31", 1), "CLIENT01");

        int row = row("CLIENT01");
        // Column 1 holds the type, column 3 the reported version and date, and column 4 the state.
        assertEquals("INTEGRA 64", onEdt(() -> model.getValueAt(row, 1)));
        assertEquals("2.00 2024-01-31", onEdt(() -> model.getValueAt(row, 3)));
        assertEquals("Identifying", onEdt(() -> model.getValueAt(row, 4)));
        // The renderer of column 9 is painted into a 16 by 16 image, and its centre pixel is
        // expected to be red for this device.
        Component led = onEdt(() -> table.prepareRenderer(table.getCellRenderer(row, 9), row, 9));
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        onEdt(() -> {
            led.setSize(16, 16);
            led.paint(image.getGraphics());
            return null;
        });
        assertEquals(Color.RED.getRGB(), image.getRGB(8, 8));

        onEdt(() -> {
            // Selecting the row fills the detail labels.
            table.setRowSelectionInterval(row, row);
            return null;
        });
        assertEquals("INTEGRA 64", text("typeDataLabel"));
        assertEquals("3.00 2024-01-31 EN", text("defaultFirmwareDataLabel"));

        onEdt(() -> {
            // Editing column 2 renames the device and editing column 8 turns its updater off. Both
            // changes are written to the database at once.
            model.setValueAt("Office", row, 2);
            model.setValueAt(false, row, 8);
            return null;
        });
        assertEquals("Office", knownDevice(DEV_ID, "CLIENT01").getDevName());
        assertEquals(0, knownDevice(DEV_ID, "CLIENT01").getUpdaterOn());
        assertEquals("Office", text("nameDataLabel"));
        // Uses invokeLater because a name over 32 characters brings up a modal message. The
        // rejected name is not stored.
        SwingUtilities.invokeLater(() -> model.setValueAt("A name that is longer than allowed", row, 2));
        assertEquals("The name can have at most 32 characters.", answer(JOptionPane.OK_OPTION));
        assertEquals("Office", knownDevice(DEV_ID, "CLIENT01").getDevName());

        ObjectComboBox<Firmware> firmwares = field(devices, "firmwaresComboBox");
        onEdt(() -> {
            // Index 0 of the firmware combo is expected to be 3.01, which becomes the desired
            // firmware. Clear then removes it.
            firmwares.setSelectedIndex(0);
            ((JButton) field(devices, "setDesiredButton")).doClick();
            return null;
        });
        assertEquals(special.getId(), database.getDeviceDesiredFirmware(knownDevice(DEV_ID, "CLIENT01")).getId());
        assertEquals("3.01 2024-02-01 EN", text("desiredFirmwareDataLabel"));
        onEdt(() -> {
            ((JButton) field(devices, "clearDesiredButton")).doClick();
            return null;
        });
        assertNull(database.getDeviceDesiredFirmware(knownDevice(DEV_ID, "CLIENT01")));

        // After the default changes in the database, setDefaultFirmware is called directly so the
        // tab shows it.
        database.setDeviceDefaultFirmware(device, special.getId());
        onEdt(() -> {
            devices.setDefaultFirmware(special, device);
            return null;
        });
        assertEquals("3.01 2024-02-01 EN", text("defaultFirmwareDataLabel"));

        JButton remove = field(devices, "removeButton");
        // Remove asks for confirmation. After Yes the device is gone from the database and, within
        // row's polling time, from the table.
        SwingUtilities.invokeLater(remove::doClick);
        answer(JOptionPane.YES_OPTION);
        assertNull(knownDevice(DEV_ID, "CLIENT01"));
        assertTrue(row("CLIENT01") < 0);
    }
}
