package com.elvalio.itelmobiledialer.calllog;

/**
 * Time arithmetic for the recording player and the call durations.
 */
public class Utilities {

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; e.g. 125000 gives "2:05". */
    public String milliSecondsToTimer(long milliseconds) {
        long seconds = milliseconds / 1000;
        return seconds < 3600 ? String.format("%d:%02d", seconds / 60, seconds % 60)
                : String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The position as a percentage of the total (0 while the total is unknown). */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        return totalDuration <= 0 ? 0 : (int) (currentDuration * 100 / totalDuration);
    }

    /** A percentage of the total back to milliseconds. */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }
}
