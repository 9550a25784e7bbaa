/*
 * Checks the Profiles tab: filtering supported devices, showing and ordering a device's firmwares,
 * setting the default, and deleting firmwares with the confirmations that takes. It also covers
 * adding firmware files through the file chooser and the dialog that classifies them. Each
 * firmware test sets the static device field through clean, and selectDevice reads it, so the test
 * must set it before selecting. gcd builds the files in a JUnit temporary folder, and every check
 * of stored data goes through the RMI database.
 */
package pl.bralelix.upserv.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralelix.upserv.client.gui.ClientFixture.answer;
import static pl.bralelix.upserv.client.gui.ClientFixture.awaitClosed;
import static pl.bralelix.upserv.client.gui.ClientFixture.awaitWindow;
import static pl.bralelix.upserv.client.gui.ClientFixture.database;
import static pl.bralelix.upserv.client.gui.ClientFixture.field;
import static pl.bralelix.upserv.client.gui.ClientFixture.find;
import static pl.bralelix.upserv.client.gui.ClientFixture.identify;
import static pl.bralelix.upserv.client.gui.ClientFixture.mainWindow;
import static pl.bralelix.upserv.client.gui.ClientFixture.onEdt;
import static pl.bralelix.upserv.server.ServerFixture.addFirmware;
import static pl.bralelix.upserv.server.ServerFixture.clean;
import static pl.bralelix.upserv.server.ServerFixture.concat;
import static pl.bralelix.upserv.server.ServerFixture.header;
import static pl.bralelix.upserv.server.ServerFixture.knownDevice;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.bralelix.properties.AppUserSettings;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;

/**
 * The Profiles tab against a running server.
 */
class ProfilesTest {

    /**
     * A device id used only by these tests, so cleaning it leaves the Devices tests' data alone.
     */
    private static final int DEV_ID = 183;
    private static Profiles profiles;
    private static JList<Device> devicesList;
    private static JList<Firmware> firmwaresList;
    private static Device device;

    @BeforeAll
    static void setUp() throws Exception {
        ClientFixture.start();
        profiles = field(mainWindow, "profilesPanel");
        devicesList = field(profiles, "devicesList");
        firmwaresList = field(profiles, "firmwaresList");
    }

    /** Types the filter and Enter, which reloads the device list. */
    private static void filter(String text) throws Exception {
        // Enter is sent straight to the key listeners as a typed newline, the event that reloads
        // the list.
        JTextField filter = field(profiles, "filterTextField");
        onEdt(() -> {
            filter.setText(text);
            for (KeyListener listener : filter.getKeyListeners()) {
                listener.keyTyped(new KeyEvent(filter, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
            }
            return null;
        });
    }

    private static void selectDevice(int firmwareIndex) throws Exception {
        // An empty filter lists every supported device, so the device can be selected. The device
        // is selected before the firmware index, so the firmware list belongs to it.
        filter("");
        onEdt(() -> {
            devicesList.setSelectedValue(device, true);
            firmwaresList.setSelectedIndex(firmwareIndex);
            return null;
        });
    }

    private static void click(String button) throws Exception {
        JButton target = field(profiles, button);
        // Clicked later on the event thread because most of these buttons open modal dialogs.
        SwingUtilities.invokeLater(target::doClick);
    }

    private static String firmwareAt(int index) throws Exception {
        return onEdt(() -> firmwaresList.getModel().getElementAt(index).getVersionString());
    }

    /** A .gcd file: the firmware body, then the coded 80-byte header. */
    private static File gcd(File folder, String name, byte[] ispHeader) throws Exception {
        // The plain header is 80 bytes: zeros, an int 65536 at offset 10, a short 256 at offset
        // 14, and the given header from offset 16, so at most 64 bytes of it fit.
        byte[] plain = ByteBuffer.allocate(80).position(10).putInt(65536).putShort((short) 256).put(ispHeader).array();
        byte[] coded = new byte[80];
        int previous = 0x85;
        // Each byte is coded in three steps: add its index, rotate left by 3 within 8 bits, then
        // add the previous coded byte, starting from 0x85. For zero bytes, index 0 gives 0 and
        // then 0x85. Index 1 gives 1, rotated to 8, plus 0x85 = 0x8D.
        for (int i = 0; i < coded.length; i++) {
            int value = (plain[i] + i) & 0xff;
            value = ((value >>> 5) | (value << 3)) & 0xff;
            coded[i] = (byte) (value + previous);
            previous = coded[i];
        }
        File file = new File(folder, name);
        // The coded header follows 300 zero bytes of body.
        Files.write(file.toPath(), concat(new byte[300], coded));
        return file;
    }

    @Test
    void filterFindsDevicesOnEnter() throws Exception {
        // A leading space and lower case still match the four supported devices whose description
        // starts with the upper-case text.
        filter(" integra 128");
        assertEquals(4, onEdt(() -> devicesList.getModel().getSize()));
        for (int i = 0; i < 4; i++) {
            final int index = i;
            assertTrue(onEdt(() -> devicesList.getModel().getElementAt(index).getDescription()).startsWith("INTEGRA 128"));
        }
        filter("");
        // An empty filter lists every supported device.
        assertEquals(database.getSupportedDevices().length, onEdt(() -> devicesList.getModel().getSize()));
    }

    @Test
    void firmwaresAreShownSetAsDefaultAndDeleted() throws Exception {
        // Two firmwares, 4.00 and 4.01, are added. The device PROFILE1 then identifies itself and
        // gets 4.00 as its desired firmware, which later keeps 4.00 from being deleted.
        device = clean(DEV_ID);
        Firmware inUse = addFirmware(device, header(DEV_ID, "4.00", "2024-01-31", 1), new byte[256]);
        addFirmware(device, header(DEV_ID, "4.01", "2024-02-01", 1), new byte[256]);
        identify(header(DEV_ID, "3.00", "2024-01-31", 1), "PROFILE1");
        database.setDeviceDesiredFirmware(knownDevice(DEV_ID, "PROFILE1"), inUse);

        selectDevice(0);
        // Firmwares are listed newest first, and the detail labels show the selected 4.01.
        assertEquals("4.01", firmwareAt(0));
        assertEquals("4.00", firmwareAt(1));
        assertEquals("2024-02-01", onEdt(((JLabel) field(profiles, "releaseDateDataLabel"))::getText));
        assertEquals("EN-English", onEdt(((JLabel) field(profiles, "languageDataLabel"))::getText));

        // Set default asks for confirmation, then stores the selected newest firmware as the
        // device's default.
        click("setDefaultButton");
        assertEquals("Set 4.01 2024-02-01 EN as the default firmware?", answer(JOptionPane.YES_OPTION));
        Firmware newest = onEdt(() -> firmwaresList.getModel().getElementAt(0));
        assertEquals(newest.getId(), database.getDeviceById(DEV_ID).getDefaultFirmwareId());
        assertEquals("4.01 2024-02-01 EN", onEdt(((JLabel) field(profiles, "defaultVerDataLabel"))::getText));

        JCheckBox updateNew = field(profiles, "updateNewCheckBox");
        onEdt(() -> {
            // Clicking the update-new box writes 0 as the device's default updater setting.
            updateNew.doClick();
            return null;
        });
        assertEquals(0, database.getDeviceById(DEV_ID).getDefaultUpdaterOn());

        // Deleting the default firmware, 4.01, takes two confirmations: the delete itself, then
        // clearing the default. Afterwards one firmware and no default (id 0) remain.
        click("deleteFirmwareButton");
        answer(JOptionPane.YES_OPTION);
        assertEquals("This firmware is the default of the device. Clear the default firmware?", answer(JOptionPane.YES_OPTION));
        // Lets the event thread finish the deletion before the database is read.
        onEdt(() -> null);
        assertEquals(1, database.getDeviceFirmwares(device).length);
        assertEquals(0, database.getDeviceById(DEV_ID).getDefaultFirmwareId());

        selectDevice(0);
        // 4.00 is now the only firmware. It is PROFILE1's desired firmware, so after the
        // confirmation the delete is refused and the count stays 1.
        click("deleteFirmwareButton");
        answer(JOptionPane.YES_OPTION);
        assertEquals("The firmware is in use and cannot be deleted.", answer(JOptionPane.OK_OPTION));
        assertEquals(1, database.getDeviceFirmwares(device).length);

        selectDevice(0);
        // With the device filtered out of the list, its firmware list is cleared and Delete is
        // disabled.
        filter(" integra 128");
        assertEquals(0, onEdt(() -> firmwaresList.getModel().getSize()));
        assertFalse(onEdt(((JButton) field(profiles, "deleteFirmwareButton"))::isEnabled));
    }

    /** Chooses files with the add button's file chooser and returns the dialog that lists them. */
    private static AddFirmwaresDialog chooseFiles(File... files) throws Exception {
        // The file chooser is taken from the first showing JDialog. The files are set on it and
        // approved as if chosen by hand.
        click("addVersionButton");
        JDialog chooserDialog = awaitWindow(JDialog.class);
        JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
            return null;
        });
        return awaitWindow(AddFirmwaresDialog.class);
    }

    @Test
    void firmwareFilesAreAdded(@TempDir Path folder) throws Exception {
        device = clean(DEV_ID);
        addFirmware(device, header(DEV_ID, "4.00", "2024-01-31", 1), new byte[256]);
        File dir = folder.toFile();
        // Seven inputs, each testing one outcome: two new versions, a version already stored, an
        // unknown device id 7, a header of zeros, a 10-byte file and a file that does not exist.
        File[] files = {
            gcd(dir, "a.gcd", header(DEV_ID, "4.02", "2024-03-01", 1)),
            gcd(dir, "b.gcd", header(DEV_ID, "4.03", "2024-04-01", 1)),
            gcd(dir, "c.gcd", header(DEV_ID, "4.00", "2024-01-31", 1)),
            gcd(dir, "d.gcd", header(7, "1.00", "2024-01-31", 1)),
            gcd(dir, "e.gcd", new byte[64]),
            new File(dir, "f.gcd"),
            new File(dir, "missing.gcd")};
        Files.write(files[5].toPath(), new byte[10]);
        selectDevice(0);

        AddFirmwaresDialog dialog = chooseFiles(files);
        List<NewFirmwarePanel> panels = field(dialog, "firmwarePanels");
        // Panels keep the chosen order, and only the two correct new files can be selected.
        String[] states = {"CORRECT_NEW", "CORRECT_NEW", "ALREADY_ADDED", "UNKNOWN_DEVICE", "WRONG_FORMAT", "CANNOT_READ", "CANNOT_READ"};
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i], field(panels.get(i), "state").toString());
            assertEquals(i < 2, panels.get(i).isSelectionEnabled());
        }
        assertTrue(find(panels.get(3), JLabel.class, l -> "Unknown device (7)".equals(l.getText())) != null);

        JCheckBox selectAll = field(dialog, "selectAllCheckBox");
        JButton add = field(dialog, "addButton");
        onEdt(() -> {
            // Clicking Select all twice leaves nothing selected and Add disabled. A third click
            // selects only the selectable files.
            selectAll.doClick();
            selectAll.doClick();
            return null;
        });
        assertFalse(onEdt(add::isEnabled));
        onEdt(() -> {
            selectAll.doClick();
            return null;
        });
        assertTrue(onEdt(() -> panels.get(1).isSelected() && !panels.get(2).isSelected() && add.isEnabled()));
        // Add is clicked later, and the test waits for the dialog to close before checking the
        // database.
        SwingUtilities.invokeLater(add::doClick);
        awaitClosed(dialog);

        // Both new versions are stored. The newest, 4.03, becomes the default with 512 bytes of
        // flash and tops the list, and the chosen folder is remembered under firmware_directory.
        assertEquals(3, database.getDeviceFirmwares(device).length);
        Firmware newest = database.getFirmware(database.getDeviceById(DEV_ID).getDefaultFirmwareId());
        assertEquals("4.03", newest.getVersionString());
        assertEquals(512, newest.getFlash().length);
        assertEquals("4.03", firmwareAt(0));
        assertEquals("4.03 2024-04-01 EN", onEdt(((JLabel) field(profiles, "defaultVerDataLabel"))::getText));
        assertEquals(dir.getPath(), AppUserSettings.getSettings().getProperty("firmware_directory", null));
        assertNull(find(mainWindow, JDialog.class, d -> d.isShowing()));
    }

    @Test
    void firmwareFilesAreAddedWhileTheFilterHidesTheirDevice(@TempDir Path folder) throws Exception {
        device = clean(DEV_ID);
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // Exceptions thrown on the event thread reach the default handler, so recording them here
        // lets the test see failures that would otherwise only be printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> uncaught.set(ex));
        try {
            // The filter hides the device the firmware is added to, which is the case this test
            // covers.
            filter("PERFECTA");
            AddFirmwaresDialog dialog = chooseFiles(gcd(folder.toFile(), "a.gcd", header(DEV_ID, "4.02", "2024-03-01", 1)));
            JCheckBox selectAll = field(dialog, "selectAllCheckBox");
            JButton add = field(dialog, "addButton");
            onEdt(() -> {
                selectAll.doClick();
                return null;
            });
            SwingUtilities.invokeLater(add::doClick);
            awaitClosed(dialog);
            // Runs the events queued by the add, so any exception they throw is recorded before
            // the check.
            onEdt(() -> null);
            assertNull(uncaught.get());
            assertEquals("4.02", database.getFirmware(database.getDeviceById(DEV_ID).getDefaultFirmwareId()).getVersionString());
        } finally {
            // Restores the handler and an empty filter so later tests start from the usual state.
            Thread.setDefaultUncaughtExceptionHandler(null);
            filter("");
        }
    }
}
