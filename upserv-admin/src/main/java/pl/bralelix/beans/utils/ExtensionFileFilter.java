/*
 * Decides which entries a file chooser lists: every folder, and each file whose name ends in a dot
 * followed by one of the given extensions, ignoring case.
 */
package pl.bralelix.beans.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and the files with one of the given extensions.
 */
public class ExtensionFileFilter extends FileFilter {

    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        // Both sides are lower-cased, so the extension "gcd" accepts "firmware.GCD".
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        // With {"gcd", "bin"} this gives "*.gcd, *.bin"; with one extension it is just "*.gcd".
        return "*." + String.join(", *.", extensions);
    }
}
