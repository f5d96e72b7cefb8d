// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static boolean exists(String path) {
        return Files.exists(Paths.get(path));
    }

    // writes the stream to the file, replacing it
    public static void rewrite(InputStream stream, String file) throws IOException {
        try (InputStream in = stream) {
            Files.copy(in, Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // copies the stream's text into the writer
    public static void rewrite(InputStream stream, Writer writer) throws IOException {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            reader.transferTo(writer);
        }
    }
}
