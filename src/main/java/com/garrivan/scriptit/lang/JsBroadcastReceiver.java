/*
 * Forwards each received broadcast, with its context and intent, to a listener supplied at run
 * time. Broadcasts that arrive before any listener is set, or while it is null, are dropped.
 */
package com.garrivan.scriptit.lang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JsBroadcastReceiver extends BroadcastReceiver {
    private BroadcastRecieverListener mOnReceiveHandler;

    /**
     * setOnReceiveHandler
     *
     * @param listener event handler
     */
    public final void setOnReceiveHandler(final BroadcastRecieverListener listener) {
        // Replaces any earlier listener; passing null stops forwarding.
        mOnReceiveHandler = listener;
    }

    /**
     * onReceive
     *
     * @param context context
     * @param intent intent
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (mOnReceiveHandler != null) {
            mOnReceiveHandler.onReceive(context, intent);
        }
    }

    /**
     * BroadcastRecieverListener interface
     */
    public interface BroadcastRecieverListener {
        void onReceive(final Context context, final Intent intent);
    }
}
