/*
 * Checks the state that checkServiceHealth builds. Its serviceState is a bit set of
 * AgentServiceStateEnum values joined with OR, so each assertion compares against the exact union
 * of flags. An agent whose health answer comes back over either port counts as up and running. One
 * judged down gets further flags from its TasksRunned.xml, and the matching lines are logged.
 */
package agent.watchdog;

import static agent.watchdog.AgentFolder.hoursAgo;
import static agent.watchdog.AgentFolder.tasksRunned;
import static agent.watchdog.AgentServiceStateEnum.dbFailure;
import static agent.watchdog.AgentServiceStateEnum.noDeviceUpdates;
import static agent.watchdog.AgentServiceStateEnum.noSync;
import static agent.watchdog.AgentServiceStateEnum.serviceDown;
import static agent.watchdog.AgentServiceStateEnum.serviceNoHealth;
import static agent.watchdog.AgentServiceStateEnum.serviceUpAndRunning;
import static agent.watchdog.AgentServiceStateEnum.syncFailure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class HealthCheckTest extends WithStandIns {

    @Test
    void healthAnswerOverHttpOrHttpsMeansUp() throws Exception {
        // The health answer comes from the server's data folder and holds a device update one hour
        // old, so only serviceUpAndRunning is set.
        Files.writeString(data.resolve("TasksRunned.xml"), tasksRunned("<lastDevicesUpdate>" + hoursAgo(1) + "</lastDevicesUpdate>"));
        Watchdog watchdog = agent.start();
        assertEquals(serviceUpAndRunning.getValue(), watchdog.checkServiceHealth().serviceState);

        //the secure port alone, the server port leads nowhere
        agent.write("config/NetworkConfig.xml", AgentFolder.networkConfig(1, 1, httpsPort, true, ""));
        // The network file is written after start and still takes effect here, so each check
        // rereads NetworkConfig.xml.
        assertEquals(serviceUpAndRunning.getValue(), watchdog.checkServiceHealth().serviceState);
    }

    @Test
    void downAgentIsJudgedByItsHealthFile() throws Exception {
        Watchdog watchdog = agent.start();
        // The server's data folder has no health file in this test, so the service is down; this
        // local file adds dbFailure, type 3 and the error text in the log.
        agent.write("config/TasksRunned.xml", tasksRunned("<dbFail>true</dbFail><dbFailType>3</dbFailType><dbFailError>schema 7</dbFailError>"));
        AgentServiceState state = watchdog.checkServiceHealth();
        // Joined with OR, the expected state is serviceDown plus dbFailure and no other bit.
        assertEquals(serviceDown.getValue() | dbFailure.getValue(), state.serviceState);
        assertEquals(3, state.dbErrorType);
        assertTrue(agent.log().contains("Agent failed to run schema update: schema 7"));

        // Five days is used for both times so that both noDeviceUpdates and noSync are set, and
        // syncFail adds syncFailure.
        String fiveDaysAgo = hoursAgo(5 * 24);
        agent.write("config/TasksRunned.xml", tasksRunned("<lastDevicesUpdate>" + fiveDaysAgo + "</lastDevicesUpdate><lastSync>"
                + fiveDaysAgo + "</lastSync><syncFail>true</syncFail><syncFailError>timeout</syncFailError>"));
        assertEquals(serviceDown.getValue() | noDeviceUpdates.getValue() | noSync.getValue() | syncFailure.getValue(),
                watchdog.checkServiceHealth().serviceState);
        assertTrue(agent.log().contains("Agent has SyncError: timeout"));

        //the agent service not even listening, and no health file
        server.stop();
        // With the server stopped and the local file deleted, only serviceNoHealth joins
        // serviceDown.
        Files.delete(agent.root.resolve("config/TasksRunned.xml"));
        assertEquals(serviceDown.getValue() | serviceNoHealth.getValue(), watchdog.checkServiceHealth().serviceState);
        assertTrue(agent.log().contains("Agent Service not running"));
    }
}
