// Stand-in for the framework's Zip (the framework is not available): unpacks a zip file into a folder.
package dtv.util.zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Zip {
    private Zip() {
    }

    public static void unzip(File argZipFile, File argTargetDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(argZipFile.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Path target = argTargetDir.toPath().resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                }
                else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
