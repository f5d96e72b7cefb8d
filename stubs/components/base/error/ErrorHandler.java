// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.error;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorHandler {

    // writes the exception, message and stack, to the log
    public static void handleException(Logger log, Exception ex) {
        log.log(Level.SEVERE, ex.getMessage(), ex);
    }
}
