/*
 * Upgrades the database schema one version at a time, from the stored version up to 106. Each step
 * is read from a classpath SQL script named updateN.sql. A step runs in one transaction: a
 * savepoint is set, the script runs line by line, the new version is written to SERVER_CONF, and
 * the work is committed. Step 105 also runs an extra query that sets each device's
 * DEFAULT_FIRMWARE. A failed step is rolled back and ends the run.
 */
package pl.bralelix.upserv.server.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.server.ServerMain;

public class DbUpdater {
    private static final Logger logger = LoggerFactory.getLogger(DbUpdater.class);

    /**
     * Each version up to this value needs its own script; a database at 103 runs updates 104, 105
     * and 106.
     */
    private static final int TARGET_DB_VERSION = 106;
    
    private static final String UPDATE_VERSION_SQL = "UPDATE SERVER_CONF SET VERSION={0}";
    
    private final int currentDbVersion;
    private final Connection dbConnection;
    
    public DbUpdater(int currentDbVersion, Connection dbConnection) {
        this.currentDbVersion = currentDbVersion;
        this.dbConnection = dbConnection;
    }
    
    public void update() {
        // A stored version at or above 106 makes this loop do nothing.
        for (int i = currentDbVersion; i < TARGET_DB_VERSION; i++) {
            try {
                applyUpdate(i + 1);                
                logger.info("Database updated from version {} to version {}", i, i + 1);
            } catch(IOException | SQLException ex) {
                logger.error(MessageFormat.format("Error during update database from version {0} to version {1}", i, i + 1), ex);
                // later updates need this one, so the database stays at version i
                break;
            }
        }
    }
    
    private void applyUpdate(int version) throws IOException, SQLException {
        // The script comes from the db/updates resource folder; version 104 reads update104.sql.
        final InputStream dbInputStream = ServerMain.class.getResourceAsStream(
                "/pl/bralelix/upserv/server/db/updates/update" + version + ".sql");
        
        dbConnection.setAutoCommit(false);
        // The savepoint is named after the version being left, so DB104 marks the rollback point
        // while 105 is applied.
        final Savepoint savePoint = dbConnection.setSavepoint("DB" + (version - 1));
        
        try (BufferedReader lineReader = new BufferedReader(
                new InputStreamReader(dbInputStream))) {
            
            // For 105 the supplement runs before any statement of that script.
            switch(version) {
                case 105:
                    update105Supplement();
                    break;
            }
            
            String line;
            // Each line is executed as one complete statement; lines are neither split on
            // semicolons nor joined.
            while((line = lineReader.readLine()) != null) {
                try (PreparedStatement statement = dbConnection.prepareStatement(line)) {
                    statement.execute();
                }
            }
            
            // MessageFormat groups digits by locale, so the version stays as plain digits only
            // below 1000.
            try (PreparedStatement statement = dbConnection.prepareStatement(
                    MessageFormat.format(UPDATE_VERSION_SQL, version))) {
                statement.execute();
            }
            
            dbConnection.commit();
            dbConnection.setAutoCommit(true);
            
        } catch(SQLException ex) {
            // Rolls back to the savepoint and restores auto-commit before rethrowing, so update
            // sees the failure and stops.
            dbConnection.rollback(savePoint);
            dbConnection.setAutoCommit(true);
            throw ex;
        }
    }
    
    /**
     * Make "warm start" for version 105 (database schema update)
     * Function sets the default firmware of each device to the firmware matching its default firmware version and date
     */
    private void update105Supplement() throws SQLException {
        final String query = "UPDATE DEVICE SET DEFAULT_FIRMWARE=" +
            "(SELECT FIRMWARE.ID FROM DEVICE INNER JOIN FIRMWARE ON DEVICE.DEV_ID = FIRMWARE.DEV_ID " +
                "WHERE DEVICE.DEV_ID=? AND " +
                " DEFAULT_FIRMWARE_NUM = VERSION_ID AND DEFAULT_FIRMWARE_DATE = VERSION_DATE " +
                "FETCH FIRST 1 ROWS ONLY) " +
            "WHERE DEV_ID=?";
        
        // Runs one UPDATE for each device id known to DevicesList, binding that id both in the
        // subquery and in the outer WHERE. FETCH FIRST 1 ROWS ONLY keeps the subquery to a single
        // firmware id when several firmwares match the version and date.
        for (Integer devId : DevicesList.currentDeviceList().getDevices().keySet()) {
            try (PreparedStatement statement = dbConnection.prepareStatement(query)) {
                statement.setInt(1, devId);
                statement.setInt(2, devId);
                statement.execute();
            }
        }
    }
}
