/*
 * Wraps android.util.Log behind one process-wide instance that formats printf-style messages and
 * writes them at info, warn or error level under one fixed tag.
 */
package logging;

import android.util.Log;

/**
 * The app's single logger. Messages are printf-style format strings written to android.util.Log.
 */
public final class Logger {
    /**
     * Tests count warnings by this tag.
     */
    private static final String TAG = "PIP";
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void info(String format, Object... args) {
        // String.format throws when the arguments do not match the format.
        Log.i(TAG, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
