/*
 * Lists the kinds of frames exchanged while a device's firmware is updated, each with a readable
 * label that toString joins to the constant's position.
 */
package pl.bralelix.upserv.server;

public enum FrameType {
    FRAME_OK("OK"),
    FRAME_ERROR("Error"),
    FRAME_IDENTIFY("Identify"),
    FRAME_ASK_FOR_FIRMWARE("FIRMWARE request"),
    FRAME_DATA_TRANSFER("Data transfer"),
    FRAME_CHECK_CRC32("CRC check"),
    FRAME_FLASH_READY("Flash ready"),
    FRAME_START_FLASHING("Flashing start"),
    FRAME_SUCCESS_FLASHED("Flashing successful"),
    FRAME_CANCELED("Canceled") ;
    
    private final String text;
    
    private FrameType(String text) {
        this.text = text;
    }
    
    @Override
    public String toString(){
        // Joins the ordinal and the label, so FRAME_IDENTIFY prints "[2: Identify]". Reordering
        // the constants changes the numbers that appear in logs.
        return "[" + this.ordinal() + ": " + this.text + "]";
    }
}
