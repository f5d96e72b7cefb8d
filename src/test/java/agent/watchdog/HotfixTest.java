package agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.watchdog.config.NetworkConfig;
import agent.watchdog.config.SyncConfig;
import agent.watchdog.config.UpdateConfig;
import agent.watchdog.config.UpdateInfo;

import components.base.version.UpdateRequest;

import standin.Updater;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

class HotfixTest extends WithStandIns {

    // a hotfix package whose updater.jar runs the updater stand-in, which leaves log/updater.log
    static Map<String, byte[]> hotfixPackage() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Updater.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Updater.class.getProtectionDomain().getCodeSource().getLocation().toString());
        ByteArrayOutputStream updater = new ByteArrayOutputStream();
        new JarOutputStream(updater, manifest).close();
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("lib/version.nfo", "version.agent=1.0.1\n".getBytes());
        entries.put("lib/brand.nfo", "brand=examplevendor\n".getBytes());
        entries.put("updater.jar", updater.toByteArray());
        return entries;
    }

    @Test
    void hotfixIsFoundThroughTheSyncServerCheckedAndItsUpdaterRun() throws Exception {
        agent.write("config/TasksRunned.xml", AgentFolder.tasksRunned("<dbFail>true</dbFail><dbFailType>2</dbFailType>"));
        agent.write("config/SyncConfig.xml", AgentFolder.syncConfig(3, httpsPort, "c2VjcmV0"));
        AgentFolder.zip(data.resolve("hotfix/1.0.0.zip"), hotfixPackage());

        agent.start().run();
        assertTrue(agent.log().contains("Installing AgentHotfix"));
        String updaterRun = Files.readString(agent.root.resolve("log/updater.log"));
        assertTrue(updaterRun.contains("simpleclicks " + agent.root + " examplevendor-agent"), updaterRun);
        assertTrue(updaterRun.contains(agent.root.resolve("temp/agentUpdate").toString()), updaterRun);
        assertFalse(Files.exists(agent.root.resolve("temp/1.0.0.zip")));
    }

    @Test
    void hotfixFileNamedWithFoldersIsSavedInTemp() throws Exception {
        AgentFolder.zip(data.resolve("hotfix/1.0.0.zip"), hotfixPackage());
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setAgentUpdateUrl("https://localhost:" + httpsPort + "/update/agent");
        UpdateRequest request = new UpdateRequest();
        request.productVersion = "1.0.0";
        request.updateFileName = "hotfix/1.0.0.zip";
        UpdateInfo updateInfo = Hotfix.getHotfix(agent.root.toString(), updateConfig, new NetworkConfig(), request);
        assertEquals("1.0.1", updateInfo.updateVersion);
    }

    @Test
    void packageWithoutUpdaterOrVersionIsRefusedAndRemoved() throws Exception {
        Path temp = agent.root.resolve("temp");
        for (String missing : new String[]{"updater.jar", "lib/version.nfo"}) {
            Map<String, byte[]> entries = hotfixPackage();
            entries.remove(missing);
            AgentFolder.zip(temp.resolve("hotfix.zip"), entries);
            Exception refused = assertThrows(Exception.class, () -> Hotfix.checkUpdate(temp.toString(), temp + "/hotfix.zip"));
            assertEquals("Invalid Hotfix Package", refused.getMessage());
            assertEquals(0, temp.toFile().list().length);
        }
    }

    @Test
    void updateServerRefusalsRaiseItsMessage() throws Exception {
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setAgentUpdateUrl("https://localhost:" + httpsPort + "/update/agent");
        UpdateRequest request = new UpdateRequest();
        request.productVersion = "9.9.9";
        Exception noHotfix = assertThrows(Exception.class, () -> Hotfix.getHotfix(agent.root.toString(), updateConfig, new NetworkConfig(), request));
        assertTrue(noHotfix.getMessage().contains("No hotfix for version 9.9.9"), noHotfix.getMessage());

        //a request the update server can not read: 500
        SyncConfig syncConfig = new SyncConfig();
        syncConfig.setSyncMode(3);
        syncConfig.setSyncServerURL("localhost");
        syncConfig.setSyncServerPort(httpsPort);
        request.productVersion = "9.9\u0001";
        Exception unreadable = assertThrows(Exception.class, () -> Hotfix.checkForHotFix(request, updateConfig, new NetworkConfig(), syncConfig));
        assertTrue(unreadable.getMessage().contains("Unreadable request"), unreadable.getMessage());
    }
}
