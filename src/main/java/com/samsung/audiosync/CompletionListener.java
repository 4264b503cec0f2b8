/*
 * Called on the StopThread after stop() has joined the decode thread and closed the decoder.
 */
package com.samsung.audiosync;

public interface CompletionListener {
    void onComplete();
}
