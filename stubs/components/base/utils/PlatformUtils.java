// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.utils;

import java.io.File;
import java.io.IOException;

// asks the OS's service manager to stop or restart a service
public class PlatformUtils {

    public static boolean isWindows() {
        return RuntimeUtils.getInstance().isWindows();
    }

    public static boolean isUnix() {
        return RuntimeUtils.getInstance().isUnix();
    }

    // returns the service manager's exit status, 0 meaning done
    public static int restartService(String systemPath, String serviceName) throws IOException, InterruptedException {
        if (isWindows()) {
            run(systemPath, "net", "stop", serviceName);
            return run(systemPath, "net", "start", serviceName);
        }
        return run(systemPath, "systemctl", "restart", serviceName);
    }

    public static int stopService(String systemPath, String serviceName) throws IOException, InterruptedException {
        if (isWindows())
            return run(systemPath, "net", "stop", serviceName);
        return run(systemPath, "systemctl", "stop", serviceName);
    }

    private static int run(String systemPath, String... command) throws IOException, InterruptedException {
        return new ProcessBuilder(command).directory(new File(systemPath)).inheritIO().start().waitFor();
    }
}
