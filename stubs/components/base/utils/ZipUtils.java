// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    // extracts the archive with its folders into targetDir; deletes the archive afterwards when asked
    public static void unzipArchive(String archive, String targetDir, boolean deleteArchive) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(archive)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = Paths.get(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target);
                }
            }
        }
        if (deleteArchive)
            Files.delete(Paths.get(archive));
    }

    // packs the files of the log folder into one zip
    public static void zipLogDir(String zipFile, String logDir) throws IOException {
        Path root = Paths.get(logDir);
        List<Path> files;
        try (Stream<Path> tree = Files.walk(root)) {
            files = tree.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(Paths.get(zipFile));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                try (InputStream in = Files.newInputStream(file)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
    }
}
