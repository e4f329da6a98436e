/*
 * Runs posted callbacks one at a time on a background HandlerThread named by the tag. trig() only
 * queues work between startThread() and stopThread(); before starting, or after stopping, it drops
 * the runnable silently. Every method locks mSyncer, so a post cannot interleave with the handler
 * being replaced or cleared.
 */
package com.miui.voiceassist.mvs.common;

import android.os.Handler;
import android.os.HandlerThread;

public class AsyncCallbackTrigger {
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private String mTag;
    private Object mSyncer = new Object();

    public AsyncCallbackTrigger(String tag) {
        mTag = tag;
    }

    public void trig(Runnable r) {
        synchronized (mSyncer) {
            if (mHandler != null) {
                mHandler.post(r);
            }
        }
    }

    public void startThread() {
        synchronized (mSyncer) {
            if (mHandlerThread != null) {
                // A second start first discards the old thread and its queued callbacks. The
                // nested lock on mSyncer is reentrant, so calling stopThread() here does not
                // block.
                stopThread();
            }
            mHandlerThread = new HandlerThread(mTag);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

        }
    }

    public void stopThread() {
        synchronized (mSyncer) {
            if (mHandlerThread != null) {
                // Pending callbacks are dropped and the handler is cleared before quitSafely(), so
                // a concurrent trig() cannot post to a looper that is shutting down.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
                mHandlerThread.quitSafely();
                mHandlerThread = null;
            }
        }
    }
}
