/*
 * Swing panel for managing firmware per device through the remote DatabaseRmiInterface. The device
 * list is loaded from the database and narrowed by the filter field. Selecting a device reloads
 * its firmware list, sorted in descending order, and that selection drives the details labels, the
 * two cell renderers and every button action. Adding, deleting, setting a default and toggling the
 * auto-update flag each call the database first. Each then updates the local Device object, so the
 * labels and the bold marking follow without a full reload. A one-second timer's events are passed
 * to the consumer supplied by the caller.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.beans.utils.ExtensionFileFilter;
import pl.bralelix.properties.AppUserSettings;
import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.LanguageDefinitions;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;

/**
 * Acts as the listener for its own timer, which is why it implements ActionListener. The button,
 * list and key events are routed through anonymous listeners to the private handlers below.
 */
public class Profiles extends JPanel implements ActionListener {

    private static final Logger logger = LoggerFactory.getLogger(Profiles.class);
    /**
     * Key in the user settings under which the folder of the last chosen firmware file is stored.
     * The next file chooser opens in that folder.
     */
    private static final String FIRMWARE_DIRECTORY_PROP = "firmware_directory";

    private DatabaseRmiInterface database;
    /**
     * Raw type. The constructor only accepts a consumer of ActionEvent, and it receives every
     * timer tick through actionPerformed.
     */
    private Consumer actionConsumer;
    /**
     * Called with (firmware, device) after a device's default firmware changes, both when it is
     * set by button and when it comes from the add dialog. The local device already carries the
     * new default id when this runs.
     */
    private BiConsumer setDefaultFirmware;

    private JButton addVersionButton;
    private JLabel defaultVerDataLabel;
    private JPanel defaultVerPanel;
    private JLabel defaultVerTextLabel;
    private JLabel definedDevicesLabel;
    private JButton deleteFirmwareButton;
    private JLabel detailsLabel;
    private JPanel detailsPanel;
    private JLabel deviceListLabel;
    private JList<Device> devicesList;
    private JScrollPane devicesScrollPane;
    private JLabel filterLabel;
    private JTextField filterTextField;
    private JList<Firmware> firmwaresList;
    private JLabel firmwaresListLabel;
    private JScrollPane firmwaresScrollPane;
    private JLabel languageDataLabel;
    private JLabel languageTextLabel;
    private JLabel releaseDateDataLabel;
    private JLabel releaseDateTextLabel;
    private JButton setDefaultButton;
    private JCheckBox updateNewCheckBox;
    private JLabel updateNewLabel;
    private JLabel versionDataLabel;
    private JLabel versionTextLabel;
    private JSeparator viewSeparator;

    /**
     * The order matters. initComponents must create every field before the update methods touch
     * them, and the timer must not start before the panel is built.
     */
    public Profiles(DatabaseRmiInterface database, Consumer<ActionEvent> actionConsumer, BiConsumer<Firmware, Device> setDefaultFirmware) {
        this.database = database;
        this.actionConsumer = actionConsumer;
        this.setDefaultFirmware = setDefaultFirmware;

        initComponents();

        // Fills the device list and the device details. No device is selected yet at this point,
        // so the default-firmware label shows the empty text and the checkbox is disabled.
        updateDevices();
        // Replaces the design-time placeholders in the details panel with "-" and disables the
        // set-default and delete buttons until a firmware is selected.
        updateFirmwareDetails();

        // Fires every 1000 ms on the Swing event thread with this panel as listener. Each tick is
        // forwarded through actionPerformed to actionConsumer.
        new Timer(1000, this).start();
        // Both renderers read devicesList's selection and the database at paint time. They replace
        // the default renderers, which would show only each item's toString.
        firmwaresList.setCellRenderer(new VersionsListCellRenderer());
        devicesList.setCellRenderer(new DevicesListCellRenderer());
    }

    /**
     * Rebuilds the device list from a fresh database query, keeping only devices whose description
     * contains the filter text, ignoring case. A new model clears the selection, so the device
     * details are refreshed at the end.
     */
    private void updateDevices() {
        // The filter is upper-cased and trimmed once. For example, " abc " becomes "ABC" and
        // matches a description "xAbCy", which upper-cases to "XABCY".
        String filterText = filterTextField.getText().toUpperCase().trim();
        try {
            Device[] devices = database.getSupportedDevices();
            DefaultListModel<Device> devicesListModel = new DefaultListModel<>();
            // A null array from the database leaves the model empty instead of failing. An empty
            // filter keeps every device.
            if (devices != null) {
                int position = 0;
                for (Device device : devices) {
                    if (filterText.length() == 0 || device.getDescription().toUpperCase().contains(filterText)) {
                        devicesListModel.add(position, device);
                        position++;
                    }
                }
            }
            // Setting the model drops the previous selection. That fires the selection listener
            // and so may reload the firmware list as well.
            devicesList.setModel(devicesListModel);
        } catch (SQLException | RemoteException ex) {
            // On a database or remote failure the old model stays in place. The device details
            // below are still refreshed.
            logger.error(ex.getMessage(), ex);
        }
        updateDeviceDetails();
    }

    /**
     * Loads the selected device's firmwares into the list. An empty result becomes a single
     * disabled placeholder entry. The details are always reset afterwards, because the new model
     * has no selection.
     */
    private void updateVersions() {
        try {
            Device currentDevice = devicesList.getSelectedValue();
            // With no device selected, the firmware list is emptied, so no firmware of another device
            // stays selectable.
            if (currentDevice == null) {
                firmwaresList.setModel(new DefaultListModel());
                return;
            }

            // One remote query per call. It runs on every non-adjusting device selection change
            // and after each add or delete.
            Firmware firmwares[] = database.getDeviceFirmwares(currentDevice);

            DefaultListModel firmwaresListModel = new DefaultListModel();
            if (firmwares != null && firmwares.length > 0) {
                // The comparator negates Firmware's own compareTo, so the list runs in reverse
                // natural order. If a.compareTo(b) is negative, b is listed above a.
                Arrays.sort(firmwares, (fw1, fw2) -> -fw1.compareTo(fw2));
                for (int i = 0; i < firmwares.length; i++) {
                    firmwaresListModel.add(i, firmwares[i]);
                }
                firmwaresList.setModel(firmwaresListModel);
                firmwaresList.setEnabled(true);
            } else {
                // The placeholder is a plain string, not a Firmware. Disabling the list keeps it
                // from being selected, and VersionsListCellRenderer draws it without the bold
                // check.
                firmwaresListModel.add(0, NbBundle.getMessage(Profiles.class, "admin.empty"));
                firmwaresList.setModel(firmwaresListModel);
                firmwaresList.setEnabled(false);
            }
        } catch (SQLException | RemoteException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // Runs even after a failed query, so stale details and enabled buttons do not outlive a
        // reload.
        updateFirmwareDetails();
        // Repainting the device list makes DevicesListCellRenderer query each visible device's
        // firmwares again. This picks up devices whose firmware count changed.
        devicesList.repaint();
    }

    /**
     * Syncs the default-firmware panel with the selected device's local fields. It makes one extra
     * remote call to turn the default id into the firmware's hash name.
     */
    private void updateDeviceDetails() {
        Device device = devicesList.getSelectedValue();
        if (device != null) {
            updateNewCheckBox.setEnabled(true);
            // Any positive value counts as on. The checkbox handler stores 1 or 0.
            updateNewCheckBox.setSelected(device.getDefaultUpdaterOn() > 0);
            // A null or zero default id both mean that no default is set, and show the empty text.
            if (device.getDefaultFirmwareId() != null && device.getDefaultFirmwareId() != 0) {
                try {
                    defaultVerDataLabel.setText(database.getFirmware(device.getDefaultFirmwareId()).getHashName());
                } catch (RemoteException | SQLException ex) {
                    logger.error(ex.getMessage(), ex);
                    // If the lookup fails, the label shows the empty text rather than a stale name
                    // from the previously selected device.
                    defaultVerDataLabel.setText(NbBundle.getMessage(Profiles.class, "admin.empty"));
                }
            } else {
                defaultVerDataLabel.setText(NbBundle.getMessage(Profiles.class, "admin.empty"));
            }
        } else {
            // With no device, the checkbox is disabled so its handler, which needs a selected
            // device, cannot be triggered.
            updateNewCheckBox.setEnabled(false);
            defaultVerDataLabel.setText(NbBundle.getMessage(Profiles.class, "admin.empty"));
        }
    }

    /**
     * Fills the details for one firmware and enables the two buttons that act on the list
     * selection.
     */
    private void updateFirmwareDetails(Firmware firmware) {
        versionDataLabel.setText(firmware.getVersionString());
        releaseDateDataLabel.setText(firmware.getVersionDate());
        // The language is shown as code and name joined by a hyphen, both looked up from the
        // firmware's language value via LanguageDefinitions.
        String languageString = LanguageDefinitions.getLangCode(firmware.getLanguage()) + "-" + LanguageDefinitions.getLangName(firmware.getLanguage());
        languageDataLabel.setText(languageString);
        setDefaultButton.setEnabled(true);
        deleteFirmwareButton.setEnabled(true);
    }

    /**
     * Resets the details to "-" and disables both selection-dependent buttons. Used when the
     * firmware selection is cleared or the list is reloaded.
     */
    private void updateFirmwareDetails() {
        versionDataLabel.setText("-");
        releaseDateDataLabel.setText("-");
        languageDataLabel.setText("-");
        setDefaultButton.setEnabled(false);
        deleteFirmwareButton.setEnabled(false);
    }

    /**
     * Creates every widget, wires each listener to a private handler and lays everything out with
     * three GroupLayouts: the default-firmware panel, the details panel and the whole view. The
     * "X" texts set here only shape the initial sizes. The constructor overwrites them before the
     * panel is shown.
     */
    private void initComponents() {

        addVersionButton = new JButton();
        viewSeparator = new JSeparator();
        definedDevicesLabel = new JLabel();
        deviceListLabel = new JLabel();
        filterLabel = new JLabel();
        filterTextField = new JTextField();
        devicesScrollPane = new JScrollPane();
        devicesList = new JList<>();
        defaultVerPanel = new JPanel();
        defaultVerTextLabel = new JLabel();
        defaultVerDataLabel = new JLabel();
        updateNewLabel = new JLabel();
        updateNewCheckBox = new JCheckBox();
        firmwaresListLabel = new JLabel();
        firmwaresScrollPane = new JScrollPane();
        firmwaresList = new JList<>();
        detailsLabel = new JLabel();
        detailsPanel = new JPanel();
        versionTextLabel = new JLabel();
        versionDataLabel = new JLabel();
        releaseDateTextLabel = new JLabel();
        releaseDateDataLabel = new JLabel();
        languageTextLabel = new JLabel();
        languageDataLabel = new JLabel();
        deleteFirmwareButton = new JButton();
        setDefaultButton = new JButton();

        addVersionButton.setText(NbBundle.getMessage(Profiles.class, "admin.add.new.ver"));
        addVersionButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                addVersionButtonActionPerformed(evt);
            }
        });

        definedDevicesLabel.setText(NbBundle.getMessage(Profiles.class, "admin.defined.devices"));

        deviceListLabel.setText(NbBundle.getMessage(Profiles.class, "admin.device"));

        // This one label is localized through CustomLocalizator. The others use NbBundle.
        filterLabel.setText(CustomLocalizator.getString("admin.filter"));

        filterTextField.setHorizontalAlignment(JTextField.RIGHT);
        // The handler only reacts to Enter, so the device list is not requeried on every
        // keystroke.
        filterTextField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyTyped(KeyEvent evt) {
                filterTextFieldKeyTyped(evt);
            }
        });

        // With single selection, getSelectedValue is the only device each handler and renderer
        // needs to consider.
        devicesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        devicesList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent evt) {
                devicesListValueChanged(evt);
            }
        });

        devicesScrollPane.setViewportView(devicesList);

        defaultVerPanel.setBorder(BorderFactory.createEtchedBorder());
        // Preferred size of 205 by 73 pixels. The main layout lets the width grow with the device
        // column.
        defaultVerPanel.setPreferredSize(new Dimension(205, 73));

        defaultVerTextLabel.setText(NbBundle.getMessage(Profiles.class, "admin.def.firmware"));

        defaultVerDataLabel.setText("XX.XX XXXX-XX-XX");

        updateNewLabel.setText(NbBundle.getMessage(Profiles.class, "admin.turn.on.autoupdates"));

        // An ActionListener fires only on user clicks. Programmatic setSelected in
        // updateDeviceDetails does not write back to the database.
        updateNewCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateNewCheckBoxActionPerformed(evt);
            }
        });

        GroupLayout defaultVerPanelLayout = new GroupLayout(defaultVerPanel);
        defaultVerPanel.setLayout(defaultVerPanelLayout);
        defaultVerPanelLayout.setHorizontalGroup(
                defaultVerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(defaultVerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(defaultVerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(defaultVerPanelLayout.createSequentialGroup()
                                                .addComponent(defaultVerTextLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(defaultVerDataLabel))
                                        .addGroup(GroupLayout.Alignment.TRAILING, defaultVerPanelLayout.createSequentialGroup()
                                                .addComponent(updateNewLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(updateNewCheckBox)))
                                .addContainerGap())
        );
        defaultVerPanelLayout.setVerticalGroup(
                defaultVerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(defaultVerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(defaultVerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(defaultVerTextLabel)
                                        .addComponent(defaultVerDataLabel, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(defaultVerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(updateNewLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(updateNewCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        firmwaresListLabel.setText(NbBundle.getMessage(Profiles.class, "admin.aval.soft.ver"));

        // The list starts disabled. updateVersions enables it only when the selected device has at
        // least one firmware.
        firmwaresList.setEnabled(false);
        // firmwaresList keeps JList's default selection mode, which allows several entries to be
        // selected. The delete handler acts on all of them. The details show the entry returned by
        // getSelectedValue.
        firmwaresList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent evt) {
                firmwaresListValueChanged(evt);
            }
        });

        firmwaresScrollPane.setViewportView(firmwaresList);

        detailsLabel.setText(NbBundle.getMessage(Profiles.class, "admin.details"));

        detailsPanel.setBorder(BorderFactory.createEtchedBorder());

        versionTextLabel.setText(NbBundle.getMessage(Profiles.class, "gen.version"));

        versionDataLabel.setHorizontalAlignment(JLabel.RIGHT);
        versionDataLabel.setText("XX.XX");

        releaseDateTextLabel.setText(NbBundle.getMessage(Profiles.class, "admin.rel.date"));

        releaseDateDataLabel.setHorizontalAlignment(JLabel.RIGHT);
        releaseDateDataLabel.setText("XXXX-XX-XX");
        releaseDateDataLabel.setVerticalAlignment(SwingConstants.TOP);

        languageTextLabel.setText(NbBundle.getMessage(Profiles.class, "admin.lang.ver"));

        languageDataLabel.setText("XX-Xxxxxx");

        deleteFirmwareButton.setText(NbBundle.getMessage(Profiles.class, "admin.delete"));
        // Starts disabled. The constructor's call to updateFirmwareDetails() also disables
        // setDefaultButton before the panel is shown.
        deleteFirmwareButton.setEnabled(false);
        deleteFirmwareButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                deleteFirmwareButtonActionPerformed(evt);
            }
        });

        setDefaultButton.setText(NbBundle.getMessage(Profiles.class, "admin.set.as.def"));
        setDefaultButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                setDefaultButtonActionPerformed(evt);
            }
        });

        GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
        detailsPanel.setLayout(detailsPanelLayout);
        detailsPanelLayout.setHorizontalGroup(
                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(detailsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(detailsPanelLayout.createSequentialGroup()
                                                .addComponent(versionTextLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(versionDataLabel))
                                        .addGroup(detailsPanelLayout.createSequentialGroup()
                                                .addComponent(languageTextLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(languageDataLabel))
                                        .addGroup(GroupLayout.Alignment.TRAILING, detailsPanelLayout.createSequentialGroup()
                                                .addGap(0, 165, Short.MAX_VALUE)
                                                .addComponent(deleteFirmwareButton, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(setDefaultButton))
                                        .addGroup(GroupLayout.Alignment.TRAILING, detailsPanelLayout.createSequentialGroup()
                                                .addComponent(releaseDateTextLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(releaseDateDataLabel)))
                                .addContainerGap())
        );
        detailsPanelLayout.setVerticalGroup(
                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(detailsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(versionDataLabel)
                                        .addComponent(versionTextLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(releaseDateDataLabel)
                                        .addComponent(releaseDateTextLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(languageTextLabel)
                                        .addComponent(languageDataLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(setDefaultButton)
                                        .addComponent(deleteFirmwareButton))
                                .addContainerGap())
        );

        // Main layout. A header row holds the add button and title above a separator. Below are
        // three columns: the device column with its filter row, list and default panel; the
        // firmware list at a fixed width of 231; and the details panel, which takes the remaining
        // width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(viewSeparator)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(deviceListLabel)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(filterLabel)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(filterTextField, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(devicesScrollPane, GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)
                                                        .addComponent(defaultVerPanel, GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(firmwaresScrollPane, GroupLayout.PREFERRED_SIZE, 231, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(firmwaresListLabel))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(detailsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(detailsLabel)))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(addVersionButton)
                                                        .addComponent(definedDevicesLabel))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // The device list prefers 400 pixels of height and can stretch. The default-firmware panel
        // keeps its preferred height below it.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(addVersionButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(viewSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(definedDevicesLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(deviceListLabel)
                                        .addComponent(firmwaresListLabel)
                                        .addComponent(detailsLabel)
                                        .addComponent(filterTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(filterLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(devicesScrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(defaultVerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(detailsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(firmwaresScrollPane))
                                .addContainerGap())
        );
    }

    /**
     * Lets the user pick one or more .gcd files and hands them to AddFirmwaresDialog with the
     * database. If anything was added, the firmware list is reloaded, the first added firmware's
     * device is selected, and a new default for that device is applied.
     */
    private void addVersionButtonActionPerformed(ActionEvent evt) {

        JFileChooser fileChooser = new JFileChooser();
        AppUserSettings settings = AppUserSettings.getSettings();
        // Falls back to the user's home folder when no folder has been stored yet.
        fileChooser.setCurrentDirectory(new File(settings.getProperty(FIRMWARE_DIRECTORY_PROP, System.getProperty("user.home"))));
        fileChooser.setFileFilter(new ExtensionFileFilter(new String[]{"gcd"}));
        fileChooser.setMultiSelectionEnabled(true);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                // With multi-selection, getSelectedFile gives one of the chosen files. Its parent
                // folder is remembered for next time. A failure to save is only logged and does
                // not stop the import.
                settings.setProperty(FIRMWARE_DIRECTORY_PROP, fileChooser.getSelectedFile().getParent());
                settings.save();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
            // The cast needs a JFrame exactly five containers above this panel. Any other nesting
            // makes it fail with a ClassCastException.
            AddFirmwaresDialog addFirmwaresDialog = new AddFirmwaresDialog((JFrame) getParent().getParent().getParent().getParent().getParent(), true, fileChooser.getSelectedFiles(), database);
            addFirmwaresDialog.setVisible(true);
            // The results are read right after setVisible(true) returns. This relies on that call
            // blocking until the dialog has closed.
            List<Firmware> addedFirmwares = addFirmwaresDialog.getAddedFirmwares();
            // Only the first added firmware decides which device gets selected, even when the
            // files were for several devices.
            if (addedFirmwares.size() > 0) {
                // Reloads the list for the device selected before the dialog. Selecting another
                // device below triggers its own reload through the selection listener.
                updateVersions();
                try {
                    // setSelectedValue looks the device up with equals. If no list entry matches,
                    // for example because the filter hides it, the previous selection stays, which
                    // may be none or a device without a new default.
                    devicesList.setSelectedValue(database.getDeviceById(addedFirmwares.get(0).getDevId()), true);
                    Device device = devicesList.getSelectedValue();
                    // Only the selected device is handled here. The dialog's new default for it,
                    // if any, is recorded on the local device object before the callback runs.
                    Firmware firmware = device == null ? null : addFirmwaresDialog.getNewDefaults().get(device.getDevId());
                    if (firmware != null) {
                        device.setDefaultFirmwareId(firmware.getId());
                        // The default is only set locally and announced here. The database write
                        // is done by the caller, not by this panel.
                        setDefaultFirmware.accept(firmware, device);
                    }
                    firmwaresList.repaint();  // update bold/normal
                    // Shows the new default's hash name, which is fetched again from the database
                    // by id.
                    updateDeviceDetails();
                } catch (SQLException | RemoteException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Ignores intermediate events while a selection is still changing. It fills the details from
     * getSelectedValue, or resets them when nothing is selected.
     */
    private void firmwaresListValueChanged(ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting()) {
            Firmware firmware = firmwaresList.getSelectedValue();
            if (firmware != null) {
                updateFirmwareDetails(firmware);
            } else {
                updateFirmwareDetails();
            }
        }
    }

    /**
     * After a yes/no confirmation, stores the selected firmware as the selected device's default
     * in the database, then on the local device, then tells the callback. The local step is what
     * makes the renderer bold the new entry.
     */
    private void setDefaultButtonActionPerformed(ActionEvent evt) {
        Firmware firmware = firmwaresList.getSelectedValue();
        if (firmware == null) {
            // Reached when the button is pressed with no firmware selected. The device details are
            // still refreshed below.
            JOptionPane.showMessageDialog(this, NbBundle.getMessage(Profiles.class, "admin.no.firm.select"), "", JOptionPane.WARNING_MESSAGE);
        } else {
            int response = JOptionPane.showConfirmDialog(this, MessageFormat.format(NbBundle.getMessage(Profiles.class, "admin.set.ver.confirm"), firmware.getHashName()), "", JOptionPane.YES_NO_OPTION);
            if (response == JOptionPane.YES_OPTION) {
                try {
                    Device device = devicesList.getSelectedValue();
                    // If this remote call fails, the local device and the callback are skipped, so
                    // the display keeps the old default.
                    database.setDeviceDefaultFirmware(device, firmware.getId());
                    device.setDefaultFirmwareId(firmware.getId());
                    setDefaultFirmware.accept(firmware, device);
                    firmwaresList.repaint();  // update bold/normal
                } catch (SQLException | RemoteException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        // Runs on every path, including the warning and a "no" answer, so the default label always
        // matches the local device state.
        updateDeviceDetails();
    }

    /**
     * A device change first reloads the firmware list, which resets the details. Then it syncs the
     * default panel and checkbox.
     */
    private void devicesListValueChanged(ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting()) {
            updateVersions();
            updateDeviceDetails();
        }
    }

    /**
     * Deletes every selected firmware after a single confirmation. Before each removal it checks
     * whether the firmware is the device's default, and it reloads the list once at the end.
     */
    private void deleteFirmwareButtonActionPerformed(ActionEvent evt) {
        // The selection is read before the dialog, so the confirmation applies to the entries
        // selected when the button was pressed.
        List<Firmware> firmwares = firmwaresList.getSelectedValuesList();
        if (JOptionPane.showConfirmDialog(this, NbBundle.getMessage(Profiles.class, "admin.del.firmware.confirm"), NbBundle.getMessage(Profiles.class, "admin.confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            for (Firmware firmware : firmwares) {
                // Runs before the removal so that the default can be cleared first. Answering "no"
                // in its own dialog keeps the default link, but the removal below is still
                // attempted.
                removingDefaultFirmwareCheckAndReaction(firmware);
                try {
                    database.removeFirmware(firmware);
                } catch (SQLException | RemoteException ex) {
                    // Any failure shows the "in use" warning for that firmware and the loop goes
                    // on with the rest, so one failure does not stop the other deletions.
                    JOptionPane.showMessageDialog(this, NbBundle.getMessage(Profiles.class, "admin.firm.in.use"), "", JOptionPane.WARNING_MESSAGE);
                    logger.error(ex.getMessage(), ex);
                }
            }
            // Reloading after the loop clears the selection and disables the buttons again.
            updateVersions();
        }
    }

    /**
     * Writes the checkbox state as the selected device's auto-update flag. The checkbox is enabled
     * only while a device is selected.
     */
    private void updateNewCheckBoxActionPerformed(ActionEvent evt) {
        Device device = devicesList.getSelectedValue();
        try {
            database.setDefaultDeviceUpdaterOn(device, updateNewCheckBox.isSelected());
            // The local copy changes only after the remote call succeeds. On failure it keeps the
            // old value, and the next updateDeviceDetails resets the checkbox from it.
            device.setDefaultUpdaterOn(updateNewCheckBox.isSelected() ? 1 : 0);
        } catch (SQLException | RemoteException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void filterTextFieldKeyTyped(KeyEvent evt) {
        // Enter arrives in keyTyped as the character '\n'. Only that key applies the filter.
        if (evt.getKeyChar() == '\n') {
            updateDevices();
        }
    }

    /**
     * Used while deleting. If the firmware is the selected device's current default, the user is
     * asked to clear it. On "yes", the default is set to null in the database, then on the local
     * device, and the panel is refreshed.
     */
    private void removingDefaultFirmwareCheckAndReaction(Firmware firmware) {
        Device device = devicesList.getSelectedValue();
        // A null default id means nothing to clear. A zero id is still looked up, and that lookup
        // decides through the null check below.
        if (device.getDefaultFirmwareId() != null) {
            try {
                Firmware defaultFirmware = database.getFirmware(device.getDefaultFirmwareId());
                // is the removed firmware the device's default one?
                if (defaultFirmware == null || !Objects.equals(defaultFirmware.getId(), firmware.getId())) {
                    return;
                }
                // Answering anything but "yes" leaves the default in place and returns without
                // touching the database.
                if (JOptionPane.showConfirmDialog(this, CustomLocalizator.getString("admin.def.del.firm.confirm"),
                        NbBundle.getMessage(Profiles.class, "admin.confirmation"),
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                // Database first, then the local object, so that a failure leaves both still
                // pointing at the old default.
                database.setDeviceDefaultFirmware(device, null);
                device.setDefaultFirmwareId(null);
                updateDeviceDetails();
            } catch (RemoteException | SQLException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actionConsumer.accept(e);
    }

    /**
     * Draws each firmware as its hash name and uses bold for the selected device's default.
     * Objects.equals treats a null default id as matching no firmware id.
     */
    private class VersionsListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof Firmware) {
                Firmware firmware = (Firmware) value;
                // Passing the hash name instead of the firmware makes the base renderer show that
                // text.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, firmware.getHashName(), index, isSelected, cellHasFocus);
                Device device = devicesList.getSelectedValue();
                if (device != null && Objects.equals(device.getDefaultFirmwareId(), firmware.getId())) {
                    Font font = label.getFont();
                    // A new Font is derived with the same name and size. Only the style is
                    // switched to bold.
                    font = new Font(font.getName(), Font.BOLD, font.getSize());
                    label.setFont(font);
                }
                return label;
            }
            // Non-firmware values, such as the placeholder text added by updateVersions, are drawn
            // normally.
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Colours each device by whether the database returns any firmware for it: the look-and-feel's
     * Tree.hash colour when there are none, the normal label colour otherwise.
     */
    private class DevicesListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Device device = (Device) value;
            try {
                // This makes one remote query per painted cell, so every repaint of the device
                // list, such as the one at the end of updateVersions, goes to the database.
                if (database.getDeviceFirmwares(device).length == 0) {
                    label.setForeground(UIManager.getColor("Tree.hash"));
                } else {
                    label.setForeground(UIManager.getColor("Label.foreground"));
                }
            } catch (SQLException | RemoteException ex) {
                // On failure the label keeps whatever foreground the base renderer set, and the
                // device is still shown.
                logger.error(ex.getMessage(), ex);
            }
            return label;
        }

    }
}
