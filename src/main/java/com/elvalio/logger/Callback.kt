/*
 * Notified on the main thread just before shareFileLogsAsync launches the email intent.
 */
package com.elvalio.logger

interface Callback {
    fun onShareLogs()
}
