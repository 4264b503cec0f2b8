/*
 * Called by the decode loop when a full window of samples decodes with a length of 0 or less.
 */
package com.samsung.audiosync;

public interface ErrorListener {
    void onError();
}
