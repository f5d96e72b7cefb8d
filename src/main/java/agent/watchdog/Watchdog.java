/*
 * Watches a locally running agent service on a timer and tries to bring it back when it is down.
 * Each tick first loads the network and update config and the version info, unless an earlier call
 * already did. It then asks the service's health endpoint over HTTP or HTTPS, falls back to a
 * health file in the config directory, and sets bits in an AgentServiceState. Recovery runs only
 * when the service-down bit is set: it restarts a service that has been failing to start for
 * hours, or for database failures it posts log files and asks the update server for a rescue
 * database or a hotfix. checkServiceHealth writes healthInfo and the recovery helpers read it, and
 * start must run before the timer can call run.
 */
package agent.watchdog;

import agent.watchdog.config.NetworkConfig;
import agent.watchdog.config.SyncConfig;
import agent.watchdog.config.TasksRunned;
import agent.watchdog.config.UpdateConfig;
import agent.watchdog.config.UpdateInfo;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.stream.XMLStreamException;

public class Watchdog extends TimerTask {
    /**
     * Version string that start writes to the log; it is separate from the agent version read from
     * version.nfo.
     */
    private final String watchdogVersion = "1.4.1";
    private Timer timer = null;
    Logger log;
    Handler logHandler;
    String systemPath;
    String versionPath;
    String serviceName;

    /**
     * Reloaded on every health check by loadNetworkConfig; the port fields and secure-port flag
     * pick the protocol and port used to reach the health endpoint.
     */
    NetworkConfig networkConfig  = null;
    /**
     * Health data for the current tick, set by checkServiceHealth and read by run, getRescueDb,
     * checkForHotfix and postLogFiles; it is null when neither the endpoint nor the health file
     * could be read.
     */
    TasksRunned healthInfo = null;
    UpdateConfig updateConfig = null;
    boolean useDevGUI = false;  //force system path init for DEVGUI;
    boolean useDebugLocal = false;  //force system path init for local debugging;
    /**
     * Stays false until initConfig and getVersion both succeed; run retries them on every tick
     * while it is false and does nothing else until then.
     */
    boolean initialized = false;
    
    String version = "";  /* agent version */
    String build = "";    /* agent buildno */
    
    /**
     * Time of the last successful log upload; postLogFiles uses it to upload at most once per hour
     * and never resets it.
     */
    Timestamp lastLogPost = null;

    /**
     * Created in start; run only uses tryLock, so a tick that finds the lock held is skipped
     * instead of waiting.
     */
    private ReentrantLock taskLock = null; //do not use synchronized, blocks Timer


    public Watchdog()
    {
        // Both flags come from JVM system properties and count only when the value is exactly
        // "true".
        if (System.getProperty("simpleclicks.useDevGUI", "false").equals("true"))
            useDevGUI = true;
        if (System.getProperty("simpleclicks.useDebugLocal", "false").equals("true"))
            useDebugLocal = true;

        // The default layout takes the working directory as the install root, with version.nfo
        // under lib; config and log sit below systemPath.
        systemPath = Paths.get("").toAbsolutePath().toString();
        versionPath = systemPath + "/lib";

        // The dev-GUI layout points both paths at a sibling Service directory. The local-debug
        // check runs after it, so when both flags are set the debug path wins.
        if (useDevGUI) {
            systemPath = Paths.get("").toAbsolutePath().toString() + "/../Service";
            versionPath = Paths.get("").toAbsolutePath().toString() + "/../Service";
        }

        if (useDebugLocal) {
            systemPath = "C:\\ExampleVendor";
            versionPath = systemPath + "/lib";
        }

        RuntimeUtils.getInstance().addPackage("agent.watchdog");
        RuntimeUtils.getInstance().addJavaPackage();


        // serviceName stays null on a platform that is neither Windows nor Unix, and it is later
        // passed to restartService and stopService.
        if (PlatformUtils.isWindows()) {
            serviceName = Branding.agentWinServiceName;
        }
        if (PlatformUtils.isUnix()) {
            serviceName = Branding.agentNixServiceName;
        }


        // Sets a fixed specification title when the package metadata has none, so later code that
        // reads the title always finds a value.
        if (StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle))  //we need a hardcoded value to get on net once. Manifest / Jar sometimes has null
            RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle = "simpleclicks";
    }
    
    /**
     * Sets up a rotating file log in systemPath/log: four files of 2 MB each (2*1024*1024 bytes),
     * opened in append mode. If the handler cannot be created, the error is ignored and the logger
     * keeps only its parent handlers.
     */
    private void initLog() {
        // The format property must be set before a SimpleFormatter is created. The pattern prints
        // the date with milliseconds, the level (%4), the logger name (%3), the message (%5) and
        // any throwable (%6).
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");

        log = Logger.getLogger("watchdog");

        try {
            logHandler = new FileHandler(systemPath + "/log/watchdog", 2*1024*1024, 4, true);

            logHandler.setFormatter(new SimpleFormatter());
            log.addHandler(logHandler);
        } catch (IOException | SecurityException ex) {
        }
    }

    /**
     * Any non-empty test mode sends the agent, model and key update URLs to localhost port 8443,
     * so later hotfix and log requests go there. The warning makes the switch visible in the log.
     */
    private void initUpdateTest(UpdateConfig updateConfig) {
        if (StringUtils.isNullOrEmpty(updateConfig.getTestMode()))
            return;
        updateConfig.setAgentUpdateUrl("https://localhost:8443/update/agent");
        updateConfig.setModelUpdateUrl("https://localhost:8443/update/model");
        updateConfig.setKeyUpdateUrl("https://localhost:8443/update/key");

        log.warning("!!!!!!!!!!!!!!!!!!! Entering Update testmode: "+ updateConfig.getTestMode());
    }
    
    /**
     * Builds fresh NetworkConfig and UpdateConfig objects. Only the update config load feeds the
     * result; the network config outcome is not checked here because checkServiceHealth reloads it
     * each time.
     */
    private boolean initConfig() {

        boolean ret = true;

        networkConfig = new NetworkConfig();
        updateConfig = new UpdateConfig();

        loadNetworkConfig();

        try {
            // If load throws, the handler logs it and ret keeps its starting value of true.
            ret &= updateConfig.load(systemPath + "/config");
        } catch (Exception e) { ErrorHandler.handleException(log, e); }

        return ret;
    }

    /**
     * Loads the network config from systemPath/config. If that throws, it loads the backup copy
     * and, when that works, saves it again to the config directory. After an exception the method
     * returns true whether or not the backup was loaded.
     */
    private boolean loadNetworkConfig() {
        boolean ret = true;

        try {
            ret = networkConfig.load(systemPath + "/config");
        } catch (Exception e) {
            ErrorHandler.handleException(log, e);

            try {
                if(networkConfig.loadBak(systemPath + "/config"))
                    networkConfig.save(systemPath + "/config", true, false);
                ret = true;
            } catch (Exception ex) {}
        }
        return ret;
    }

    
    /**
     * Reads version and build from versionPath/version.nfo into the version and build fields. It
     * returns true only if the file was read without an exception; a missing key simply leaves
     * that field null.
     */
    private boolean getVersion() {
        Properties prop = new Properties();
        FileInputStream input = null;
        
        try {
            input = new FileInputStream(versionPath + "/version.nfo");

            // load a properties file
            prop.load(input);
            this.version = prop.getProperty("version.agent");
            this.build = prop.getProperty("version.agentbuildno");

            // An installation without agent keys uses the server's version and build keys instead.
            if(StringUtils.isNullOrEmpty(this.version))  //switched to server
            {
                this.version = prop.getProperty("version.server");
                this.build = prop.getProperty("version.serverbuildno");
            }

            input.close();
            return true;
        } catch (Exception ex) {
            ErrorHandler.handleException(log, ex);
        }

        return false;
    }

    
    /**
     * Initialization failures do not stop the timer, because run retries them each tick. Since
     * this object is the TimerTask itself, it can be scheduled only once, so start must not be
     * called twice.
     */
    public void start() {

        initLog();

        initialized = initConfig();

        if (initialized)
            initialized &= getVersion();

        if (initialized) {
            initUpdateTest(updateConfig);
        }

        // The lock must exist before the timer is scheduled, because run calls tryLock on it right
        // away.
        taskLock = new ReentrantLock();

        timer = new Timer();

        // The first run happens one period after start and then repeats at a fixed rate: 60,000 ms
        // in dev-GUI mode, otherwise 600,000 ms.
        if(useDevGUI)
            timer.scheduleAtFixedRate(this, 1*60*1000, 1*60*1000); //1 minutes for DEVGUI
        else
            timer.scheduleAtFixedRate(this, 10*60*1000, 10*60*1000); //10 minutes

        log.info("Watchdog Service Version: "+ watchdogVersion +" started");
    }

    /**
     * Cancels the timer and drops its cancelled tasks, then wakes any thread that is waiting on
     * this object's monitor.
     */
    public void stop() {
        timer.cancel();
        timer.purge();

        synchronized (this) {
            this.notify();
        }

        log.info("Watchdog Service stopped");
    }

    /**
     * Opens a plain GET to the health endpoint on localhost; connect throws ConnectException when
     * nothing is listening on the port, and checkServiceHealth treats that as service down.
     */
    URLConnection getHTTPConnection(int port) throws IOException {
        URL url = new URL("http://localhost:"+ port +"/json/system/health");
        URLConnection con = url.openConnection();
        ((HttpURLConnection) con).setRequestMethod("GET");

        con.connect();

        return con;
    }

    /**
     * Opens a GET to the health endpoint on localhost over TLS. It uses an SSL context whose trust
     * manager accepts any certificate chain and a hostname verifier that returns true for every
     * host.
     */
    URLConnection getHTTPSConnection(int port) throws Exception {
        // Create a new trust manager that trust all certificates
        TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(
                        X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(
                        X509Certificate[] certs, String authType) {
                }
            }
        };

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());

        //Anonymous class to override the default SSL hostname verifier, always returns true.
        HostnameVerifier allHostsValid = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        //Install the new Hostname verifier and socket factory to the https connection.
        URL url = new URL("https://localhost:"+ port +"/json/system/health");
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        // Both settings apply only to this connection object, not to the JVM-wide HTTPS defaults.
        con.setHostnameVerifier(allHostsValid);
        con.setSSLSocketFactory(sc.getSocketFactory());
        con.setRequestMethod("GET");

        con.connect();

        return con;
    }

    /**
     * Builds a fresh state on each call and resets healthInfo, so no data from an earlier tick
     * carries over. The endpoint is tried first, then the health file, and then the data is
     * checked. Each finding ORs its own bit into serviceState, so several conditions can be
     * reported at once.
     */
    public AgentServiceState checkServiceHealth() {
        AgentServiceState state = new AgentServiceState();
        healthInfo = null;

        try {
            log.info("Checking Agent Service Health");

            try {
                // If the network config cannot be loaded, no connection is made and the
                // service-down bit is not set, so run will take no recovery action on this tick.
                if (loadNetworkConfig())
                {
                    URLConnection con = null;
                    if (networkConfig.isSecureServerPortEnabled())
                        con = getHTTPSConnection(networkConfig.getSecureServerPort());
                    else
                        con = getHTTPConnection(networkConfig.getServerPort());

                    if (con != null) {
                        // An HTTP 200 means the service is up, and its body is parsed as XML into
                        // TasksRunned. Any other code sets service down but keeps healthInfo null,
                        // so the health file is read next.
                        int responseCode = ((HttpURLConnection) con).getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            healthInfo = (TasksRunned) XMLMapper.fromXMLStream(con.getInputStream(), TasksRunned.class);

                            state.serviceState |= AgentServiceStateEnum.serviceUpAndRunning.getValue();
                            log.info("Agent Service Up and Running");
                        } else {
                            log.warning("Failed to retrieve Agent Healthinfo. Got resultcode: " + responseCode);
                            state.serviceState |= AgentServiceStateEnum.serviceDown.getValue();
                        }
                    }
                }
            } catch (XMLStreamException ex) {
                ErrorHandler.handleException(log, ex);
            } catch (ConnectException ex) {
                // Only a refused connection sets service down. Other exceptions are logged without
                // setting any state bit.
                state.serviceState |= AgentServiceStateEnum.serviceDown.getValue();
                log.warning("Can not connect to Agent Service. Agent Service not running");
            } catch (Exception ex) {
                ErrorHandler.handleException(log, ex);
            }

            // The fallback reads the same TasksRunned data from systemPath/config. This lets
            // database-failure details still reach run when the service is not answering.
            if (healthInfo == null) {
                healthInfo = new TasksRunned();
                try {
                    if(!healthInfo.load(systemPath + "/config")) {
                        healthInfo = null;
                        state.serviceState |= AgentServiceStateEnum.serviceNoHealth.getValue();
                        log.warning("Can not read to Agent Service health file.");
                    }
                    else
                        log.info("Got Agent HealthInfo from "+ systemPath + "/config") ;
                } catch (XMLStreamException ex) {
                    ErrorHandler.handleException(log, ex);
                    healthInfo = null;
                    state.serviceState |= AgentServiceStateEnum.serviceNoHealth.getValue();
                } catch (IOException ex) {
                    ErrorHandler.handleException(log, ex);
                    healthInfo = null;
                    state.serviceState |= AgentServiceStateEnum.serviceNoHealth.getValue();
                }
            }

            if (healthInfo != null) {
                // A database failure skips the update and sync age checks. Its error text and type
                // are copied to the state so run can choose a recovery path; type values outside 0
                // to 4 are not logged here.
                if (healthInfo.isDbFail()) {
                    state.serviceState |= AgentServiceStateEnum.dbFailure.getValue();
                    state.dbError = healthInfo.getDbFailError();
                    state.dbErrorType = healthInfo.getDbFailType();

                    switch (state.dbErrorType) {
                        case 0:  //DbError, we must send the logs
                            log.warning("Agent has DbError: " + healthInfo.getDbFailError()); break;
                        case 1:  //db is corrupted, we have to start rescue process
                            log.warning("Agent has corrupted database: " + healthInfo.getDbFailError()); break;
                        case 2:  //fixlevel failed, check for hotfix and send back the log
                            log.warning("Agent failed to run a fixlevel: " + healthInfo.getDbFailError()); break;
                        case 3:  //schema update failed, check for hotfix and send back the log
                            log.warning("Agent failed to run schema update: " + healthInfo.getDbFailError()); break;
                        case 4:  //DataLoad failed, check for hotfix and send back the log
                            log.warning("Agent failed to Load DeviceData: " + healthInfo.getDbFailError()); break;
                    }
                } else {
                    // Sets the limit at four days before now; for example, a last device update
                    // five days ago is before it and sets noDeviceUpdates.
                    Calendar notOlderThenCal = Calendar.getInstance();
                    notOlderThenCal.add(Calendar.DAY_OF_YEAR, -4);  //oldest accepted update / sync time

                    Calendar tmpcal = Calendar.getInstance(); //calendar with date to check

                    // A missing device update time counts as stale too, while a missing last sync
                    // time below sets no bit.
                    if (healthInfo.getLastDevicesUpdate() != null) {
                        tmpcal.setTime(healthInfo.getLastDevicesUpdate());
                        if (tmpcal.before(notOlderThenCal)) {
                            state.serviceState |= AgentServiceStateEnum.noDeviceUpdates.getValue();
                            log.warning("Agent has not updated any Devices since: " + healthInfo.getLastDevicesUpdate());
                        }
                    } else {
                        state.serviceState |= AgentServiceStateEnum.noDeviceUpdates.getValue();
                        log.warning("Agent never updated any Devices");
                    }


                    // The sync-failure flag is reported apart from the sync age, so both bits can
                    // be set on the same check.
                    if (healthInfo.isSyncFail()) {
                        state.serviceState |= AgentServiceStateEnum.syncFailure.getValue();
                        log.warning("Agent has SyncError: " + healthInfo.getSyncFailError());
                    }

                    if (healthInfo.getLastSync() != null) {

                        tmpcal.setTime(healthInfo.getLastSync());
                        if (tmpcal.before(notOlderThenCal)) {
                            state.serviceState |= AgentServiceStateEnum.noSync.getValue();
                            log.warning("Agent has not Synced to Server since: " + healthInfo.getLastSync());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorHandler.handleException(log, ex);
        }
        return state;
    }

    /**
     * Each tick retries initialization if needed, checks health, and acts only when the
     * service-down bit is set. A down service without a database failure may be restarted. A
     * database failure is handled by error type, using log upload, rescue database and hotfix.
     */
    @Override
    public void run() {
        // Timer runs its tasks on a single thread, and tryLock makes a tick that finds the lock
        // already held return at once instead of blocking that thread.
        if(!taskLock.tryLock())  //can not run concurrent
            return;

        try {
            if (!initialized) {
                initialized = initConfig();

                if (initialized)
                    initialized &= getVersion();

                if (initialized) {
                    initUpdateTest(updateConfig);
                }
            }

            if (!initialized) {
                return;
            }

            AgentServiceState state = checkServiceHealth();

            // Every other state, such as stale syncs or no health data with no down bit, is only
            // logged by checkServiceHealth and triggers nothing here.
            if ((state.serviceState & AgentServiceStateEnum.serviceDown.getValue()) != AgentServiceStateEnum.serviceDown.getValue())
                return;

            // This block handles a down service without a database failure. Without a recorded
            // startup try time nothing is done, and the block always returns.
            if ((state.serviceState & AgentServiceStateEnum.dbFailure.getValue()) != AgentServiceStateEnum.dbFailure.getValue())
            {
                //Agent Service is down but no dbError, it may hang on something:
                if(healthInfo != null && healthInfo.getStartUpTryTime() != null) {  //CheckTime!
                    log.info("Last Startup try Time:"+ healthInfo.getStartUpTryTime());
                    if(healthInfo.getLastStopTime() != null)
                        log.info("Last Stop Time:"+ healthInfo.getLastStopTime());

                    // getHoursToNow returns 0 for null, so a missing stop time needs the explicit
                    // null test. Example: startup try 4 h ago and stop 30 min ago gives 4 > 3 but
                    // 0 >= 1 is false, so there is no restart yet.
                    if(getHoursToNow(healthInfo.getStartUpTryTime()) > 3
                            && (getHoursToNow(healthInfo.getLastStopTime()) >= 1 || healthInfo.getLastStopTime() == null))  //at least 1 hour since stop
                    {
                        try {
                            // A result of 100 means the update server asked for a rescue, but this
                            // path only checks for a hotfix in that case. The restart below runs
                            // even if posting or the hotfix throws.
                            if(postLogFiles() == 100)
                                checkForHotfix();

                            log.info("Trying to restart Agent Service");
                        } catch (Exception ex) {
                            ErrorHandler.handleException(log, ex);
                        }

                        try {
                            if (PlatformUtils.restartService(systemPath, serviceName) == 0)
                                log.info("Agent Service restarted");
                        } catch (Exception ex) {
                            ErrorHandler.handleException(log, ex);
                        }
                    }
                }
                return;
            }


            // Each case returns after it acts, so at most one recovery path runs per tick. Type
            // values not listed fall out of the switch and do nothing.
            switch (state.dbErrorType) {
                // A plain database error tries the rescue database only when the server asks for
                // it. If no rescue is requested, including when the post was skipped within the
                // hour, it checks for a hotfix instead.
                case 0:  //DbError, we must send the logs
                    if (postLogFiles() == 100) {
                        if (!getRescueDb())
                            sendDbErrorEvent();
                        return;
                    }
                    checkForHotfix();
                    return;
                // A corrupted database always tries the rescue database, whatever the log post
                // returned.
                case 1:  //db is corrupted, we have to start rescue process
                    postLogFiles();
                    if(!getRescueDb())
                        sendDbCorruptionEvent();
                    return;
                // Cases 2 and 3 act the same way: the rescue database when the server asks for it,
                // a hotfix if that rescue fails, and otherwise only a hotfix.
                case 2:  //fixlevel failed, check for hotfix and send back the log
                    if (postLogFiles() == 100) {  //the update server tells us to take rescue
                        if (!getRescueDb())
                            checkForHotfix();
                        return;
                    }
                    checkForHotfix();
                    return;
                case 3:  //schema update failed, check for hotfix and send back the log
                    if (postLogFiles() == 100) {
                        if (!getRescueDb())
                            checkForHotfix();
                        return;
                    }
                    checkForHotfix();
                    return;
                // Type 9 is only logged by checkServiceHealth and gets no recovery here.
                case 9:  //report other issues, but do nothing, dont know what to do!
                    return;
                case 4:  //DataLoad failed, check for hotfix and send back the log
                    postLogFiles();
                    if (!getRescueDb()) {
                        checkForHotfix();  //hotfix only, we dont know what happened
                    }
                    return;
            }
        }
        catch(Exception ex)
        {
            ErrorHandler.handleException(log, ex);
        }
        finally {
            // The unlock sits in finally because the early returns inside the try would otherwise
            // leave the lock held and block every later tick.
            taskLock.unlock();  //must be unlocked always!
        }
    }

    /**
     * Loads the sync config, fetches a rescue package for this agent's id and, if that works,
     * restarts the service. An exception from the sync config load is not caught here and goes up
     * to run's handler.
     */
    private boolean getRescueDb() throws Exception {
        SyncConfig syncConfig = new SyncConfig();
        boolean ret = syncConfig.load(systemPath + "/config");

        try {
            if (ret)
                ret = DBRescue.getDBRescuePackage(log, systemPath, networkConfig, syncConfig, healthInfo.getAgentId());

            // The return value reports only whether the rescue package was obtained; a failed
            // restart is logged but does not change it.
            if (ret) {
                try {
                    log.info("Trying to restart Agent Service after DB Rescue");
                    if (PlatformUtils.restartService(systemPath, serviceName) == 0)
                        log.info("Agent Service restarted");
                } catch (Exception ex) {
                    ErrorHandler.handleException(log, ex);
                }
            }
        } catch (Exception ex) {
            ret = false;
            ErrorHandler.handleException(log, ex);
        }
        return ret;
    }

    /**
     * Returns whole hours since the timestamp, rounded down; null and future timestamps give 0.
     * Example: 119 minutes ago gives 1.
     */
    private long getHoursToNow(Timestamp timestamp) {

        if (timestamp == null)
            return 0;

        Date currentDate = new Date();

        long diff = currentDate.getTime() - timestamp.getTime(); //in ms

        if (diff < 0)  //timestamp is into future
            return 0;

        return TimeUnit.MILLISECONDS.toHours(diff);
    }

    /**
     * Same rules as getHoursToNow but counts whole minutes, rounded down.
     */
    private long getMinutesToNow(Timestamp timestamp) {

        if (timestamp == null)
            return 0;

        Date currentDate = new Date();

        long diff = currentDate.getTime() - timestamp.getTime(); //in ms

        if (diff < 0)  //timestamp is into future
            return 0;

        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    /**
     * Asks the update server for an agent hotfix for the current version and build. If one is
     * available, it downloads it, stops the service and runs the update, then returns true; every
     * other outcome returns false.
     */
    private boolean checkForHotfix() {
        try {
            if(healthInfo.getStartUpTryTime() != null) {
                log.info("Last Service Startup Try:"+ healthInfo.getStartUpTryTime());
                // Skips the check while the last startup try is under two hours old; with
                // whole-hour rounding, a try made 1 h 59 min ago still counts as 1 and is skipped.
                if(getHoursToNow(healthInfo.getStartUpTryTime()) < 2)
                {
                    log.info("Skipping Agent Hotfix check");
                    return false;
                }
            }

            log.info("Checking for Agent Hotfix");

            SyncConfig syncConfig = new SyncConfig();

            try {
                syncConfig.load(systemPath + "/config");
            } catch (Exception ex) {
                    ErrorHandler.handleException(log, ex);
            }

            // Re-reads version.nfo so the request carries the version and build installed right
            // now, not the values read at startup.
            getVersion();

            UpdateRequest updateRequest = Hotfix.getHotfixRequest(healthInfo, version, build);
            // A null answer is logged as a bad server response. A non-null answer with no update
            // available falls through to the no-hotfix message.
            UpdateRequest checkRequest = Hotfix.checkForHotFix(updateRequest, updateConfig, networkConfig, syncConfig);


            if (checkRequest != null) {
                if (checkRequest.updateAvailable) {
                    log.info("Agent Hotfix Available");

                    UpdateInfo updateInfo = Hotfix.getHotfix(systemPath, updateConfig, networkConfig, checkRequest);

                    if (updateInfo != null) {
                        log.info("Installing AgentHotfix");

                        // The service is stopped before the update runs. This method does not
                        // restart it, so the next tick's health check finds it down again.
                        PlatformUtils.stopService(systemPath, serviceName);
                        Hotfix.runUpdate(systemPath, updateInfo.updatePath);

                        return true;  //We were Successful
                    }
                }
                log.info("No Agent Hotfix Available");
            } else
                log.warning("Wrong Update Server Resonse");

        } catch (XMLStreamException ex) {
            ErrorHandler.handleException(log, ex);
        } catch (ConnectException ex) {
            ErrorHandler.handleException(log, ex);
        } catch (Exception ex) {
            ErrorHandler.handleException(log, ex);
        }

        return false;  //we had an Error or Problem
    }

    /**
     * Uploads the agent's log files together with a hotfix request. It returns 100 when the upload
     * worked and the reply marks an update as available, which callers take as the signal to get
     * the rescue database; every other outcome returns 0.
     */
    private int postLogFiles() {
        try {
            if(lastLogPost != null) {
                log.info("Last Logfiles post Time:"+ lastLogPost);
                // Within an hour of the last successful upload it returns 0 at once, so callers
                // cannot tell a skipped post from a failed one.
                if(getHoursToNow(lastLogPost) < 1)
                {
                    log.info("Skipping Agent Logfiles Post");
                    return 0;
                }
            }
            
            log.info("Posting Agent Logfiles");

            SyncConfig syncConfig = new SyncConfig();

            try {
                syncConfig.load(systemPath + "/config");
            } catch (Exception ex) {
                    ErrorHandler.handleException(log, ex);
            }

            getVersion();
            UpdateRequest updateRequest = Hotfix.getHotfixRequest(healthInfo, version, build);

            if (Hotfix.postLogFiles(healthInfo.getAgentId(), systemPath, updateConfig, networkConfig, updateRequest, syncConfig)) {
                log.info("Agent Logfiles successfully posted");

                // The time is recorded only after a successful upload, so failed uploads are
                // retried on the next tick.
                lastLogPost = new Timestamp((new Date()).getTime());
                // The request object is read again after the post, so the server's answer is
                // expected to be written back into updateRequest.
                if(updateRequest.updateAvailable)
                {
                    log.info("Update server tells us to get rescue db");
                    return 100;   //tell watchdog we ahve to get rescue, update server expects this
                }
                return 0;
            }
        }
        catch (XMLStreamException ex) { ErrorHandler.handleException(log, ex); }
        catch (ConnectException ex) { ErrorHandler.handleException(log, ex); }
        catch (Exception ex) { ErrorHandler.handleException(log, ex); }
        
        // Exceptions and a failed upload both end here with 0.
        return 0;
    }

    private boolean sendDbCorruptionEvent() {
        return true;
    }

    private boolean sendDbErrorEvent() {
        return true;
    }
}
