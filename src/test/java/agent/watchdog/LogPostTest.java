/*
 * Checks the log upload against the StandInServer. A run zips the logs into agentLogs_ plus the
 * agent id on the server, and the answer can tell the watchdog to fetch the rescue database, which
 * is then unpacked into dbRescue. A second run within the hour posts nothing. In update test mode
 * the logs go to port 8443 on localhost.
 */
package agent.watchdog;

import static agent.watchdog.AgentFolder.tasksRunned;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class LogPostTest extends WithStandIns {

    @Test
    void logsArePostedOnceAnHourAndTheAnswerCanCallForTheRescueDb() throws Exception {
        // The health file reports type 0 and the rescue zip is in place; the assertions below look
        // for the rescue reached through the update server's answer to the post.
        agent.write("config/TasksRunned.xml", tasksRunned("<dbFail>true</dbFail><dbFailType>0</dbFailType>"));
        agent.write("config/SyncConfig.xml", AgentFolder.syncConfig(2, httpPort, "c2VjcmV0"));
        AgentFolder.zip(data.resolve("rescue/agent-0001.zip"), Map.of("db/agent.db", "rescued".getBytes()));
        Watchdog watchdog = agent.start();
        // The URL is set on the started watchdog's own UpdateConfig, so the post goes to this
        // test's HTTPS server.
        watchdog.updateConfig.setAgentUpdateUrl("https://localhost:" + httpsPort + "/update/agent");

        watchdog.run();
        Path posted = data.resolve("logs/agentLogs_agent-0001.zip");
        try (ZipFile logs = new ZipFile(posted.toFile())) {
            assertTrue(logs.getEntry("watchdog.0") != null);
        }
        assertTrue(agent.log().contains("Update server tells us to get rescue db"));
        assertEquals("rescued", Files.readString(agent.root.resolve("dbRescue/db/agent.db")));

        // Deleting the posted zip makes any second post visible; it stays absent because this run
        // comes well within an hour of the first.
        Files.delete(posted);
        watchdog.run();
        assertFalse(Files.exists(posted));
        assertTrue(agent.log().contains("Skipping Agent Logfiles Post"));
    }

    @Test
    void testModeSendsTheLogsToLocalhost8443() throws Exception {
        // A second StandInServer is bound to the fixed port 8443, so this test fails if that port
        // is taken; finally stops it even when the run throws.
        StandInServer onTestPort = new StandInServer(data, 0, 8443);
        try {
            agent.write("config/UpdateConfig.xml", "<updateConfig><testMode>on</testMode></updateConfig>");
            agent.write("config/TasksRunned.xml", tasksRunned("<dbFail>true</dbFail><dbFailType>1</dbFailType>"));
            agent.start().run();
        } finally {
            onTestPort.stop();
        }
        assertTrue(agent.log().contains("Entering Update testmode: on"));
        assertTrue(Files.exists(data.resolve("logs/agentLogs_agent-0001.zip")));
    }
}
