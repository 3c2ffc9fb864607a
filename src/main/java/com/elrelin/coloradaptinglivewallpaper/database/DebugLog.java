/*
 * Every method has an empty body, so a call costs only the invocation and whatever the call site
 * builds first; debug(String) and verbose(String) still evaluate their argument before it is
 * discarded. The class holds no state and cannot be instantiated, so init sets nothing up, and any
 * method may be called first, from any thread.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

/**
 * The app's logging hooks. Callers build their message text beside the call and pass nothing, so
 * every level is a no-op; debug and verbose also take a ready message, which is dropped too.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void init() {
    }

    public static void b() {
    }

    public static void d() {
    }

    public static void f() {
    }

    public static void i() {
    }

    public static void debug() {
    }

    public static void debug(String msg) {
    }

    public static void verbose() {
    }

    public static void verbose(String msg) {
    }

    public static void info() {
    }

    public static void error() {
    }

    public static void trace() {
    }

    public static void mark() {
    }

    public static void log() {
    }

    public static void logCall() {
    }

    public static void logCreateView() {
    }

    public static void logDebug() {
    }

    public static void logEntry() {
    }

    public static void logError() {
    }

    public static void logErrorExtra() {
    }

    public static void logEvent() {
    }

    public static void logInfo() {
    }

    public static void logMessage() {
    }

    public static void logNetwork() {
    }

    public static void logStackTrace() {
    }

    public static void logStart() {
    }

    public static void logState() {
    }

    public static void logTrace() {
    }

    public static void logVerbose() {
    }

    public static void logWarn() {
    }

    public static void logWarning() {
    }
}
