// Stand-in for the maker's updater (the updater.jar of a hotfix package), which is not to be had
// here: it writes what it was asked to update to <agent folder>/log/updater.log, and changes nothing.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class Updater {

    // args: product line, agent folder, agent service name
    public static void main(String[] args) throws IOException {
        String run = "Updater stand-in in " + Paths.get("").toAbsolutePath() + ": " + String.join(" ", args) + System.lineSeparator();
        System.out.print(run);
        Files.writeString(Paths.get(args[1], "log", "updater.log"), run, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
