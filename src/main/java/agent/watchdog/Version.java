/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package agent.watchdog;

public class Version{

}
