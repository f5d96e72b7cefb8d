/*
 * Holds the agent's synchronization settings: the sync mode, server address and login, mail
 * transport options, proxy, retry limits and feature flags. The int in syncMode decides which
 * completeness check applies. checkConfig, checkManagerMailConfig and isDirectSync each map it
 * through SyncModes and route HTTP and HTTPS to checkServerConfig; only checkConfig also handles
 * the mail mode, via checkStoreConfig. Loading goes through ConfigBase, then forces the retired
 * status-update flag off and decodes the login password, while save is overridden to write
 * nothing. All getters and setters are synchronized; the check methods and isDirectSync are not.
 */
package agent.watchdog.config;

import components.base.branding.Branding;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * An instance can be read from a file through load, but this class's save writes nothing back, so
 * changes made through setters are not persisted by it.
 */
@XmlRootElement
public class SyncConfig extends ConfigBase {

	protected int currentVersion() {
		return 1;
	}

	/**
	 * Stored as the int value of a SyncModes constant; the check methods convert it back with
	 * SyncModes.get, while isSyncEnabled only tests the raw number.
	 */
	@ObjectPropertyChange
	private int syncMode = SyncModes.disabled.getValue();
	@ObjectPropertyChange
	private String syncServerURL = "";
	@ObjectPropertyChange
	private int syncServerPort = 443;
	/**
	 * Login name and password have no initializer and start as null. After a successful load, the
	 * password holds decodePassword's result for the stored value.
	 */
	@ObjectPropertyChange
	private String syncServerLoginName;
	@ObjectPropertyChange
	private String syncServerLoginPasswd;
	/**
	 * The three timeouts are plain ints (10000, 115 and 10). This class never converts or compares
	 * them, so each consumer applies its own unit.
	 */
	@ObjectPropertyChange
	private int syncServerTimeout = 10000;
	@ObjectPropertyChange
	private int syncServerReadTimeout = 115;
	@ObjectPropertyChange
	private int syncPullReadTimeout = 10;
	/**
	 * No initializer, so a new instance starts with false, Java's default for boolean.
	 */
	@ObjectPropertyChange
	private boolean supportUpdates;
	@ObjectPropertyChange
	private String syncMailAddress = "";
	@ObjectPropertyChange
	private String syncReceiveMailAddress = "";
	@ObjectPropertyChange
	private String syncMailSubject = Branding.agentShortName + " AgentData";
	/**
	 * load resets this to false after every successful read, so a true value in a file never
	 * survives loading; only a setter called afterwards can make it true.
	 */
	@ObjectPropertyChange
	private boolean syncAfterStatusUpdate = false;// removed
	@ObjectPropertyChange
	private boolean syncAfterVBMCounterUpdate = true;
	@ObjectPropertyChange
	private boolean syncOnTicket = true;
	@ObjectPropertyChange
	private boolean syncIntervalEnabled = true;
	@ObjectPropertyChange
	private boolean syncBidiEnabled = true;
	@ObjectPropertyChange
	private boolean checkServerCert = true;
	@ObjectPropertyChange
	private String proxyServer;
	@ObjectPropertyChange
	private int proxyPort = 8080;
	@ObjectPropertyChange
	private String proxyUser;
	@ObjectPropertyChange
	private String proxyPassword;
	@ObjectPropertyChange
	private boolean proxyUseSSLTunnel = false;
	@ObjectPropertyChange
	private int syncMailMaxAttachementSize = 0;
	/**
	 * Retry settings default to 4 connect tries and a reconnect wait of 90000. Both are stored as
	 * given, with no lower bound.
	 */
	@ObjectPropertyChange
	private int syncConnectTries = 4;
	@ObjectPropertyChange
	private int syncReconnectWait = 90000;
	@ObjectPropertyChange
	private int syncPostSpeedLimit = 256;
	@ObjectPropertyChange
	private boolean keepSyncMails = true;
	@ObjectPropertyChange
	private boolean serverSideMailHandling = false;
	@ObjectPropertyChange
	private boolean serverAgentLicensing = true;
	@ObjectPropertyChange
	private boolean serverBrandDownload = true;
	@ObjectPropertyChange
	private int syncVersion = 2;
	@ObjectPropertyChange
	private boolean usePullSync = false;
	
	public synchronized String getSyncServerURL() {
		return syncServerURL;
	}
	public synchronized void setSyncServerURL(String syncServerURL) {
		this.syncServerURL = syncServerURL;
	}
	public synchronized String getSyncServerLoginName() {
		return syncServerLoginName;
	}
	public synchronized void setSyncServerLoginName(String syncServerLoginName) {
		this.syncServerLoginName = syncServerLoginName;
	}
	public synchronized String getSyncServerLoginPasswd() {
		return syncServerLoginPasswd;
	}
	public synchronized void setSyncServerLoginPasswd(String syncServerLoginPass) {
		this.syncServerLoginPasswd = syncServerLoginPass;
	}
	public synchronized int getSyncServerTimeout() {
		return syncServerTimeout;
	}
	public synchronized void setSyncServerTimeout(int syncServerTimeout) {
		this.syncServerTimeout = syncServerTimeout;
	}
	public synchronized boolean isSupportUpdates() {
		return supportUpdates;
	}
	public synchronized void setSupportUpdates(boolean supportUpdates) {
		this.supportUpdates = supportUpdates;
	}
	public synchronized String getSyncMailAddress() {
		return syncMailAddress;
	}
	public synchronized void setSyncMailAddress(String syncMailAddress) {
		this.syncMailAddress = syncMailAddress;
	}
	public synchronized String getSyncReceiveMailAddress() {
		return syncReceiveMailAddress;
	}
	public synchronized void setSyncReceiveMailAddress(String syncReceiveMailAddress) {
		this.syncReceiveMailAddress = syncReceiveMailAddress;
	}
	public synchronized boolean isSyncAfterStatusUpdate() {
		return syncAfterStatusUpdate;
	}
	public synchronized void setSyncAfterStatusUpdate(boolean syncAfterStatusUpdate) {
		this.syncAfterStatusUpdate = syncAfterStatusUpdate;
	}
	public synchronized boolean isSyncAfterVBMCounterUpdate() {
		return syncAfterVBMCounterUpdate;
	}
	public synchronized void setSyncAfterVBMCounterUpdate(
			boolean syncAfterVBMCounterUpdate) {
		this.syncAfterVBMCounterUpdate = syncAfterVBMCounterUpdate;
	}
	public synchronized boolean isSyncIntervalEnabled() {
		return syncIntervalEnabled;
	}
	public synchronized void setSyncIntervalEnabled(boolean syncIntervalEnabled) {
		this.syncIntervalEnabled = syncIntervalEnabled;
	}
	public synchronized boolean isSyncBidiEnabled() {
		return syncBidiEnabled;
	}
	public synchronized void setSyncBidiEnabled(boolean syncBidiEnabled) {
		this.syncBidiEnabled = syncBidiEnabled;
	}
	public synchronized String getSyncMailSubject() {
		return syncMailSubject;
	}
	public synchronized void setSyncMailSubject(String syncMailSubject) {
		this.syncMailSubject = syncMailSubject;
	}
	public synchronized int getSyncMode() {
		return syncMode;
	}
	public synchronized void setSyncMode(int syncMode) {
		this.syncMode = syncMode;
	}
	public synchronized int getSyncServerPort() {
		return syncServerPort;
	}
	public synchronized void setSyncServerPort(int syncServerPort) {
		this.syncServerPort = syncServerPort;
	}
	/**
	 * Tests the raw int without going through SyncModes: any positive value counts as enabled, and
	 * zero or a negative value counts as disabled.
	 */
	public synchronized boolean isSyncEnabled() {
		return (syncMode > 0);
	}
	public synchronized boolean isCheckServerCert() {
		return checkServerCert;
	}
	public synchronized void setCheckServerCert(boolean checkServerCert) {
		this.checkServerCert = checkServerCert;
	}
	public synchronized String getProxyServer() {
		return proxyServer;
	}
	public synchronized void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}
	public synchronized int getProxyPort() {
		return proxyPort;
	}
	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public synchronized String getProxyUser() {
		return proxyUser;
	}
	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}
	public synchronized String getProxyPassword() {
		return proxyPassword;
	}
	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	public synchronized boolean isProxyUseSSLTunnel() {
		return proxyUseSSLTunnel;
	}
	public synchronized void setProxyUseSSLTunnel(boolean proxyUseSSLTunnel) {
		this.proxyUseSSLTunnel = proxyUseSSLTunnel;
	}
	public synchronized int getSyncMailMaxAttachementSize() {
		return syncMailMaxAttachementSize;
	}
	public synchronized void setSyncMailMaxAttachementSize(int syncMailMaxAttachementSize) {
		this.syncMailMaxAttachementSize = syncMailMaxAttachementSize;
	}
	public synchronized int getSyncConnectTries() {
		return syncConnectTries;
	}
	public synchronized void setSyncConnectTries(int syncConnectTries) {
		this.syncConnectTries = syncConnectTries;
	}
	public synchronized int getSyncReconnectWait() {
		return syncReconnectWait;
	}
	public synchronized void setSyncReconnectWait(int syncReconnectWait) {
		this.syncReconnectWait = syncReconnectWait;
	}
	public synchronized int getSyncPostSpeedLimit() {
		// A stored 0 is treated as unset. The getter writes 256 back into the field before
		// returning it, so reading changes state, which is why the lock matters here. Example:
		// after setSyncPostSpeedLimit(0), this returns 256, and the field keeps 256 from then on;
		// a negative value passes through unchanged.
		if(syncPostSpeedLimit == 0) this.syncPostSpeedLimit = 256;
		return syncPostSpeedLimit;
	}
	public synchronized void setSyncPostSpeedLimit(int syncPostSpeedLimit) {
		this.syncPostSpeedLimit = syncPostSpeedLimit;
	}
	public synchronized boolean isKeepSyncMails() {
		return keepSyncMails;
	}
	public synchronized void setKeepSyncMails(boolean keepSyncMails) {
		this.keepSyncMails = keepSyncMails;
	}
	public synchronized boolean isServerSideMailHandling() {
		return serverSideMailHandling;
	}
	public synchronized void setServerSideMailHandling(boolean serverSideMailHandling) {
		this.serverSideMailHandling = serverSideMailHandling;
	}
	public synchronized boolean isServerAgentLicensing() {
		return serverAgentLicensing;
	}
	public synchronized void setServerAgentLicensing(boolean serverAgentLicensing) {
		this.serverAgentLicensing = serverAgentLicensing;
	}
	public synchronized boolean isSyncOnTicket() {
		return syncOnTicket;
	}
	public synchronized void setSyncOnTicket(boolean syncOnTicket) {
		this.syncOnTicket = syncOnTicket;
	}
	public synchronized boolean isServerBrandDownload() {
		return serverBrandDownload;
	}
	public synchronized void setServerBrandDownload(boolean serverBrandDownload) {
		this.serverBrandDownload = serverBrandDownload;
	}
	public synchronized int getSyncVersion() {
		return syncVersion;
	}
	public synchronized void setSyncVersion(int syncVersion) {
		this.syncVersion = syncVersion;
	}
	public synchronized boolean isUsePullSync() {
		return usePullSync;
	}
	public synchronized void setUsePullSync(boolean usePullSync) {
		this.usePullSync = usePullSync;
	}
	public synchronized int getSyncServerReadTimeout() {
		return syncServerReadTimeout;
	}
	public synchronized void setSyncServerReadTimeout(int syncServerReadTimeout) {
		this.syncServerReadTimeout = syncServerReadTimeout;
	}
	public synchronized int getSyncPullReadTimeout() {
		return syncPullReadTimeout;
	}
	public synchronized void setSyncPullReadTimeout(int syncPullReadTimeout) {
		this.syncPullReadTimeout = syncPullReadTimeout;
	}
	
	//-------------------------------------------------------------------------
	@Override
	public synchronized boolean load(String fileName) throws Exception {
		// ConfigBase reads the file; an exception propagates, and a false result skips both
		// adjustments below.
		boolean load = super.load(fileName);
		if(load) {
			// The retired flag is forced off after every successful read, whatever the file held.
			syncAfterStatusUpdate = false;	
			// Decoded with no version check, unlike NetworkConfig; the proxy password in this
			// class is kept as read.
			syncServerLoginPasswd = decodePassword(syncServerLoginPasswd);
		} // if load
		return load;
	}

	// this configuration is never written
	@Override
	public synchronized void save(String fileName, boolean toOld, boolean toNew) 
			throws XMLStreamException, IOException {
	}

	//-------------------------------------------------------------------------
	// check if complete store configuration has been set
	public boolean checkStoreConfig() {
		// The non-short-circuit &= evaluates both tests, and the result is true only if the
		// subject and the receive address are both non-empty. With defaults, the subject always
		// ends in " AgentData" and so is non-empty, but the receive address is "", so this returns
		// false.
		boolean result = true;
		result &= !StringUtils.isNullOrEmpty(syncMailSubject);
		result &= !StringUtils.isNullOrEmpty(getSyncReceiveMailAddress());
		return result;
	}
	
	// check if complete server configuration has been set
	public boolean checkServerConfig() {
		boolean result = true;
		// With defaults the URL is "", so this is false even though port 443 passes; a port of 0
		// or a negative port also fails.
		result &= !StringUtils.isNullOrEmpty(syncServerURL);
		result &= (syncServerPort > 0);
		return result;
	}

	// check for different sync types if all required params have been set
	public boolean checkConfig(String context) {
		// Starts false, so any mode other than HTTPS, HTTP and eMail reports an incomplete
		// configuration.
		boolean result = false;
		switch(SyncModes.get(syncMode)) {
		case HTTPS:
		case HTTP:
			result = checkServerConfig();
			break;
		case eMail:
			// Mail mode needs a send address; with bidirectional sync on, which is the default, it
			// also needs checkStoreConfig. Example: with syncMailAddress set,
			// syncReceiveMailAddress "" and bidi on, the result is false; with bidi off, it is
			// true.
			result = !StringUtils.isNullOrEmpty(getSyncMailAddress());
			if(isSyncBidiEnabled()) {
				result &= checkStoreConfig();
			}
			break;
		default:
			break;
		} // switch
		return result;
	}
	
	// check for different sync types if all required params have been set
	public boolean checkManagerMailConfig() {
		// Only HTTP and HTTPS can report true, and then only when the server configuration is
		// complete and serverSideMailHandling is set, which defaults to false. The single &
		// evaluates both sides.
		boolean result = false;
		switch(SyncModes.get(syncMode)) {
		case HTTPS:
		case HTTP:
			result = checkServerConfig() & isServerSideMailHandling();
			break;
		default:
			break;
		} // switch
		return result;
	}

	// return true if directSync via SyncServer
	public boolean isDirectSync() {
		// For HTTP and HTTPS this applies the same server check as checkConfig. Mail mode falls to
		// the default case here and gives false, so a complete mail setup never counts as direct.
		boolean result = false;
		switch(SyncModes.get(syncMode)) {
		case HTTPS:
		case HTTP:
			result = checkServerConfig();
			break;
		default:
			break;
		} // switch
		return result;
	}
}
