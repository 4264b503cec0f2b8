/*
 * Performs the decoder's stop off the caller's thread. It sets stopped, waits for the decode
 * thread to finish its loop, then closes the decoder, marks it idle and notifies the completion
 * listener. Joining first means the loop's own cleanup has already run before this one.
 */
package com.samsung.audiosync;

final class StopThread extends Thread {
    final AudioSyncDecoder owner;

    StopThread(AudioSyncDecoder outer) {
        super();
        owner = outer;
    }

    @Override
    public final void run() {
        owner.stopped = true;
        if (owner.thread != null) {
            try {
                if (owner.thread.isAlive()) {
                    owner.thread.join();
                    owner.thread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        owner.closeDecoder();
        owner.idle = true;
        if (owner.completionListener != null) {
            owner.completionListener.onComplete();
        }
    }
}
