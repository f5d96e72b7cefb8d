/*
 * Starts the watchdog as a real process, in a temporary agent folder that is its working
 * directory, with either Main or a small wrapper class as the entry point. From the log it checks
 * that the process starts and logs its stop exactly once. run launches the same java with the test
 * class path and sends all output to out.txt. The third test checks, in this JVM, that stop ends
 * the Timer thread that start made.
 */
package agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void startsInTheAgentFolderAndStopsOnSigterm(@TempDir Path dir) throws Exception {
        AgentFolder agent = new AgentFolder(dir);
        Process process = run(Main.class, dir);
        Path log = dir.resolve("log/watchdog.0");
        // Polls up to 100 times at 100 ms, about ten seconds, for the log; the exists check comes
        // first because log() throws on a missing file.
        for (int i = 0; i < 100 && !(Files.exists(log) && agent.log().contains("started")); i++)
            Thread.sleep(100);
        assertTrue(agent.log().contains("Watchdog Service Version: 1.4.1 started"));
        Thread.sleep(500);  //Main attaches its shutdown hook right after

        // The stop line is checked only after the process has exited, so it must have been written
        // during shutdown.
        process.destroy();  //SIGTERM
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertTrue(agent.log().contains("Watchdog Service stopped"), agent.log());
    }

    @Test
    void serviceWrapperStopsItWithStopInTheSameJvm(@TempDir Path dir) throws Exception {
        AgentFolder agent = new AgentFolder(dir);
        Process process = run(ServiceWrapper.class, dir);
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is exactly
        // the number of stop lines, and the wrapper's stop call plus the exit must log it once in
        // all.
        assertEquals(1, agent.log().split("Watchdog Service stopped", -1).length - 1, agent.log());
    }

    @Test
    void stopEndsTheChecks(@TempDir Path dir) throws Exception {
        // Threads alive before start are recorded, so the Timer thread found afterwards is the one
        // start made and not one left by an earlier test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AgentFolder agent = new AgentFolder(dir);
        agent.start();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer")).findFirst().get();
        agent.stop();
        // join waits at most five seconds, after which isAlive shows whether stop ended the
        // thread.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    // a service wrapper: starts Main in its JVM, then, once it has started, calls it with stop
    static class ServiceWrapper {
        public static void main(String[] args) throws Exception {
            // Main runs on a thread of its own; the loop waits for its started line, read relative
            // to the process's working directory, before stop is called.
            new Thread(() -> Main.main(new String[0])).start();
            Path log = Paths.get("log/watchdog.0");
            while (!Files.exists(log) || !Files.readString(log).contains("started"))
                Thread.sleep(100);
            Thread.sleep(500);
            Main.main(new String[]{"stop"});
        }
    }

    private static Process run(Class<?> main, Path dir) throws Exception {
        // The child uses the same Java installation and class path as the test run, so it finds
        // Main and the nested wrapper.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    }
}
