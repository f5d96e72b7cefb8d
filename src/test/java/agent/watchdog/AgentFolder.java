/*
 * Builds a throwaway agent installation for the tests and runs a Watchdog in it. The constructor
 * lays out config, lib, log and temp. start runs a Watchdog pointed at that folder, and stop
 * undoes it. The watchdog field links the two calls, so stop must follow a start. The static
 * helpers build the XML bodies the tests write into config or into the server's data folder, and
 * the zip archives the server side hands out.
 */
package agent.watchdog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// a temporary agent installation folder, and the watchdog started in it
class AgentFolder {
    final Path root;
    Watchdog watchdog;

    AgentFolder(Path root) throws IOException {
        this.root = root;
        for (String folder : new String[]{"config", "lib", "log", "temp"})
            Files.createDirectories(root.resolve(folder));
        // Every folder starts with a lib/version.nfo and an UpdateConfig.xml that sets nothing;
        // tests that need other values overwrite them with write.
        write("lib/version.nfo", "version.agent=1.0.0\nversion.agentbuildno=100\n");
        write("config/UpdateConfig.xml", "<updateConfig/>");
    }

    void write(String file, String text) throws IOException {
        Files.writeString(root.resolve(file), text);
    }

    String log() throws IOException {
        // Reads the whole first log file, which the tests search with contains; Files.readString
        // throws if the watchdog has not written it yet.
        return Files.readString(root.resolve("log/watchdog.0"));
    }

    // the watchdog as Main starts it, in this folder instead of the working directory
    Watchdog start() {
        watchdog = new Watchdog();
        watchdog.systemPath = root.toString();
        watchdog.versionPath = root + "/lib";
        watchdog.start();
        return watchdog;
    }

    void stop() {
        watchdog.stop();
        // Detaching and closing the handler after stop means a logger that outlives this test no
        // longer writes through it.
        watchdog.log.removeHandler(watchdog.logHandler);
        watchdog.logHandler.close();
    }

    static String networkConfig(int version, int serverPort, int secureServerPort, boolean secure, String proxyPassword) {
        return "<networkConfig><version>" + version + "</version><serverPort>" + serverPort + "</serverPort>"
                + "<secureServerPort>" + secureServerPort + "</secureServerPort>"
                + "<secureServerPortEnabled>" + secure + "</secureServerPortEnabled>"
                + "<proxyPassword>" + proxyPassword + "</proxyPassword></networkConfig>";
    }

    static String syncConfig(int syncMode, int port, String passwordBase64) {
        return "<syncConfig><syncMode>" + syncMode + "</syncMode><syncServerURL>localhost</syncServerURL>"
                + "<syncServerPort>" + port + "</syncServerPort><syncServerLoginName>agent</syncServerLoginName>"
                + "<syncServerLoginPasswd>" + passwordBase64 + "</syncServerLoginPasswd></syncConfig>";
    }

    // the agent's health document, of agent-0001
    static String tasksRunned(String elements) {
        return "<tasksRunned><agentId>agent-0001</agentId>" + elements + "</tasksRunned>";
    }

    static String hoursAgo(long hours) {
        // The seconds' fraction is dropped before toString, so the value is an ISO-8601 instant
        // ending in Z with whole seconds, for example four hours back at 08:00:30Z.
        return Instant.now().minus(hours, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static void zip(Path zip, Map<String, byte[]> entries) throws IOException {
        // Creates the parent folders first, since tests zip into server subfolders such as rescue
        // and hotfix that do not exist yet.
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Each map key becomes an entry name, with any folders written as slashes in it, and
            // its bytes the entry's content; closing the stream in try-with-resources writes the
            // zip directory.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }
}
