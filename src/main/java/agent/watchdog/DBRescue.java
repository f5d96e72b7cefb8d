package agent.watchdog;

import agent.watchdog.config.NetworkConfig;
import agent.watchdog.config.SyncConfig;
import agent.watchdog.config.SyncModes;

import components.base.net.HTTPConnection;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;

import java.nio.file.Paths;
import java.util.logging.Logger;

/**
 * Provides utility methods which implements the logic that is necessary to get a DB-Rescue-File from a server
 */
public class DBRescue {

    private static final String syncError403 = "An authentication error occurred during sending Agentdata to Server: %s";
    private static final String syncError406 = "This Agent is not allowed to send agentdata to Server: %s";
    private static final String syncErrorDefault = "The Server: %s returned an unknown Errorcode: %d.";

    /**
     * gets a RescueDB from a server
     * @param log Container to write logs to
     * @param servicePath Parent path
     * @param networkconfig used Network-configuration
     * @param syncConfig used Sync-configuration
     * @param agentId Agent-Id
     * @return true if successful
     */
    public static boolean getDBRescuePackage(Logger log, String servicePath, NetworkConfig networkconfig, SyncConfig syncConfig, String agentId) throws
            Exception{

        //if directory is already present, we dont get a new one
        if(FileUtils.exists(servicePath + "/dbRescue")){
            // An existing dbRescue directory blocks any new download, and the result is false, the
            // same as a failed fetch.
            return false;
        }

        //use sync-mode to check which sync mode is set
        switch(SyncModes.get(syncConfig.getSyncMode())){
            case HTTP:
                log.info("Trying to get RescueDb from Server: http://" + syncConfig.getSyncServerURL());
                return getByHTTP(log, servicePath, networkconfig, syncConfig, agentId);
            case HTTPS:
                log.info("Trying to get RescueDb from Server: https://" + syncConfig.getSyncServerURL());
                return getByHTTPS(log, servicePath, networkconfig, syncConfig, agentId);
        }
        // Every sync mode other than HTTP or HTTPS ends here without contacting a server.
        log.warning("receiving Server RescueDb not possible. Agent not Synced");
        return false;
    }

    /**
     * gets a RescueDB from a server via HTTP
     * @param log Container to write logs to
     * @param servicePath Parent path
     * @param networkconfig used Network-configuration
     * @param syncConfig used Sync-configuration
     * @param agentId Agent-Id
     * @return true if successful
     */
    private static boolean getByHTTP(Logger log, String servicePath, NetworkConfig networkconfig, SyncConfig syncConfig, String agentId) throws Exception{
        String dbRescuePath = servicePath + "/dbRescue";
        //get connection, add proxy data
        HTTPConnection con = new HTTPConnection();
        con.setTimeout(10000);
        con.setProxyServer(networkconfig.getProxyServer());
        con.setProxyPort(networkconfig.getProxyPort());
        con.setProxyUser(networkconfig.getProxyUser());
        con.setProxyPassword(networkconfig.getProxyPassword());
        con.setProxyUseDefault(networkconfig.isProxyUseDefault());
        //send request to server
        String url = syncConfig.getSyncServerURL() + ":" + syncConfig.getSyncServerPort();
        con.sendGet(url + "/sync/getDBRescuePackage", agentId, syncConfig.getSyncServerLoginName(), syncConfig
                .getSyncServerLoginPasswd());
        //check server response
        int resp = con.getResponse();
        switch(resp){
            //client got a archive to restore
            case 200:
                //save the archive and extract it to the rescue directory
                String downloadedZip = servicePath + "/temp/" + Paths.get(con.getConnection().getHeaderField("ArchiveName")).getFileName();
                FileUtils.rewrite(con.getResponseStream(), downloadedZip);
                // The response stream is fully copied to disk before the connection is closed.
                con.close();
                log.info("Received RescueDb from Server: http://" + syncConfig.getSyncServerURL());
                // The target directory is created before extraction and exists from here on, so
                // later calls return false at the presence check.
                PathUtils.createDirectory(dbRescuePath);
                ZipUtils.unzipArchive(downloadedZip, dbRescuePath, true);
                log.info("Extracted RescueDb to Directory" + dbRescuePath);
                return true;
            case 403:
                log.severe(String.format(syncError403, url));
                break;
            case 406:
                log.severe(String.format(syncError406, url));
                break;
            default:
                log.severe(String.format(syncErrorDefault, url, resp));
                break;
        }
        // Non-200 answers are only logged and give false; they never throw, unlike transport
        // errors from sendGet.
        return false;

    }

    /**
     * gets a RescueDB from a server via HTTPS
     * @param log Container to write logs to
     * @param servicePath Parent path
     * @param networkconfig used Network-configuration
     * @param syncConfig used Sync-configuration
     * @param agentId Agent-Id
     * @return true if successful
     */
    private static boolean getByHTTPS(Logger log, String servicePath, NetworkConfig networkconfig, SyncConfig syncConfig, String agentId) throws Exception{
        // Same flow as getByHTTP; only the connection class and the setTrusted call differ.
        String dbRescuePath = servicePath + "/dbRescue";
        //get connection, add proxy data
        HTTPSConnection con = new HTTPSConnection();
        con.setTimeout(10000);
        con.setTrusted(null);
        con.setProxyServer(networkconfig.getProxyServer());
        con.setProxyPort(networkconfig.getProxyPort());
        con.setProxyUser(networkconfig.getProxyUser());
        con.setProxyPassword(networkconfig.getProxyPassword());
        con.setProxyUseDefault(networkconfig.isProxyUseDefault());
        //send request to server
        String url = syncConfig.getSyncServerURL() + ":" + syncConfig.getSyncServerPort();
        con.sendGet(url + "/sync/getDBRescuePackage", agentId, syncConfig.getSyncServerLoginName(), syncConfig
                .getSyncServerLoginPasswd());
        //check server response
        int resp = con.getResponse();
        switch(resp){
            //client got a archive to restore
            case 200:
                //save the archive and extract it to the rescue directory
                String downloadedZip = servicePath + "/temp/" + Paths.get(con.getConnection().getHeaderField("ArchiveName")).getFileName();
                FileUtils.rewrite(con.getResponseStream(), downloadedZip);
                con.close();
                log.info("Received RescueDb from Server: https://" + syncConfig.getSyncServerURL());
                PathUtils.createDirectory(dbRescuePath);
                ZipUtils.unzipArchive(downloadedZip, dbRescuePath, true);
                log.info("Extracted RescueDb to Directory" + dbRescuePath);
                return true;
            case 403:
                log.severe(String.format(syncError403, url));
                break;
            case 406:
                log.severe(String.format(syncError406, url));
                break;
            default:
                log.severe(String.format(syncErrorDefault, url, resp));
                break;
        }
        return false;

    }
}
