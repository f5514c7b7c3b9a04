/*
 * Wraps an Android SurfaceView so that callers can react to its surface being created, changing
 * size or format, and being destroyed, without subclassing the view. The constructor registers the
 * view as its own holder callback. Each of the three callbacks passes its arguments on to the
 * matching listener when one is set, and does nothing otherwise. Each setter replaces any listener
 * stored before and returns the view, so setters can be chained.
 */
package com.garrivan.scriptit.lang;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class JsSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface SurfaceChangedListener {
        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);
    }

    public interface SurfaceCreatedListener {
        void surfaceCreated(SurfaceHolder holder);
    }

    public interface SurfaceDestroyedListener {
        void surfaceDestroyed(SurfaceHolder holder);
    }

    private SurfaceChangedListener mSurfaceChangedListener;
    private SurfaceCreatedListener mSurfaceCreatedListener;
    private SurfaceDestroyedListener mSurfaceDestroyedListener;

    public JsSurfaceView(Context context) {
        super(context);

        // Registration happens at construction, so a listener set later sees only the events that
        // come after it is stored.
        getHolder().addCallback(this);
    }

    public final JsSurfaceView setSurfaceChangedListener(SurfaceChangedListener listener) {
        mSurfaceChangedListener = listener;

        return this;
    }

    public final JsSurfaceView setSurfaceCreatedListener(SurfaceCreatedListener listener) {
        mSurfaceCreatedListener = listener;

        return this;
    }

    public final JsSurfaceView setSurfaceDestroyedListener(SurfaceDestroyedListener listener) {
        mSurfaceDestroyedListener = listener;

        return this;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (null != mSurfaceChangedListener) {
            mSurfaceChangedListener.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (null != mSurfaceCreatedListener) {
            mSurfaceCreatedListener.surfaceCreated(holder);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (null != mSurfaceDestroyedListener) {
            mSurfaceDestroyedListener.surfaceDestroyed(holder);
        }
    }
}
