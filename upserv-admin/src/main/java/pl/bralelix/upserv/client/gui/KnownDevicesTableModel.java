/*
 * Backs the known-devices table with `dataModel`, which holds devices keyed by their id and is
 * addressed both by id and by row index. `refresh` merges a new list of devices into it and fires
 * one insert, update or delete event per changed row. `getValueAt` turns each device into display
 * values, some of them derived by parsing the ROM header or by a database lookup. `setValueAt`
 * writes edits of the name and updater flag to the database first, then to the local object, then
 * to `devices`. The selection helpers translate view rows to model rows.
 */
package pl.bralelix.upserv.client.gui;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.shared.ConnectionStatus;
import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.IspHeader;
import pl.bralelix.upserv.shared.IspHeaderFactory;
import pl.bralelix.upserv.shared.KnownDeviceState;
import pl.bralelix.upserv.shared.tables.KnownDevice;
import pl.bralelix.util.collections.HashList;

public class KnownDevicesTableModel extends AbstractTableModel {

    private static final Logger logger = LoggerFactory.getLogger(KnownDevicesTableModel.class);


    /**
     * The column indexes 0 to 9 must match the positions of the headers in `COLUMNS`.
     */
    private static final int NO_COLUMN = 0;

    private static final int TYPE_COLUMN = 1;

    private static final int SERIAL_COLUMN = 2;

    private static final int VERSION_COLUMN = 3;

    private static final int STATUS_COLUMN = 4;

    private static final int DOWNLOAD_START_COLUMN = 5;

    private static final int UPDATE_START_COLUMN = 6;

    private static final int LAST_UPDATE_COLUMN = 7;

    private static final int UPDATES_COLUMN = 8;

    private static final int ONLINE_COLUMN = 9;

    protected HashList<Integer, KnownDevice> dataModel = new HashList<Integer, KnownDevice>();

    /**
     * There are ten headers, one per column constant. The last one is empty because the online
     * column shows only the LED indicator.
     */
    private final static String[] COLUMNS = {NbBundle.getMessage(KnownDevicesTableModel.class, "table.LP"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.Typ"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.name.serial.no"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.version"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.status"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.download.start"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.update.start"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.last.update"),
                                             NbBundle.getMessage(KnownDevicesTableModel.class, "table.updates"),
                                             "" };

    private final DatabaseRmiInterface database;

    private final Devices devices;

    public KnownDevicesTableModel(Devices devices, DatabaseRmiInterface database) {
        this.devices = devices;
        this.database = database;
    }

    @Override
    /**
     * @inheritDoc
     */
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COLUMNS[columnIndex];
    }

    /**
     * `Boolean.class` for the updates column makes `JTable`'s default Boolean renderer and editor
     * show it as a check box.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case NO_COLUMN:
                return Integer.class;

            case UPDATES_COLUMN:
                return Boolean.class;

            default:
                return String.class;
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case SERIAL_COLUMN:
            case UPDATES_COLUMN:
                return true;

            default:
                return false;
        }
    }

    @Override
    /**
     * @inheritDoc
     */
    public int getRowCount() {
        return dataModel.size();
    }

    /**
     * Merging works in three steps: every current id starts as a removal candidate, ids that
     * appear in the new list are cleared from that set, and the leftovers are deleted. For
     * example, with rows for ids {3, 5} and a new list [5, 7], id 5 fires an update, id 7 fires an
     * insert and id 3 is deleted. The method is synchronized so that two refreshes cannot
     * interleave their puts and deletions.
     */
    synchronized public void refresh(List<KnownDevice> elements) {
        final TreeSet<Integer> toRemoveList = new TreeSet<Integer>(dataModel.getKeys());
        for (KnownDevice element : elements) {
            // The row is looked up after the put, so the event carries the position that id
            // occupies once the put is done.
            KnownDevice previous = dataModel.put(element.getId(), element);
            int row = dataModel.indexOf(element.getId());
            if (previous != null) {
                toRemoveList.remove(previous.getId());
                super.fireTableRowsUpdated(row, row);
            } else {
                super.fireTableRowsInserted(row, row);
            }
        }
        for (Integer toRemove : toRemoveList) {
            // The row index is looked up again for each removal, because every earlier deletion
            // shifts the rows that follow it.
            int row = dataModel.indexOf(toRemove);
            dataModel.removeByIndex(row);
            super.fireTableRowsDeleted(row, row);
        }
    }

    @Override
    /**
     * @inheritDoc
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        final KnownDevice device = dataModel.getByIndex(rowIndex);
        switch (columnIndex) {
            // numerator
            case NO_COLUMN:
                // Numbering follows model order from 1, so model row 0 shows 1.
                return rowIndex + 1;

            // device type
            case TYPE_COLUMN:
                // The type comes from a database lookup of the device id read from the ROM header.
                // Any exception thrown inside the try, including a null header, shows the unknown
                // text instead. A device with no header returns null, which the cell renderer
                // shows as `----`.
                String typeString = null;
                if (device.getCurrentRomHeader() != null) {
                    IspHeader header = IspHeaderFactory.getIspHeader(device.getCurrentRomHeader());
                    try {
                        typeString = database.getDeviceById(header.getDevId()).getDescription();
                    } catch (Exception ex) {
                       typeString = NbBundle.getMessage(KnownDevicesTableModel.class, "gen.unknown");
                    }
                }
                return typeString;

            // Nazwa/numer seryjny
            case SERIAL_COLUMN:
                if (device.getDevName() == null || device.getDevName().isEmpty()) {
                    return device.getName();
                }
                return device.getDevName();

            // Wersja
            case VERSION_COLUMN:
                String versionString = null;
                if (device.getCurrentRomHeader() != null) {
                    IspHeader header = IspHeaderFactory.getIspHeader(device.getCurrentRomHeader());
                    if(header!=null)
                        versionString = header.getVersionString() + " " + header.getDateString();
                    else
                        versionString = NbBundle.getMessage(KnownDevicesTableModel.class, "gen.unknown");
                }
                return versionString;

            // Status
            case STATUS_COLUMN:
                // Only the downloading and idle states append the progress, giving for example
                // "<state text>(42%)" for a progress of 42.
                KnownDeviceState status = KnownDeviceState.get(device.getStatus());
                String statusString = null;
                if (status == KnownDeviceState.DOWNLOADING || status == KnownDeviceState.IDLE) {
                    statusString = status.getText() + "(" + device.getProgress() + "%)";
                } else {
                    statusString = status.getText();
                }
                return statusString;

            case DOWNLOAD_START_COLUMN:
                return device.getLastDownloadStart();

            case UPDATE_START_COLUMN:
                return device.getLastUpdateStart();

            case LAST_UPDATE_COLUMN:
                return device.getLastUpdate();

            // Updates
            case UPDATES_COLUMN:
                // Only the stored value 1 counts as switched on here.
                return device.getUpdaterOn() == 1;

            case ONLINE_COLUMN:
                // The stored connection text is converted back to a `ConnectionStatus` so that the
                // cell renderer draws it as an LED.
                return ConnectionStatus.valueOf(device.getConnectionStatus());

            default:
                return "";

        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        final KnownDevice device = dataModel.getByIndex(rowIndex);
        try {
            switch (columnIndex) {
        // Nazwa/numer seryjny
        case SERIAL_COLUMN:
            // Names longer than 32 characters are refused with a warning, and nothing is stored; a
            // 33-character name is rejected, a 32-character one is kept.
            if (aValue.toString().length() > 32) {
                JOptionPane.showMessageDialog(null,
                NbBundle.getMessage(Devices.class, "admin.name.too.long"), "", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (device != null) {
                // The database is updated before the local object. If the remote call throws, the
                // catch below is reached before the device or `devices` are touched, so the table
                // keeps the old name.
                database.updateKnownDeviceName(device, aValue.toString());
                device.setDevName(aValue.toString());
                devices.updateDeviceDetails(device);
            }
            break;

        // Updates
        case UPDATES_COLUMN:
            boolean isUpdaterOn = (device.getUpdaterOn() != 0);
            // A write happens only when the check box value really changes; the flag is stored
            // locally as 1 or 0.
            if (isUpdaterOn != (Boolean) aValue) {
                database.setUpdater(device, (Boolean)aValue);
                device.setUpdaterOn((Boolean) aValue ? 1 : 0);
                devices.updateDeviceDetails(device);
            }
            break;

        default:
            logger.warn("Not editable");
        }
        } catch (SQLException | RemoteException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Zwraca obiekt zaznaczony w tabeli
     *
     * @param table
     */
    public KnownDevice getSelectedObject(JTable table) {
        // `getSelectedRow` returns -1 when nothing is selected, which gives null here. A valid
        // view row is converted to a model row, so sorting or filtering the table does not pick
        // the wrong device.
        int index = table.getSelectedRow();
        if (index < 0 || index > dataModel.size() - 1) {
            return null;
        }
        return dataModel.getByIndex(table.convertRowIndexToModel(index));
    }

    public ArrayList<KnownDevice> getSelectedObjects(JTable table) {

        // Each selected view row is mapped to its model row. An empty selection returns an empty
        // list.
        int[] indexView = table.getSelectedRows();
        ArrayList<KnownDevice> array = new ArrayList<KnownDevice>();
        for (int j : indexView) {
            array.add(dataModel.getByIndex(table.convertRowIndexToModel(j)));
        }
        return array;
    }
}
