package agent.watchdog;

import java.util.logging.LogManager;

// The JVM resets the log manager in a shutdown hook of its own, beside the one Main attaches:
// this log manager leaves the log open then, so that the stop logged on a SIGTERM is written.
public class WatchdogLogManager extends LogManager {

    @Override
    public void reset() {
        if (!"Logging-Cleaner".equals(Thread.currentThread().getName()))
            super.reset();
    }
}
