/*
 * Gives each agent service state a fixed integer code and turns a code back into its state,
 * falling back to unknown.
 */
package agent.watchdog;

public enum AgentServiceStateEnum{
    unknown(0),
    serviceUpAndRunning(1),
    serviceDown(2),
    serviceNoHealth(4),
    dbFailure(8),
    dbGeneralFailure(32),
    noDeviceUpdates(64),
    syncFailure(128),
    noSync(256);
    private int value;

    public int getValue(){ return value; }

    AgentServiceStateEnum(int value){
        this.value = value;
    }

    public static AgentServiceStateEnum get(int value){
        for(AgentServiceStateEnum state : values()){
            if(state.value == value){
                return state;
            }
        }
        // Codes no constant holds, such as 3 or 16, map to unknown.
        return unknown;
    }
}
