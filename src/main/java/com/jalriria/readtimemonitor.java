package com.jalriria;

import android.app.Activity;

/**
 * The clock of the reader's reading-time count.
 */
public class readtimemonitor {

    public readtimemonitor(Activity activity) {
    }

    /**
     * The current wall-clock time in seconds, the unit the reading time is counted in.
     */
    public long CurDataTime() {
        return System.currentTimeMillis() / 1000;
    }
}
