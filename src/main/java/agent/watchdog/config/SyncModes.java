/*
 * Sync modes pairing a numeric code with a default port, zero when none applies, plus lookup from
 * code to mode.
 */
package agent.watchdog.config;

public enum SyncModes { 

	disabled(0, 0),
	eMail(1, 0),
	HTTP(2, 80),
	HTTPS(3, 443);
	
	private int value;
	private int port;
	public int getValue() { return this.value; }
	public String getName() { return this.name(); }
	public int getPort() { return this.port; } // default port
	
	SyncModes(int value, int port) { 
		this.value = value;
		this.port = port;
	} 
	
	/**
	 * Returns null for an unknown code such as 4.
	 */
	public static SyncModes get(int value){
		for (SyncModes modes : SyncModes.values()){ 
			if (modes.value == value) return modes; 
		} 
		return null;
	} 
}
