/*
 * Checks that the client started by ClientFixture shows its main window, with no splash screen
 * left. It also checks the title, the three tabs in order, the server version, and that the
 * connection icon changes while the client runs.
 */
package pl.bralelix.upserv.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.bralelix.upserv.client.gui.ClientFixture.field;
import static pl.bralelix.upserv.client.gui.ClientFixture.mainWindow;
import static pl.bralelix.upserv.client.gui.ClientFixture.onEdt;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's start against a running server.
 */
class MainWindowTest {

    @BeforeAll
    static void setUp() throws Exception {
        ClientFixture.start();
    }

    @Test
    void startOpensTheMainWindowAndFollowsTheServer() throws Exception {
        assertTrue(mainWindow.isShowing());
        for (Window window : Window.getWindows()) {
            assertFalse(window instanceof SplashScreen && window.isShowing());
        }
        assertEquals("UpServ - administration panel", mainWindow.getTitle());
        JTabbedPane tabs = field(mainWindow, "jTabbedPane1");
        // Exactly three tabs, in the order Devices, Profiles, Configuration.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Devices", tabs.getTitleAt(0));
        assertEquals("Profiles", tabs.getTitleAt(1));
        assertEquals("Configuration", tabs.getTitleAt(2));
        JLabel version = field(mainWindow, "lServerVersion");
        assertEquals("v1.14.004", version.getText());

        JLabel connected = field(mainWindow, "lConnectedIcon");
        // Icons have no value equality, so their toString output is compared. The loop waits up to
        // about 3 seconds for it to differ from the first reading.
        String icon = onEdt(() -> connected.getIcon().toString());
        for (int i = 0; i < 30 && icon.equals(onEdt(() -> connected.getIcon().toString())); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(icon, onEdt(() -> connected.getIcon().toString()));
    }
}
