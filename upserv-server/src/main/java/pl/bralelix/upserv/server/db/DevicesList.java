/*
 * Keeps one shared table that maps integer device ids to device descriptions, filled once with
 * fixed entries when first requested. Callers reach it through currentDeviceList(), then read the
 * map from getDevices(), usually looking a description up by its id.
 */
package pl.bralelix.upserv.server.db;

import java.util.HashMap;

public class DevicesList {

    /**
     * Stays null until the first call to currentDeviceList(), so the table is only built when it
     * is first needed.
     */
    private static DevicesList instance = null;

    /**
     * Builds the list on the first call and returns that same object on every later call, so all
     * callers share one map.
     */
    public static DevicesList currentDeviceList() {
        if (instance == null) {
            instance = new DevicesList();
        }
        return instance;
    }

    /**
     * An immutable entry pairing an id with a label and a flash size; its constructors are
     * private, so only DevicesList can create entries.
     */
    public static class DeviceDescription {
        private final int id;
        private final String description;
        private final int flashSize;
        private DeviceDescription(int id, String description, int flashSize) {
            this.id = id;
            this.description = description;
            this.flashSize = flashSize;
        }
        /**
         * Delegates with a flash size of 0. Every entry in the table is built through this
         * constructor, so getFlashSize() returns 0 for each of them.
         */
        private DeviceDescription(int id, String description) {
            this(id, description,0);
        }
        public int getId() {
            return id;
        }
        public String getDescription() {
            return description;
        }
        public int getFlashSize() {
            return flashSize;
        }
    }

    /**
     * Keyed by each description's own id, so a lookup by id returns the entry that carries that
     * id.
     */
    private final HashMap<Integer,DeviceDescription> devices = new HashMap<>();

    /**
     * The key always comes from getId(), so key and entry cannot disagree. A second put with an id
     * already present would replace the earlier entry, because HashMap keeps only one value per
     * key.
     */
    private void put(DeviceDescription device) {
        devices.put(device.getId(), device);
    }

    /**
     * Runs once, from currentDeviceList(). The order of the calls does not affect lookups: 150 is
     * listed between 121 and 122, yet get(150) still finds "GPRS-T2 SARA".
     */
    private DevicesList() {
        put( new DeviceDescription(26, "GPRS-A"));
        put( new DeviceDescription(29, "GSM LT-1 LEON-G100"));
        put( new DeviceDescription(30, "GSM-4 LEON-G100"));
        put( new DeviceDescription(34, "INT-GSM LTE"));
        put( new DeviceDescription(37, "GSM-5 LEON-G100"));
        put( new DeviceDescription(39, "GSM-X-PSTN"));
        put( new DeviceDescription(41, "GSM-X LTE"));
        put( new DeviceDescription(42, "GSM LT-2 LEON-G100"));
        put( new DeviceDescription(99, "INT-GSM"));
        put( new DeviceDescription(100, "GSM-X-ETH"));
        put( new DeviceDescription(105, "GSM-X"));
        put( new DeviceDescription(119, "GPRS-T1+"));
        put( new DeviceDescription(120, "GPRS-T1"));
        put( new DeviceDescription(121, "GPRS-T2"));
        put( new DeviceDescription(150, "GPRS-T2 SARA"));
        put( new DeviceDescription(122, "MICRA"));
        put( new DeviceDescription(124, "GPRS-T4"));
        put( new DeviceDescription(125, "GPRS-T6"));
        put( new DeviceDescription(131, "VERSA Plus"));
        put( new DeviceDescription(135, "ETHM-1 Plus"));
        put( new DeviceDescription(136, "MICRA (M66)"));
        put( new DeviceDescription(146, "PERFECTA 16"));
        put( new DeviceDescription(147, "PERFECTA 16-WRL"));
        put( new DeviceDescription(148, "PERFECTA 32-WRL"));
        put( new DeviceDescription(152, "PERFECTA 32"));
        put( new DeviceDescription(154, "VERSA Plus (M66-DS)"));
        put( new DeviceDescription(165, "ETHM-A"));
        put( new DeviceDescription(169, "PERFECTA 16 LTE"));
        put( new DeviceDescription(170, "PERFECTA 32 LTE"));
        put( new DeviceDescription(171, "PERFECTA 16-WRL LTE"));
        put( new DeviceDescription(172, "PERFECTA 32-WRL LTE"));
        put( new DeviceDescription(174, "PERFECTA 16 NOKPD"));
        put( new DeviceDescription(175, "PERFECTA 16-WRL NOKPD"));
        put( new DeviceDescription(180, "INTEGRA 24"));
        put( new DeviceDescription(181, "INTEGRA 32"));
        put( new DeviceDescription(182, "INTEGRA 64"));
        put( new DeviceDescription(183, "INTEGRA 128"));
        put( new DeviceDescription(184, "INTEGRA 128-WRL SIM300"));
        put( new DeviceDescription(185, "INTEGRA 128-WRL LEON"));
        put( new DeviceDescription(186, "INTEGRA 64 Plus"));
        put( new DeviceDescription(187, "INTEGRA 128 Plus"));
        put( new DeviceDescription(188, "INTEGRA 256 Plus"));
        put( new DeviceDescription(191, "VERSA Plus LTE"));
        put( new DeviceDescription(231, "INT-GSM LTE (H725)"));
        put( new DeviceDescription(232, "GRPS-A (STM32G0)"));
        put( new DeviceDescription(239, "MICRA (LEON)"));
        put( new DeviceDescription(241, "PERFECTA-IP 32"));
        put( new DeviceDescription(242, "PERFECTA 32M"));
        put( new DeviceDescription(243, "PERFECTA-IP 32-WRL"));
        put( new DeviceDescription(244, "PERFECTA 32M-WRL"));
        put( new DeviceDescription(245, "PERFECTA-IP 32M"));
        put( new DeviceDescription(246, "PERFECTA 32M LTE"));
        put( new DeviceDescription(247, "PERFECTA-IP 32M-WRL"));
        put( new DeviceDescription(248, "PERFECTA 32M-WRL LTE"));
        put( new DeviceDescription(261, "GSM-X LTE (STM32G0B1)"));
        put( new DeviceDescription(263, "PERFECTA 16 GSM"));
        put( new DeviceDescription(264, "PERFECTA 32 GSM"));
        put( new DeviceDescription(265, "PERFECTA 64"));
        put( new DeviceDescription(266, "PERFECTA 32 IP"));
        put( new DeviceDescription(267, "PERFECTA 16 GSM NOKPD"));
        put( new DeviceDescription(292, "ETHM-1 Plus rev.2"));
        put( new DeviceDescription(305, "GPRS-A Plus"));
        put( new DeviceDescription(307, "GSM-X Plus"));
        put( new DeviceDescription(308, "GSM-X-ETH (STM32F417)"));
    }

    /**
     * Returns the map itself, so any change a caller makes is seen by every later caller. Looking
     * up an id that is not listed, such as 27, returns null.
     */
    public HashMap<Integer,DeviceDescription> getDevices () {
        return devices;
    }

}
