/*
 * Builds the Derby JDBC URL of the firmware database, choosing its folder by operating system. On
 * Windows XP the shared application data folder is read from the registry, and other Windows
 * versions use ALLUSERSPROFILE. macOS uses the application data folder from AppFolders, and other
 * Unix systems use a fixed path under /etc. The connection user name and password are kept here as
 * constants.
 */
package pl.bralelix.upserv.server.db;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.properties.AppFolders;
import pl.bralelix.properties.Utilities;

public class DatabaseConfig {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseConfig.class);
    
    public static final String DB_CONN_STRING = "jdbc:derby:";

    public static final String DB_USERNAME = "ous";
    public static final String DB_PASSWORD = "ous";
    
    public static String getJDBCString() throws Exception {
        if (Utilities.isWindows()) {  // Windows
            if ("Windows XP".equals(System.getProperty("os.name"))) { // read the Common AppData folder from the registry
                try {
                    // Runs reg query and waits for it to finish before reading its output.
                    Process process = Runtime.getRuntime().exec("reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v \"Common AppData\"");
                    process.waitFor();
                    InputStream in = process.getInputStream();
                    byte[] b = new byte[in.available()];
                    in.read(b); in.close();
                    String queryOutput = new String(b);
                    // The output is split on tabs, and the third field is taken as the folder. The
                    // last four characters of that field are cut off before the database path is
                    // appended.
                    String[] split = queryOutput.split("\t");
                    String dir = split[2];
                    dir = dir.substring(0, dir.length() - 4);
                    
                    return DB_CONN_STRING + dir + "\\Satel\\UpServ\\firmwares";
                } catch (IOException | InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                    // A failed or interrupted query returns null instead of a URL.
                    return null;
                }
            }
            else {
                return DB_CONN_STRING + System.getenv("ALLUSERSPROFILE") + "\\Satel\\UpServ\\firmwares";
            }
        }
        else if (Utilities.isMac()) { // macOS
            // Relies on AppFolders having been initialized before this call.
            return DB_CONN_STRING + AppFolders.getInstance().getAppDataFolder().getAbsolutePath() + "/firmwares";
        }
        else if (Utilities.isUnix()) { // Linux
            return DB_CONN_STRING + "/etc/Bralelix/UpServ/firmwares";
        }
        
        // Reached only when none of the three system checks matched, so callers must handle a
        // plain Exception.
        throw new Exception("Unknown operation system");
    }
}
