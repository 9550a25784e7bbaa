/*
 * Keeps a window's position and size across runs in the user settings, under "<key>.bounds" as
 * "x,y,width,height". install applies any stored bounds at once, then registers a listener that
 * writes the current bounds and saves the settings file when the window is closing.
 */
package pl.bralelix.properties;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores a window's bounds from the user's settings and stores them when the window closes.
 */
public final class WindowMemorizer {

    private static final Logger logger = LoggerFactory.getLogger(WindowMemorizer.class);

    public static void install(final Window window, final String key) {
        final AppUserSettings settings = AppUserSettings.getSettings();
        String[] bounds = settings.getProperty(key + ".bounds", "").split(",");
        // Only a value with exactly four parts is applied. An absent setting splits into one empty
        // part and is skipped, and a value with non-numeric parts is logged instead of applied.
        if (bounds.length == 4) {
            try {
                window.setBounds(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]),
                        Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
            } catch (NumberFormatException ex) {
                logger.warn("Invalid window bounds: {}", settings.getProperty(key + ".bounds", ""));
            }
        }
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                settings.setProperty(key + ".bounds", window.getX() + "," + window.getY() + ","
                        + window.getWidth() + "," + window.getHeight());
                try {
                    settings.save();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
    }
}
