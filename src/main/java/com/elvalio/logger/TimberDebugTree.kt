package com.elvalio.logger

import timber.log.Timber
import timber.log.Timber.DebugTree
import timber.log.Timber.Forest
import timber.log.Timber.Tree

/**
 * DebugTree logging implementation for Timber
 * To enable debug logging in your applications, in onCreate or constructor you can do:
 * Timber.plant(new TimberDebugTree());
 */
class TimberDebugTree : DebugTree() {
    /**
     * Classes to ignore when working out the method name of the log statement
     */
    private val ignoreList: List<String> = listOf(
            Timber::class.java.name,
            Forest::class.java.name,
            Tree::class.java.name,
            DebugTree::class.java.name,
            TimberDebugTree::class.java.name,
            Logger::class.java.name
        )

    /**
     * Finds the first element in the call stack that is not in 'ignoreList'
     *
     * @return A string with the classname, line number and method name
     */
    private fun getLogPrefix(): String {
        // Walks a fresh stack trace and skips frames from Timber, this tree and Logger, so the
        // prefix names the real caller.
        for (traceElement in Throwable().stackTrace) {
            if (!ignoreList.contains(traceElement.className)) return createLogPrefix(traceElement)
        }
        // Only reached when every frame belongs to an ignored class.
        throw NoSuchElementException("Array contains no element matching the predicate.")
    }

    private fun createLogPrefix(traceElement: StackTraceElement): String {
        // For example "[(MainActivity.kt:42)->onCreate] : ".
        return "[(" + traceElement.fileName + ":" + traceElement.lineNumber + ")->" +
                traceElement.methodName + "] : "
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Only the message gets the prefix. Tag handling is left to DebugTree.
        val newMessage: String = getLogPrefix() + message
        super.log(priority, tag, newMessage, t)
    }
}
