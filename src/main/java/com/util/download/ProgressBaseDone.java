/*
 * Callback that ProgressBase runs on its handler thread when an operation finishes or fails.
 */
package com.util.download;

public interface ProgressBaseDone {
    public abstract void onDone(ProgressBase progressBase);
}
