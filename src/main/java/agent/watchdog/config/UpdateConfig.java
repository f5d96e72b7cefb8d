/*
 * Holds the agent's update settings as a JAXB root element: endpoints for agent, model and key
 * updates, login and password, one auto-update switch per kind, notification options and a
 * test-mode string. All accessors synchronize on the instance. The three endpoint fields and their
 * getters are XmlTransient, so they stay out of the marshalled XML and keep their initializer
 * values unless code sets them. The two methods at the end pass this object and another
 * UpdateConfig to ObjectChangesList to build and sync change lists.
 */
package agent.watchdog.config;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class UpdateConfig extends ConfigBase {
	
	/**
	 * Layout version reported to ConfigBase, fixed at 0.
	 */
	protected int currentVersion() {
		return 0;
	}
	
	/**
	 * Marked transient on both field and getter, so this endpoint is neither written to nor read
	 * from the XML; only setAgentUpdateUrl changes it at run time.
	 */
	@XmlTransient
	private String agentUpdateUrl = "https://update.vendor.example/update/agent";
	
	@XmlTransient
	private String modelUpdateUrl = "https://update.vendor.example/update/model";
	
	@XmlTransient
	private String keyUpdateUrl = "https://update.vendor.example/update/key";
	
	/**
	 * Login and password carry no XmlTransient, so unlike the endpoints they are part of the
	 * marshalled XML.
	 */
	private String updateLogin = "update";
	
	private String updatePasswd = "UPDATE_PASSWORD";
	
	/**
	 * Only the three auto-update switches and the two notification settings carry
	 * ObjectPropertyChange; login, password, endpoints and testMode do not.
	 */
	@ObjectPropertyChange
	private boolean autoAgentUpdate = true;
	
	@ObjectPropertyChange
	private boolean autoModelUpdate = true;
	
	@ObjectPropertyChange
	private boolean autoKeyUpdate = true;
	
	@ObjectPropertyChange
	private boolean notifyAfterUpdate = false;
	
	@ObjectPropertyChange
	private String notifyRecipient = "";
	
	/**
	 * Defaults to null, unlike the other strings here, so readers of getTestMode must handle a
	 * missing value.
	 */
	private String testMode = null;
	
	public synchronized boolean isAutoAgentUpdate() {
		return autoAgentUpdate;
	}

	public synchronized void setAutoAgentUpdate(boolean autoAgentUpdate) {
		this.autoAgentUpdate = autoAgentUpdate;
	}

	public synchronized boolean isAutoModelUpdate() {
		return autoModelUpdate;
	}

	public synchronized void setAutoModelUpdate(boolean autoModelUpdate) {
		this.autoModelUpdate = autoModelUpdate;
	}

	public synchronized boolean isAutoKeyUpdate() {
		return autoKeyUpdate;
	}

	public synchronized void setAutoKeyUpdate(boolean autoKeyUpdate) {
		this.autoKeyUpdate = autoKeyUpdate;
	}

	public synchronized boolean isNotifyAfterUpdate() {
		return notifyAfterUpdate;
	}

	public synchronized void setNotifyAfterUpdate(boolean notifyAfterUpdate) {
		this.notifyAfterUpdate = notifyAfterUpdate;
	}

	public synchronized String getNotifyRecipient() {
		return notifyRecipient;
	}

	public synchronized void setNotifyRecipient(String notifyRecipient) {
		this.notifyRecipient = notifyRecipient;
	}

	@XmlTransient
	public synchronized String getAgentUpdateUrl() {
		return agentUpdateUrl;
	}

	@XmlTransient
	public synchronized String getModelUpdateUrl() {
		return modelUpdateUrl;
	}

	@XmlTransient
	public synchronized String getKeyUpdateUrl() {
		return keyUpdateUrl;
	}

	public synchronized String getUpdateLogin() {
		return updateLogin;
	}

	public synchronized String getUpdatePasswd() {
		return updatePasswd;
	}

	public synchronized void setUpdateLogin(String updateLogin) {
		this.updateLogin = updateLogin;
	}

	public synchronized void setUpdatePasswd(String updatePasswd) {
		this.updatePasswd = updatePasswd;
	}

	public synchronized void setAgentUpdateUrl(String agentUpdateUrl) {
		this.agentUpdateUrl = agentUpdateUrl;
	}

	public synchronized void setModelUpdateUrl(String modelUpdateUrl) {
		this.modelUpdateUrl = modelUpdateUrl;
	}

	public synchronized void setKeyUpdateUrl(String keyUpdateUrl) {
		this.keyUpdateUrl = keyUpdateUrl;
	}

	/**
	 * True when at least one switch is on; the non-short-circuit | evaluates all three, e.g. agent
	 * false, model true, key false gives true, and all three false gives false.
	 */
	public synchronized boolean isAutoUpdateEnabled() {
		return autoAgentUpdate | autoModelUpdate | autoKeyUpdate;
	}

	public synchronized String getTestMode() {
		return testMode;
	}

	public synchronized void setTestMode(String testMode) {
		this.testMode = testMode;
	}
	
	/**
	 * Passes null first, the given config second and this object third, with name as the label;
	 * swapping config and this would swap the two sides the list is built from.
	 */
	public ObjectChangesList buildChangesList(UpdateConfig config, String name) throws NoSuchFieldException, SecurityException, IllegalAccessException{
		return ObjectChangesList.buildChangesList(null, config, this, name);
	}
	
	/**
	 * Reduces each list to its getMaxChanges result for the "UpdateConfig" key, then has
	 * ObjectChangesList sync between config and this; both lists must be non-null since
	 * getMaxChanges is called on each, and this object is returned.
	 */
	public UpdateConfig syncPropertyChanges(UpdateConfig config, ObjectChangesList configChanges, ObjectChangesList currentChanges) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		ObjectChangesList.syncPropertyChanges(config, configChanges.getMaxChanges(null, "UpdateConfig"), 
				this, currentChanges.getMaxChanges(null, "UpdateConfig"));
		return this;
	}
}
