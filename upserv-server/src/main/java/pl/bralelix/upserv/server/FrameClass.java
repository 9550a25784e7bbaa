/*
 * Models one protocol frame in memory and builds the replies the server sends. Each frame has a
 * type, a flags byte and a payload; getRawBytes serialises it after the sou1 marker in the same
 * layout DeviceHandler reads, and byteString gives a hex dump of header and payload for debug
 * logs.
 */
package pl.bralelix.upserv.server;

import pl.bralelix.upserv.shared.IspHeader;
import pl.bralelix.upserv.shared.tables.Firmware;

public class FrameClass {

    /**
     * Largest payload DeviceHandler accepts from a device; frames built here are not checked
     * against it.
     */
    static final int MAX_DATA_LEN = 256;
    static final int HEADER_LEN = 4;
    static final int FLAG_ENCODED = 1;
    static final int FLAG_AUTOMATIC = 2;

    private final FrameType frameType;
    private final byte flags;
    private final int payloadLength;
    private final byte[] payload;

    FrameClass(FrameType frameType, byte flags, int payloadLength, byte[] payload) {
        this.frameType = frameType;
        this.flags = flags;
        this.payloadLength = payloadLength;
        this.payload = payload;
    }

    static FrameClass getOKFrame() {
        return new FrameClass(FrameType.FRAME_OK, (byte) 0, 0, null);
    }

    /**
     * The payload is the error code's ordinal, so ErrorCode's declaration order is part of the
     * protocol; ERROR_SAME_VERSION is sent as 5.
     */
    static FrameClass getErrorFrame(ErrorCode errorCode) {
        byte[] payload = new byte[1];
        payload[0] = (byte) errorCode.ordinal();
        return new FrameClass(FrameType.FRAME_ERROR, (byte) 0, payload.length, payload);
    }

    /**
     * Lays out the ROM header, then the flash image length and the flash size as 4-byte big-endian
     * values, then the page size as 2 bytes, in a fixed 74-byte payload.
     */
    static FrameClass getFirmwareAskFrame(Firmware firmware) {
        if (firmware == null) {
            throw new UnsupportedOperationException("Firmware is null.");
        }

        byte[] frameData = new byte[74];
        byte[] romHeader = firmware.getRomHeader();

        System.arraycopy(romHeader, 0, frameData, 0, IspHeader.ISP_HEADER_SIZE);

        int fileSize = firmware.getFlash().length;
        int flashSize = firmware.getFlashSize();
        int pageSize = firmware.getPageSize();

        int pos = IspHeader.ISP_HEADER_SIZE;
        frameData[pos++] = (byte) (fileSize >> 24);
        frameData[pos++] = (byte) (fileSize >> 16);
        frameData[pos++] = (byte) (fileSize >> 8);
        frameData[pos++] = (byte) (fileSize);

        frameData[pos++] = (byte) (flashSize >> 24);
        frameData[pos++] = (byte) (flashSize >> 16);
        frameData[pos++] = (byte) (flashSize >> 8);
        frameData[pos++] = (byte) (flashSize);

        frameData[pos++] = (byte) (pageSize >> 8);
        frameData[pos++] = (byte) (pageSize);

        return new FrameClass(FrameType.FRAME_ASK_FOR_FIRMWARE, (byte) 0, frameData.length, frameData);
    }

    /**
     * Uses the same 6-byte big-endian offset and length layout the device sent, followed by the
     * data; DeviceConnection passes the length of the slice actually found.
     */
    static FrameClass getDataTransferFrame(byte[] programPage, int offset, int length) {
        if (programPage == null) {
            return null;
        }

        byte[] payload = new byte[6 + programPage.length];

        payload[0] = (byte) (offset >> 24);
        payload[1] = (byte) (offset >> 16);
        payload[2] = (byte) (offset >> 8);
        payload[3] = (byte) (offset);

        payload[4] = (byte) (length >> 8);
        payload[5] = (byte) (length);

        System.arraycopy(programPage, 0, payload, 6, programPage.length);

        return new FrameClass(FrameType.FRAME_DATA_TRANSFER, (byte) 0, payload.length, payload);
    }

    static FrameClass getCheckCRC32Frame(byte[] crc32) {
        return new FrameClass(FrameType.FRAME_CHECK_CRC32, (byte) 0, crc32.length, crc32);
    }

    FrameType getFrameType() {
        return frameType;
    }

    String byteString() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("%02x ", frameType.ordinal()));
        builder.append(String.format("%02x ", flags));
        builder.append(String.format("%02x ", (payloadLength >> 8) & 0xff));
        builder.append(String.format("%02x ", payloadLength & 0xff));

        if (payload != null && payloadLength > 0) {
            for (byte b : payload) {
                builder.append(String.format("%02x ", b));
            }
        }
        return builder.toString();
    }

    /**
     * Sizes the buffer from payloadLength but copies payload.length bytes, which agree for every
     * frame built here and in readFrame. A 1-byte error payload yields 4 + 4 + 1 = 9 bytes, with
     * the frame type sent as its enum ordinal.
     */
    byte[] getRawBytes() {

        byte[] raw = new byte[HEADER_LEN + payloadLength + 4];
        int position = 0;
        System.arraycopy("sou1".getBytes(), 0, raw, 0, 4);
        position += 4;
        raw[position++] = (byte) frameType.ordinal();
        raw[position++] = flags;
        raw[position++] = (byte) ((payloadLength >> 8) & 0xff);
        raw[position++] = (byte) (payloadLength & 0xff);

        if (payloadLength > 0) {
            System.arraycopy(payload, 0, raw, position, payload.length);
            position += payload.length;
        }

        return raw;
    }

    int getFlags() {
        return flags;
    }

    byte[] getPayload() {
        return payload;
    }
}
