/*
 * Lists the states a known device passes through. Each state carries a numeric code and a
 * resource-bundle key for its display text.
 */
package pl.bralelix.upserv.shared;

import org.openide.util.NbBundle;

public enum KnownDeviceState {
    IDLE           (0, "IDLE"),
    IDENTIFYING    (1, "IDENTIFYING"),
    DOWNLOADING    (2, "DOWNLOADING"),
    CRC_CHECKING   (3, "CRC_CHECKING"),
    READY          (4, "READY"),
    FLASHING       (5, "FLASHING"),
    FLASHED        (6, "FLASHED"),
    CANCELED       (7, "CANCELED");    
    
    private final int    code;
    private final String bundleKey;
    
    private KnownDeviceState(int code, String bundleKey) {
        this.code = code;
        this.bundleKey = bundleKey;
    }
    
    /**
     * Searches linearly by code; an unmatched code such as 8 throws InternalError instead of
     * returning null.
     */
    public static KnownDeviceState get(int id) {
        for(KnownDeviceState kds : values()) {
            if(kds.getCode() == id) {
                return kds;
            }
        }
        throw new InternalError("value out of bounds");
    }
    
    public int getCode() {
        return code;
    }
    
    public String getText() {
        // Looks up the key, which equals the constant's name, in this package's NetBeans bundle.
        return NbBundle.getMessage(KnownDeviceState.class, bundleKey);
    }
}
