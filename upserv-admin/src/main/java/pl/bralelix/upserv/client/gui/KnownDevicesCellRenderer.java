/*
 * Draws the cells of the known-devices table by value type. A null becomes `----`, a `Date` is
 * formatted as time followed by day-month-year, and a `ConnectionStatus` is drawn as a small
 * coloured LED. Every other value goes to a shared `DefaultTableCellRenderer`.
 * `ConnectionCellRenderer` builds a fresh LED with a green and a red state for each cell and
 * selects one state by the status name.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pl.bralelix.beans.controls.Led;
import pl.bralelix.beans.controls.led.LedState;
import pl.bralelix.upserv.shared.ConnectionStatus;

public class KnownDevicesCellRenderer implements TableCellRenderer {

    private static final String EMPTY_VALUE = "----";

    /**
     * A single default renderer serves every non-status cell. `DefaultTableCellRenderer` returns
     * itself configured for the cell being painted, so each call fully resets its text and
     * colours.
     */
    private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

    private final ConnectionCellRenderer connectionRenderer = new ConnectionCellRenderer();

    public KnownDevicesCellRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Null values, such as a device without a ROM header in the type or version column, show
        // the `----` placeholder instead of an empty cell.
        if (value == null) {
            return defaultRenderer.getTableCellRendererComponent(table, EMPTY_VALUE, isSelected, hasFocus, row, column);
        }
        if (value instanceof String) {
            return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        if (value instanceof Integer) {
            return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            // `Date` values are turned into text here so the default renderer shows this pattern,
            // for example hours:minutes:seconds followed by day-month-year, rather than the
            // `toString` of `Date`.
            return defaultRenderer.getTableCellRendererComponent(table, dateFormat.format(date), isSelected, hasFocus, row, column);
        }
        if (value instanceof ConnectionStatus) {
            ConnectionStatus status = (ConnectionStatus) value;
            // The status is handed over by its enum constant name, which becomes the state
            // selector of the LED.
            return connectionRenderer.getTableCellRendererComponent(table, status.name(), isSelected, hasFocus, row, column);
        }
        return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    private static class ConnectionCellRenderer implements TableCellRenderer {

        private static final int CONNECTION_INDICATOR_SIZE = 16;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A new `Led` is built on every paint, so no state is shared between cells. The
            // selection and focus flags are ignored, so this cell is not highlighted when its row
            // is selected.
            Led led = new Led();
            LedState connected = new LedState("CON", "connected", Color.GREEN);
            LedState disconnected = new LedState("DIS", "disconnected", Color.RED);
            led.setStates(Arrays.asList(connected, disconnected));
            led.setFlat(true);
            // The indicator is fixed at 16 by 16 pixels, whatever the cell size.
            led.setSize(CONNECTION_INDICATOR_SIZE, CONNECTION_INDICATOR_SIZE);
            led.setCurrentState((String) value);
            return led;
        }
    }
}
