/*
 * Collects the app's Timber logs into files and hands them, zipped and password-encrypted, to an
 * email app. configureTimber plants a file tree that writes .log files into the Log folder under
 * the external files dir, and a TimberDebugTree, each only if no tree of that type is already
 * planted. The share methods and getZippedLogFile all call generateZipFile, which packs those .log
 * files, and optionally .raw recordings from the record folder, into log.zip inside the Log
 * folder. The share methods then attach that zip through a FileProvider URI in an
 * ACTION_SEND_MULTIPLE intent. shareFileLogsAsync zips on a single background thread and comes
 * back to the main thread for the callback and the intent.
 */
package com.elvalio.logger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import fr.bipi.tressence.file.FileLoggerTree
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import timber.log.Timber
import timber.log.Timber.Forest

object Logger {
    /**
     * One worker thread, so async share requests zip one after another in the order they were
     * submitted, never two at once on this executor.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper; shareFileLogsAsync uses it to leave the worker thread before
     * calling the callback or starting an activity.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * The two flags act independently, so both trees can be planted, and every Timber call then
     * goes to both.
     */
    fun configureTimber(context: Context, debugOn: Boolean, writeLogToFile: Boolean) {
        if (writeLogToFile) {
            try {
                // This is the same folder that the share methods and getZippedLogFile read, so the
                // file names written here decide what gets zipped.
                val logDir = File(context.getExternalFilesDir(null), "/Log")
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }
                // Only names ending in .log are zipped and later emptied, so the .log suffix of
                // this pattern must be kept.
                val tree by lazy { FileLoggerTree.Builder()
                    .withFileName("AppLog_%g.log")
                    .withDirName(logDir.absolutePath)
                    .withSizeLimit(104857600)
                    .withFileLimit(2)
                    .withMinPriority(Log.VERBOSE)
                    .appendToFile(true)
                    .build() }
                // Any planted FileLoggerTree counts, whatever its settings. Repeat calls then build
                // no new tree (it opens its files) instead of writing every line twice.
                var existingTreeFound = false
                for (existingTree in Forest.forest()) {
                    if (existingTree is FileLoggerTree) {
                        existingTreeFound = true
                    }
                }
                if (!existingTreeFound) {
                    Forest.plant(tree)
                }
            } catch (e: Exception) {
                // Failures here go to printStackTrace rather than Timber, and the debug tree below
                // is still set up.
                e.printStackTrace()
            }
        }
        // Checked by type only, so a TimberDebugTree planted elsewhere also stops a second one
        // from being added.
        if (debugOn) {
            var timberDebugTreeFound = false
            for (existingTree in Forest.forest()) {
                if (existingTree is TimberDebugTree) {
                    timberDebugTreeFound = true
                }
            }
            if (!timberDebugTreeFound) {
                Forest.plant(TimberDebugTree())
            }
        }
    }

    /**
     * Zips on the calling thread, then asks the system for an app that handles
     * ACTION_SEND_MULTIPLE with log.zip attached. Any exception is logged as a warning and nothing
     * is thrown to the caller.
     */
    fun shareFileLogs(
        context: Context,
        emailAddresses: Array<String>,
        zipPassword: String,
        addDebugAudioFilesIfAvailable: Boolean,
        deleteSharedLogs: Boolean
    ) {
        val logDir = File(context.getExternalFilesDir(null), "/Log")

        try {
            val zipFile = generateZipFile(
                context,
                zipPassword,
                addDebugAudioFilesIfAvailable,
                logDir
            )

            // launching an email app to send the logs.
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            // The attachment is a zip, but this type is what decides which apps can take the
            // intent.
            intent.setType("text/plain")
            intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Dialer log to developer")
            intent.putExtra(Intent.EXTRA_TEXT, "")
            val attachements = ArrayList<Uri>()
            // The authority must match a FileProvider declared by the app whose paths cover the
            // Log folder. Otherwise getUriForFile throws, the outer catch logs it, and no email
            // app opens.
            val fileUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".logprovider",
                zipFile
            )
            attachements.add(fileUri)
            intent.setType("text/plain")
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachements)
            // If no app can handle the intent, this throws and the outer catch logs it, so the
            // emptying below is skipped.
            context.startActivity(intent)

            //delete log files after sending them.
            if (deleteSharedLogs) {
                try {
                    // The emptying runs about 500 ms later on the main thread, after this method
                    // has returned. It needs its own try/catch because the outer one has already
                    // exited by then.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            val files = logDir.listFiles()
                            if (files != null) {
                                for (file in files) {
                                    // Only .log files are emptied, so log.zip stays readable
                                    // through the URI handed to the email app. They are emptied,
                                    // not deleted, as the file tree keeps writing to its file.
                                    if (file.name.endsWith(".log")) {
                                        file.writeText("")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Timber.w(e)
                        }
                    }, 500)
                } catch (e: Exception) {
                    Timber.w(e)
                }
            }
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Gives the same result as shareFileLogs, but zipping runs on the single worker thread so the
     * caller is not blocked. The context is used from both threads.
     */
    fun shareFileLogsAsync(
        context: Context,
        emailAddresses: Array<String>,
        zipPassword: String,
        addDebugAudioFilesIfAvailable: Boolean,
        deleteSharedLogs: Boolean,
        callback: Callback
    ) {
        executorService.execute {
            val logDir = File(context.getExternalFilesDir(null), "/Log")
            try {
                // Runs on the worker thread; a request queued behind another waits until that
                // request's zip is finished.
                val zipFile = generateZipFile(
                    context,
                    zipPassword,
                    addDebugAudioFilesIfAvailable,
                    logDir
                )
                // This block runs later on the main thread, outside the executor's try/catch, so
                // it catches its own exceptions. onShareLogs fires even when zipping failed.
                handler.post {
                    // Called before the intent is built, so it also fires when getUriForFile or
                    // startActivity then fails.
                    callback.onShareLogs()
                    try {
                        // launching an email app to send the logs.
                        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                        intent.setType("text/plain")
                        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses)
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Dialer log to developer")
                        intent.putExtra(Intent.EXTRA_TEXT, "")
                        val attachements = ArrayList<Uri>()
                        val fileUri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".logprovider",
                            zipFile
                        )
                        attachements.add(fileUri)
                        intent.setType("text/plain")
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachements)
                        context.startActivity(intent)

                        //delete log files after sending them.
                        if (deleteSharedLogs) {
                            try {
                                // Same delayed emptying as in shareFileLogs, posted from the main
                                // thread after startActivity returns.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    try {
                                        val files = logDir.listFiles()
                                        if (files != null) {
                                            for (file in files) {
                                                if (file.name.endsWith(".log")) {
                                                    file.writeText("")
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Timber.w(e)
                                    }
                                }, 500)
                            } catch (e: Exception) {
                                Timber.w(e)
                            }
                        }
                    } catch (e: Exception) {
                        Timber.w(e)
                    }
                }
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }

    /**
     * Exceptions are caught and logged, and the File is returned in every case. It may therefore
     * be absent or hold only the entries added before the failure.
     */
    private fun generateZipFile(
        activityContext: Context,
        zipPassword: String,
        addAudioRecordingFiles: Boolean,
        targetDirectory: File
    ): File {
        // log.zip sits inside the folder being scanned, but the .log filter below keeps it out of
        // its own archive.
        val zipFile = File(targetDirectory, "log.zip")
        try {
            val zipParameters = ZipParameters()
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE)
            zipParameters.setCompressionLevel(CompressionLevel.MAXIMUM)
            // Every entry is AES-256 encrypted with zipPassword, so the recipient needs that
            // password to open any file.
            zipParameters.setEncryptFiles(true)
            zipParameters.setEncryptionMethod(EncryptionMethod.AES)
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256)
            val zipFileCreator = ZipFile(zipFile, zipPassword.toCharArray())

            // add log files
            val logFiles = targetDirectory.listFiles()
            if (logFiles != null) {
                for (logFile in logFiles) {
                    // Matches every rotated AppLog file and any other .log file in the folder,
                    // including empty ones.
                    if (logFile.name.endsWith(".log")) {
                        zipFileCreator.addFile(logFile, zipParameters)
                    }
                }
            }

            // add audio records
            if (addAudioRecordingFiles) {
                // Recordings come from a separate record folder. Only .raw files are taken, and a
                // missing folder makes listFiles return null, so nothing is added.
                val recordDir =
                    File(activityContext.getExternalFilesDir(null), "/record")
                val audioFiles = recordDir.listFiles()
                if (audioFiles != null) {
                    for (audioFile in audioFiles) {
                        if (audioFile.name.endsWith(".raw")) {
                            zipFileCreator.addFile(audioFile, zipParameters)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.w(e)
        }
        return zipFile
    }

    /**
     * Generates a zip file for logfiles.
     *
     * @param context
     * @param zipPassword         Password for the zip file.
     * @param addDebugAudioFilesIfAvailable Add audio recording files to the zip file.
     *
     * @return File the generated zip file.
     */
    fun getZippedLogFile(
        context: Context,
        zipPassword: String,
        addDebugAudioFilesIfAvailable: Boolean
    ): File {
        // Reads the same folder configureTimber writes to. No intent is sent and nothing is
        // emptied, so the caller decides what happens to the returned file.
        val directoryLog =
            File(context.getExternalFilesDir(null), "/Log")
        return generateZipFile(
            context,
            zipPassword,
            addDebugAudioFilesIfAvailable,
            directoryLog
        )
    }

    /**
     * Unlike the log methods, nothing here is caught. Zip errors and failures in getUriForFile or
     * startActivity propagate to the caller, and the recordings are then not deleted.
     */
    @Throws(ZipException::class)
    fun shareAudioRecordingIfAvailable(
        context: Context,
        emailAddresses: Array<String>,
        zipPassword: String,
        deleteSharedLogs: Boolean
    ) {
        // create zip file
        val externalFilesDir = context.getExternalFilesDir(null)
        val recordDir = File(externalFilesDir, "/record")
        // record.zip lives in recordDir, and the .raw filter keeps it out of its own archive.
        val zipFile = File(recordDir, "record.zip")
        val zipParameters = ZipParameters()
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE)
        // Uses FAST rather than the MAXIMUM level used for logs.
        zipParameters.setCompressionLevel(CompressionLevel.FAST)
        zipParameters.setEncryptFiles(true)
        zipParameters.setEncryptionMethod(EncryptionMethod.AES)
        zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256)
        val zipFileCreator = ZipFile(
            zipFile, zipPassword.toCharArray()
        )
        val files = recordDir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.name.endsWith(".raw")) {
                    zipFileCreator.addFile(file, zipParameters)
                }
            }
        }


        // launching an email app to send the recordings.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.setType("text/plain")
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Dialer log to developer")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        val attachements = ArrayList<Uri>()
        val fileUri = FileProvider.getUriForFile(
            context,
            context.packageName + ".logprovider",
            zipFile
        )
        attachements.add(fileUri)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachements)
        context.startActivity(intent)


        //delete recording files after sending them.
        if (deleteSharedLogs) {
            // Deletion happens right away, not delayed and not by emptying as with the logs.
            // record.zip is a separate file, so the attachment stays readable.
            val recordFiles = recordDir.listFiles()
            if (recordFiles != null) {
                for (file in recordFiles) {
                    if (file.name.endsWith(".raw")) {
                        file.delete()
                    }
                }
            }
        }
    }
}
