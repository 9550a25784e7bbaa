/*
 * Starts the admin client. It sets up the application folders and the log folder before the first
 * logger exists, then parses the server host and RMI port from the command line. While a splash
 * screen shows, it looks up the two remote services in the server's RMI registry and opens the
 * main window on the event thread. Any failure while connecting shows an error dialog and ends the
 * program.
 */
package pl.bralelix.upserv.client;

import java.awt.EventQueue;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.swing.JOptionPane;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.properties.AppFolders;
import pl.bralelix.upserv.client.gui.MainWindow;
import pl.bralelix.upserv.client.gui.SplashScreen;
import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.ServerControlInterface;

public class Main {
    /**
     * Built through initLoggers so that the log folder system property is set before LoggerFactory
     * is first used. APP_NAME is a compile-time constant, so it is already usable there even
     * though it is declared below.
     */
    private final static Logger logger = initLoggers();
    private static final String APP_NAME = "UPSERV_ADMIN";
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_RMI_PORT = 7997;

    public static void main(String[] args) {
        logger.info("ADMIN start");

        try {
            runAction(Main.argsParser(args));
        }
        catch (ArgumentParserException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private static Logger initLoggers() {
        final String LOGS_FOLDER_PROP = "app.logs.folder";
        AppFolders.init(APP_NAME);
        // A value given on the command line with -Dapp.logs.folder is kept; only when it is absent
        // is the log folder of the application folders used.
        if (System.getProperty(LOGS_FOLDER_PROP) == null) {
            System.setProperty(LOGS_FOLDER_PROP, AppFolders.getInstance().getLogFolder().getAbsolutePath());
        }

        return LoggerFactory.getLogger(Main.class);
    }

    protected static Namespace argsParser(String[] args) throws ArgumentParserException {
        final ArgumentParser parser = ArgumentParsers.newFor(APP_NAME).build().defaultHelp(true);

        parser.addArgument("-s", "--server").setDefault(DEFAULT_HOST).help("Server host");
        // Without options the client connects to localhost on port 7997. The port is parsed as an
        // integer, so a non-number ends in an ArgumentParserException, which main logs.
        parser.addArgument("-p", "--port").type(Integer.class).setDefault(DEFAULT_RMI_PORT).help("Server RMI port");

        return parser.parseArgs(args);
    }

    public static void runAction(final Namespace res) {
        final String host = res.getString("server");
        final int port = res.getInt("port");
        final SplashScreen splash = new SplashScreen();
        splash.setVisible(true);

        try {
            logger.info("Connecting to server {} on RMI port {}", host, port);
            Registry registry = LocateRegistry.getRegistry(host, port);
            final DatabaseRmiInterface database = (DatabaseRmiInterface) registry.lookup("OnlineUpdateDbServer");
            final ServerControlInterface serverControl = (ServerControlInterface) registry.lookup("OnlineUpdateServerControl");
            // invokeAndWait blocks until the window is built and shown, so the splash is disposed
            // in finally only after that.
            EventQueue.invokeAndWait(() -> new MainWindow(database, serverControl).setVisible(true));
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            JOptionPane.showMessageDialog(splash, NbBundle.getMessage(MainWindow.class, "admin.server.down"), NbBundle.getMessage(MainWindow.class, "admin.error"), JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        finally {
            splash.dispose();
        }
    }

}
