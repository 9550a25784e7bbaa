/*
 * Keeps one embedded Derby connection and puts the reads and writes of the DEVICE, KNOWN_DEVICES,
 * FIRMWARE and SERVER_CONF tables behind methods that turn rows into Device, KnownDevice, Firmware
 * and ServerConf objects. getInstance creates the single object lazily. Its constructor opens or
 * creates the database, runs the schema script when SERVER_CONF is absent, and then merges the
 * current device list into DEVICE. touchKnownDevice registers or refreshes a device each time it
 * connects and reads its row back, while the other methods change single columns such as status,
 * updater flag, desired or default firmware and name. Most public methods are synchronized on the
 * instance, so work on the shared connection through them runs one call at a time.
 */
package pl.bralelix.upserv.server.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.shared.IspHeader;
import pl.bralelix.upserv.shared.IspHeaderFactory;
import pl.bralelix.upserv.shared.KnownDeviceState;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.upserv.shared.tables.KnownDevice;
import pl.bralelix.upserv.shared.tables.ServerConf;

/**
 * Database of KNOWN_DEVICES and firmwares
 * 
 */
public final class FirmwareDatabase {

    private static final Logger logger=LoggerFactory.getLogger(FirmwareDatabase.class);

    /**
     * The single connection used by every method. It is opened in the constructor, kept for the
     * life of the instance and handed out by getDbConnection.
     */
    private final Connection dbConnection;

    /**
     * Set only by getInstance. If the constructor throws, this stays null and the next getInstance
     * call tries again.
     */
    private static FirmwareDatabase instance = null;

    /**
     * Classpath resource read by createTables. Each non-blank line is executed as one whole
     * statement, so a statement must not span several lines.
     */
    private static final String SCHEMA_PATH = "/pl/bralelix/upserv/server/db/updates/schema.sql";

    /**
     * Registers the embedded Derby driver and opens the one connection every method uses,
     * creating the database and its tables on the first start. The device table is then
     * synchronized with the current device list.
     */
    private FirmwareDatabase() throws Exception {
        // The embedded driver is registered explicitly so DriverManager can resolve the embedded
        // JDBC URL in the next line.
        DriverManager.registerDriver(new EmbeddedDriver());
        // The ;create=true suffix makes Derby create the database when it does not exist yet, so
        // the first start needs no separate setup step.
        dbConnection = DriverManager.getConnection(DatabaseConfig.getJDBCString() + ";create=true", DatabaseConfig.DB_USERNAME, DatabaseConfig.DB_PASSWORD);
        // SERVER_CONF acts as the marker table. If it is missing, the whole schema is created. If
        // it exists, the script is skipped entirely.
        if (!dbConnection.getMetaData().getTables(null, null, "SERVER_CONF", null).next()) {
            createTables();
        }
        // Runs on every start, not only after creation, so stored descriptions and flash sizes
        // follow the current device list.
        updateDeviceList();
    }

    /**
     * Runs the schema script, one statement a line, on a new database.
     */
    private void createTables() throws IOException, SQLException {
        logger.info("Creating database tables");
        try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(
                FirmwareDatabase.class.getResourceAsStream(SCHEMA_PATH), StandardCharsets.UTF_8));
                Statement statement = dbConnection.createStatement()) {
            String line;
            while ((line = lineReader.readLine()) != null) {
                // Blank lines are skipped, so only lines with text are sent to the database.
                if (!line.isBlank()) {
                    // A failing statement throws out of the loop, so later statements do not run
                    // and the constructor fails with that exception.
                    statement.execute(line);
                }
            }
        }
    }

    /**
     * Lazily builds the single instance. Being synchronized on the class, concurrent first calls
     * construct only one object and open only one connection. Exceptions from the constructor
     * reach the caller unchanged.
     */
    public static synchronized FirmwareDatabase getInstance() throws Exception {
        if (instance == null) {
            instance = new FirmwareDatabase();
        }
        return instance;
    }

    /**
     * @return the dbConnection
     */
    public Connection getDbConnection() {
        // Returns the shared connection itself. Work done directly on it does not take the
        // instance lock that the synchronized methods use.
        return dbConnection;
    }

    /**
     * 
     * @return table of supported devices
     * @throws java.sql.SQLException 
     * 
     */
    public synchronized Device[] getSupportedDevices() throws SQLException {
        // Rows come back sorted by description, so the array is in alphabetical order. Flash size
        // and firmware list are not read here and are passed to Device as null.
        String query = "select * from device order by description asc";
        ArrayList<Device> devicesList = new ArrayList<>();

        Statement statement = dbConnection.createStatement();
        ResultSet resultSet = statement.executeQuery(query);

        while (resultSet.next()) {
            Device device=new Device(
                        resultSet.getInt("DEV_ID"), 
                        resultSet.getString("DESCRIPTION"),
                                null, null);
            device.setDefaultUpdaterOn(resultSet.getInt("DEFAULT_UPDATER_ON"));
            // getInt returns 0 for SQL NULL, so a device without a default firmware reports
            // default firmware id 0.
            device.setDefaultFirmwareId(resultSet.getInt("DEFAULT_FIRMWARE"));
            devicesList.add(device);
        }

        // An empty DEVICE table gives a zero-length array, not null.
        Device[] devices = new Device[devicesList.size()];
        devices = devicesList.toArray(devices);

        return devices;
    }

    /**
     *
     * @param device
     * @return firmwares associated with device <code>device</code>
     * @throws java.sql.SQLException
     * 
     */
    public synchronized Firmware[] getDeviceFirmwares(Device device) throws SQLException {
        // A null device returns null, while a device id with no firmware rows returns an empty
        // array.
        if(device==null) return null;
        // The id is an int, so only its digits are formatted into the SQL text.
        String query = String.format("select id,romheader,gecod,flash_size,page_size from firmware where dev_id=%d", device.getDevId());
        ArrayList<Firmware> firmwareList = new ArrayList<>();

        Statement statement = dbConnection.createStatement();
        ResultSet resultSet = statement.executeQuery(query);

        while (resultSet.next()) {
            // true makes each Firmware carry the GECOD program code bytes.
            firmwareList.add(createFirmware(resultSet, true));
        }

        Firmware[] firmwares = new Firmware[firmwareList.size()];
        // Sorting uses Firmware's natural ordering. The list is sorted before toArray copies it,
        // so the returned array keeps that order.
        Collections.sort(firmwareList);
        firmwares = firmwareList.toArray(firmwares);

        return firmwares;
    }

    /**
     * 
     * @param id - device id
     * @return device described by database row or <code>null</code> if there is no device of id in database
     * @throws java.sql.SQLException 
     */
    public synchronized Device getDeviceById(int id) throws SQLException{
        String query = String.format("select * from device where dev_id=%d", id);
        Device device=null;

        Statement statement = dbConnection.createStatement();
        ResultSet resultSet = statement.executeQuery(query);

        // Only the first matching row is read. With no row the method returns null.
        if(resultSet.next()) {
            device=new Device(
                    resultSet.getInt("DEV_ID"), 
                    resultSet.getString("DESCRIPTION"),
                            null, null);
            device.setDefaultUpdaterOn(resultSet.getInt("DEFAULT_UPDATER_ON"));
            device.setDefaultFirmwareId(resultSet.getInt("DEFAULT_FIRMWARE"));
        }
        // Closing the statement also closes its result set.
        statement.close();

        return device;
    }
    /**
     * 
     * @return table known devices
     * @throws SQLException
     */
    public synchronized KnownDevice[] getKnownDevices() throws SQLException {
        ArrayList<KnownDevice> knownDevicesList = new ArrayList<>();

        Statement statement = dbConnection.createStatement();
        // The left join keeps known devices whose dev_id has no DEVICE row. For those rows the
        // DEVICE columns are NULL, so DEV_ID and DEFAULT_FIRMWARE read as 0 and DESCRIPTION as
        // null.
        ResultSet resultSet = statement.executeQuery("select id,ip_addr,last_conn, connection_status, serial, description, flash_size, status, last_download_start, last_update, last_update_start, current_romheader, updater_on, DEVICE.dev_id, PROGRESS, UPDATER_ON, DEV_NAME, DEVICE.DEFAULT_FIRMWARE from KNOWN_DEVICES left join DEVICE on (KNOWN_DEVICES.DEV_ID=DEVICE.DEV_ID)");
        
        while (resultSet.next()) {
            Device device=new Device(
                    resultSet.getInt("DEV_ID"), 
                    resultSet.getString("DESCRIPTION"),
                            resultSet.getInt("FLASH_SIZE"), null);
            device.setDefaultFirmwareId(resultSet.getInt("DEFAULT_FIRMWARE"));
            KnownDevice knownDevice=new KnownDevice(
                    resultSet.getInt("ID"),
                    device, resultSet.getString("IP_ADDR"), resultSet.getTimestamp("LAST_CONN"),
					resultSet.getBytes("SERIAL"),resultSet.getString("DEV_NAME"));
            // Header problems are logged and the row is still returned, only without a current ROM
            // header. A null result from the factory raises a NullPointerException at
            // getRawHeader, and that exception is caught the same way.
            try{
                byte[] romHeaderBytes=resultSet.getBytes("CURRENT_ROMHEADER");
                IspHeader romHeader=IspHeaderFactory.getIspHeader(romHeaderBytes);
                knownDevice.setCurrentRomHeader(romHeader.getRawHeader());
            }catch(Exception ex){
                logger.error(ex.getMessage(), ex);
            }
            knownDevice.setLastUpdate(resultSet.getTimestamp("LAST_UPDATE"));
            knownDevice.setLastUpdateStart(resultSet.getTimestamp("LAST_UPDATE_START"));
            knownDevice.setStatus(resultSet.getInt("STATUS"));
            knownDevice.setProgress(resultSet.getInt("PROGRESS"));
            knownDevice.setConnectionStatus(resultSet.getString("CONNECTION_STATUS"));
            knownDevice.setLastDownloadStart(resultSet.getTimestamp("LAST_DOWNLOAD_START"));
            // Any positive stored value maps to 1. Zero, negative values or NULL map to 0.
            if(resultSet.getInt("UPDATER_ON")>0){
                knownDevice.setUpdaterOn(1);
            }
            else{
                knownDevice.setUpdaterOn(0);
            }

            knownDevicesList.add(knownDevice);
        }
        statement.close();

        KnownDevice[] knownDevices = new KnownDevice[knownDevicesList.size()];
        knownDevices = knownDevicesList.toArray(knownDevices);

        return knownDevices;
    }

    /**
     * Insert new firmware into firmwares database
     * @param firmware firmware to insert
     * @throws java.sql.SQLException
     * 
     * @see Firmware
     */
    public synchronized void insertNewFirmware(Firmware firmware) throws SQLException {
        // Auto-commit is switched off for the insert and switched back on in both the success and
        // the failure path, so the other methods still run in auto-commit mode afterwards.
        dbConnection.setAutoCommit(false);
        try{
            PreparedStatement statement = dbConnection
                .prepareStatement("insert into "
                    + "FIRMWARE(dev_id, romheader,gecod,flash_size,page_size, language, version_id, version_date) "
                    + "values (?,?,?,?,?,?,?,?)");
            statement.setInt(1, firmware.getDevId());
            // ROMHEADER holds the raw header bytes that getSpecifiedFirmware later compares byte
            // for byte.
            statement.setBytes(2, firmware.getRomHeader());
            // The flash image goes into the GECOD column, which createFirmware reads back when
            // program code is requested.
            statement.setBytes(3, firmware.getFlash());
            statement.setInt(4, firmware.getFlashSize());
            statement.setInt(5, firmware.getPageSize());
            statement.setInt(6, firmware.getLanguage());
            statement.setString(7, firmware.getVersionString());
            statement.setString(8, firmware.getVersionDate());
            
            statement.execute();
            dbConnection.commit();
        }
        catch(SQLException ex){
            logger.error(ex.getMessage(), ex);
            dbConnection.setAutoCommit(true);
            throw ex;
        }
        dbConnection.setAutoCommit(true);
    }

    /**
     *
     * @param ip device ip number
     * @param serialNumber device serial number
     * @param deviceId device id
     * @param deviceHeader
     * @return KnownDevice if a KnownDevice is modified or inserted <br /> null otherwise
     * 
     * @see KnownDevice
     */
    public synchronized KnownDevice touchKnownDevice(String ip, byte[] serialNumber, int deviceId, IspHeader deviceHeader){
        // Any SQLException from the device lookup or the final select is logged and turned into
        // null, so callers see null for both rejected input and database errors.
        try {
            Device device=getDeviceById(deviceId);
            // A device id of 255 or without a DEVICE row, or a missing serial, IP or header, returns
            // null before the table is touched.
            if (device == null || serialNumber == null || ip == null || deviceId==255 || deviceHeader==null) {
                return null;
            }
            // The insert is tried first, and any SQLException from it, such as a constraint
            // violation for a row that already exists, sends the call down the update path. A new
            // row gets status 0, the device type's default updater flag, and no desired firmware
            // or update times.
            try (PreparedStatement statement = dbConnection
                        .prepareStatement("insert into KNOWN_DEVICES(ip_addr,serial,dev_id,"
                                + " last_conn,status,last_update, current_romheader,updater_on,desired_firmware_id, last_update_start ) "
                                + "values(?,?,?,CURRENT_TIMESTAMP,?,NULL,?,?,NULL,NULL)")) {
                statement.setString(1, ip);
                statement.setBytes(2, serialNumber);
                statement.setInt(3, deviceId);
                statement.setInt(4, 0);
                statement.setBytes(5, deviceHeader.getRawHeader());
                // Only a newly inserted row takes its updater flag from the DEVICE default.
                // Existing rows keep the flag they already have.
                statement.setInt(6, device.getDefaultUpdaterOn());
                statement.executeUpdate();
            } catch (SQLException ex) {
                // the device is already known, so only refresh its connection data
                // Only last_conn and the current ROM header are refreshed. The stored IP
                // address, status and updater flag keep their earlier values.
                try(PreparedStatement statement=dbConnection.prepareStatement("update KNOWN_DEVICES set last_conn=CURRENT_TIMESTAMP, CURRENT_ROMHEADER=? where dev_id=? and serial=?")){
                    statement.setBytes(1, deviceHeader.getRawHeader());
                    statement.setInt(2, deviceId);
                    statement.setBytes(3, serialNumber);
                    statement.executeUpdate();
                }
                catch(SQLException exSql){
                    // A failed update is only logged. The method still goes on to read the row.
                    logger.error(exSql.getMessage(), exSql);
                }
            }

            // The row is read back after the insert or update, so the result carries stored values
            // such as the ID the database assigned and the last_conn time taken from the database
            // clock.
            PreparedStatement statement = dbConnection
                    .prepareStatement("select ID,DEVICE.DEV_ID,DESCRIPTION,FLASH_SIZE,IP_ADDR,LAST_CONN, SERIAL,CURRENT_ROMHEADER,LAST_UPDATE, last_update_start, STATUS, PROGRESS,UPDATER_ON, DEV_NAME from KNOWN_DEVICES left join device on (KNOWN_DEVICES.DEV_ID=DEVICE.DEV_ID) where DEVICE.dev_id=? and serial=?");
            statement.setInt(1, deviceId);
            statement.setBytes(2, serialNumber);
            ResultSet resultSet = statement.executeQuery();

            // No matching row, as when both the insert and the update failed, returns null.
            if (!resultSet.next()) {
                statement.close();
                return null;
            }

            // The device is loaded again through getDeviceById, so the result carries the DEVICE
            // default updater flag and default firmware id, but no flash size. getKnownDevices
            // instead builds its Device with the joined FLASH_SIZE.
            device=getDeviceById(resultSet.getInt("DEV_ID"));
            KnownDevice knownDevice=new KnownDevice(
                    resultSet.getInt("ID"),
                    device, resultSet.getString("IP_ADDR"),
                    resultSet.getTimestamp("LAST_CONN"), resultSet.getBytes("SERIAL"), resultSet.getString("DEV_NAME"));
            try {
                byte[] romHeaders = resultSet.getBytes("CURRENT_ROMHEADER");
                IspHeader header = IspHeaderFactory.getIspHeader(romHeaders);
                // Here a null header is checked explicitly, so an unparsable header leaves the
                // current ROM header unset without an exception.
                if(header!=null){
                    knownDevice.setCurrentRomHeader(header.getRawHeader());
                }
                
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            // Unlike getKnownDevices, this method does not fill in connection status or the last
            // download start.
            knownDevice.setLastUpdate(resultSet.getTimestamp("LAST_UPDATE"));
            knownDevice.setLastUpdateStart(resultSet.getTimestamp("last_update_start"));
            knownDevice.setStatus(resultSet.getInt("STATUS"));
            knownDevice.setProgress(resultSet.getInt("PROGRESS"));
            
            if(resultSet.getInt("UPDATER_ON")>0){
                knownDevice.setUpdaterOn(1);
            }
            else{
                knownDevice.setUpdaterOn(0);
            }
            statement.close();
            
            return knownDevice;
        } catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Update status of known device
     * @param knownDeviceId primary key of a device
     * @param status new status of the device
     * @param progress the progress of last flashing operation
     * @throws SQLException
     */
    public synchronized void updateKnownDeviceStatus(int knownDeviceId, KnownDeviceState status, int progress) throws SQLException{
        // A null state is rejected up front with a clear message. The switch below would otherwise
        // throw a NullPointerException of its own.
        if(status==null) throw new NullPointerException("Status cannot be null");
		String query;
		// FLASHED stamps last_update and FLASHING stamps last_update_start with the database time,
		// while every other state changes only status and progress. For example, FLASHING with
		// progress 0 resets progress and records when flashing began.
		switch (status) {
			case FLASHED:query="update KNOWN_DEVICES set status=?, progress=?, last_update=CURRENT_TIMESTAMP  where id=?";
				break;
			case FLASHING:query="update KNOWN_DEVICES set status=?, progress=?, last_update_start=CURRENT_TIMESTAMP  where id=?";
				break;
			default:query="update KNOWN_DEVICES set status=?, progress=? where id=?";
		}
        PreparedStatement statement=dbConnection.prepareStatement(query);
        // The enum's numeric code is stored, and getKnownDevices reads it back as an int.
        statement.setInt(1, status.getCode());
        statement.setInt(2, progress);
        statement.setInt(3, knownDeviceId);
        // An id with no row matches nothing and raises no error.
        statement.execute();
    }
    
    /**
     * Builds an update for a single column. For last_download_start the column is set to the
     * database time and value is ignored. For connection_status, value is bound as its
     * String.valueOf form, so a null value is stored as the text null. Any other name leaves
     * nothing after the equals sign, and preparing the statement then throws SQLException.
     */
    public synchronized void updateKnownDeviceColumn(int knownDeviceId, String column, Object value) throws SQLException {
		String query=" update KNOWN_DEVICES set "+column+"=";
		boolean valueParameter=false;
		switch(column){
			case "last_download_start":query+="CURRENT_TIMESTAMP";
				break;
			case "connection_status":query+="?";
				valueParameter=true;
				break;
		}
		query+=" where id=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        // The id goes to parameter 2 when a value was bound first, and to parameter 1 otherwise.
        int index=1;
        if(valueParameter){
            statement.setString(index++, String.valueOf(value));
        }
        statement.setInt(index, knownDeviceId);
        statement.execute();
	}

    /**
     * Updates updater_on attribute of the KNOWN_DEVICES
     * @param uniqueId
     * @param selected set updater_on to 1 if <code>selected</code> is true, otherwise
     * set it to 0
     */
    public synchronized void setUpdater(int uniqueId, boolean selected) throws SQLException {
        String query="update KNOWN_DEVICES set UPDATER_ON=? where id=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        // The boolean is stored as 1 or 0. The readers map any positive value back to 1.
        if(selected){
            statement.setInt(1, 1);
        }
        else{
            statement.setInt(1, 0);
        }
        statement.setInt(2, uniqueId);
        statement.execute();
    }

    /**
     * Get default firmware of device
     * @param device
     * @param includeProgramCode
     * @param language firmware language, 255 for any language
     * @return the firmware set as default for the device, or null if there is none
     * @throws java.sql.SQLException 
     */
    public synchronized Firmware getDefaultFirmware(Device device, boolean includeProgramCode, int language) throws SQLException {
        if(device==null) return null;
        // The query is built in pieces so GECOD is selected only when requested. createFirmware
        // must be given the same flag, because it reads that column only when asked.
        String query="select id, romheader,";
        if(includeProgramCode){
            query+=" gecod, ";
        }
        // Joining on firmware.id equal to default_firmware limits the result to the firmware that
        // the DEVICE row names as default. With no default set, nothing matches and null is
        // returned.
        query+="FIRMWARE.flash_size, page_size from FIRMWARE inner join device on (firmware.dev_id=device.dev_id and firmware.id=default_firmware) where firmware.dev_id=?";
        // Language 255 means any language, so both the filter and its parameter are left out. For
        // example, language 3 adds the clause and binds 3 as parameter 2.
        if(language!=255){
            query+=" and firmware.\"LANGUAGE\"=?";
        }
        PreparedStatement statement=dbConnection.prepareStatement(query);
        statement.setInt(1, device.getDevId());
        if(language!=255){
            statement.setInt(2, language);
        }
        ResultSet resultSet=statement.executeQuery();
        if(!resultSet.next()){
            return null;
        }
        return createFirmware(resultSet, includeProgramCode);
    }

    /**
     * Get desired firmware
     * @param knownDevice
     * @param includeProgramCode
     * @return desired firmware
     * @throws java.sql.SQLException 
     */
    public synchronized Firmware getDesiredFirmware(KnownDevice knownDevice, boolean includeProgramCode) throws SQLException{
        if(knownDevice==null) return null;
        String query="select id, romheader,";
        if(includeProgramCode){
            query+=" gecod, ";
        }
        // The subquery reads the known device's desired_firmware_id. When it is NULL, as for a row
        // just inserted by touchKnownDevice, no firmware matches and the method returns null.
        query+="flash_size, page_size from FIRMWARE where FIRMWARE.ID in (select desired_firmware_id from known_devices where id=?)";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        statement.setInt(1, knownDevice.getId());
        ResultSet rs=statement.executeQuery();
        if(!rs.next()){
            return null;
        }
        return createFirmware(rs, includeProgramCode);
    }

    /**
     * Get firmware of <code>romheader</code>
     * @param device
     * @param rom
     * @param includeProgramCode
     * @return firmware of <code>rom</code>
     * @throws SQLException 
     */
    public synchronized Firmware getSpecifiedFirmware(Device device, IspHeader rom, boolean includeProgramCode) throws SQLException {
        if(device==null || rom==null) return null;
        String query="select id, romheader,";
        if(includeProgramCode){
            query+=" gecod, ";
        }
        // The header is compared byte for byte with ROMHEADER, limited to the given device type.
        // If several rows match, only the first one read is returned.
        query+="flash_size, page_size from FIRMWARE where FIRMWARE.ROMHEADER=? and DEV_ID=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        statement.setBytes(1, rom.getRawHeader());
        statement.setInt(2, device.getDevId());
        ResultSet resultSet=statement.executeQuery();
        if(!resultSet.next()){
            return null;
        }
        return createFirmware(resultSet, includeProgramCode);
    }

    /**
     * Set desired firmware
     * @param knownDevice
     * @param firmware
     * @throws SQLException 
     */
    public synchronized void setDesiredFirmware(KnownDevice knownDevice, Firmware firmware) throws SQLException {
        if(knownDevice==null) return;
        String query="update KNOWN_DEVICES set DESIRED_FIRMWARE_ID=? where ID=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        // A null firmware clears the choice by storing SQL NULL, after which getDesiredFirmware
        // returns null for this device.
        if(firmware!=null){
            statement.setInt(1, firmware.getId());
        }
        else{
            statement.setNull(1, Types.INTEGER);
        }
        statement.setInt(2, knownDevice.getId());
        statement.executeUpdate();
    }
    
    /**
     * Set default firmware of device
     * @param device
     * @param id
     * @throws SQLException 
     */
    public synchronized void setDeviceDefaultFirmware(Device device, Integer id) throws SQLException{
        if(device==null) return;
        String query="update DEVICE set DEFAULT_FIRMWARE=? where DEV_ID=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        // A null id clears the default. getDefaultFirmware then finds nothing for the device, and
        // getSupportedDevices reads the id as 0.
        if(id!=null){
            statement.setInt(1, id);
        }
        else{
            statement.setNull(1, Types.INTEGER);
        }
        statement.setInt(2, device.getDevId());
        statement.executeUpdate();
    }
    
    /**
     * Remove known device <code>knownDevice</code> from KNOWN_DEVICES table
     * @param knownDevice
     * @throws SQLException 
     */
    public synchronized void removeKnownDevice(KnownDevice knownDevice) throws SQLException{
        if(knownDevice==null) return;
        Statement statement=dbConnection.createStatement();
        // The id is an int, so only a number is concatenated into the SQL. An id with no row
        // deletes nothing.
        statement.executeUpdate("delete from KNOWN_DEVICES where ID="+knownDevice.getId());
    }
    
    /**
     * Remove firmware <code>firmware</code> from FIRMWARE  table
     * @param firmware
     * @throws SQLException 
     */
    public synchronized void removeFirmware(Firmware firmware) throws SQLException {
        // Deletes only the row whose ID equals the firmware's id.
        Statement statement=dbConnection.createStatement();
        statement.executeUpdate("delete from FIRMWARE where ID="+firmware.getId());
    }
    
    /**
     * Updates DEFAULT_UPDATER_ON attribute of the DEVICE
     * @param device
     * @param selected 
     */
    public synchronized void setDefaultDeviceUpdaterOn(Device device, boolean selected) throws SQLException{
        if(device==null) return;
        // Only KNOWN_DEVICES rows inserted later by touchKnownDevice copy this default. Devices
        // already known keep their own UPDATER_ON value.
        String query="update DEVICE set DEFAULT_UPDATER_ON=? where DEV_ID=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        if(selected){
            statement.setInt(1, 1);
        }
        else{
            statement.setInt(1, 0);
        }
        statement.setInt(2, device.getDevId());
        statement.executeUpdate();
    }

    /**
     * Updates DEV_NAME attribute of the KNOWN_DEVICES
     * @param knownDevice
     * @param text new name of the device
     * 
     */
    public synchronized void updateKnownDeviceName(KnownDevice knownDevice, String text) throws SQLException {
        if(knownDevice==null) return;
        String query="update KNOWN_DEVICES set DEV_NAME=? where ID=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        // getKnownDevices and touchKnownDevice read the name back as DEV_NAME.
        statement.setString(1, text);
        statement.setInt(2, knownDevice.getId());
        statement.executeUpdate();
    }
    
    /**
     * Get server configuration
     * @return server configuration
     * @throws SQLException 
     */
    public synchronized ServerConf getConfiguration() throws SQLException{
        // Only the first SERVER_CONF row is used. An empty table, or a ServerConf constructor that
        // throws, gives null.
        String query = "select * from SERVER_CONF";
        Statement statement = dbConnection.createStatement();
        ResultSet resultSet = statement.executeQuery(query);
        if (resultSet.next()) {
           int port=resultSet.getInt("LISTENPORT");
            // setConfiguration inserts rows without an ENCKEY value, so such a row supplies
            // whatever the schema gives that column.
            byte[] enc = resultSet.getBytes("ENCKEY");
            int version = resultSet.getInt("VERSION");
            try{
                return new ServerConf(port, enc, version);
            }
            catch(Exception e){
                return null;
            }
        }
        return null;
    }
    
    /**
     * Set server configuration
     * @param configuration
     * @throws SQLException 
     */
    public synchronized void setConfiguration(ServerConf configuration) throws SQLException{
        if(configuration==null) return;
        // This check chooses between insert and update. getConfiguration also returns null when
        // ServerConf cannot be built from an existing row, which sends that case down the insert
        // path as well.
        if(this.getConfiguration()==null){
            //if first configuration has not been provided, provide it
            try{
                // The first attempt fixes ID at 1 and VERSION at 999. If it throws, the fallback
                // leaves ID out and lets the database fill it.
                String query = "insert into SERVER_CONF(ID,LISTENPORT,  VERSION) " +
                    "values(1,?,999)";
                PreparedStatement statement = dbConnection.prepareStatement(query);
                statement.setInt(1, configuration.getListenPort());
                statement.executeUpdate();
            }
            catch(SQLException se){
                String query = "insert into SERVER_CONF(LISTENPORT, VERSION) " +
                    "values(?,999)";
                PreparedStatement statement = dbConnection.prepareStatement(query);
                statement.setInt(1, configuration.getListenPort());
                statement.executeUpdate();
            }
            
        }
        else{
            // There is no WHERE clause, so every SERVER_CONF row gets the new port. The key and
            // version are left unchanged.
            String query = "update SERVER_CONF set LISTENPORT=?";
            PreparedStatement statement = dbConnection.prepareStatement(query);
            statement.setInt(1, configuration.getListenPort());
            statement.executeUpdate();
        }
    }
    
    /**
     * Get firmwares with version_id=version and version_date=date
     * @param device
     * @param version
     * @param date
     * @return firmwares with <code>version_id</code> and <code>version_date</code>
     * @throws java.sql.SQLException
     * 
     */
    public synchronized Firmware[] getFirmwaresByVersion(Device device, String version, String date) throws SQLException {
        // Any null argument returns null. Arguments that match no rows return an empty array.
        if(device==null || version==null || date==null) return null;
        // Version and date must match as exact strings. Results are ordered by the language
        // column, and each firmware includes its program code.
        String query = "select id,romheader,gecod,flash_size,page_size from firmware where dev_id=? and version_id=? and version_date=? order by firmware.\"LANGUAGE\"";
        ArrayList<Firmware> firmwareList = new ArrayList<>();

        PreparedStatement statement = dbConnection.prepareStatement(query);
        statement.setInt(1, device.getDevId());
        statement.setString(2, version);
        statement.setString(3, date);
        ResultSet resultSet = statement.executeQuery();

        while (resultSet.next()) {
            firmwareList.add(createFirmware(resultSet, true));
        }

        Firmware[] firmwares = new Firmware[firmwareList.size()];
        firmwares = firmwareList.toArray(firmwares);

        return firmwares;
    }

    /**
     * Builds a Firmware from the current row's ID, ROMHEADER, FLASH_SIZE and PAGE_SIZE plus the
     * given program code. Every query passed here must select those four columns.
     */
    private Firmware createFirmware(ResultSet resultSet, byte[] gecode) throws SQLException{

        return new Firmware(
                resultSet.getInt("ID"),
                resultSet.getBytes("ROMHEADER"), 
                gecode,
                resultSet.getInt("FLASH_SIZE"),
                resultSet.getInt("PAGE_SIZE"));
    }

    /**
     * GECOD is read only when asked, because the queries built without program code do not select
     * that column.
     */
    private Firmware createFirmware(ResultSet resultSet, boolean includeProgramCode) throws SQLException{
        if(includeProgramCode){
            return createFirmware(resultSet, resultSet.getBytes("GECOD"));
        }
        return createFirmware(resultSet, null);
    }

    /**
     * Unlike the other lookups this method is not synchronized. It always includes the program
     * code and returns null for an unknown id.
     */
    public Firmware getFirmwareById(int id) throws SQLException {
        String query="select id, romheader, gecod, flash_size, page_size from FIRMWARE where ID=?";
        PreparedStatement statement=dbConnection.prepareStatement(query);
        statement.setInt(1, id);
        ResultSet resultSet=statement.executeQuery();
        if(!resultSet.next()){
            return null;
        }
        return createFirmware(resultSet, true);
    }

    /**
     * Updates the list of supported devices with the current list of devices
     */
    public void updateDeviceList() throws SQLException{
        // Existing DEVICE rows are indexed by id, so each entry of the current list can be sorted
        // into a new device to insert or a known one to update.
        Device[] devices=getSupportedDevices();
        HashMap<Integer, Device> derby=new HashMap<>();
        for(Device d:devices){
            derby.put(d.getDevId(), d);
        }
        DevicesList currentDeviceList=DevicesList.currentDeviceList();
        Iterator<Map.Entry<Integer, DevicesList.DeviceDescription>> iterator
                =currentDeviceList.getDevices().entrySet().iterator();
        // New devices start with DEFAULT_UPDATER_ON set to 1 and no default firmware. Updates
        // change only description and flash size, leaving the default firmware and updater flag as
        // they were. DEVICE rows that are absent from the current list stay in the table.
        try(PreparedStatement insert=dbConnection.prepareStatement("INSERT INTO DEVICE(DEV_ID,DESCRIPTION,FLASH_SIZE,DEFAULT_UPDATER_ON) VALUES(?,?,?,1)");
                PreparedStatement update=dbConnection.prepareStatement("UPDATE DEVICE SET DESCRIPTION=?, FLASH_SIZE=? WHERE DEV_ID=?")){
            while(iterator.hasNext()){
                Map.Entry<Integer, DevicesList.DeviceDescription> next = iterator.next();
                DevicesList.DeviceDescription value=next.getValue();
                Device derbyDevice=derby.get(value.getId());
                if(derbyDevice==null){
                    insert.setInt(1, value.getId());
                    insert.setString(2, value.getDescription());
                    insert.setInt(3, value.getFlashSize());
                    insert.addBatch();
                    logger.debug("Add support for device:{}", value.getDescription());
                }
                else{
                    update.setString(1, value.getDescription());
                    update.setInt(2, value.getFlashSize());
                    update.setInt(3, derbyDevice.getDevId());
                    update.addBatch();
                    logger.debug("Update device:{}", value.getDescription());
                }

            }
            // All inserts and updates collected in the loop run together here. An empty device
            // list executes empty batches.
            insert.executeBatch();
            update.executeBatch();
        }
    }
}
