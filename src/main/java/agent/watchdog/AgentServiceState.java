/*
 * Mutable holder of a service state code, starting at zero, plus database error text and type.
 */
package agent.watchdog;

public class AgentServiceState{

    public int serviceState = 0;
    public String dbError;
    public int dbErrorType;
}
