// Stand-in for the framework's FileUtils (the framework is not available).
package dtv.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
    private FileUtils() {
    }

    public static void buildDirectoryAsNeeded(File argDirectory) {
        argDirectory.mkdirs();
    }

    /** Moves the file into the folder under its own name, replacing a file of that name. */
    public static void moveFileToDir(File argFile, File argDirectory) throws IOException {
        Files.move(argFile.toPath(), new File(argDirectory, argFile.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** The text after the last dot of the name, or "" without one. */
    public static String getExtension(String argFileName) {
        int dot = argFileName.lastIndexOf('.');
        return dot < 0 ? "" : argFileName.substring(dot + 1);
    }
}
