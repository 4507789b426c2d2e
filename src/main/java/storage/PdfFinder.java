package storage;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * The app's report files, kept in the folder "reports" of the app's private files directory.
 */
public final class PdfFinder {
    private static final String FOLDER = "reports";

    private PdfFinder() {}

    public static File getFolder(Context c) {
        // Under getFilesDir, so the reports are private to the app and are removed with it.
        return new File(c.getFilesDir(), FOLDER);
    }

    /**
     * Returns null when the folder does not exist.
     */
    public static File[] findFiles(Context c, FilenameFilter filter) {
        // listFiles also returns null when the folder cannot be read.
        return getFolder(c).listFiles(filter);
    }

    public static int countFiles(Context c, FilenameFilter filter) {
        File[] files = findFiles(c, filter);
        return files == null ? 0 : files.length;
    }

    /**
     * Returns the named file of the folder, created empty when it does not exist yet. Throws
     * IOException when it cannot be created, for example when the folder is missing.
     */
    public static File getFile(Context c, String name) throws IOException {
        File file = new File(getFolder(c), name);
        // createNewFile returns false when the file already exists, and its contents are kept.
        file.createNewFile();
        return file;
    }
}
