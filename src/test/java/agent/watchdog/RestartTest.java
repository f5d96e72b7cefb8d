/*
 * Checks when a watchdog run restarts the agent service. The decision is judged from
 * startUpTryTime and lastStopTime in TasksRunned.xml, while the server's data folder holds no
 * health file. With no health file at all, no restart is tried.
 */
package agent.watchdog;

import static agent.watchdog.AgentFolder.hoursAgo;
import static agent.watchdog.AgentFolder.tasksRunned;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RestartTest extends WithStandIns {

    @Test
    void hungAgentServiceIsRestartedLongAfterItsLastStartAndStop() throws Exception {
        Watchdog watchdog = agent.start();
        // A start try one hour ago is too recent, and four hours ago with a stop just now is also
        // left alone, so a restart needs an old start try and no recent stop.
        agent.write("config/TasksRunned.xml", tasksRunned("<startUpTryTime>" + hoursAgo(1) + "</startUpTryTime>"));
        watchdog.run();
        agent.write("config/TasksRunned.xml", tasksRunned("<startUpTryTime>" + hoursAgo(4) + "</startUpTryTime><lastStopTime>"
                + hoursAgo(0) + "</lastStopTime>"));
        watchdog.run();
        assertFalse(agent.log().contains("Trying to restart Agent Service"));

        // Four hours since the start try and no stop time, so the restart is tried.
        agent.write("config/TasksRunned.xml", tasksRunned("<startUpTryTime>" + hoursAgo(4) + "</startUpTryTime>"));
        watchdog.run();
        assertTrue(agent.log().contains("Trying to restart Agent Service"));
        assertTrue(agent.log().contains("Agent Service restarted"));  //the service manager answered 0
    }

    @Test
    void downAgentWithoutHealthFileIsLeftAlone() throws Exception {
        agent.start().run();
        assertTrue(agent.log().contains("Can not read to Agent Service health file."));
        // A missing file is logged as a plain message, and no exception text reaches the log.
        assertFalse(agent.log().contains("Exception"), agent.log());
        assertFalse(agent.log().contains("Trying to restart Agent Service"));
    }
}
