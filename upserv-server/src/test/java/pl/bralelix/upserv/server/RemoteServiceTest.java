package pl.bralelix.upserv.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralelix.upserv.server.ServerFixture.addFirmware;
import static pl.bralelix.upserv.server.ServerFixture.clean;
import static pl.bralelix.upserv.server.ServerFixture.concat;
import static pl.bralelix.upserv.server.ServerFixture.control;
import static pl.bralelix.upserv.server.ServerFixture.database;
import static pl.bralelix.upserv.server.ServerFixture.header;
import static pl.bralelix.upserv.server.ServerFixture.knownDevice;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import net.sourceforge.argparse4j.helper.HelpScreenException;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.bralelix.upserv.server.ServerFixture.DeviceClient;
import pl.bralelix.upserv.server.db.DevicesList;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.upserv.shared.tables.KnownDevice;
import pl.bralelix.upserv.shared.tables.ServerConf;

/**
 * The start, the remote database service and the remote control, over RMI.
 */
class RemoteServiceTest {

    private static final int DEV_ID = 181;
    private static final byte[] DEVICE_HEADER = header(DEV_ID, "2.00", "2024-01-31", 0);

    @BeforeAll
    static void setUp() throws Exception {
        ServerFixture.start();
    }

    private static KnownDevice connect(String serial) throws Exception {
        try (DeviceClient client = new DeviceClient()) {
            client.send(FrameType.FRAME_IDENTIFY, 0, concat(DEVICE_HEADER, serial.getBytes(StandardCharsets.US_ASCII)));
        }
        return knownDevice(DEV_ID, serial);
    }

    @Test
    void startedServerAnswersWithItsVersionAndDeviceList() throws Exception {
        assertEquals(Info.getVersion(), database.getServerVersion());
        assertEquals(Info.getBuildDate(), database.getServerVersionDate());
        assertEquals(0x181, database.getTestValue());
        Device[] devices = database.getSupportedDevices();
        assertEquals(DevicesList.currentDeviceList().getDevices().size(), devices.length);
        assertEquals("INTEGRA 32", database.getDeviceById(DEV_ID).getDescription());
        assertNull(database.getDeviceById(7));
        assertEquals(106, database.getConfiguration().getDbVersion());
        assertTrue(control.isRunning());
    }

    @Test
    void optionsSetThePortAndTheGlobalMode() throws Exception {
        Namespace options = Main.argsParser(new String[] {"-g", "-p", "8000"});
        assertTrue(options.getBoolean("global"));
        assertEquals(8000, options.getInt("port"));
        options = Main.argsParser(new String[0]);
        assertFalse(options.getBoolean("global"));
        assertNull(options.getInt("port"));
        assertThrows(HelpScreenException.class, () -> Main.argsParser(new String[] {"-h"}));
        assertThrows(ArgumentParserException.class, () -> Main.argsParser(new String[] {"-p", "port"}));
    }

    @Test
    void knownDeviceCallsChangeTheStoredDevice() throws Exception {
        Device device = clean(DEV_ID);
        KnownDevice known = connect("REMOTE01");
        database.updateKnownDeviceName(known, "Shop");
        assertEquals("Shop", knownDevice(DEV_ID, "REMOTE01").getDevName());
        database.setUpdater(known, false);
        assertEquals(0, knownDevice(DEV_ID, "REMOTE01").getUpdaterOn());

        Firmware polish = addFirmware(device, header(DEV_ID, "2.01", "2024-02-01", 0), new byte[512]);
        addFirmware(device, header(DEV_ID, "2.01", "2024-02-01", 1), new byte[512]);
        assertEquals(2, database.getFirmwaresByVersion(device, "2.01", "2024-02-01").length);
        assertArrayEquals(polish.getRomHeader(), database.getFirmware(polish.getId()).getRomHeader());
        assertNull(database.getDeviceDefaultFirmware(known));
        database.setDeviceDefaultFirmware(device, polish.getId());
        assertEquals(polish.getId(), database.getDeviceDefaultFirmware(known).getId());

        database.setDeviceDesiredFirmware(known, polish);
        assertEquals(polish.getId(), database.getDeviceDesiredFirmware(known).getId());
        database.setDeviceDesiredFirmware(known, null);
        assertNull(database.getDeviceDesiredFirmware(known));

        database.removeKnownDevice(known);
        assertNull(knownDevice(DEV_ID, "REMOTE01"));
    }

    @Test
    void firmwareInUseCannotBeRemoved() throws Exception {
        Device device = clean(DEV_ID);
        Firmware firmware = addFirmware(device, header(DEV_ID, "2.02", "2024-03-01", 0), new byte[256]);
        database.setDeviceDefaultFirmware(device, firmware.getId());
        assertThrows(SQLException.class, () -> database.removeFirmware(firmware));
        database.setDeviceDefaultFirmware(device, null);
        database.setDeviceDesiredFirmware(connect("INUSE001"), firmware);
        assertThrows(SQLException.class, () -> database.removeFirmware(firmware));
        clean(DEV_ID);
        assertEquals(0, database.getDeviceFirmwares(device).length);
    }

    @Test
    void newDevicesTakeTheTypesUpdaterSetting() throws Exception {
        Device device = clean(DEV_ID);
        database.setDefaultDeviceUpdaterOn(device, false);
        assertEquals(0, database.getDeviceById(DEV_ID).getDefaultUpdaterOn());
        assertEquals(0, connect("NEWOFF01").getUpdaterOn());
        database.setDefaultDeviceUpdaterOn(device, true);
        assertEquals(1, connect("NEWON001").getUpdaterOn());
    }

    @Test
    void stopAndRestartOnTheSavedPort() throws Exception {
        int port = database.getConfiguration().getListenPort();
        int newPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            newPort = socket.getLocalPort();
        }
        assertTrue(control.isPortBusy(port));
        try {
            control.stopServer();
            // as a user would, let the server settle in its stopped state: the listen socket is
            // released once the accepting thread wakes, and a restart must find it waiting
            Thread.sleep(1000);
            assertFalse(control.isRunning());
            assertFalse(control.isPortBusy(port));

            ServerConf conf = new ServerConf();
            conf.setListenPort(newPort);
            database.setConfiguration(conf);
            control.restartServer();
            assertTrue(control.isRunning());
            ServerFixture.waitForPort(newPort);
            assertTrue(control.isPortBusy(newPort));
        } finally {
            ServerConf conf = new ServerConf();
            conf.setListenPort(port);
            database.setConfiguration(conf);
            control.restartServer();
            ServerFixture.waitForPort(port);
        }
        assertEquals(port, database.getConfiguration().getListenPort());
    }
}
