/*
 * Checks the config classes on their own and through a watchdog start. A broken NetworkConfig.xml
 * is restored from its .bak copy. Passwords are stored encoded and read back decoded, except in
 * version 0 network files. UpdateConfig falls back to a built-in login, and SyncConfig's checks
 * depend on the sync mode. Each test that touches files works in its own JUnit temporary folder
 * through AgentFolder.
 */
package agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.watchdog.config.NetworkConfig;
import agent.watchdog.config.SyncConfig;
import agent.watchdog.config.SyncModes;
import agent.watchdog.config.UpdateConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFilesTest {

    @Test
    void unreadableNetworkConfigIsRestoredFromItsBackup(@TempDir Path dir) throws Exception {
        AgentFolder agent = new AgentFolder(dir);
        // The network file breaks off mid-element, so it cannot be parsed; the .bak beside it
        // holds a whole version 1 file with server port 8123.
        agent.write("config/NetworkConfig.xml", "<networkConfig><serverPort>");
        agent.write("config/NetworkConfig.xml.bak", AgentFolder.networkConfig(1, 8123, 8443, false, "c2VjcmV0"));

        Watchdog watchdog = agent.start();
        agent.stop();

        // The start still completes and takes the backup's port, and a fresh load of the folder
        // afterwards also succeeds with 8123 and the decoded proxy password.
        assertTrue(watchdog.initialized);
        assertEquals(8123, watchdog.networkConfig.getServerPort());
        NetworkConfig restored = new NetworkConfig();
        assertTrue(restored.load(dir + "/config"));
        assertEquals(8123, restored.getServerPort());
        assertEquals("secret", restored.getProxyPassword());
    }

    @Test
    void storedPasswordsAreDecoded(@TempDir Path dir) throws Exception {
        AgentFolder agent = new AgentFolder(dir);
        String folder = dir + "/config";
        NetworkConfig networkConfig = new NetworkConfig();

        agent.write("config/NetworkConfig.xml", AgentFolder.networkConfig(1, 80, 443, false, "c2VjcmV0"));
        // The same object is loaded twice, so the second load must replace the value the first one
        // decoded.
        assertTrue(networkConfig.load(folder));
        assertEquals("secret", networkConfig.getProxyPassword());
        //files of version 0 kept it in plain text
        agent.write("config/NetworkConfig.xml", AgentFolder.networkConfig(0, 80, 443, false, "c2VjcmV0"));
        // Only the version element differs from the file above, so the version alone decides the
        // result: 1 gives the decoded text, 0 the stored text unchanged.
        assertTrue(networkConfig.load(folder));
        assertEquals("c2VjcmV0", networkConfig.getProxyPassword());

        // A sync file with nothing but the password element still loads, so the other elements are
        // optional.
        agent.write("config/SyncConfig.xml", "<syncConfig><syncServerLoginPasswd>c2VjcmV0</syncServerLoginPasswd></syncConfig>");
        SyncConfig syncConfig = new SyncConfig();
        assertTrue(syncConfig.load(folder));
        assertEquals("secret", syncConfig.getSyncServerLoginPasswd());
        // lib holds no SyncConfig.xml, and load reports the missing file with false instead of
        // throwing.
        assertFalse(new SyncConfig().load(dir + "/lib"));

        //the update server's login is the built-in one unless UpdateConfig.xml sets it
        UpdateConfig updateConfig = new UpdateConfig();
        // The UpdateConfig.xml that AgentFolder writes is an empty element; it loads and leaves
        // the login at update.
        assertTrue(updateConfig.load(folder));
        assertEquals("update", updateConfig.getUpdateLogin());
        agent.write("config/UpdateConfig.xml", "<updateConfig><updateLogin>agent7</updateLogin><updatePasswd>secret</updatePasswd></updateConfig>");
        // Reloading the same object picks up both the login and the password from the new file.
        assertTrue(updateConfig.load(folder));
        assertEquals("agent7", updateConfig.getUpdateLogin());
        assertEquals("secret", updateConfig.getUpdatePasswd());
    }

    @Test
    void syncConfigIsCheckedBySyncMode() {
        // With a URL and a mail address set, a new SyncConfig still fails checkConfig and is not
        // direct sync, so the default sync mode alone does not pass.
        SyncConfig config = new SyncConfig();
        config.setSyncServerURL("sync.example");
        config.setSyncMailAddress("agent@example.com");
        assertFalse(config.checkConfig(null));
        assertFalse(config.isDirectSync());

        config.setSyncMode(SyncModes.HTTPS.getValue());
        // HTTPS with a server URL passes and counts as direct sync; the manager mail check only
        // passes once server side mail handling is switched on.
        assertTrue(config.checkConfig(null));
        assertTrue(config.isDirectSync());
        assertFalse(config.checkManagerMailConfig());
        config.setServerSideMailHandling(true);
        assertTrue(config.checkManagerMailConfig());
        // An empty URL makes HTTPS fail again and turns isDirectSync off, so both read the URL.
        config.setSyncServerURL("");
        assertFalse(config.checkConfig(null));
        assertFalse(config.isDirectSync());

        //eMail sync in both directions needs the store's receive address
        config.setSyncMode(SyncModes.eMail.getValue());
        assertFalse(config.checkConfig(null));
        config.setSyncReceiveMailAddress("store@example.com");
        assertTrue(config.checkConfig(null));
        // eMail mode is not direct sync here and fails the manager mail check even though server
        // side mail handling is still on from above.
        assertFalse(config.isDirectSync());
        assertFalse(config.checkManagerMailConfig());
    }
}
