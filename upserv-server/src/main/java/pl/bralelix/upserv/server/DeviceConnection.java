/*
 * Runs the server side of one device's update session: DeviceHandler passes each received frame to
 * handleFrame and writes back the frame it returns, or ends the session on null. Identification
 * resolves the device and its database record, asking for firmware picks the image and keeps it in
 * firmwareToSend, data transfer serves slices of that image, and the CRC and flash-ready steps
 * confirm the result. Status and progress are written to the known-device record through
 * FirmwareDatabase at each step, so identification must come first; before it state updates are
 * skipped and later steps answer with errors.
 */
package pl.bralelix.upserv.server;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import pl.bralelix.upserv.server.db.FirmwareDatabase;
import pl.bralelix.upserv.shared.IspHeader;
import pl.bralelix.upserv.shared.IspHeaderFactory;
import pl.bralelix.upserv.shared.KnownDeviceState;
import pl.bralelix.upserv.shared.LanguageDefinitions;
import pl.bralelix.upserv.shared.tables.Device;
import pl.bralelix.upserv.shared.tables.Firmware;
import pl.bralelix.upserv.shared.tables.KnownDevice;

public class DeviceConnection {

    private final ConnectionLogger logger;
    private final FirmwareDatabase database;
    private final String ip;
    /**
     * When false, identify frames carrying FLAG_AUTOMATIC are refused.
     */
    private final boolean acceptAutomatic;

    /**
     * Set by onIdentify and replaced by what touchKnownDevice returns; null until a supported
     * device has identified.
     */
    private KnownDevice knownDevice = null;
    /**
     * Chosen by onAskForFirmware and read by the data transfer and CRC handlers, which reply with
     * errors while it is null.
     */
    private Firmware firmwareToSend = null;

    DeviceConnection(int connectionId, String ipAddress, boolean acceptAutomatic) throws Exception {
        this.logger = new ConnectionLogger(connectionId);
        this.ip = ipAddress;
        this.database = FirmwareDatabase.getInstance();
        this.acceptAutomatic = acceptAutomatic;
        this.logger.info(MessageFormat.format("-- New connection from IP {0} '{'\"connectionId\":{1},\"ipAddress\":\"{2}\",\"acceptAutomatic\",{3}'}'", ipAddress, Integer.toString(connectionId), ipAddress, acceptAutomatic));
    }

    /**
     * Returns the reply frame, or null for the start, success and cancel notices, which only
     * record a state; DeviceHandler closes the connection on a null reply.
     */
    FrameClass handleFrame(FrameClass frame) {
        byte[] payload = frame.getPayload();

        if (frame.getFrameType() != null) {
            this.logger.info(MessageFormat.format("<< {0}", frame.getFrameType().toString()), frame);
        }

        switch (frame.getFrameType()) {
            case FRAME_IDENTIFY:
                // The flag bit is tested on the raw flags byte, so an automatic request is
                // rejected before any database lookup when acceptAutomatic is false.
                if (!this.acceptAutomatic && (frame.getFlags() & FrameClass.FLAG_AUTOMATIC) != 0) {
                    this.logger.warn(MessageFormat.format("-- Rejected automatic request from address {0}", ip));
                    return FrameClass.getErrorFrame(ErrorCode.ERROR_AUTO_FORBIDDEN);
                }
                return onIdentify(payload);
            case FRAME_ASK_FOR_FIRMWARE:
                return onAskForFirmware(payload);
            case FRAME_DATA_TRANSFER:
                return onDataTransfer(payload);
            case FRAME_CHECK_CRC32:
                return onCheckCrc(payload);
            case FRAME_FLASH_READY:
                return onFlashReady(payload);
            case FRAME_START_FLASHING:
                updateState(KnownDeviceState.FLASHING);
                return null;
            case FRAME_SUCCESS_FLASHED:
                updateState(KnownDeviceState.FLASHED);
                return null;
            case FRAME_CANCELED:
                updateState(KnownDeviceState.CANCELED);
                return null;
            // Any other frame type, such as a device sending OK or ERROR, resets the stored state
            // to IDLE and answers ERROR_UNKNOWN.
            default:
                this.logger.warn(MessageFormat.format("<< {0} Unknown frame", FrameType.FRAME_ERROR.toString()));
                updateState(KnownDeviceState.IDLE);
                return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
        }
    }

    /**
     * Marks the stored record as disconnected; database failures are only logged because the
     * socket is already closed by then.
     */
    public void notifyDisconnected() {
        this.logger.info("-- Disconnected");
        // the device may have disconnected before it was identified
        if (this.knownDevice == null) {
            return;
        }
        try {
            database.updateKnownDeviceColumn(this.knownDevice.getId(), "connection_status", "DIS");
        } catch (SQLException ex) {
            this.logger.error(ex);
        }
    }

    /**
     * Expects an ISP header followed by at most 16 serial bytes. Every path that does not reach
     * the OK reply, including a short payload, an unparsable header, an unknown device id, a
     * database error or a device with the updater turned off, ends in ERROR_UNKNOWN_DEVICE.
     */
    private FrameClass onIdentify(byte[] payload) {
        if (payload.length >= IspHeader.ISP_HEADER_SIZE) {
            try {
                Device device = null;
                IspHeader header = IspHeaderFactory.getIspHeader(Arrays.copyOfRange(payload, 0, IspHeader.ISP_HEADER_SIZE));
                if (header != null) {
                    device = database.getDeviceById(header.getDevId());
                }
                if (device != null) {
                    // A temporary object with id -1 carries the header and serial until
                    // touchKnownDevice returns the stored record.
                    knownDevice = new KnownDevice(-1, device, ip, null, null, null);
                    this.logger.setDevice(knownDevice);
                    this.logger.info(MessageFormat.format("-- Identifying {0}", device.getDescription()));
                    if (!"CON".equals(knownDevice.getConnectionStatus())) {
                        try {
                            database.updateKnownDeviceColumn(this.knownDevice.getId(), "connection_status", "CON");
                        } catch (SQLException ex) {
                            this.logger.error(ex);
                        }
                    }
                    knownDevice.setCurrentRomHeader(header.getRawHeader());
                    // A serial longer than 16 bytes is logged and not stored, but identification
                    // still continues.
                    if ((payload.length - IspHeader.ISP_HEADER_SIZE) <= 16) {
                        byte[] serial = new byte[payload.length - IspHeader.ISP_HEADER_SIZE];
                        System.arraycopy(payload, IspHeader.ISP_HEADER_SIZE, serial, 0, serial.length);
                        knownDevice.setSerial(serial);
                    } else {
                        logger.warn(MessageFormat.format(" -- Incorrect serial number length: {0} <= 16", (payload.length - IspHeader.ISP_HEADER_SIZE)));
                    }
                    if (knownDevice != null) {
                        // Replaces the local object with the record returned for this IP, serial
                        // and device id, so later ids and flags come from the database.
                        knownDevice = database.touchKnownDevice(ip, knownDevice.getSerial(), knownDevice.getDevId(), header);
                        if (!"CON".equals(knownDevice.getConnectionStatus())) {
                            try {
                                database.updateKnownDeviceColumn(this.knownDevice.getId(), "connection_status", "CON");
                            } catch (SQLException ex) {
                                this.logger.error(ex);
                            }
                        }
                        // A zero updater flag leaves knownDevice set but falls through to the
                        // error reply; onAskForFirmware and onFlashReady check the same flag.
                        if (knownDevice.getUpdaterOn() != 0) {
                            updateState(KnownDeviceState.IDENTIFYING);
                            this.logger.info(MessageFormat.format(">> {0} Device {1} identified", FrameType.FRAME_OK.toString(), device.getDescription()), knownDevice);
                            return FrameClass.getOKFrame();
                        }
                    }
                }
            } catch (SQLException ex) {
                this.logger.error(ex);
            }
        }
        this.logger.warn(MessageFormat.format(">> {0} Incorrect length or unknown device", FrameType.FRAME_ERROR.toString()));
        return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN_DEVICE);
    }

    /**
     * Resolves firmware in three steps: the desired firmware for this device, then the default for
     * the language in the header the device just sent, then the default for the language in the
     * header stored at identification. For example, with no desired firmware and an unparsable
     * request payload, the second step is skipped and the stored header's language decides.
     */
    private FrameClass onAskForFirmware(byte[] payload) {
        // a device whose identification was refused (updater off) is not identified either
        if (knownDevice == null || knownDevice.getUpdaterOn() == 0) {
            this.logger.warn(MessageFormat.format(">> {0} Device not identified", FrameType.FRAME_ERROR.toString()));
            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN_DEVICE);
        }
        IspHeader deviceRomHeader = IspHeaderFactory.getIspHeader(payload);
        IspHeader dbRomHeader = IspHeaderFactory.getIspHeader(knownDevice.getCurrentRomHeader());
        try {
            firmwareToSend = database.getDesiredFirmware(knownDevice, true);

            // fall back to the default firmware for the language reported by the device
            if (firmwareToSend == null && deviceRomHeader != null) {
                firmwareToSend = database.getDefaultFirmware(knownDevice, true, deviceRomHeader.getLanguage());
            }

            // fall back to the default firmware for the language of the stored ROM header
            if (firmwareToSend == null) {
                firmwareToSend = database.getDefaultFirmware(knownDevice, true, dbRomHeader.getLanguage());
            }

            if (firmwareToSend == null) {
                updateState(KnownDeviceState.IDLE);
                logger.warn(MessageFormat.format(">> {0} No FIRMWARE for selected language: {1}", FrameType.FRAME_ERROR.toString(), LanguageDefinitions.getLangName(dbRomHeader.getLanguage())));
                return FrameClass.getErrorFrame(ErrorCode.ERROR_INVALID_LANGUAGE_VERSION);
            }

            // Refuses an image whose ROM header equals the one the device reported at
            // identification, resetting the state to IDLE.
            if (dbRomHeader != null && Arrays.equals(firmwareToSend.getRomHeader(), dbRomHeader.getRawHeader())) {
                updateState(KnownDeviceState.IDLE);
                logger.warn(MessageFormat.format(">> {0} Device FIRMWARE is identical as selected: {1}", FrameType.FRAME_ERROR.toString(), dbRomHeader.getVersionString()));
                return FrameClass.getErrorFrame(ErrorCode.ERROR_SAME_VERSION);
            }

            // Byte array fields are stripped from the logged JSON so the flash image is not dumped
            // into the log.
            this.logger.info(MessageFormat.format(">> {0} Selected FIRMWARE to update: {1}", FrameType.FRAME_ASK_FOR_FIRMWARE.toString(), firmwareToSend.getVersionString()), firmwareToSend, new String[]{"flashImage", "romHeader", "header"});
            return FrameClass.getFirmwareAskFrame(firmwareToSend);
        } catch (SQLException ex) {
            this.logger.error(ex);
            this.logger.warn(MessageFormat.format(">> {0} Unknown", FrameType.FRAME_ERROR.toString()));
            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
        }
    }

    /**
     * Reads a 4-byte big-endian offset and a 2-byte big-endian length, and answers with that slice
     * of the selected flash image.
     */
    private FrameClass onDataTransfer(byte[] payload) {
        if (payload == null || payload.length < 6 || firmwareToSend == null || knownDevice == null) {
            this.logger.warn(MessageFormat.format(">> {0} Invalid data transfer request", FrameType.FRAME_ERROR.toString()));
            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
        }
        int offset = (payload[0] & 0xff) << 24
                | (payload[1] & 0xff) << 16
                | (payload[2] & 0xff) << 8
                | (payload[3] & 0xff);
        int length = (payload[4] & 0xff) << 8 | (payload[5] & 0xff);
        // Clearing the top bit keeps the offset non-negative.
        offset &= 0x7fffffff;

        // Progress is a percentage plus one: offset 512 of a 2048-byte image gives 512*100/2048 +
        // 1 = 26, and offset 0 gives 1.
        int progress = ((offset * 100) / firmwareToSend.getFlash().length) + 1;

        // A request at offset 0 marks the start of a download, so last_download_start is written
        // only then.
        if (offset == 0) {
            try {
                this.database.updateKnownDeviceColumn(this.knownDevice.getId(), "last_download_start", null);
            } catch (SQLException ex) {
                this.logger.error(ex);
            }
        }

        updateState(KnownDeviceState.DOWNLOADING, progress);

        byte[] programPage = firmwareToSend.getFlashPart(offset, length);

        if (programPage != null) {
            // With hold off, the first chunk (offset 0) is logged and hold is then toggled on;
            // middle chunks stay silent; the chunk ending exactly at the image end toggles hold
            // off before logging, so only the first and last chunks appear.
            this.logger.switchHold((offset + length) == firmwareToSend.getFlash().length);
            this.logger.info(MessageFormat.format(">> {0} FIRMWARE upload '{'\"progress\":{1}%,\"length\":{2}'}'", FrameType.FRAME_DATA_TRANSFER.toString(), progress, length));
            this.logger.switchHold(offset == 0);
            return FrameClass.getDataTransferFrame(programPage, offset, programPage.length);
        } else {
            this.logger.warn(MessageFormat.format(">> {0} FIRMWARE data not found", FrameType.FRAME_ERROR.toString()));
            return FrameClass.getErrorFrame(ErrorCode.ERROR_REQUESTED_AREA_NOT_FOUND);
        }
    }

    /**
     * The reply always carries the server's CRC so the device can compare it itself; the state
     * moves to CRC_CHECKING at 100 only when both match byte for byte.
     */
    private FrameClass onCheckCrc(byte[] crc32) {
        if (firmwareToSend != null) {
            this.logger.info(MessageFormat.format("-- Remote CRC: {0}; Server CRC: {1}", Arrays.toString(crc32), Arrays.toString(firmwareToSend.getCRC32())));
            if (Arrays.equals(crc32, firmwareToSend.getCRC32())) {
                updateState(KnownDeviceState.CRC_CHECKING, 100);
            }
            this.logger.info(MessageFormat.format(">> {0}", FrameType.FRAME_CHECK_CRC32.toString()));
            return FrameClass.getCheckCRC32Frame(firmwareToSend.getCRC32());
        } else {
            this.logger.warn(MessageFormat.format(">> {0} No FIRMWARE to send", FrameType.FRAME_ERROR.toString()));
            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
        }
    }

    /**
     * Expects a positive ready byte followed by the ISP header now in the device's flash. That
     * header must equal the ROM header of the desired firmware, or of the default for the stored
     * header's language, otherwise the state drops to IDLE with a mismatch error; on a match the
     * state becomes READY and the record is refreshed.
     */
    private FrameClass onFlashReady(byte[] flashReady) {
        if (flashReady != null && flashReady.length > 0 && flashReady[0] > 0 && knownDevice != null && knownDevice.getUpdaterOn() != 0) {
            // copyOfRange pads with zero bytes when the payload is shorter than a full header.
            byte[] readyRom = Arrays.copyOfRange(flashReady, 1, 1 + IspHeader.ISP_HEADER_SIZE);
            IspHeader header = IspHeaderFactory.getIspHeader(readyRom);
            Firmware firmware = null;

            try {
                firmware = database.getDesiredFirmware(knownDevice, false);
                if (firmware == null) {
                    IspHeader deviceRomHeader = IspHeaderFactory.getIspHeader(knownDevice.getCurrentRomHeader());
                    firmware = database.getDefaultFirmware(knownDevice, true, deviceRomHeader.getLanguage());
                }
            } catch (SQLException ex) {
                this.logger.error(ex);
            }

            if (firmware == null || header == null || !Arrays.equals(header.getRawHeader(), firmware.getRomHeader())) {
                try {
                    database.updateKnownDeviceStatus(knownDevice.getId(), KnownDeviceState.IDLE, 0);
                } catch (SQLException ex) {
                    this.logger.error(ex);
                }
                this.logger.warn(MessageFormat.format(">> {0} Flash version mismatch", FrameType.FRAME_ERROR.toString()));
                return FrameClass.getErrorFrame(ErrorCode.ERROR_FLASH_VERSION_MISMATCH);
            }

            try {
                database.updateKnownDeviceStatus(knownDevice.getId(), KnownDeviceState.READY, 0);
                knownDevice = database.touchKnownDevice(ip, knownDevice.getSerial(), knownDevice.getDevId(), IspHeaderFactory.getIspHeader(knownDevice.getCurrentRomHeader()));
            } catch (SQLException ex) {
                this.logger.error(ex);
            }

            // touchKnownDevice may return null, and that case falls to the generic error reply.
            if (knownDevice != null) {
                this.logger.info(MessageFormat.format(">> {0} Ready to flash", FrameType.FRAME_OK.toString()));
                return FrameClass.getOKFrame();
            }
        }
        this.logger.warn(MessageFormat.format(">> {0} Device not identified or not ready to flash", FrameType.FRAME_ERROR.toString()));
        return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
    }

    private void updateState(KnownDeviceState state) {
        updateState(state, 0);
    }

    /**
     * Does nothing before identification; database errors are logged and the reply still goes out.
     */
    private void updateState(KnownDeviceState state, int progress) {
        if (knownDevice == null) {
            return;
        }
        try {
            database.updateKnownDeviceStatus(knownDevice.getId(), state, progress);
        } catch (SQLException ex) {
            this.logger.error(ex);
        }
    }
}
