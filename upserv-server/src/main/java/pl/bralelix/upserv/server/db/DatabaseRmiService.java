/*
 * Publishes the firmware database to remote clients over RMI. Almost every method forwards its
 * arguments to the FirmwareDatabase singleton and returns its result, and an SQLException travels
 * back to the caller. Two methods report the server version and build date from Info instead.
 * ServerMain binds one instance under the name OnlineUpdateDbServer and unexports it when its loop
 * ends. RMI may run calls from several clients on separate threads, so the shared database
 * instance can be entered concurrently.
 */
package pl.bralelix.upserv.server.db;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;

import pl.bralelix.upserv.server.Info;
import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.IspHeaderFactory;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.upserv.shared.tables.KnownDevice;
import pl.bralelix.upserv.shared.tables.ServerConf;

public class DatabaseRmiService extends UnicastRemoteObject implements DatabaseRmiInterface {

    /**
     * Fetched once when the service is built; every remote method goes through this same instance.
     */
    private final FirmwareDatabase database = FirmwareDatabase.getInstance();

    /**
     * The UnicastRemoteObject constructor exports the object on an anonymous port.
     */
    public DatabaseRmiService() throws Exception {
        super();
    }

    @Override
    public KnownDevice[] getKnownDevices() throws SQLException, RemoteException {
        return database.getKnownDevices();
    }

    @Override
    public int getTestValue() {
        // Returns a constant without touching the database.
        return 0x181;
    }

    @Override
    public Device getDeviceById(int id) throws SQLException, RemoteException {
        return database.getDeviceById(id);
    }

    @Override
    public Firmware[] getDeviceFirmwares(Device device) throws SQLException, RemoteException {
        return database.getDeviceFirmwares(device);
    }

    @Override
    public void insertNewFirmware(Firmware firmware) throws SQLException, RemoteException {
        database.insertNewFirmware(firmware);
    }

    @Override
    public Device[] getSupportedDevices() throws SQLException, RemoteException {
        return database.getSupportedDevices();
    }

    @Override
    public void setUpdater(KnownDevice knownDevice, boolean selected) throws SQLException, RemoteException {
        // Only the device's id is passed on; other fields of the given KnownDevice are not used
        // here.
        database.setUpdater(knownDevice.getId(), selected);
    }

    @Override
    public Firmware getDeviceDesiredFirmware(KnownDevice knownDevice) throws SQLException, RemoteException {
        // Passes false as the second argument, as getDeviceDefaultFirmware below does as well.
        return database.getDesiredFirmware(knownDevice, false);
    }
    
    @Override
    public Firmware getDeviceDefaultFirmware(KnownDevice knownDevice) throws SQLException, RemoteException {
        // The language argument is taken by parsing the device's current ROM header with
        // IspHeaderFactory before the database lookup runs.
        return database.getDefaultFirmware(knownDevice, false, IspHeaderFactory.getIspHeader(knownDevice.getCurrentRomHeader()).getLanguage());
    }

    @Override
    public void setDeviceDesiredFirmware(KnownDevice knownDevice, Firmware firmware) throws SQLException, RemoteException {
        database.setDesiredFirmware(knownDevice, firmware);
    }

    @Override
    public void setDeviceDefaultFirmware(Device device, Integer id) throws SQLException, RemoteException {
        // The boxed id is forwarded unchanged, including null.
        database.setDeviceDefaultFirmware(device, id);
    }

    @Override
    public void removeKnownDevice(KnownDevice knownDevice) throws SQLException, RemoteException {
        database.removeKnownDevice(knownDevice);
    }
    
    @Override
    public void setDefaultDeviceUpdaterOn(Device device, boolean selected) throws SQLException, RemoteException {
        database.setDefaultDeviceUpdaterOn(device, selected);
    }

    @Override
    public void updateKnownDeviceName(KnownDevice knownDevice, String name) throws SQLException, RemoteException {
        database.updateKnownDeviceName(knownDevice, name);
    }

    @Override
    public void removeFirmware(Firmware firmware) throws SQLException, RemoteException {
        database.removeFirmware(firmware);
    }

    @Override
    public ServerConf getConfiguration() throws SQLException, RemoteException {
        return database.getConfiguration();
    }

    @Override
    public void setConfiguration(ServerConf serverConfig) throws SQLException, RemoteException {
        // Stores the configuration that ServerMain reads at the start of each pass, so a change
        // takes effect after a restart.
        database.setConfiguration(serverConfig);
    }

    /**
     * Returns all firmwares for specified device and version.
     */
    @Override
    public Firmware[] getFirmwaresByVersion(Device device, String version, String date) throws SQLException, RemoteException {
        return database.getFirmwaresByVersion(device, version, date);
    }

    @Override
    public String getServerVersion() throws RemoteException {
        // Version and date come from Info, not from the database, so these two calls need no SQL
        // access.
        return Info.getVersion();
    }
    
    @Override
    public String getServerVersionDate() throws RemoteException {
        return Info.getBuildDate();
    }

    @Override
    public Firmware getFirmware(Integer id) throws RemoteException, SQLException {
        // Looks the firmware up by its id in the database.
        return database.getFirmwareById(id);
    }
}
