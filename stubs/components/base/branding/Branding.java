// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.branding;

// the product's names
public class Branding {
    public static String brand = "examplevendor";
    public static String agentName = "ExampleVendor Agent";
    public static String agentShortName = "Agent";
    // what the service manager knows the agent service by
    public static String agentNixServiceName = "examplevendor-agent";
    public static String agentWinServiceName = "ExampleVendorAgent";
}
