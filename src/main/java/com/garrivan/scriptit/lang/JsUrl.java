package com.garrivan.scriptit.lang;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.garrivan.scriptit.utilities.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Url Module
 */
public final class JsUrl {
    /**
     * Size, in chars, of the buffer that read decodes into on each step.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 16;
    public static final int EOF = -1;

    private JsUrl() {
    }

    /**
     * Interface used to handle the response from AsyncTask
     */
    public interface InputHandler {

        /**
         * @param status is "OK" or "ERROR"
         * @param data content read if status is "OK", error reason otherwise
         */
        void handle(String status, Object data);
    }

    /**
     * Returns null at once, and the text or error arrives later through fn.handle, called from
     * onPostExecute. An AsyncTask can be executed only once, so each call makes a new ReadTask.
     */
    public static String asyncReadString(String fileOrUrl, InputHandler fn) {
        ReadTask readTask = new ReadTask();

        readTask.setHandler(fn);
        readTask.execute(fileOrUrl);

        return null;
    }

    public static InputStream openUrl(String url) throws Exception {
        return new URL(url).openStream();
    }

    public static String readString(String fileOrUrl) throws Exception {
        String data = null;

        if (fileOrUrl.startsWith("http://") || fileOrUrl.startsWith("https://")) {
            data = read(openUrl(fileOrUrl));
        } else if (fileOrUrl.startsWith("file://")) {
            data = read(openRawFileInputStream (new URL(fileOrUrl).getPath()));
        } else if (fileOrUrl.startsWith("scriptit://")) {
            String tmpFileOrUrl = fileOrUrl.replace("scriptit://", "file://"+FileUtils.getRootDirectory()+File.separator);
            data = read(openRawFileInputStream (new URL(tmpFileOrUrl).getPath()));
        } else if (fileOrUrl.startsWith("tmp://")) {
            String tmpFileOrUrl = fileOrUrl.replace("tmp://", "file://"+FileUtils.getRootDirectory()+File.separator +"Tmp"+File.separator);
            data = read(openRawFileInputStream (new URL(tmpFileOrUrl).getPath()));
        } else {
            data = read(openExternalStorageFileInputStream(fileOrUrl));
        }

        return data;
    }

    /**
     * Decodes the whole stream as UTF-8 into one string, taking up to DEFAULT_BUFFER_SIZE chars
     * per read until read returns EOF. The caller gives up the stream: the finally block closes it
     * even when reading throws.
     */
    public static String read(InputStream is) throws IOException {
        StringBuilder output = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];

        try {
            for (int n = 0; EOF != (n = isr.read(buffer));) {
                output.append(new String(buffer, 0, n));
            }
        } finally {
            if (null != is) {
                is.close();
            }
        }

        return output.toString();
    }

    public static void writeString(String fileOrUrl, String data) throws Exception {
        if (fileOrUrl.startsWith("file://")) {
            write(openRawFileOutputStream(new URL(fileOrUrl).getPath()), data);
        } else if (fileOrUrl.startsWith("scriptit://")) {
            String tmpFileOrUrl = fileOrUrl.replace("scriptit://", "file://"+FileUtils.getRootDirectory()+File.separator);
            write(openRawFileOutputStream(new URL(tmpFileOrUrl).getPath()), data);
        } else if (fileOrUrl.startsWith("tmp://")) {
            String tmpFileOrUrl = fileOrUrl.replace("tmp://", "file://"+FileUtils.getRootDirectory()+File.separator +"Tmp"+File.separator);
            write(openRawFileOutputStream(new URL(tmpFileOrUrl).getPath()), data);
        }
    }

    /**
     * Closing the writer flushes the buffered UTF-8 text and also closes os, so os is unusable
     * after this call.
     */
    public static void write(OutputStream os, String data) throws Exception {
        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        output.write(data);
        output.close();
    }

    /**
     * The name is joined to the external storage root with "/", so "a/b.txt" opens
     * "<root>/a/b.txt".
     */
    public static InputStream openExternalStorageFileInputStream(String filename) throws Exception {
        return new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/" + filename));
    }

    public static InputStream openRawFileInputStream(String filename) throws Exception {
        return new FileInputStream(new File(filename));
    }

    public static OutputStream openRawFileOutputStream(String filename) throws Exception {
        return new FileOutputStream(new File(filename));
    }

    public static String toPath(String fileOrUrl) {
        String data = "";

        if (fileOrUrl.startsWith("http://") || fileOrUrl.startsWith("https://")) {
            try {
                data = new URL(fileOrUrl).getPath();
            } catch (MalformedURLException ex) {

            }
        } else if (fileOrUrl.startsWith("file://")) {
            try {
                data = new URL(fileOrUrl).getPath();
            } catch (MalformedURLException ex) {

            }
        } else if (fileOrUrl.startsWith("scriptit://")) {
            String tmpFileOrUrl = fileOrUrl.replace("scriptit://", "file://"+FileUtils.getRootDirectory()+File.separator);
            try {
                data = new URL(tmpFileOrUrl).getPath();
            } catch (MalformedURLException ex) {

            }
        } else if (fileOrUrl.startsWith("tmp://")) {
            String tmpFileOrUrl = fileOrUrl.replace("tmp://", "file://"+FileUtils.getRootDirectory()+File.separator +"Tmp"+File.separator);
            try {
                data = new URL(tmpFileOrUrl).getPath();
            } catch (MalformedURLException ex) {

            }
        } else {
            data = fileOrUrl;
        }

        return data;
    }

    public static String readAssetString(Context context, String filename) throws Exception {
        return read(context.getAssets().open(filename, AssetManager.ACCESS_BUFFER));
    }

    /**
     * The result is false when the copy failed. Exceptions are logged under "scriptit" and
     * swallowed.
     */
    public static boolean copyBinaryAsset(Context context, String assetFilename, String destinationFilename) {
        try {
            InputStream reader = context.getAssets().open(assetFilename, AssetManager.ACCESS_BUFFER);
            try {
                FileOutputStream writer = new FileOutputStream(JsUrl.toPath(destinationFilename));

                try {
                    final int BUF_SIZE = 1024;

                    byte[] buffer = new byte[BUF_SIZE];

                    for (int count; EOF != (count = reader.read(buffer)); ) {
                        writer.write(buffer, 0, count);
                    }
                } finally {
                    writer.close();
                }
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            Log.i("scriptit", "exception: " + ex.toString());

            return false;
        }

        return true;
    }

    public static InputStream openAssetFileInputStream(Context context, String filename) throws Exception {
        return context.getAssets().open(filename, AssetManager.ACCESS_BUFFER);
    }

    public static InputStream openScriptItFileInputStream(Context context, String filename) throws Exception {
        // The filename is relative to the root directory and has no scheme prefix. The resolved
        // path is logged before it is opened.
        Log.i("scriptit", "JsUrl.openScriptItFileInputStream = " +new File(FileUtils.getRootDirectory() + File.separator + filename));
        return new FileInputStream(new File(FileUtils.getRootDirectory() + File.separator + filename));
    }

    /**
     * Only the three local schemes are looked up; http URLs and bare paths give false without any
     * check.
     */
    public static boolean exists(String fileOrUrl) throws Exception {
        boolean value = false;

        if (fileOrUrl.startsWith("file://")) {
            value = new File(new URL(fileOrUrl).getPath()).exists();
        } else if (fileOrUrl.startsWith("scriptit://")) {
            String tmpFileOrUrl = fileOrUrl.replace("scriptit://", "file://"+FileUtils.getRootDirectory()+File.separator);
            value = new File(new URL(tmpFileOrUrl).getPath()).exists();
        } else if (fileOrUrl.startsWith("tmp://")) {
            String tmpFileOrUrl = fileOrUrl.replace("tmp://", "file://"+FileUtils.getRootDirectory()+File.separator +"Tmp"+File.separator);
            value = new File(new URL(tmpFileOrUrl).getPath()).exists();
        }

        return value;
    }

    /**
     * Runs readString off the main thread and delivers the result on it. AsyncTask passes a single
     * result value, so the status and the data travel as one string joined by the __DATA__ marker.
     */
    private static class ReadTask extends AsyncTask<String, Integer, String> {
        private JsUrl.InputHandler mHandler;

        public void setHandler(JsUrl.InputHandler userHandler) {
            mHandler = userHandler;
        }

        @Override
        protected String doInBackground(String... params) {
            String value;
            // Example: reading the text "a__DATA__b" succeeds as "OK__DATA__a__DATA__b"; a failure
            // becomes "ERROR__DATA__" followed by the exception's text.
            try {
                String data = JsUrl.readString(params[0]);
                value = "OK" + "__DATA__" + data;
            } catch (Exception e) {
                value = "ERROR" + "__DATA__" + e.toString();
            }

            return value;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Limit keeps empty data and data containing the separator intact
            String[] resultAndData = result.split("__DATA__", 2);

            // For the example above, the split yields "OK" and "a__DATA__b", so the handler gets
            // the data exactly as it was read.
            mHandler.handle(resultAndData[0], resultAndData[1]);
        }
    }
}
