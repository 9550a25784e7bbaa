/*
 * Entry point of the server. It sets the log folder property before any logger exists, then parses
 * the command line with argparse4j. It then starts a ServerMain thread with the chosen RMI port
 * and the global flag. A parse error is logged, and main returns without starting the server.
 */
package pl.bralelix.upserv.server;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.properties.AppFolders;

public class Main {
    /**
     * initLoggers runs during class initialization, before main. The log folder system property is
     * therefore set before LoggerFactory hands out the first logger. A property that was already
     * set from outside is left unchanged.
     */
    private final static Logger logger = initLoggers();
    private static final String APP_NAME = "UPSERV";
    private static final int DEFAULT_RMI_PORT = 7997;
    
    public static void main(String[] args) {
        logger.info("SERVER start");
        
        try {       
            runAction(Main.argsParser(args));
        }
        catch (ArgumentParserException e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    private static Logger initLoggers() {
        final String LOGS_FOLDER_PROP = "app.logs.folder";
        if (System.getProperty(LOGS_FOLDER_PROP) == null) {
            AppFolders.init(APP_NAME);
            System.setProperty(LOGS_FOLDER_PROP, AppFolders.getInstance().getLogFolder().getAbsolutePath());
        }
        
        return LoggerFactory.getLogger(Main.class);
    }
    
    protected static Namespace argsParser(String[] args) throws ArgumentParserException {
        final ArgumentParser parser = ArgumentParsers.newFor(APP_NAME).build().defaultHelp(true);
        parser.defaultHelp(true);
        
        // With the empty build string the -v output reads "1.14.004_ 2024-12-31".
        parser.version(Info.getVersion() + "_" + Info.getBuild() + " " + Info.getBuildDate());

        parser.addArgument("-p","--port").type(Integer.class).help("Server RMI port");
        // Stores true when -g is given and false otherwise. runAction reads it back under the key
        // "global".
        parser.addArgument("-g","--global").action(Arguments.storeConst()).setConst(true).setDefault(false)
            .help("Allows connection from all devices");
        parser.addArgument("-v", "--version")
            .action(Arguments.version())
            .help("About Version Information");

        return parser.parseArgs(args);
    }
    
    public static void runAction(final Namespace res) {
        int port;
        
        // When -p is absent the option is null, so the port falls back to 7997. Any given integer
        // is used as is, with no range check here.
        if (res.getInt("port") == null) {
            logger.info("Setting default serverPort.");
            port = DEFAULT_RMI_PORT;
        }
        else {
            port = res.getInt("port");
        }

        logger.info("Launching server on RMI port {}", port);
        // ServerMain is a Thread, and start runs its run method on a new thread. main therefore
        // returns while the server keeps running.
        new ServerMain(res.getBoolean("global"), port).start();
    }

}
