/*
 * Stand-in for the treessence FileLoggerTree (no registry here serves that library): a Timber tree
 * that writes each log line at or above a minimum priority to rotating files through
 * java.util.logging's FileHandler. Only the members that the app calls.
 */
package fr.bipi.tressence.file;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import timber.log.Timber;

public class FileLoggerTree extends Timber.Tree {
    private final FileHandler handler;
    private final int minPriority;

    private FileLoggerTree(FileHandler handler, int minPriority) {
        this.handler = handler;
        this.minPriority = minPriority;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= minPriority;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        handler.publish(new LogRecord(Level.INFO, priority + " " + tag + ": " + message));
        handler.flush();
    }

    public static class Builder {
        private String fileName = "log";
        private String dirName = ".";
        private int sizeLimit = 1 << 20;
        private int fileLimit = 1;
        private int minPriority = Log.VERBOSE;
        private boolean append;

        public Builder withFileName(String fileName) { this.fileName = fileName; return this; }
        public Builder withDirName(String dirName) { this.dirName = dirName; return this; }
        public Builder withSizeLimit(int sizeLimit) { this.sizeLimit = sizeLimit; return this; }
        public Builder withFileLimit(int fileLimit) { this.fileLimit = fileLimit; return this; }
        public Builder withMinPriority(int minPriority) { this.minPriority = minPriority; return this; }
        public Builder appendToFile(boolean append) { this.append = append; return this; }

        public FileLoggerTree build() throws IOException {
            new File(dirName).mkdirs();
            FileHandler handler = new FileHandler(new File(dirName, fileName).getPath(), sizeLimit, fileLimit, append);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord r) {
                    return r.getMessage() + "\n";
                }
            });
            return new FileLoggerTree(handler, minPriority);
        }
    }
}
