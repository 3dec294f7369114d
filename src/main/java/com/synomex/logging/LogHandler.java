package com.synomex.logging;

import com.synomex.utils.LogUtils;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Routes java.util.logging records (the socket library logs through it) into the app's own log.
 */
public class LogHandler extends Handler {

    /**
     * Makes the given handler the only one on the root logger.
     */
    public static void setHandler(Handler handler) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler old : root.getHandlers()) {
            root.removeHandler(old);
        }
        root.addHandler(handler);
    }

    @Override
    public void publish(LogRecord record) {
        LogUtils.debug(record.getLoggerName() + " : " + record.getMessage());
    }

    @Override
    public void flush() {
        // Records go straight to LogUtils; nothing is buffered.
    }

    @Override
    public void close() {
        // Holds no resources.
    }
}
