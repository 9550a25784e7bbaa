/*
 * Defines the Java RMI contract through which a remote client reads and changes the server's
 * device, firmware and configuration records. The methods are grouped as lookups, updates and
 * removals. Every method can fail with RemoteException when the remote call itself fails. All but
 * getTestValue, getServerVersion and getServerVersionDate also declare SQLException, so database
 * errors reach the caller too. Arguments and results travel by RMI, so they must be serializable
 * or remote objects.
 */
package pl.bralelix.upserv.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.upserv.shared.tables.KnownDevice;
import pl.bralelix.upserv.shared.tables.ServerConf;

public interface DatabaseRmiInterface extends Remote {

    //**************************************************************************
    // Retrieval methods
    //**************************************************************************
    public KnownDevice[]      getKnownDevices()                                              throws SQLException, RemoteException;
    /**
     * The id is a primitive int here, whereas getFirmware takes a boxed Integer.
     */
    public Device             getDeviceById(int id)                                          throws SQLException, RemoteException;
    public Device[]           getSupportedDevices()                                          throws SQLException, RemoteException;
    public int                getTestValue()                                                 throws RemoteException;
    /**
     * Takes a Device, while the desired and default firmware lookups below take a KnownDevice.
     */
    public Firmware[]         getDeviceFirmwares(Device device)                              throws SQLException, RemoteException;
    /**
     * Paired with setDeviceDesiredFirmware, which takes a Firmware object rather than an id.
     */
    public Firmware           getDeviceDesiredFirmware(KnownDevice device)                   throws SQLException, RemoteException;
    /**
     * Reads by KnownDevice, but setDeviceDefaultFirmware writes by Device and a firmware id, so
     * the two calls are keyed differently.
     */
    public Firmware           getDeviceDefaultFirmware(KnownDevice device)                   throws SQLException, RemoteException;
    /**
     * Filters on two version strings at once; the caller supplies both formats as the server
     * stores them.
     */
    public Firmware[]         getFirmwaresByVersion(Device device, String majMinVer, String bcdVersion) throws SQLException, RemoteException;
    /**
     * The Integer parameter is boxed, so a caller can pass null.
     */
    public Firmware           getFirmware(Integer id)                                        throws RemoteException, SQLException;
    public ServerConf         getConfiguration()                                             throws SQLException, RemoteException;
    public String             getServerVersion()                                             throws RemoteException;
    public String             getServerVersionDate()                                         throws RemoteException;
    //**************************************************************************
    // Update methods
    //**************************************************************************
    public void insertNewFirmware(Firmware f)                                                   throws SQLException, RemoteException;
    /**
     * Changes only the flag given by the boolean; the device is passed whole.
     */
    public void setUpdater(KnownDevice d, boolean updater)                                      throws SQLException, RemoteException;
    public void setDeviceDesiredFirmware(KnownDevice device, Firmware desiredFirmware)          throws SQLException, RemoteException;
    public void setDeviceDefaultFirmware(Device device, Integer fwId)                           throws SQLException, RemoteException;
    public void removeKnownDevice(KnownDevice device)                                           throws SQLException, RemoteException;
    /**
     * Applies to a Device type, not to a single KnownDevice.
     */
    public void setDefaultDeviceUpdaterOn(Device device, boolean enable)                        throws SQLException, RemoteException;
    public void updateKnownDeviceName(KnownDevice device, String deviceName)                    throws SQLException, RemoteException;
    
    //**************************************************************************
    // Destructive methods
    //**************************************************************************
    public void removeFirmware(Firmware firmware)                                               throws SQLException, RemoteException;

    /**
     * Declared after the removal method but writes the whole ServerConf returned by
     * getConfiguration.
     */
    public void setConfiguration(ServerConf conf)                                              throws SQLException, RemoteException;
}
