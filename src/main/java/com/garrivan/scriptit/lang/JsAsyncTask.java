/*
 * Runs a single String job through Android's AsyncTask lifecycle, handing each step to an optional
 * handler set through the setters. The pre-execute and post-execute handlers run around the
 * background handler, and progress sent with publishProgress reaches the progress handler. Only
 * the first parameter and the first progress value are forwarded; any others are ignored. A
 * handler that is still unset when its step runs is simply skipped.
 */
package com.garrivan.scriptit.lang;

import android.os.AsyncTask;

public class JsAsyncTask extends AsyncTask<String, Integer, String> {

    private AsyncPreExecute mAsyncOnPreExecuteHandler;
    private AsyncInBackground mDoInBackgroundHandler;
    private AsyncProgressUpdate mProgressUpdateHandler;
    private AsyncPostExecute mPostExecuteHandler;

    /**
     * setOnPreExecuteHandler
     *
     * @param userHandler userHandler
     */
    public final void setOnPreExecuteHandler(final AsyncPreExecute userHandler) {
        mAsyncOnPreExecuteHandler = userHandler;
    }

    /**
     * setDoInBackgroundHandler
     *
     * @param userHandler userHandler
     */
    public final void setDoInBackgroundHandler(final AsyncInBackground userHandler) {
        mDoInBackgroundHandler = userHandler;
    }

    /**
     * setProgressUpdateHandler
     *
     * @param userHandler userHandler
     */
    public final void setProgressUpdateHandler(final AsyncProgressUpdate userHandler) {
        mProgressUpdateHandler = userHandler;
    }

    /**
     * setPostExecuteHandler
     *
     * @param userHandler userHandler
     */
    public final void setPostExecuteHandler(final AsyncPostExecute userHandler) {
        mPostExecuteHandler = userHandler;
    }

    /**
     * onPreExecute
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (mAsyncOnPreExecuteHandler != null) {
            mAsyncOnPreExecuteHandler.onPreExecute();
        }
    }

    /**
     * doInBackground
     *
     * @param param param
     * @return String
     */
    @Override
    protected final String doInBackground(final String... param) {
        // With no background handler, the result is null and that null is what the post-execute
        // handler receives.
        if (mDoInBackgroundHandler != null) {
            // execute passes exactly one string, so param[0] is the value given to execute.
            return mDoInBackgroundHandler.onDoInBackground(param[0]);
        } else {
            return null;
        }
    }

    /**
     * onProgressUpdate
     *
     * @param progress progress
     */
    @Override
    protected final void onProgressUpdate(final Integer... progress) {
        super.onProgressUpdate(progress);
        if (mProgressUpdateHandler != null) {
            // Only the first value is forwarded; publishProgress here always sends exactly one.
            mProgressUpdateHandler.onProgressUpdate(progress[0]);
        }
    }

    /**
     * onPostExecute
     *
     * @param result result
     */
    @Override
    protected final void onPostExecute(final String result) {
        super.onPostExecute(result);
        if (mPostExecuteHandler != null) {
            mPostExecuteHandler.onPostExecute(result);
        }
    }

    /**
     * execute
     *
     * @param param param
     */
    public final void execute(final String param) {
        // This single-string overload is how callers start the task; it forwards the string as the
        // sole parameter.
        super.execute(param);
    }

    /**
     * publishProgress
     *
     * @param progress progress
     */
    public final void publishProgress(final int progress) {
        // Made public so a background handler can report progress; the int is boxed to Integer,
        // and the value reaches the progress handler through onProgressUpdate.
        super.publishProgress(progress);
    }

    /**
     * Interfaces
     */
    public interface AsyncPreExecute {
        void onPreExecute();
    }

    public interface AsyncInBackground {
        /**
         * The returned string becomes the task result given to the post-execute handler.
         */
        String onDoInBackground(String param);
    }

    public interface AsyncProgressUpdate {
        void onProgressUpdate(Integer progress);
    }

    public interface AsyncPostExecute {
        void onPostExecute(String result);
    }
}
