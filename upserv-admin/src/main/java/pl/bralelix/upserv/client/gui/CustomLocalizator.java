/*
 * Holds the one `ResourceBundle` the GUI reads its texts from. `init` must run exactly once before
 * `getString`: a second `init` throws `InternalError`, and `getString` before `init` dereferences
 * a null instance.
 */
package pl.bralelix.upserv.client.gui;

import java.util.ResourceBundle;

/**
 * Keeps and supply application resource bundle
 *
 */
class CustomLocalizator {

    private final ResourceBundle bundle;

    private static CustomLocalizator instance;

    private CustomLocalizator() {
        bundle = ResourceBundle.getBundle("pl.bralelix.upserv.client.gui.Bundle"); // NOI18N
    }

    public static void init() {
        if (instance != null)
            throw new InternalError();
        instance = new CustomLocalizator();
    }

    public static String getString(String key) {
        return instance.bundle.getString(key);
    }

}
