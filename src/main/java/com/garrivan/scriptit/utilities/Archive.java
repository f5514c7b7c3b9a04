package com.garrivan.scriptit.utilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of ScriptIt folders. An archive holds the chosen folder under its own name, so a
 * backup of ".../ScriptIt/Work" has the entries "Work/", "Work/a.js" and so on.
 */
public final class Archive {

    /**
     * The size of the copy buffer.
     */
    private static final int BUF_SIZE = 1024;

    private Archive() {
    }

    /**
     * Zips dir, the folder itself included, into zipFile. A failure is only logged.
     */
    public static void archiveDir(String zipFile, String dir) {
        File folder = new File(dir);
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
            addToArchive(zip, folder, folder.getName() + "/");
            zip.close();
        } catch (IOException e) {
            Log.i("scriptit", "Archive.archiveDir exception: " + e);
        }
    }

    /**
     * Adds the folder's entry, then its files and subfolders below it.
     */
    private static void addToArchive(ZipOutputStream zip, File folder, String entryName) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        zip.closeEntry();
        File[] files = folder.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                addToArchive(zip, f, entryName + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(entryName + f.getName()));
                InputStream in = new FileInputStream(f);
                copy(in, zip);
                in.close();
                zip.closeEntry();
            }
        }
    }

    /**
     * True when the Archives folder under the root directory holds a file.
     */
    public static boolean hasArchives() {
        File[] files = new File(FileUtils.getRootDirectory() + File.separator + "Archives").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name of the folder that the archive holds: its first entry up to the first "/".
     * Empty when the archive cannot be read.
     */
    public static String getBaseDirFromArchive(String zipFile) {
        String baseDir = "";
        try {
            ZipFile zip = new ZipFile(zipFile);
            if (zip.entries().hasMoreElements()) {
                baseDir = zip.entries().nextElement().getName().split("/")[0];
            }
            zip.close();
        } catch (IOException e) {
            Log.i("scriptit", "Archive.getBaseDirFromArchive exception: " + e);
        }
        return baseDir;
    }

    /**
     * Recreates the archived folder under outputFolder, overwriting files of the same name.
     */
    public static void extractFromArchive(String zipFile, String outputFolder) {
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File f = new File(outputFolder, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(f);
                    copy(zip, out);
                    out.close();
                }
            }
            zip.close();
        } catch (IOException e) {
            Log.i("scriptit", "Archive.extractFromArchive exception: " + e);
        }
    }

    /**
     * Copies in to out, closing neither: a zip stream stays open for its next entry.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUF_SIZE];
        for (int len; (len = in.read(buf)) > 0; ) {
            out.write(buf, 0, len);
        }
    }
}
