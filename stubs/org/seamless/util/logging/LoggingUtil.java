/*
 * Stand-in for the logging helper of Cling's Android layer, which jUPnP does not have.
 */
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    /**
     * Puts the given handler in place of all the root logger's handlers.
     */
    public static void resetRootHandler(Handler handler) {
        // This takes a single handler, where seamless takes varargs; a null handler makes
        // addHandler throw after the old handlers have already been removed.
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler old : root.getHandlers()) {
            root.removeHandler(old);
        }
        root.addHandler(handler);
    }
}
