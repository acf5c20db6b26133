/*
 * Stand-in for Cling's Android layer, which jUPnP does not have: a java.util.logging handler that
 * writes each record to android.util.Log.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidLogHandler extends Handler {

    @Override
    public void publish(LogRecord record) {
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        String tag = record.getLoggerName() == null ? "jupnp" : record.getLoggerName();
        // Log tags longer than 23 characters are refused on older Android versions.
        if (tag.length() > 23) tag = tag.substring(tag.length() - 23);
        String message = String.valueOf(record.getMessage());
        if (record.getThrown() != null) message += '\n' + Log.getStackTraceString(record.getThrown());
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
