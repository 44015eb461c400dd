package com.elvalio.logger

import timber.log.Timber

/**
 * This class has a function for registration so that all uncaught exceptions anywhere
 * will be written to the log file as a fatal non-recoverable exceptions.
 */
object UncaughtExceptionHandler {
    private var systemDefaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Register UncaughtExceptionHandler to catch all uncaught exceptions.
     */
    fun registerExceptionHandler() {
        // Set the new exception handler.
        val systemDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        this.systemDefaultExceptionHandler = systemDefaultExceptionHandler
        // The previous handler is captured first so that it can be chained after logging.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Timber.e(e, "FATAL EXCEPTION: " + t.name)
            if (systemDefaultExceptionHandler == null) {
                // With no previous handler, the process exits with status 2. The throw runs only
                // if exit returns.
                System.exit(2)
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            }
            systemDefaultExceptionHandler.uncaughtException(t, e)
        }
    }

    /**
     * Remove the UncaughtExceptionHandler.
     */
    fun unregisterExceptionHandler() {
        // Restores the handler captured at registration.
        Thread.setDefaultUncaughtExceptionHandler(systemDefaultExceptionHandler)
    }
}
