package pl.bralelix.upserv.server;

public enum ErrorCode {
        ERROR_UNKNOWN,  // Unknown error
        ERROR_UNKNOWN_DEVICE,   // Invalid device or hardware not supported
        ERROR_FLASH_HALTED,  // Flashing terminated
        ERROR_FLASH_VERSION_MISMATCH, // selected firmware differ than in device
        ERROR_AUTO_FORBIDDEN, // automatic connections are rejected
        ERROR_SAME_VERSION, // FIRMWARE in device is the same as current
        ERROR_INVALID_LANGUAGE_VERSION, // no firmware for the device language
        ERROR_DEVICE_FIRMWARE_NEWER,
        ERROR_REQUESTED_AREA_NOT_FOUND  // requested FLASH area is not found
    }
