package agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void startsInTheAgentFolderAndStopsOnSigterm(@TempDir Path dir) throws Exception {
        AgentFolder agent = new AgentFolder(dir);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        Path log = dir.resolve("log/watchdog.0");
        for (int i = 0; i < 100 && !(Files.exists(log) && agent.log().contains("started")); i++)
            Thread.sleep(100);
        assertTrue(agent.log().contains("Watchdog Service Version: 1.4.1 started"));
        Thread.sleep(500);  //Main attaches its shutdown hook right after

        process.destroy();  //SIGTERM
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertTrue(agent.log().contains("Watchdog Service stopped"), agent.log());
    }
}
