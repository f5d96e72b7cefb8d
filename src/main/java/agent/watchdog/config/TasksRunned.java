/*
 * Holds the agent's runtime bookkeeping as a JAXB root element: when device and group scans,
 * syncs, update checks, device updates, startup and stop last happened, plus database and sync
 * failure flags with their error text and database version details. Every getter and setter is
 * synchronized on the instance, so threads sharing one record see each other's writes. Each
 * Timestamp getter carries TimestampAdapter, so JAXB converts those properties through that
 * adapter, while the two Date fields use JAXB's built-in Date handling. The update* helpers stamp
 * one field with the current wall-clock time.
 */
package agent.watchdog.config;

import components.base.mapper.TimestampAdapter;
import components.common.configuration.ConfigBase;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class TasksRunned extends ConfigBase {
	/**
	 * Layout version reported to ConfigBase for this record; it is fixed at 0.
	 */
	protected int currentVersion() {
		return 0;
	}

	/**
	 * Starts as an empty string rather than null, so a read before any setter still returns a
	 * non-null value.
	 */
	private String agentId = "";
	
	//Times of last scanning actions
	private Date lastDeviceScan;
	private Date lastGroupScan;
	
	private Timestamp startUpTime;
	private Timestamp startUpTryTime;
	private Timestamp lastStopTime;
	private Timestamp lastSync;
	private Timestamp lastDownSync;
	private Timestamp lastUpdateCheck;
	private Timestamp lastDevicesUpdate;
	
	/**
	 * Failure state starts as "no failure": flags false, type 0 and empty error texts, so a fresh
	 * record reports a healthy database and sync until a setter says otherwise.
	 */
	private boolean dbFail = false;
	private int dbFailType = 0;
	private boolean syncFail = false;
	private String dbFailError = "";
	private String syncFailError = "";
	/**
	 * Both database numbers stay at 0 until a caller records real values.
	 */
	private int dbVersion = 0;
	private int dbFixLevel = 0;
	
	public synchronized Date getLastDeviceScan() {
		return lastDeviceScan;
	}
	public synchronized void setLastDeviceScan(Date lastDeviceScan) {
		this.lastDeviceScan = lastDeviceScan;
	}
	public synchronized Date getLastGroupScan() {
		return lastGroupScan;
	}
	public synchronized void setLastGroupScan(Date lastGroupScan) {
		this.lastGroupScan = lastGroupScan;
	}
	/**
	 * The adapter is attached to the getter, where JAXB picks up this property; each Timestamp
	 * getter repeats the same annotation, so a new Timestamp property needs it too.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getLastSync() {
		return lastSync;
	}
	public synchronized void setLastSync(Timestamp lastSync) {
		this.lastSync = lastSync;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getLastDownSync() {
		return lastDownSync;
	}
	public synchronized void setLastDownSync(Timestamp lastDownSync) {
		this.lastDownSync = lastDownSync;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getLastUpdateCheck() {
		return lastUpdateCheck;
	}
	public synchronized void setLastUpdateCheck(Timestamp lastUpdateCheck) {
		this.lastUpdateCheck = lastUpdateCheck;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getLastDevicesUpdate() {
		return lastDevicesUpdate;
	}
	public synchronized void setLastDevicesUpdate(Timestamp lastDevicesUpdate) {
		this.lastDevicesUpdate = lastDevicesUpdate;
	}
	public synchronized boolean isDbFail() {
		return dbFail;
	}
	public synchronized void setDbFail(boolean dbFail) {
		this.dbFail = dbFail;
	}
	public synchronized String getDbFailError() {
		return dbFailError;
	}
	public synchronized void setDbFailError(String dbFailError) {
		this.dbFailError = dbFailError;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getStartUpTime() {
		return startUpTime;
	}
	public synchronized void setStartUpTime(Timestamp startUpTime) {
		this.startUpTime = startUpTime;
	}
	public synchronized int getDbVersion() {
		return dbVersion;
	}
	public synchronized void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}
	public synchronized int getDbFixLevel() {
		return dbFixLevel;
	}
	public synchronized void setDbFixLevel(int dbFixLevel) {
		this.dbFixLevel = dbFixLevel;
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getStartUpTryTime() {
		return startUpTryTime;
	}
	public synchronized void setStartUpTryTime(Timestamp startUpTryTime) {
		this.startUpTryTime = startUpTryTime;
	}

	/**
	 * Overwrites startUpTime with a Timestamp built from the current epoch milliseconds; to store
	 * any other instant, use setStartUpTime instead.
	 */
	public void updateStartupTime(){
		this.startUpTime = new Timestamp(new Date().getTime());
	}

	/**
	 * Same stamping as updateStartupTime, applied to the startup attempt field, so an attempt and
	 * a completed startup can carry different times.
	 */
	public void updateStartupTryTime(){
		this.startUpTryTime = new Timestamp(new Date().getTime());
	}
	
	/**
	 * Stamps lastStopTime with the current time; getLastStopTime returns it through the same
	 * Timestamp adapter as the other times.
	 */
	public void updateStopTime(){
		this.lastStopTime = new Timestamp(new Date().getTime());
	}
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getLastStopTime() {
		return lastStopTime;
	}
	public synchronized void setLastStopTime(Timestamp lastStopTime) {
		this.lastStopTime = lastStopTime;
	}
	/**
	 * Stamps lastDevicesUpdate with the current time, the in-place alternative to
	 * setLastDevicesUpdate.
	 */
	public void updateLastDevicesUpdate() {
		this.lastDevicesUpdate = new Timestamp(new Date().getTime());
	}
	public synchronized boolean isSyncFail() {
		return syncFail;
	}
	public synchronized void setSyncFail(boolean syncFail) {
		this.syncFail = syncFail;
	}
	public synchronized String getSyncFailError() {
		return syncFailError;
	}
	public synchronized void setSyncFailError(String syncFailError) {
		this.syncFailError = syncFailError;
	}
	public synchronized String getAgentId() {
		return agentId;
	}
	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	public synchronized int getDbFailType() {
		return dbFailType;
	}
	public synchronized void setDbFailType(int dbFailType) {
		this.dbFailType = dbFailType;
	}
}
