// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaProcess {

    // runs java -jar with the running JVM's java, in workDir, and waits for it; returns its exit status
    public static int execJarWait(String jar, String workDir, String... args) throws IOException, InterruptedException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(Arrays.asList(java, "-jar", jar));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(new File(workDir)).inheritIO().start().waitFor();
    }
}
