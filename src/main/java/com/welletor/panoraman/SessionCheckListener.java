/*
 * Receives the outcome of SessionCheckTask on the main thread.
 */
package com.welletor.panoraman;

public interface SessionCheckListener {
    void onSessionChecked(boolean result);
}
