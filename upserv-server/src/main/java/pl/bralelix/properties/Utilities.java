package pl.bralelix.properties;

/**
 * Operating system checks based on the <code>os.name</code> property.
 */
public final class Utilities {

    private static String osName() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().contains("win");
    }

    public static boolean isMac() {
        return osName().contains("mac");
    }

    public static boolean isUnix() {
        String os = osName();
        return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("sunos");
    }
}
