package storage;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with the given prefix and end with the given extension.
 */
public final class ExtensionFilter implements FilenameFilter {
    private final String prefix;
    private final String extension;

    public ExtensionFilter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Case-sensitive test on the whole name; the directory is not looked at.
        return name.startsWith(prefix) && name.endsWith(extension);
    }
}
