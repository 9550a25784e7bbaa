/*
 * Holds one device-type row as mutable fields, built either empty with devId -1 or from id,
 * description, flash size and default updater value, with the rest set only through setters.
 * equals and hashCode both derive from devId, and toString shows the description.
 */
package pl.bralelix.upserv.shared.tables;

import java.io.Serializable;

/**
 * Table row for a device type. Equality uses devId alone.
 */
public class Device implements Serializable {

    protected int devId;
    protected String description;
    protected Integer flashSize;
    protected Integer defaultUpdaterOn;
    protected Integer testColumn;
    /**
     * Neither constructor sets this, so it stays null until setDefaultFirmwareId is called.
     */
    protected Integer defaultFirmwareId;
    public void setTestColumn(Integer column) {
        testColumn = column;
    }

    public Integer getTestColumn() {
        return testColumn;
    }

    /**
     * -1 marks a device whose id has not been assigned yet.
     */
    public Device() {
        devId = -1;
    }

    public Device(int devId, String description, Integer flashSize, Integer defaultUpdaterOn) {
        this.devId = devId;
        this.description = description;
        this.flashSize = flashSize;
        this.defaultUpdaterOn = defaultUpdaterOn;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getFlashSize() {
        return flashSize;
    }

    public void setFlashSize(Integer flashSize) {
        this.flashSize = flashSize;
    }

    public Integer getDefaultFirmwareId() {
        return defaultFirmwareId;
    }

    public void setDefaultFirmwareId(Integer id) {
        defaultFirmwareId = id;
    }

    public Integer getDefaultUpdaterOn() {
        return defaultUpdaterOn;
    }

    public void setDefaultUpdaterOn(Integer defaultUpdaterOn) {
        this.defaultUpdaterOn = defaultUpdaterOn;
    }

    @Override
    public String toString() {
        // Returns null when no description was set, as after the no-argument constructor.
        return getDescription();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; a subclass instance equals
        // a Device with the same devId.
        if (obj instanceof Device) {
            return ((Device) obj).getDevId() == getDevId();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns devId unchanged, so objects that equals matches hash alike.
        return Integer.hashCode(devId);
    }
}
