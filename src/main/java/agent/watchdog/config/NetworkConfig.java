/*
 * Holds the agent's network settings as a JAXB-annotated subclass of ConfigBase: IP scanner
 * tuning, device discovery and grouping options, local server ports, address parameters and proxy
 * credentials. Each field has a simple get/set pair that stores its argument unchanged, with no
 * range or null checks. Every setter and most getters are synchronized on the instance, the same
 * lock load holds, so a caller going through those accessors waits for a reload to finish. Loading
 * itself is left to ConfigBase; the override then passes the stored proxy password through
 * decodePassword when the inherited version is positive.
 */
package agent.watchdog.config;

import components.base.branding.Branding;
import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marks the class as a JAXB root element, so an instance maps to a whole XML document of its own.
 */
@XmlRootElement
public class NetworkConfig extends ConfigBase {

	/**
	 * The inherited version field, not this method, decides whether load decodes the proxy
	 * password.
	 */
	protected int currentVersion() {
		return 1;
	}

	/**
	 * Scanner and naming options, which carry no ObjectPropertyChange marker, unlike the fields
	 * below. Their setters accept any int, so a zero or negative thread count, timeout or wait
	 * time is stored as given.
	 */
	private int networkType = 0;
	private int numberOfICMPThreads = 254;
	private int icmpTimeout = 10000;
	private int ipScannerWaitTime = 5000;
	private boolean allowSnmpNameReplace = true;
	private boolean allowHostnameReplace = true;
	private boolean hostnameFirst = false;
	private boolean forceIp = false;
	
	/**
	 * Discovery and grouping options. newDevicesGroup is a String defaulting to "0", not an int,
	 * so code that compares it with a numeric group id has to convert it first.
	 */
	@ObjectPropertyChange
	private boolean ipRangesDetected = false;
	@ObjectPropertyChange
	private boolean assignNewToGroup = false;
	@ObjectPropertyChange
	private boolean includeGroupRanges = true;
	@ObjectPropertyChange
	private String newDevicesGroup = "0";

	@ObjectPropertyChange
	private boolean autoScan = false;
	@ObjectPropertyChange
	private boolean autoScanLocalAgent = true;
	@ObjectPropertyChange
	private boolean notifyNewDevices = false;

	@ObjectPropertyChange
	private boolean portDetected = false;
	@ObjectPropertyChange
	private boolean hostapdEnabled = true;
	@ObjectPropertyChange
	private int hostapdPort = 25100;

	/**
	 * Local server listener settings: the plain port 80 is enabled by default, the secure port 443
	 * is disabled, and secureRedirectEnabled starts true. No setter checks the 1 to 65535 range or
	 * that the two ports differ.
	 */
	@ObjectPropertyChange
	private int serverPort = 80;
	@ObjectPropertyChange
	private int secureServerPort = 443;
	@ObjectPropertyChange
	private boolean serverPortEnabled = true;
	@ObjectPropertyChange
	private boolean secureServerPortEnabled = false;
	@ObjectPropertyChange
	private boolean secureRedirectEnabled = true;

	// Server address parameter
	@ObjectPropertyChange
	private boolean useDHCP = true;
	/**
	 * The address parameters all start as the empty string rather than null, so a reader can test
	 * their length without a null check until a setter stores null.
	 */
	@ObjectPropertyChange
	private String interfaceName = "";
	@ObjectPropertyChange
	private String interfaceDisplayName = "";
	@ObjectPropertyChange
	private String ipAddress = "";
	@ObjectPropertyChange
	private String hostName = "";
	@ObjectPropertyChange
	private String netMask = "";
	@ObjectPropertyChange
	private String gateway = "";
	@ObjectPropertyChange
	private String dnsServer = "";
	@ObjectPropertyChange
	private String dnsSearch = "";
	@ObjectPropertyChange
	private String dhcpServer = "";
	@ObjectPropertyChange
	private String macAddress = "";
	/**
	 * Initialised from the Branding agent name when the instance is constructed; a later change to
	 * Branding does not alter an existing instance.
	 */
	@ObjectPropertyChange
	private String agentName = Branding.agentName;
	/**
	 * Unlike the address strings, the proxy server, user and password have no initializer, so a
	 * fresh instance reports null, not an empty string, for each of them.
	 */
	@ObjectPropertyChange
	private String proxyServer;
	@ObjectPropertyChange
	private int proxyPort = 8080;
	@ObjectPropertyChange
	private String proxyUser;
	/**
	 * After a successful load with a positive version, this holds whatever decodePassword returned
	 * for the value read. The setter stores its argument unchanged.
	 */
	@ObjectPropertyChange
	private String proxyPassword;
	@ObjectPropertyChange
	private boolean proxyUseSSLTunnel = false;
	@ObjectPropertyChange
	private boolean proxyUseDefault = false;

	/**
	 * The accessors below do no validation and never transform values; only load rewrites a field
	 * on its own.
	 */
	public synchronized boolean isAllowSnmpNameReplace() {
		return allowSnmpNameReplace;
	}
	public synchronized void setAllowSnmpNameReplace(boolean allowSnmpNameReplace) {
		this.allowSnmpNameReplace = allowSnmpNameReplace;
	}
	public synchronized boolean isHostapdEnabled() {
		return hostapdEnabled;
	}
	public synchronized void setHostapdEnabled(boolean hostapdEnabled) {
		this.hostapdEnabled = hostapdEnabled;
	}
	public synchronized int getServerPort() {
		return serverPort;
	}
	public synchronized void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	public synchronized int getSecureServerPort() {
		return secureServerPort;
	}
	public synchronized void setSecureServerPort(int secureServerPort) {
		this.secureServerPort = secureServerPort;
	}
	public synchronized boolean isServerPortEnabled() {
		return serverPortEnabled;
	}
	public synchronized void setServerPortEnabled(boolean serverPortEnabled) {
		this.serverPortEnabled = serverPortEnabled;
	}
	public synchronized boolean isSecureServerPortEnabled() {
		return secureServerPortEnabled;
	}
	public synchronized void setSecureServerPortEnabled(
			boolean secureServerPortEnabled) {
		this.secureServerPortEnabled = secureServerPortEnabled;
	}
	public synchronized boolean isSecureRedirectEnabled() {
		return secureRedirectEnabled;
	}
	public synchronized void setSecureRedirectEnabled(
			boolean secureRedirectEnabled) {
		this.secureRedirectEnabled = secureRedirectEnabled;
	}
	/**
	 * Unlike most getters here, this one reads without taking the instance lock, as do the other
	 * scanner getters, isUseDHCP and isAllowHostnameReplace.
	 */
	public boolean isHostnameFirst() {
		return hostnameFirst;
	}
	public synchronized void setHostnameFirst(boolean hostnameFirst) {
		this.hostnameFirst = hostnameFirst;
	}
	public int getNetworkType() {
		return networkType;
	}
	public synchronized void setNetworkType(int networkType) {
		this.networkType = networkType;
	}
	public int getNumberOfICMPThreads() {
		return numberOfICMPThreads;
	}
	public synchronized void setNumberOfICMPThreads(int numberOfICMPThreads) {
		this.numberOfICMPThreads = numberOfICMPThreads;
	}
	public int getIcmpTimeout() {
		return icmpTimeout;
	}
	public synchronized void setIcmpTimeout(int icmpTimeout) {
		this.icmpTimeout = icmpTimeout;
	}
	public int getIpScannerWaitTime() {
		return ipScannerWaitTime;
	}
	public synchronized void setIpScannerWaitTime(int ipScannerWaitTime) {
		this.ipScannerWaitTime = ipScannerWaitTime;
	}
	public boolean isUseDHCP() {
		return useDHCP;
	}
	public synchronized void setUseDHCP(boolean useDHCP) {
		this.useDHCP = useDHCP;
	}
	public synchronized boolean isIpRangesDetected() {
		return ipRangesDetected;
	}
	public synchronized void setIpRangesDetected(boolean ipRangesDetected) {
		this.ipRangesDetected = ipRangesDetected;
	}
	public synchronized int getHostapdPort() {
		return hostapdPort;
	}
	public synchronized void setHostapdPort(int hostapdPort) {
		this.hostapdPort = hostapdPort;
	}
	public synchronized String getDhcpServer() {
		return dhcpServer;
	}
	public synchronized void setDhcpServer(String dhcpServer) {
		this.dhcpServer = dhcpServer;
	}
	public synchronized String getIpAddress() {
		return ipAddress;
	}
	public synchronized void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public synchronized String getHostName() {
		return hostName;
	}
	public synchronized void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public synchronized String getNetMask() {
		return netMask;
	}
	public synchronized void setNetMask(String netMask) {
		this.netMask = netMask;
	}
	public synchronized String getGateway() {
		return gateway;
	}
	public synchronized void setGateway(String gateway) {
		this.gateway = gateway;
	}
	public synchronized String getDnsServer() {
		return dnsServer;
	}
	public synchronized void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}
	public synchronized String getMacAddress() {
		return macAddress;
	}
	public synchronized void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public synchronized boolean isAutoScan() {
		return autoScan;
	}
	public synchronized boolean isAssignNewToGroup() {
		return assignNewToGroup;
	}
	public synchronized void setAssignNewToGroup(boolean assignNewToGroup) {
		this.assignNewToGroup = assignNewToGroup;
	}
	public synchronized boolean isIncludeGroupRanges() {
		return includeGroupRanges;
	}
	public synchronized void setIncludeGroupRanges(boolean includeGroupRanges) {
		this.includeGroupRanges = includeGroupRanges;
	}
	public synchronized String getNewDevicesGroup() {
		return newDevicesGroup;
	}
	public synchronized void setNewDevicesGroup(String newDevicesGroup) {
		this.newDevicesGroup = newDevicesGroup;
	}
	public synchronized void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}
	public synchronized boolean isAutoScanLocalAgent() {
		return autoScanLocalAgent;
	}
	public synchronized void setAutoScanLocalAgent(boolean autoScanLocalAgent) {
		this.autoScanLocalAgent = autoScanLocalAgent;
	}
	public boolean isAllowHostnameReplace() {
		return allowHostnameReplace;
	}
	public synchronized boolean isNotifyNewDevices() {
		return notifyNewDevices;
	}
	public synchronized void setNotifyNewDevices(boolean notifyNewDevices) {
		this.notifyNewDevices = notifyNewDevices;
	}
	public synchronized void setAllowHostnameReplace(boolean allowHostnameReplace) {
		this.allowHostnameReplace = allowHostnameReplace;
	}
	public synchronized String getInterfaceName() {
		return interfaceName;
	}
	public synchronized void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	public synchronized String getAgentName() {
		return agentName;
	}
	public synchronized void setAgentName(String agentName) {
		this.agentName = agentName;
	}
	public synchronized String getInterfaceDisplayName() {
		return interfaceDisplayName;
	}
	public synchronized void setInterfaceDisplayName(String interfaceDisplayName) {
		this.interfaceDisplayName = interfaceDisplayName;
	}
	public synchronized boolean isForceIp() {
		return forceIp;
	}
	public synchronized void setForceIp(boolean forceIp) {
		this.forceIp = forceIp;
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
	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}
	public synchronized void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}
	public synchronized String getDnsSearch() {
		return dnsSearch;
	}
	public synchronized void setDnsSearch(String dnsSearch) {
		this.dnsSearch = dnsSearch;
	}
	public synchronized boolean isPortDetected() {
		return portDetected;
	}
	public synchronized void setPortDetected(boolean portDetected) {
		this.portDetected = portDetected;
	}
	@Override 
	public synchronized boolean load(String fileName) throws Exception {
		// ConfigBase fills the fields from the file first; any exception it throws propagates, and
		// the decoding below is skipped.
		boolean load = super.load(fileName);
		if(load) {
			// Only a positive inherited version triggers decoding; with version 0 or less,
			// proxyPassword stays exactly as read.
			if(version > 0) {					
				// Runs while load still holds the instance lock, so a synchronized getter cannot
				// return the value as it was before decoding.
				proxyPassword = decodePassword(proxyPassword);
			} // version
		} // if load
		// Returns ConfigBase's result unchanged; false means no decoding took place.
		return load;
	}


}
