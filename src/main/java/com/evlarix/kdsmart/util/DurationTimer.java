package com.evlarix.kdsmart.util;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class DurationTimer {
    long lastNano = System.nanoTime();
    Map<String,Long> nanosByTag = new LinkedHashMap<String,Long>();

    public void resetStart() {
        lastNano = System.nanoTime();
    }

    /**
     * Record the duration of time since the last call to
     * resetStart() or record(), under the given tag.
     * @param tag - used to identify the interval.
     * @return the duration in whole seconds.
     */
    public long record(String tag) {
        long now = System.nanoTime();
        long nano = now - lastNano;
        // A repeated tag overwrites its earlier duration, but the map keeps the tag's first
        // position, so report order stays first-recorded.
        nanosByTag.put(tag, nano);
        resetStart();
        // Integer division truncates: 1,999,999,999 ns returns 1, and anything under a second
        // returns 0.
        long secs = nano / 1000000000;
        return secs;
    }

    public void report(String reportTag) {
        this.report(reportTag, false);
    }

    public void report(String reportTag, boolean clear) {
        for (String tag : nanosByTag.keySet()) {
            long nano = nanosByTag.get(tag);
            String msg = String.format("%-24s:\t%.3f secs", tag, (nano/1000000000.));
            Log.i(reportTag, msg);
        }
        if (clear) {
            // Clearing also restarts the clock, so the next interval starts from this report.
            nanosByTag.clear();
            resetStart();
        }
    }
}
