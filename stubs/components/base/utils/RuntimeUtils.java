// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.utils;

import java.util.HashMap;
import java.util.Map;

// what the program knows of the machine it runs on and of its registered packages
public class RuntimeUtils {

    // a registered package's manifest data
    public static class PackageInfo {
        public String specificationTitle;
    }

    private static final RuntimeUtils instance = new RuntimeUtils();

    public String osName = System.getProperty("os.name");
    public String osVersion = System.getProperty("os.version");
    public String osArch = System.getProperty("os.arch");

    private final Map<String, PackageInfo> packages = new HashMap<>();

    public static RuntimeUtils getInstance() {
        return instance;
    }

    public synchronized void addPackage(String name) {
        register(name, RuntimeUtils.class.getClassLoader().getDefinedPackage(name));
    }

    // registers the Java runtime's own package
    public synchronized void addJavaPackage() {
        register(Object.class.getPackageName(), Object.class.getPackage());
    }

    public synchronized PackageInfo getPackage(String name) {
        return packages.get(name);
    }

    private void register(String name, Package definedPackage) {
        PackageInfo info = packages.computeIfAbsent(name, key -> new PackageInfo());
        if (definedPackage != null)
            info.specificationTitle = definedPackage.getSpecificationTitle();
    }

    public boolean isWindows() {
        return osName.toLowerCase().startsWith("windows");
    }

    public boolean isUnix() {
        return !isWindows();
    }
}
