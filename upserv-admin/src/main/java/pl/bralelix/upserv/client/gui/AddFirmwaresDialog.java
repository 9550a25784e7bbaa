/*
 * Lets the user choose which of several firmware files to store on the server. The constructor
 * builds one NewFirmwarePanel per file, and each panel reports selection changes so that Add is
 * enabled only while at least one panel is selected. Add inserts each selected firmware and reads
 * back the stored rows matching its version, date and language. It tracks the highest of them per
 * device id, sets those as the devices' default firmwares and closes the dialog. Callers read the
 * outcome through getAddedFirmwares and getNewDefaults once the dialog is gone.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.tables.Firmware;

/**
 * Dialog listing the chosen firmware files, one NewFirmwarePanel each. Add stores the selected
 * firmwares and makes the newest added firmware of each device its default.
 */
public class AddFirmwaresDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(AddFirmwaresDialog.class);

    private final DatabaseRmiInterface database;
    /**
     * One panel per file, in the order of the files array; the list does not change after
     * construction.
     */
    private final List<NewFirmwarePanel> firmwarePanels = new ArrayList<>();
    private final List<Firmware> addedFirmwares = new ArrayList<>();
    /**
     * Device id mapped to the highest added firmware for that device, as decided by
     * Firmware.compareTo.
     */
    private final Map<Integer, Firmware> newDefaults = new HashMap<>();

    private JCheckBox selectAllCheckBox;
    private JButton addButton;

    public AddFirmwaresDialog(JFrame parent, boolean modal, File[] files, DatabaseRmiInterface database) {
        super(parent, modal);
        this.database = database;
        // The panels must exist before initComponents lays them out. updateAddButton must come
        // after initComponents, because it needs addButton.
        for (File file : files) {
            NewFirmwarePanel panel = new NewFirmwarePanel(file, database);
            panel.addSelectionListener(evt -> updateAddButton());
            firmwarePanels.add(panel);
        }
        initComponents();
        updateAddButton();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        setTitle(NbBundle.getMessage(AddFirmwaresDialog.class, "admin.add.new.ver"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        for (NewFirmwarePanel panel : firmwarePanels) {
            listPanel.add(panel);
            listPanel.add(Box.createVerticalStrut(4));
        }
        JScrollPane scrollPane = new JScrollPane(listPanel);
        scrollPane.setPreferredSize(new Dimension(460, 360));

        selectAllCheckBox = new JCheckBox(NbBundle.getMessage(AddFirmwaresDialog.class, "admin.select.all"));
        selectAllCheckBox.addActionListener(this::selectAllCheckBoxActionPerformed);
        addButton = new JButton(NbBundle.getMessage(AddFirmwaresDialog.class, "admin.add"));
        addButton.addActionListener(this::addButtonActionPerformed);
        JButton cancelButton = new JButton(NbBundle.getMessage(AddFirmwaresDialog.class, "admin.cancel"));
        cancelButton.addActionListener(evt -> dispose());

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(addButton);
        buttonsPanel.add(cancelButton);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(selectAllCheckBox, BorderLayout.WEST);
        bottomPanel.add(buttonsPanel, BorderLayout.EAST);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 6));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPanel.add(bottomPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        pack();
    }

    private void updateAddButton() {
        // With no panels, or none selected, the button stays disabled.
        boolean anySelected = false;
        for (NewFirmwarePanel panel : firmwarePanels) {
            anySelected |= panel.isSelected();
        }
        addButton.setEnabled(anySelected);
    }

    private void selectAllCheckBoxActionPerformed(ActionEvent evt) {
        for (NewFirmwarePanel panel : firmwarePanels) {
            // Panels whose selection is disabled keep their state, so "select all" leaves them
            // unticked.
            if (panel.isSelectionEnabled()) {
                panel.setSelected(selectAllCheckBox.isSelected());
            }
        }
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        try {
            for (NewFirmwarePanel panel : firmwarePanels) {
                if (!panel.isSelected()) {
                    continue;
                }
                Firmware firmware = panel.getFirmware();
                database.insertNewFirmware(firmware);
                // The inserted firmware is read back by device, version and date to obtain its
                // database id. Rows of the same version and date but another language are skipped.
                for (Firmware stored : database.getFirmwaresByVersion(panel.getDevice(), firmware.getVersionString(), firmware.getDateString())) {
                    if (stored.getLanguage() == firmware.getLanguage()) {
                        addedFirmwares.add(stored);
                        Firmware newest = newDefaults.get(stored.getDevId());
                        // For example, if two files for device 5 are added and the second compares
                        // higher than the first, the second replaces the first as device 5's new
                        // default.
                        if (newest == null || stored.compareTo(newest) > 0) {
                            newDefaults.put(stored.getDevId(), stored);
                        }
                    }
                }
            }
            // Defaults are set only after every selected firmware is stored, and only once per
            // device.
            for (Firmware firmware : newDefaults.values()) {
                database.setDeviceDefaultFirmware(database.getDeviceById(firmware.getDevId()), firmware.getId());
            }
        } catch (SQLException | RemoteException ex) {
            logger.error(ex.getMessage(), ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), NbBundle.getMessage(AddFirmwaresDialog.class, "admin.error"), JOptionPane.ERROR_MESSAGE);
        }
        dispose();
    }

    /**
     * @return the stored firmwares, with their database ids
     */
    public List<Firmware> getAddedFirmwares() {
        // Returns the dialog's own list, filled by Add; it stays empty when the dialog is
        // cancelled.
        return addedFirmwares;
    }

    /**
     * @return the new default firmware of each device, keyed by device id
     */
    public Map<Integer, Firmware> getNewDefaults() {
        // Returns the dialog's own map; it is empty when nothing was added.
        return newDefaults;
    }
}
