/*
 * Holds what is recorded about one device that has connected. It extends Device's type data with
 * its connection details (IP address, last connection time, serial), its update tracking (last
 * update, current ROM header, desired firmware, status, progress, updater flag, start times) and a
 * display name. One constructor builds a record from a Device template plus fresh connection
 * details. The other fills every tracked column directly. equals(KnownDevice) compares the stored
 * state field by field, getPK exposes the id as the key, and getName derives a name from the
 * serial bytes.
 */
package pl.bralelix.upserv.shared.tables;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public class KnownDevice extends Device implements Serializable {
    private int id;

    private String ipAddr;
    private Date lastConn;
    private byte[] serial;
    private Date lastUpdate;
    /**
     * Raw header bytes of the firmware now on the device; equals compares them by content, not by
     * reference.
     */
    private byte[] currentRomHeader;
    /**
     * Boxed so it can hold null when no firmware is chosen.
     */
    private Integer desiredFirmwareId;
    private Integer status;
    private Integer progress;
    private Integer updaterOn;
    private String devName;
    private Date lastUpdateStart;
    private Date lastDownloadStart;
    private String connectionStatus;


    public KnownDevice() {
    }

    /**
     * Copies the template's device id, description, flash size, updater default and default
     * firmware id. The update-tracking fields start as null.
     */
    public KnownDevice(int uniqueId, Device device, String ip, Timestamp lastConn, byte[] serial, String devName) {
        super(device.getDevId(), device.getDescription(), device.getFlashSize(), device.getDefaultUpdaterOn());
        this.setDefaultFirmwareId(device.getDefaultFirmwareId());

        this.ipAddr = ip;
        this.lastConn = lastConn;
        this.serial = serial;

        this.id = uniqueId;
        this.devName = devName;
    }

    /**
     * Fills the columns directly and sets the inherited devId field itself. Other inherited values
     * are left as Device's no-argument constructor sets them. Neither constructor sets
     * lastUpdateStart, lastDownloadStart or connectionStatus.
     */
    public KnownDevice(int id, String ipAddr, Date lastConn, Integer devId, byte[] serial, Date lastUpdate, byte[] currentRomHeader, Integer desiredFirmwareId, Integer status, Integer progress, Integer updaterOn, String devName) {
        this.id = id;
        this.ipAddr = ipAddr;
        this.lastConn = lastConn;
        this.devId = devId;
        this.serial = serial;
        this.lastUpdate = lastUpdate;
        this.currentRomHeader = currentRomHeader;
        this.desiredFirmwareId = desiredFirmwareId;
        this.status = status;
        this.progress = progress;
        this.updaterOn = updaterOn;
        this.devName = devName;
    }

    /**
     * Compares arrays by content with Arrays.equals and other fields with Objects.equals, so two
     * nulls count as equal. id, desiredFirmwareId, the two start dates and connectionStatus are
     * not compared.
     */
    public boolean equals(KnownDevice kd) {
        if (this.devId != kd.getDevId()) {
            return false;
        }

        if (!Objects.equals(description, kd.getDescription())) {
            return false;
        }

        if (!Arrays.equals(serial, kd.getSerial())) {
            return false;
        }

        if (!Objects.equals(ipAddr, kd.getIpAddr())) {
            return false;
        }

        if (!Objects.equals(lastConn, kd.getLastConn())) {
            return false;
        }

        if (!Objects.equals(status, kd.getStatus())) {
            return false;
        }

        if (!Objects.equals(lastUpdate, kd.getLastUpdate())) {
            return false;
        }

        if (!Arrays.equals(currentRomHeader, kd.getCurrentRomHeader())) {
            return false;
        }

        if (!Objects.equals(updaterOn, kd.getUpdaterOn())) {
            return false;
        }

        if (!Objects.equals(progress, kd.getProgress())) {
            return false;
        }

        if (!Objects.equals(devName, kd.getDevName())) {
            return false;
        }
        return true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public Date getLastConn() {
        return lastConn;
    }

    public void setLastConn(Date lastConn) {
        this.lastConn = lastConn;
    }

    public void setDevId(Integer devId) {
        this.devId = devId;
    }

    public byte[] getSerial() {
        return serial;
    }

    public void setSerial(byte[] serial) {
        this.serial = serial;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public byte[] getCurrentRomHeader() {
        return currentRomHeader;
    }

    public void setCurrentRomHeader(byte[] currentRomHeader) {
        this.currentRomHeader = currentRomHeader;
    }

    public Integer getDesiredFirmwareId() {
        return desiredFirmwareId;
    }

    public void setDesiredFirmwareId(Integer desiredFirmwareId) {
        this.desiredFirmwareId = desiredFirmwareId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Integer getUpdaterOn() {
        return updaterOn;
    }

    public void setUpdaterOn(Integer updaterOn) {
        this.updaterOn = updaterOn;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public Date getLastUpdateStart() {
        return lastUpdateStart;
    }

    public void setLastUpdateStart(Date lastUpdateStart) {
        this.lastUpdateStart = lastUpdateStart;
    }

    public Date getLastDownloadStart() {
        return lastDownloadStart;
    }

    public void setLastDownloadStart(Date lastDownloadStart) {
        this.lastDownloadStart = lastDownloadStart;
    }

    public String getConnectionStatus() {
        return this.connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public KnownDevice copy() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Returns the numeric id boxed as an Integer.
     */
    public Object getPK() {
        return id;
    }


    /**
     * Decodes the serial bytes with the platform default charset; a null serial throws
     * NullPointerException.
     */
    public String getName() {
        return new String(serial);
    }
}
