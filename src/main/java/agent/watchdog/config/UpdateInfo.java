/*
 * Plain mutable holder pairing an update path with a version string.
 */
package agent.watchdog.config;

public class UpdateInfo {

	/**
	 * Both public fields start as empty strings rather than null.
	 */
	public String updatePath = "";
	
	public String updateVersion = "";
}
