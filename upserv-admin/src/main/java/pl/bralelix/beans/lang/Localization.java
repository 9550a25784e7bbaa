/*
 * Looks up library texts by key in one resource bundle, loaded once when the class initialises.
 */
package pl.bralelix.beans.lang;

import java.util.ResourceBundle;

/**
 * Texts of the beans library.
 */
public final class Localization {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl.bralelix.beans.lang.Bundle"); // NOI18N

    public static String getString(String key) {
        return bundle.getString(key);
    }
}
