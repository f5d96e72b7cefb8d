/*
 * Gives each test a fresh agent folder and a StandInServer whose data folder accepts the agent
 * login. The server's ports are read back and written into the agent's NetworkConfig.xml, with the
 * secure port disabled. After each test the server is stopped, and the watchdog too if the test
 * started one.
 */
package agent.watchdog;

import standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

// an agent folder, and the stand-in server with its data folder
abstract class WithStandIns {
    @TempDir
    Path dir;
    AgentFolder agent;
    Path data;
    StandInServer server;
    int httpPort;
    int httpsPort;

    @BeforeEach
    void startStandIns() throws Exception {
        agent = new AgentFolder(dir.resolve("agent"));
        data = Files.createDirectories(dir.resolve("server"));
        Files.writeString(data.resolve("logins.properties"), "agent=secret\n");
        // Port 0 lets the system pick free ports, which is why both are read back from the
        // server's addresses.
        server = new StandInServer(data, 0, 0);
        httpPort = server.http.getAddress().getPort();
        httpsPort = server.https.getAddress().getPort();
        agent.write("config/NetworkConfig.xml", AgentFolder.networkConfig(1, httpPort, httpsPort, false, ""));
    }

    @AfterEach
    void stopStandIns() {
        server.stop();
        if (agent.watchdog != null)
            agent.stop();
    }

    /**
     * True when the flag's bit is set in the state word, whatever other bits are set.
     */
    static boolean has(AgentServiceState state, AgentServiceStateEnum flag) {
        return (state.serviceState & flag.getValue()) != 0;
    }
}
