/*
 * Holds the user's settings as one lazily created, shared set of key-value properties. They are
 * read from a file in the application data folder on first use and written back only when save is
 * called, so values given to setProperty stay in memory until then.
 */
package pl.bralelix.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's settings, kept in <code>settings.properties</code> in the application data folder.
 */
public final class AppUserSettings {

    private static AppUserSettings instance;

    private final File file;
    private final Properties properties = new Properties();

    private AppUserSettings() {
        file = new File(AppFolders.getInstance().getAppDataFolder(), "settings.properties");
        // A missing file leaves the settings empty, and a file that fails to load is cleared so no
        // partly read values remain.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                properties.clear();
            }
        }
    }

    /**
     * Synchronised so that concurrent first calls still create only one instance.
     */
    public static synchronized AppUserSettings getSettings() {
        if (instance == null) {
            instance = new AppUserSettings();
        }
        return instance;
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
