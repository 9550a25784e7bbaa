package pl.bralelix.properties;

import java.io.File;

/**
 * The application's folders under the user's home: <code>~/.APP_NAME</code> for data and
 * <code>~/.APP_NAME/logs</code> for logs. Created by {@link #init(String)}.
 */
public final class AppFolders {

    private static AppFolders instance;

    private final File appDataFolder;
    private final File logFolder;

    private AppFolders(String appName) {
        appDataFolder = new File(System.getProperty("user.home"), "." + appName);
        logFolder = new File(appDataFolder, "logs");
        logFolder.mkdirs();
    }

    public static void init(String appName) {
        instance = new AppFolders(appName);
    }

    public static AppFolders getInstance() {
        return instance;
    }

    public File getAppDataFolder() {
        return appDataFolder;
    }

    public File getLogFolder() {
        return logFolder;
    }
}
