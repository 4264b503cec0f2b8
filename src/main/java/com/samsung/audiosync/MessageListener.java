/*
 * Called by the decode loop after a full window of samples decodes with a positive length.
 */
package com.samsung.audiosync;

public interface MessageListener {
    void onMessage();
}
