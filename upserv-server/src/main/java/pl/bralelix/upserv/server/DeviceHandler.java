/*
 * Serves one device socket on its own thread: it reads framed requests, hands each to a
 * DeviceConnection and writes the reply back, until a read fails or times out, the peer stops, or
 * the connection returns no reply. The socket is closed on every exit from the loop, and the
 * device record is then marked disconnected.
 */
package pl.bralelix.upserv.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceHandler extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(DeviceHandler.class);

    /**
     * Reads that block this long throw SocketTimeoutException, an IOException, which ends the
     * loop.
     */
    private static final int SOCKET_TIMEOUT_MS = 120000; // 2 min
    /**
     * Shared counter handing each new handler the next connection id, starting at 1.
     */
    protected static int connectionIdKey = 1;

    private final Socket socket;
    private final DataInputStream inputStream;
    private final DataOutputStream outputStream;
    private final int connectionId;
    private DeviceConnection deviceConnection;
    private boolean isRunning;

    public DeviceHandler(Socket socket, boolean acceptAutomatic) throws IOException {
        this.socket = socket;
        this.connectionId = connectionIdKey;
        connectionIdKey++;
        try {
            this.socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        } catch (SocketException ex) {
            logger.error(ex.getMessage(), ex);
        }
        this.outputStream = new DataOutputStream(this.socket.getOutputStream());
        this.inputStream = new DataInputStream(this.socket.getInputStream());
        this.isRunning = true;

        // If setting up the connection fails, the socket is closed and isRunning is set false, so
        // run skips the loop and deviceConnection stays null.
        try {
            this.deviceConnection = new DeviceConnection(connectionId, this.socket.getInetAddress().getHostAddress(), acceptAutomatic);
        } catch (Exception ex) {
            try {
                synchronized (socket) {
                    this.socket.close();
                }
            } catch (IOException ioException) {
                logger.error(ioException.getMessage(), ioException);
            }
            this.isRunning = false;
        }
    }

    @Override
    public void run() {
        while (this.isRunning && this.socket.isConnected() && !this.socket.isClosed()) {
            try {
                FrameClass frame = readFrame();

                if (frame == null) {
                    logger.debug("Connection closed or stream error");
                    break;
                } else {
                    logger.debug("RX: {}\tRAW: {}", frame.getFrameType().name(), frame.byteString());
                }

                frame = deviceConnection.handleFrame(frame);

                if (frame != null) {
                    writeFrame(frame);
                } else {
                    break;
                }
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                break;
            }
        }
        try {
            synchronized (socket) {
                this.socket.close();
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // null when the connection could not be set up in the constructor
        if (deviceConnection != null) {
            deviceConnection.notifyDisconnected();
        }
    }

    /**
     * Reads one frame laid out as the 4-byte marker sou1, a 4-byte header of type ordinal, flags
     * and big-endian payload length, then the payload. Each part is taken with a single read call,
     * so a short read, a length above MAX_DATA_LEN or a type byte outside FrameType's ordinals
     * returns null and ends the connection.
     */
    private FrameClass readFrame() throws IOException {
        byte[] header = new byte[FrameClass.HEADER_LEN];
        byte[] protoName = new byte[4];
        int readBytesCounter = this.inputStream.read(protoName);
        // At end of stream read returns -1 and the marker check is skipped, but the header read
        // then also fails and null is returned.
        if (readBytesCounter > 0) {
            if (!(new String(protoName).equals("sou1"))) {
                // unexpected protocol marker
                return null;
            }
        }
        readBytesCounter = this.inputStream.read(header);
        if (readBytesCounter != FrameClass.HEADER_LEN) {
            return null;
        }
        // Masking with 0xff makes header bytes 0x01 0x00 decode as 256 instead of a negative
        // value.
        int length = (header[2] & 0xff) << 8 | (header[3] & 0xff);
        if (length > FrameClass.MAX_DATA_LEN) {
            logger.warn("Declared data length is to big");
            return null;
        }

        byte[] payload = new byte[length];
        readBytesCounter = this.inputStream.read(payload);
        if (readBytesCounter != length) {
            return null;
        }
        if (header[0] < 0 || header[0] >= FrameType.values().length) {
            return null;
        }
        FrameType type = FrameType.values()[header[0]];
        FrameClass frame = new FrameClass(type, header[1], length, payload);

        try {
            if (frame.getPayload().length > FrameClass.MAX_DATA_LEN) {
                return null;
            }
        } catch (NullPointerException e) {
            return null;
        }

        return frame;
    }

    private void writeFrame(FrameClass frame) throws IOException {
        byte[] frameBuffer = frame.getRawBytes();
        logger.debug("TX: {}\tRAW: {}", frame.getFrameType().name(), frame.byteString());
        this.outputStream.write(frameBuffer);
    }
}
