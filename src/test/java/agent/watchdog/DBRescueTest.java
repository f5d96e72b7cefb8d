/*
 * Covers fetching a database rescue package from the sync server when the health file reports a
 * failed database. Before each test the health file carries dbFail with type 1, and the server's
 * rescue folder holds a zip for agent-0001 containing db/agent.db. A watchdog run whose sync
 * config uses mode 2 on the HTTP port or mode 3 on the HTTPS port should download the zip, unpack
 * it into dbRescue and restart the service. The last test covers the cases where nothing is
 * unpacked.
 */
package agent.watchdog;

import static agent.watchdog.AgentFolder.syncConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DBRescueTest extends WithStandIns {
    Path rescue;

    @BeforeEach
    void corruptedDatabase() throws Exception {
        // The health file says the database failed with type 1, the case these tests expect to
        // lead to a rescue download.
        agent.write("config/TasksRunned.xml", AgentFolder.tasksRunned("<dbFail>true</dbFail><dbFailType>1</dbFailType>"));
        // The zip is named after the agent id that tasksRunned writes, agent-0001; the last test
        // renames it to make the agent unknown to the server.
        rescue = data.resolve("rescue/agent-0001.zip");
        AgentFolder.zip(rescue, Map.of("db/agent.db", "rescued".getBytes()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void rescuePackageIsFetchedUnpackedAndTheServiceRestarted(boolean https) throws Exception {
        // Mode 2 pairs with the HTTP port and mode 3 with the HTTPS port, so the same download is
        // run over both transports.
        agent.write("config/SyncConfig.xml", https ? syncConfig(3, httpsPort, "c2VjcmV0") : syncConfig(2, httpPort, "c2VjcmV0"));
        agent.start().run();

        assertEquals("rescued", Files.readString(agent.root.resolve("dbRescue/db/agent.db")));
        // The downloaded zip is saved in temp and must be gone once it is unpacked.
        assertFalse(Files.exists(agent.root.resolve("temp/agent-0001.zip")));
        assertTrue(agent.log().contains("Agent Service restarted"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void archiveNamedWithFoldersIsSavedInTemp(boolean https) throws Exception {
        agent.write("config/SyncConfig.xml", https ? syncConfig(3, httpsPort, "c2VjcmV0") : syncConfig(2, httpPort, "c2VjcmV0"));
        // Replaces the handler on whichever server the mode uses, so the ArchiveName header
        // carries a folder part; the archive must still be unpacked, and temp must end up empty,
        // with no subfolder left.
        HttpServer sync = https ? server.https : server.http;
        sync.removeContext("/sync/getDBRescuePackage");
        sync.createContext("/sync/getDBRescuePackage", exchange -> {
            byte[] archive = Files.readAllBytes(rescue);
            exchange.getResponseHeaders().set("ArchiveName", "rescue/agent-0001.zip");
            exchange.sendResponseHeaders(200, archive.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(archive);
            }
        });
        agent.start().run();

        assertEquals("rescued", Files.readString(agent.root.resolve("dbRescue/db/agent.db")));
        assertEquals(0, agent.root.resolve("temp").toFile().list().length);
    }

    @Test
    void nothingIsFetchedForAWrongLoginAnUnknownAgentOrWhileDbRescueExists() throws Exception {
        Watchdog watchdog = agent.start();
        // This stored password differs from the one the server accepts, so the login is refused.
        agent.write("config/SyncConfig.xml", syncConfig(2, httpPort, "d3Jvbmc="));
        watchdog.run();
        assertTrue(agent.log().contains("An authentication error occurred"));

        agent.write("config/SyncConfig.xml", syncConfig(2, httpPort, "c2VjcmV0"));
        // With the zip under agent-0002, the server has nothing for agent-0001 and reports it as
        // not allowed, and no dbRescue folder is made.
        Files.move(rescue, data.resolve("rescue/agent-0002.zip"));
        watchdog.run();
        assertTrue(agent.log().contains("This Agent is not allowed"));
        assertFalse(Files.exists(agent.root.resolve("dbRescue")));

        Files.move(data.resolve("rescue/agent-0002.zip"), rescue);
        // An existing dbRescue folder stops the fetch even with a good login and package back in
        // place, so db is not unpacked and no restart is logged.
        Files.createDirectories(agent.root.resolve("dbRescue"));
        watchdog.run();
        assertFalse(Files.exists(agent.root.resolve("dbRescue/db")));
        assertFalse(agent.log().contains("Agent Service restarted"));
    }
}
