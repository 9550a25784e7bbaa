/*
 * Drives the Configuration tab of the running client. The listen port is shown, rejected when busy
 * and saved when free, and the server is stopped and started from the tab. Widgets are fetched
 * once by their private field names. The stored configuration is read and written directly through
 * the RMI database, both to check changes and to restore the original port.
 */
package pl.bralelix.upserv.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralelix.upserv.client.gui.ClientFixture.answer;
import static pl.bralelix.upserv.client.gui.ClientFixture.database;
import static pl.bralelix.upserv.client.gui.ClientFixture.field;
import static pl.bralelix.upserv.client.gui.ClientFixture.mainWindow;
import static pl.bralelix.upserv.client.gui.ClientFixture.onEdt;

import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.bralelix.upserv.server.ServerFixture;
import pl.bralelix.upserv.shared.tables.ServerConf;

/**
 * The Configuration tab against a running server.
 */
class ConfigurationTest {

    private static Configuration configuration;
    private static JSpinner portSpinner;

    @BeforeAll
    static void setUp() throws Exception {
        ClientFixture.start();
        configuration = field(mainWindow, "configurationPanel");
        portSpinner = field(configuration, "listenPortSpinner");
    }

    /**
     * Sets the spinner on the event thread and clicks Save later, because the click ends in a
     * modal message that the caller answers with answer.
     */
    private static void save(int port) throws Exception {
        onEdt(() -> {
            portSpinner.setValue(port);
            return null;
        });
        JButton saveButton = field(configuration, "saveConfigButton");
        SwingUtilities.invokeLater(saveButton::doClick);
    }

    @Test
    void listenPortIsShownAndSavedUnlessBusy() throws Exception {
        int port = database.getConfiguration().getListenPort();
        JTabbedPane tabs = field(mainWindow, "jTabbedPane1");
        onEdt(() -> {
            // Setting 1 first makes it visible when selecting the tab reloads the spinner with the
            // stored port. The loop waits up to about 5 seconds for that reload.
            portSpinner.setValue(1);
            tabs.setSelectedIndex(2);
            return null;
        });
        for (int i = 0; i < 50 && !Integer.valueOf(port).equals(onEdt(portSpinner::getValue)); i++) {
            Thread.sleep(100);
        }
        assertEquals(port, onEdt(portSpinner::getValue));

        // Saving the port that is already stored is answered with the busy message and leaves the
        // configuration unchanged.
        save(port);
        assertEquals("The port is busy.", answer(JOptionPane.OK_OPTION));
        assertEquals(port, database.getConfiguration().getListenPort());

        int freePort;
        // Port 0 lets the system pick a free port. The socket is closed at once so the client can
        // claim the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        save(freePort);
        assertEquals("The change takes effect after the server restarts.", answer(JOptionPane.OK_OPTION));
        assertEquals(freePort, database.getConfiguration().getListenPort());
        // Restores the original port directly through the database, so later tests see the
        // starting configuration.
        ServerConf conf = new ServerConf();
        conf.setListenPort(port);
        database.setConfiguration(conf);
    }

    @Test
    void serverIsStoppedAndStartedAgain() throws Exception {
        JButton stopButton = field(configuration, "stopServerButton");
        JLabel status = field(configuration, "serverStatusLabel");
        SwingUtilities.invokeLater(stopButton::doClick);
        // Stop asks for confirmation first. Answering Yes stops the server, and the same button
        // then offers to start it.
        assertEquals("Stop the server?", answer(JOptionPane.YES_OPTION));
        assertFalse(ServerFixture.control.isRunning());
        assertEquals("Server is stopped", onEdt(status::getText));
        assertEquals("Start server", onEdt(stopButton::getText));

        // as a user would, let the server settle in its stopped state before starting it
        Thread.sleep(1000);
        // The second click needs no answer and runs synchronously on the event thread, so the
        // server is checked as running right after it.
        onEdt(() -> {
            stopButton.doClick();
            return null;
        });
        assertTrue(ServerFixture.control.isRunning());
        assertEquals("Server is running", onEdt(status::getText));
        // Waits until the listen port accepts connections again, so later tests can identify
        // devices.
        ServerFixture.waitForPort(database.getConfiguration().getListenPort());
    }
}
