/*
 * Writes per-connection log lines through SLF4J, each prefixed with a zero-padded connection id
 * and device serial so lines from concurrent connections can be told apart. Objects can be
 * appended as Gson JSON, with chosen array fields stripped. A hold flag suppresses info lines
 * while set; warn and error always print and clear it.
 */
package pl.bralelix.upserv.server;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.shared.tables.KnownDevice;

public class ConnectionLogger {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionLogger.class);

    private static final int CID_STRING_LENGTH = 18;
    private static final int SN_STRING_LENGTH = 16;

    private final int connectionId;
    private final Gson gson;
    private KnownDevice knownDevice;
    private boolean hold;

    public ConnectionLogger(int connectionId) {
        this.connectionId = connectionId;
        this.gson = new Gson().newBuilder().create();
        this.hold = false;
    }

    public void setDevice(KnownDevice knownDevice) {
        this.knownDevice = knownDevice;
    }

    /**
     * Removes each excluded field only where Gson writes it as "name":[...] followed by a comma,
     * so a field written last in the object stays in the output.
     */
    protected void info(String message, Object object, String[] excludeByteArrayName) {
        String objectJson = gson.toJson(object);

        for (String excluded : excludeByteArrayName) {
            String regex = "\"" + excluded + "\":\\[[^\\]]*\\],";
            objectJson = objectJson.replaceAll(regex, "");
        }
        info(message + " " + objectJson);
    }

    protected void info(String message, Object object) {
        info(message + " " + gson.toJson(object));
    }

    /**
     * Toggles hold when given true and leaves it unchanged when given false; DeviceConnection
     * relies on this to log only the first and last chunk of an upload.
     */
    protected void switchHold(boolean switchHold) {
        this.hold = switchHold != hold;
    }

    protected void info(String message) {
        if (this.hold) {
            return;
        }
        logger.info("CID:{}/{} {}", getCidString(connectionId), getSnString(knownDevice), message);

    }

    protected void warn(String message) {
        this.hold = false;
        logger.warn("CID:{}/{} {}", getCidString(connectionId), getSnString(knownDevice), message);
    }

    protected void error(Exception exception) {
        this.hold = false;
        logger.error("CID:{}/{} -- " + exception.getMessage(), getCidString(connectionId), getSnString(knownDevice));
    }

    /**
     * Left-pads with zeros to 18 characters, e.g. 42 becomes sixteen zeros followed by 42; longer
     * values are not cut.
     */
    public static String getCidString(int connectionId) {
        StringBuilder connectionIdString = new StringBuilder(Integer.toString(connectionId));

        while (connectionIdString.length() < CID_STRING_LENGTH) {
            connectionIdString.insert(0, "0");
        }
        return connectionIdString.toString();
    }

    /**
     * Before identification the device is null, giving sixteen zeros; otherwise the serial is read
     * as ASCII and trimmed before padding to 16.
     */
    public static String getSnString(KnownDevice knownDevice) {
        StringBuilder serialNumberString = new StringBuilder(knownDevice == null ? "" : (knownDevice.getSerial() == null ? "" : new String(knownDevice.getSerial(), StandardCharsets.US_ASCII).trim()));

        while (serialNumberString.toString().length() < SN_STRING_LENGTH) {
            serialNumberString.insert(0, "0");
        }
        return serialNumberString.toString();
    }

}
