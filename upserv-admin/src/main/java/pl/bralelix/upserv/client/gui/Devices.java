/*
 * Shows the server's known devices in a table. For the device the model returns for the current
 * selection, it also shows the type, name, running firmware version, default firmware and desired
 * firmware. Selecting a row loads these details from the database. The buttons set the desired
 * firmware to the one chosen in the combo box, clear it, or remove every selected device after
 * confirmation, each then refreshing the view. shownDevice holds the device whose details are on
 * screen and is the target of the desired-firmware buttons. Other callers use
 * refreshKnownDevicesTable and setDefaultFirmware to keep the panel in step with changes made
 * elsewhere.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.beans.controls.ObjectComboBox;
import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.IspHeader;
import pl.bralelix.upserv.shared.IspHeaderFactory;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.upserv.shared.tables.KnownDevice;

/**
 * Admin panel with the table of known devices and the details of the selected one: its type's
 * default firmware and its desired firmware, which can be set or cleared.
 */
public class Devices extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(Devices.class);

    private final DatabaseRmiInterface database;
    private final KnownDevicesTableModel model;

    private JTable devicesTable;
    private JLabel typeDataLabel;
    private JLabel nameDataLabel;
    private JLabel versionDataLabel;
    private JLabel defaultFirmwareDataLabel;
    private JLabel desiredFirmwareDataLabel;
    private ObjectComboBox<Firmware> firmwaresComboBox;
    private JButton setDesiredButton;
    private JButton clearDesiredButton;
    private JButton removeButton;

    /** The device whose details are shown, or null. */
    private KnownDevice shownDevice;

    public Devices(DatabaseRmiInterface database) {
        this.database = database;
        this.model = new KnownDevicesTableModel(this, database);
        initComponents();
        // Called once with null so the labels show the empty text and the buttons stay disabled
        // until a row is selected.
        updateDeviceDetails(null);
    }

    private void initComponents() {
        devicesTable = new JTable(model);
        KnownDevicesCellRenderer renderer = new KnownDevicesCellRenderer();
        // One renderer draws both the String and the Integer columns.
        devicesTable.setDefaultRenderer(String.class, renderer);
        devicesTable.setDefaultRenderer(Integer.class, renderer);
        // Several rows can be selected so they can be removed together, while the details show
        // only the device that model.getSelectedObject picks.
        devicesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        devicesTable.getSelectionModel().addListSelectionListener(evt -> {
            // Details are loaded only once a selection change is finished, not at each
            // intermediate step while the user drags. Otherwise the server would be queried at
            // every step.
            if (!evt.getValueIsAdjusting()) {
                updateDeviceDetails(model.getSelectedObject(devicesTable));
            }
        });

        typeDataLabel = new JLabel();
        nameDataLabel = new JLabel();
        versionDataLabel = new JLabel();
        defaultFirmwareDataLabel = new JLabel();
        desiredFirmwareDataLabel = new JLabel();
        firmwaresComboBox = new ObjectComboBox<>();
        setDesiredButton = new JButton(NbBundle.getMessage(Devices.class, "admin.set.desired"));
        setDesiredButton.addActionListener(this::setDesiredButtonActionPerformed);
        clearDesiredButton = new JButton(NbBundle.getMessage(Devices.class, "admin.clear.desired"));
        clearDesiredButton.addActionListener(this::clearDesiredButtonActionPerformed);
        removeButton = new JButton(NbBundle.getMessage(Devices.class, "admin.remove.devices"));
        removeButton.addActionListener(this::removeButtonActionPerformed);

        // Two columns and as many rows as needed: each caption is followed by its value label, and
        // the last row pairs the combo box with the set and clear buttons.
        JPanel detailsPanel = new JPanel(new GridLayout(0, 2, 10, 4));
        detailsPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(Devices.class, "admin.details")));
        detailsPanel.add(new JLabel(NbBundle.getMessage(Devices.class, "table.Typ")));
        detailsPanel.add(typeDataLabel);
        detailsPanel.add(new JLabel(NbBundle.getMessage(Devices.class, "table.name.serial.no")));
        detailsPanel.add(nameDataLabel);
        detailsPanel.add(new JLabel(NbBundle.getMessage(Devices.class, "table.version")));
        detailsPanel.add(versionDataLabel);
        detailsPanel.add(new JLabel(NbBundle.getMessage(Devices.class, "admin.def.firmware")));
        detailsPanel.add(defaultFirmwareDataLabel);
        detailsPanel.add(new JLabel(NbBundle.getMessage(Devices.class, "admin.desired.firmware")));
        detailsPanel.add(desiredFirmwareDataLabel);
        detailsPanel.add(firmwaresComboBox);
        JPanel desiredButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        desiredButtonsPanel.add(setDesiredButton);
        desiredButtonsPanel.add(clearDesiredButton);
        detailsPanel.add(desiredButtonsPanel);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(detailsPanel, BorderLayout.CENTER);
        JPanel removePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        removePanel.add(removeButton);
        bottomPanel.add(removePanel, BorderLayout.SOUTH);

        setLayout(new BorderLayout(0, 6));
        add(new JScrollPane(devicesTable), BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Loads the known devices from the server into the table.
     */
    public void refreshKnownDevicesTable() throws SQLException, RemoteException {
        // Replaces the whole table content with the server's current list.
        model.refresh(Arrays.asList(database.getKnownDevices()));
    }

    /**
     * Shows the details of the device, or empty details for null.
     */
    public void updateDeviceDetails(KnownDevice device) {
        // Stored first, so the button handlers and setDefaultFirmware act on the device now shown
        // even if the database calls below fail.
        shownDevice = device;
        String empty = NbBundle.getMessage(Devices.class, "admin.empty");
        setDesiredButton.setEnabled(device != null);
        clearDesiredButton.setEnabled(device != null);
        firmwaresComboBox.setEnabled(device != null);
        removeButton.setEnabled(device != null);
        if (device == null) {
            typeDataLabel.setText(empty);
            nameDataLabel.setText(empty);
            versionDataLabel.setText(empty);
            defaultFirmwareDataLabel.setText(empty);
            desiredFirmwareDataLabel.setText(empty);
            firmwaresComboBox.setObjects(new Firmware[0]);
            return;
        }
        typeDataLabel.setText(device.getDescription());
        // Falls back to the device's name when devName is null or empty.
        nameDataLabel.setText(device.getDevName() == null || device.getDevName().isEmpty() ? device.getName() : device.getDevName());
        IspHeader header = IspHeaderFactory.getIspHeader(device.getCurrentRomHeader());
        // When the factory returns no header for the current ROM header, the version shows the
        // empty text.
        versionDataLabel.setText(header == null ? empty : header.getVersionString() + " " + header.getDateString());
        try {
            Firmware defaultFirmware = database.getDeviceDefaultFirmware(device);
            defaultFirmwareDataLabel.setText(defaultFirmware == null ? empty : defaultFirmware.getHashName());
            Firmware desiredFirmware = database.getDeviceDesiredFirmware(device);
            desiredFirmwareDataLabel.setText(desiredFirmware == null ? empty : desiredFirmware.getHashName());
            Firmware[] firmwares = database.getDeviceFirmwares(device);
            // Sorted in reverse of Firmware.compareTo, so the highest firmware heads the list and
            // is selected by default after setObjects.
            Arrays.sort(firmwares, (fw1, fw2) -> -fw1.compareTo(fw2));
            firmwaresComboBox.setObjects(firmwares);
            // Compares ids, because the desired firmware comes from its own server call. With no
            // desired firmware, or none matching, the first entry stays selected.
            for (Firmware firmware : firmwares) {
                if (desiredFirmware != null && firmware.getId() == desiredFirmware.getId()) {
                    firmwaresComboBox.setSelectedItem(firmware);
                }
            }
        } catch (SQLException | RemoteException ex) {
            // A failure is only logged. Labels set before it keep their new text, and the rest
            // keep whatever they showed before.
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Shows the new default firmware of a device type when the shown device is of that type.
     */
    public void setDefaultFirmware(Firmware firmware, Device device) {
        // Only device ids are compared, and the firmware argument is not read. When the ids match,
        // the whole details are reloaded from the server, which picks up the new default.
        if (shownDevice != null && device != null && shownDevice.getDevId() == device.getDevId()) {
            updateDeviceDetails(shownDevice);
        }
    }

    private void setDesiredButtonActionPerformed(ActionEvent evt) {
        setDesiredFirmware(firmwaresComboBox.getSelectedObject());
    }

    private void clearDesiredButtonActionPerformed(ActionEvent evt) {
        setDesiredFirmware(null);
    }

    /**
     * A null firmware clears the desired firmware. The details are reloaded afterwards in every
     * case, so the labels show what the server now holds, even after a logged failure.
     */
    private void setDesiredFirmware(Firmware firmware) {
        try {
            database.setDeviceDesiredFirmware(shownDevice, firmware);
        } catch (SQLException | RemoteException ex) {
            logger.error(ex.getMessage(), ex);
        }
        updateDeviceDetails(shownDevice);
    }

    private void removeButtonActionPerformed(ActionEvent evt) {
        // Any answer other than Yes, including closing the dialog, cancels the removal.
        if (JOptionPane.showConfirmDialog(this, NbBundle.getMessage(Devices.class, "admin.remove.devices.confirm"),
                NbBundle.getMessage(Devices.class, "admin.confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // Devices are removed one at a time. An error stops the loop and skips the refresh, so
            // devices already removed can remain listed until the next refresh.
            for (KnownDevice device : model.getSelectedObjects(devicesTable)) {
                database.removeKnownDevice(device);
            }
            refreshKnownDevicesTable();
        } catch (SQLException | RemoteException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
