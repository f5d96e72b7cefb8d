// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PathUtils {

    // makes the folder with its parents
    public static void createDirectory(String path) throws IOException {
        Files.createDirectories(Paths.get(path));
    }

    // deletes a file, or a folder with all it holds when recursive
    public static void delete(String path, boolean recursive) throws IOException {
        if (!recursive || !Files.isDirectory(Paths.get(path))) {
            Files.deleteIfExists(Paths.get(path));
            return;
        }
        List<Path> deepestFirst;
        try (Stream<Path> tree = Files.walk(Paths.get(path))) {
            deepestFirst = tree.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path entry : deepestFirst)
            Files.delete(entry);
    }
}
