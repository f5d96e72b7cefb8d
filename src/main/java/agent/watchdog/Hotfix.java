/*
 * Builds a request describing this agent and its OS, asks the update server whether a hotfix
 * exists, downloads and unpacks the package, and launches its updater jar; it can also upload the
 * zipped log directory. checkForHotFix first resets the update URL to the one a new UpdateConfig
 * holds and, only if that request throws and direct sync is configured, retries against the sync
 * server's host and port. That change is written into the passed UpdateConfig, so later calls to
 * getHotfix or postLogFiles with the same object use whichever URL was left there. getHotfix hands
 * the saved archive to checkUpdate, whose returned updatePath is the directory runUpdate expects.
 * Each request gets a fresh HTTPS connection with the configured proxy settings.
 */
package agent.watchdog;

import agent.watchdog.config.NetworkConfig;
import agent.watchdog.config.SyncConfig;
import agent.watchdog.config.TasksRunned;
import agent.watchdog.config.UpdateConfig;
import agent.watchdog.config.UpdateInfo;

import components.base.branding.Branding;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.JavaProcess;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Provides utility methods and implements logic which is necessary to run an hotfix
 */
public class Hotfix {

    //some error messages
    private static final String updateServerError500 = "The Update Server has returned the Error: \"%s\".<br>The Request could not be sucessfully executed.";
    private static final String updateServerError = "The Updateserver has returned the resultcode: %d.<br>The Request could not be successfully executed.";

    /**
     * creates an UpdateRequest-Object to be able to search for an update and to build an os and agent-specific
     * UpdateRequest
     */
    public static UpdateRequest getHotfixRequest(TasksRunned tasksRunned, String productVersion, String
            productBuildno){
        UpdateRequest updateRequest = new UpdateRequest();
        // A null tasksRunned gives an empty productId rather than failing; the other fields come
        // from the arguments, the branding and the runtime.
        updateRequest.productId = (tasksRunned == null)?"":tasksRunned.getAgentId();
        updateRequest.productType = 1;
        updateRequest.productBrand = Branding.brand;
        updateRequest.osVersion = RuntimeUtils.getInstance().osVersion;
        updateRequest.osName = RuntimeUtils.getInstance().osName;
        updateRequest.osArch = RuntimeUtils.getInstance().osArch;
        // The package's specification title is lowercased; runUpdate passes the same lowercased
        // value to the updater.
        updateRequest.productLine = RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle.toLowerCase();
        updateRequest.productBuildno = productBuildno;
        updateRequest.productVersion = productVersion;
        // The main version is set to the full productVersion, unchanged.
        updateRequest.productMainVersion = productVersion;
        return updateRequest;
    }

    /**
     * sets {@param UpdateConfig} to receive updates from the sync server directly
     */
    public static boolean switchToSyncServerUpdateURL(UpdateConfig updateConfig, SyncConfig syncConfig) throws
            Exception{
        // Without direct sync there is no sync server to fall back on, so the URL is left
        // untouched and false makes checkForHotFix rethrow its original error.
        if(!syncConfig.isDirectSync()){
            return false;
        }
        // A malformed URL string throws here and the exception reaches the caller.
        URL agentUpdateURL = new URL(updateConfig.getAgentUpdateUrl());
        // The host is compared ignoring case; a URL with no explicit port reports -1 from getPort,
        // so it never equals the configured port and is always rewritten.
        if(!(agentUpdateURL.getHost().equalsIgnoreCase(syncConfig.getSyncServerURL()) && agentUpdateURL.getPort() ==
                syncConfig
                        .getSyncServerPort())){
            agentUpdateURL = new URL("https", syncConfig.getSyncServerURL(), syncConfig.getSyncServerPort(), agentUpdateURL
                    .getFile());
            updateConfig.setAgentUpdateUrl(agentUpdateURL.toExternalForm());
            return true;
        }
        // The URL already targets the sync server, so nothing changes; false here also makes
        // checkForHotFix rethrow rather than retry the same address.
        return false;
    }

    /**
     * sets {@param UpdateConfig} to receive updates directly from the update server
     */
    public static boolean switchToNormalUpdateURL(UpdateConfig updateConfig) throws Exception{
        // Overwrites any sync-server URL left by an earlier fallback with the URL a newly
        // constructed UpdateConfig holds; the result is always true.
        updateConfig.setAgentUpdateUrl(new UpdateConfig().getAgentUpdateUrl());
        return true;
    }

    /**
     * checks whether a new hotfix is available
     *
     */
    public static UpdateRequest checkForHotFix(final UpdateRequest updateRequest, UpdateConfig updateConfig, final
    NetworkConfig networkConfig, final SyncConfig syncConfig)
            throws Exception{
        HTTPSConnection con = getHTTPSConnection(networkConfig);
        // Set on the caller's object, so the flag stays set after this method returns.
        updateRequest.autoRequest = true;
        //use update server to check for hotfix
        switchToNormalUpdateURL(updateConfig);
        // Only a thrown exception triggers the fallback; an HTTP error status from the update
        // server is handled below without any retry.
        try{
            con.sendUpdateRequest(updateConfig.getAgentUpdateUrl() + "/checkhotFix", updateRequest.productId,
                    updateConfig
                            .getUpdateLogin(), updateConfig.getUpdatePasswd(),
                    updateRequest);
        }
        catch(Exception ex){
            //if update server could not be reached, try to contact to sync server, if that is configured to be
            //used
            if(!switchToSyncServerUpdateURL(updateConfig, syncConfig)){
                // No switch happened, either because direct sync is off or the URL already points
                // at the sync server, so the first failure is reported unchanged.
                throw ex;
            }
            // Retries once against the rewritten URL; a failure here propagates, and updateConfig
            // keeps the switched URL.
            con.sendUpdateRequest(updateConfig.getAgentUpdateUrl() + "/checkhotFix", updateRequest.productId,
                    updateConfig
                            .getUpdateLogin(), updateConfig.getUpdatePasswd(),
                    updateRequest);
        }
        // A 200 body is decoded with UpdateRequest.fromBase64; its success flag, not the status
        // code, decides between returning it and throwing with its resultMessage.
        if(con.getResponse() == 200){
            StringWriter strWriter = new StringWriter();
            FileUtils.rewrite(con.getResponseStream(), strWriter);
            UpdateRequest response = UpdateRequest.fromBase64(strWriter.toString());
            if(response.success){
                //in case we got a positive response, return the suitable UpdateRequest-Object
                return response;
            }
            else{
                throw new Exception(String.format(updateServerError500, response.resultMessage));
            }
        }
        else if(con.getResponse() == 500){
            // A 500 response still carries an encoded UpdateRequest, whose resultMessage becomes
            // the exception text.
            StringWriter strWriter = new StringWriter();
            FileUtils.rewrite(con.getResponseStream(), strWriter);
            UpdateRequest response = UpdateRequest.fromBase64(strWriter.toString());
            throw new Exception(String.format(updateServerError500, response.resultMessage));
        }
        // Any other status, e.g. 404, throws with the numeric code.
        throw new Exception(String.format(updateServerError, con.getResponse()));
    }

    /**
     * download a hotfix-package to the update-dir of the agent-program
     */
    public static UpdateInfo getHotfix(String servicePath, UpdateConfig updateConfig, NetworkConfig
            networkConfig, final
                                       UpdateRequest updateRequest) throws Exception{
        // Uses whatever URL is currently in updateConfig, which may be the sync server if
        // checkForHotFix fell back to it earlier.
        HTTPSConnection con = getHTTPSConnection(networkConfig);
        //send update-request to get a hotfix-package
        con.sendUpdateRequest(updateConfig.getAgentUpdateUrl() + "/getHotfix", updateRequest.productId, updateConfig
                        .getUpdateLogin(),
                updateConfig.getUpdatePasswd(), updateRequest);
        if(con.getResponse() == 200){
            // The Success header decides whether the body is the package itself or an encoded
            // error response.
            if(con.getHeaderField("Success").equals("true")){
                //if request sucessful write postdata to disk to install it...
                String updateDir = servicePath + "/temp";
                // Only the last name element of updateFileName is kept, so a value like
                // ../x/fix.zip is saved as temp/fix.zip under servicePath.
                String updateFile = updateDir + "/" + Paths.get(updateRequest.updateFileName).getFileName();
                FileUtils.rewrite(con.getResponseStream(), updateFile);
                // The package is unpacked and validated below the same temp directory it was saved
                // in.
                return checkUpdate(updateDir, updateFile);
            }
            else{
                // With Success not "true", the body holds an encoded UpdateRequest whose
                // resultMessage becomes the exception text.
                StringWriter strWriter = new StringWriter();
                FileUtils.rewrite(con.getResponseStream(), strWriter);
                UpdateRequest response = UpdateRequest.fromBase64(strWriter.toString());
                throw new Exception(String.format(updateServerError500, response.resultMessage));
            }
        }
        // A non-200 status throws with its numeric code, without reading the body.
        throw new Exception(String.format(updateServerError, con.getResponse()));
    }

    /**
     * checks, an updatePackage in archive-form extracts it to a folder and retrieves information you need for the further update
     * process
     */
    public static UpdateInfo checkUpdate(String tempDir, String updateArchive) throws Exception{
        boolean success = true;
        // Each call creates a new uniquely named directory under tempDir, prefixed agentUpdate, so
        // repeated hotfixes do not overwrite one another.
        String updateDir = Files.createTempDirectory(Paths.get(tempDir), "agentUpdate").toAbsolutePath().toString();
        ZipUtils.unzipArchive(updateArchive, updateDir, false);
        // The archive is deleted right after extraction and before validation, so it is gone
        // whether or not the package proves valid.
        PathUtils.delete(updateArchive, false);
        //just to cleanup when update-package is not valid
        try{
            //is version.nfo present
            Properties updateVersion = null;
            Properties updateBrand = null;
            // A valid package needs lib/version.nfo, lib/brand.nfo and updater.jar; the first
            // missing one sets success to false and throws, so the checks stop there.
            if(FileUtils.exists(updateDir + "/lib/version.nfo")){
                updateVersion = new Properties();
                updateVersion.load(new FileInputStream(updateDir + "/lib/version.nfo"));
            }
            else{
                success = false;
                throw new Exception("Invalid Hotfix Package");
            }
            if(FileUtils.exists(updateDir + "/lib/brand.nfo")){
                updateBrand = new Properties();
                updateBrand.load(new FileInputStream(updateDir + "/lib/brand.nfo"));
            }
            else{
                success = false;
                throw new Exception("Invalid Hotfix Package");
            }
            if(FileUtils.exists(updateDir + "/updater.jar")){
                // Reaching this point is the only way success ends true, which keeps the unpacked
                // directory for runUpdate.
                success = true;
            }
            else{
                success = false;
                throw new Exception("Invalid Hotfix Package");
            }

            UpdateInfo updateInfo = new UpdateInfo();
            updateInfo.updatePath = updateDir;
            // updateVersion is non-null here since the version.nfo check threw otherwise; a
            // missing version.agent key leaves updateVersion as null.
            updateInfo.updateVersion = updateVersion.getProperty("version.agent");
            return updateInfo;
        }
        finally{
            // The unpacked directory is removed only after one of the three missing-file checks
            // has set success to false.
            if(!success)
                PathUtils.delete(updateDir, true);
        }
    }

    /**
     * runs the command to update the agent-program by jar
     */
    public static void runUpdate(String servicePath, String updateDir) throws Exception{
        //start the agent-updater
        if(RuntimeUtils.getInstance().isUnix()){
            // Runs updater.jar from the unpacked directory and waits for it, passing that
            // directory, the lowercased product line, the service path and the Unix service name.
            JavaProcess.execJarWait(updateDir + "/updater.jar", updateDir, RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle.toLowerCase(),
                    servicePath, Branding.agentNixServiceName);
        }
        else if(RuntimeUtils.getInstance().isWindows()){
            // Same call with the Windows service name; on a system that is neither, nothing is
            // started and no error is raised.
            JavaProcess.execJarWait(updateDir + "/updater.jar", updateDir, RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle.toLowerCase(),
                    servicePath, Branding.agentWinServiceName);
        }
    }

    /**
     * exports agent- logs as zip and sends zip-file to the update server
     */
    public static boolean postLogFiles(String agentId, String servicePath, UpdateConfig updateConfig, NetworkConfig
            networkConfig, final UpdateRequest updateRequest, SyncConfig syncConfig) throws Exception{
        // Logs are zipped into a fresh logExport directory under servicePath/temp, which the
        // finally block deletes whether the upload succeeds or throws.
        String tmpFolder = Files.createTempDirectory(Paths.get(servicePath + "/temp"), "logExport")
                .toAbsolutePath().toString();
        try{
            //pack service-logs to a zipFile to send it to updateServer
            ZipUtils.zipLogDir(tmpFolder + "/agentLogs_" + agentId + ".zip", servicePath + "/log");
            // The zip's byte length is passed to sendPost together with the open stream.
            long size = new File(tmpFolder + "/agentLogs_" + agentId + ".zip").length();
            FileInputStream fis = new FileInputStream(tmpFolder + "/agentLogs_" + agentId + ".zip");
            HTTPSConnection con = getHTTPSConnection(networkConfig);
            //send post-request to update-server
            con.sendPost(updateConfig.getAgentUpdateUrl() + "/postAgentLogs", fis, "agentLogs_" + agentId + ".zip", agentId,
                    updateConfig
                            .getUpdateLogin(),
                    updateConfig.getUpdatePasswd(), size, updateRequest);
            if(con.getResponse() == 200){
                StringWriter strWriter = new StringWriter();
                FileUtils.rewrite(con.getResponseStream(), strWriter);
                UpdateRequest response = UpdateRequest.fromBase64(strWriter.toString());
                // On success the server's updateAvailable flag is copied into the caller's
                // request; it is only ever set to true here, never cleared.
                if(response.success){
                    //indicate that an update is available
                    if(response.updateAvailable)
                        updateRequest.updateAvailable = true;
                    fis.close();
                    return true;
                }
                else{
                    throw new Exception(String.format(updateServerError500, response.resultMessage));
                }
            }
            else{
                // A non-200 status throws with its code, and the finally block still removes the
                // temp folder.
                throw new Exception(String.format(updateServerError, con.getResponse()));
            }
        }
        finally{
            PathUtils.delete(tmpFolder, true);
        }
    }

    //simple method to fast-forward the setting of proxy information in {@code HTTPSConnection}
    private static HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig){
        // Shared setup for the connections in checkForHotFix, getHotfix and postLogFiles: a
        // timeout of 10000, setTrusted(null) and the proxy server, port, user, password and
        // default flag from networkConfig.
        HTTPSConnection con = new HTTPSConnection();
        con.setTimeout(10000);
        con.setTrusted(null);
        con.setProxyServer(networkConfig.getProxyServer());
        con.setProxyPort(networkConfig.getProxyPort());
        con.setProxyUser(networkConfig.getProxyUser());
        con.setProxyPassword(networkConfig.getProxyPassword());
        con.setProxyUseDefault(networkConfig.isProxyUseDefault());
        return con;
    }

}
