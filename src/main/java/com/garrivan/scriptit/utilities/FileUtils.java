package com.garrivan.scriptit.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garrivan.scriptit.lang.JsUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;

/**
 * An utility class for input/output operations related to the filesystem.
 **/
public final class FileUtils {
  
  /**
   * Not instantiable.
   */
  private FileUtils() {
    // do nothing
  }

  /**
   * The main ScriptIt directory.
   */
  private static final String SCRIPTIT_ROOT_DIRECTORY =
      Environment.getExternalStorageDirectory().toString()
      + File.separator + "ScriptIt";

  /**
   * The size of the copy buffer.
   */
  private static final int BUF_SIZE = 1024;
  
  /**
   * Recursively delete a directory and sub directories if present.
   * @param dir The directory to delete.
   */
  public static void deleteDirectory(final File dir) {
    
    // Only directories are handled; a plain file passed here is left in place. Children are
    // removed first because File.delete removes a directory only once it is empty.
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (String child : children) {
        File f = new File(dir, child);
        if (f.isDirectory()) {
          deleteDirectory(f);
          f.delete();
        } else {
          f.delete();
        }
      }
      
      // Runs after the loop so the directory is already empty when it is deleted.
      dir.delete();
    }
    
  }

  /**
   * Create a single directory.  
   * @param dir The directory too create.
   * @return True if the directory is successfully created, false otherwise.
   */
  public static boolean makeDirectory(final String dir) {
    // The result is true when the path ends up as a directory, whether it was created now or
    // already existed. mkdirs also creates any missing parent directories.
    boolean success = false;
    File f = new File(dir);
    if (!f.exists()) {
      if (!f.mkdirs()) {
        Log.e("scriptit", "Failed to create " + dir);
      } else {
        success = true;
      }
    } else {
      if (f.isDirectory()) {
        // directory already exists
        success = true;
      } else {
        // A regular file at this path gives false and is not removed.
        Log.e("scriptit", dir + " exists but is not a directory."
            + " Please delete or rename file and restart scriptit");
      }
    }
    
    return success;
  }
  
  /**
   * Copies asset files from the assets/ directory to the target directories.
   * When copying from the assets directory the directories must remain the 
   * same.
   * @param context The current context for the application.
   * @param assetsDirectory The assets folder to copy from.
   * @param targetDirectory The directory to copy the assets to.
   * @param overwriteExisting if set to true, 
   * when coping a file it will overwrite an existing file with the same name.
   * @return true if the operation is successful, false otherwise.
   */
  public static boolean copyAssetFiles(final Context context,
      final String assetsDirectory, final String targetDirectory,
      final boolean overwriteExisting) {
    // must copy all files from the asset directory
    // to the target as a one to one mapping
    // no directories should be copied as this represents only one directory
    // of the filesystem
    
    boolean success = false;
    String [] assetfiles = null;
    
    try {
      // Only the names directly under the asset directory are listed, so the copy is one level
      // deep and maps one asset name to one target name.
      assetfiles = context.getAssets().list(assetsDirectory);
    } catch (IOException e) {
      Log.i("scriptit", e.getMessage());
      return success; // failed
    }
    
    // Declared outside the try so the catch can log which target failed.
    String filename = "";
    // Each file is tried on its own. A failure is logged and the loop goes on, so one bad asset
    // does not stop the others.
    for (final String assetfile : assetfiles) {
     
      try {
        
        // create the url
        filename = "file://" + targetDirectory + "/" + assetfile;
        
        // check if the file exists
        if (overwriteExisting || !JsUrl.exists(filename)) {
 
          // Only the .png extension takes the byte copy. Every other extension is read as a string
          // and written back as text.
          if (assetfile.endsWith(".png")) {
            Log.i("scriptit", "FileUtils.copyAssetFiles binary copy of " 
                + targetDirectory + "/" + assetfile);
            JsUrl.copyBinaryAsset(context, assetsDirectory 
                + "/" + assetfile, filename);
          } else {
            String data = JsUrl.readAssetString(context, assetsDirectory 
                + "/" + assetfile);
            JsUrl.writeString(filename, data);
          }
        }
      } catch (final Exception e) {
        Log.e("scriptit", "Failed to create " + filename);
      }
      
    }
    
    // Becomes true whenever the asset listing succeeded, even if some files failed to copy.
    success = true;
    
    return success;
  }
  
  
  /**
   * Setup the filesystem for scriptit and if it already exists
   * check that all is well with it.  This routine is rather expensive
   * if done on large directories such as Modules.
   * Perform all necessary tasks for the installation of the application.
   * @param context The activity context.
   * @param canReinstallSubDirectories True if the samples/resources/modules
   * directories should be recursively deleted and reinstalled.
   * @param overwriteExisting True if the files should be overwritten.
   * @return Returns true if scriptit is ready to use, false 
   * if there was a problem with the filesystem.
   */
  public static boolean setupFileSystem(final Context context, 
      final boolean canReinstallSubDirectories,
      final boolean overwriteExisting) {
    // Each step runs only if the one before it succeeded, so the first failure skips all later
    // steps and the method returns false. Archives and Tmp are only created, never cleared or
    // filled from assets.
    boolean success = false;
    
    final String samplesSubDirectory = 
        SCRIPTIT_ROOT_DIRECTORY + File.separator + "Samples";
    final String moduleSubDirectory = 
        SCRIPTIT_ROOT_DIRECTORY + File.separator + "Modules";
    final String resourcesSubDirectory = 
        SCRIPTIT_ROOT_DIRECTORY + File.separator + "Resources";
    final String archivesSubDirectory =
        SCRIPTIT_ROOT_DIRECTORY + File.separator + "Archives";
    final String tmpSubDirectory = 
        SCRIPTIT_ROOT_DIRECTORY + File.separator + "Tmp";

    // check root scriptit directory
    if (makeDirectory(SCRIPTIT_ROOT_DIRECTORY)) {
      // create the other directories
      // Samples/Modules/Resources
      if (canReinstallSubDirectories) {
        // The deletion comes before makeDirectory so the directory is recreated empty and refilled
        // from the assets.
        FileUtils.deleteDirectory(new File(samplesSubDirectory));
      }
      
      if (makeDirectory(samplesSubDirectory)) {
        // copy over the Sample files to the samples directory
        if (copyAssetFiles(context, "samples", samplesSubDirectory,
            overwriteExisting)) {
          if (canReinstallSubDirectories) {
            FileUtils.deleteDirectory(new File(moduleSubDirectory));
          }
          
          if (makeDirectory(moduleSubDirectory)) {
            // copy over the Module files to module directory
            if (copyAssetFiles(context, "modules", moduleSubDirectory, 
                overwriteExisting)) {
              if (canReinstallSubDirectories) {
                FileUtils.deleteDirectory(new File(resourcesSubDirectory));
              }
              
              if (makeDirectory(resourcesSubDirectory)) {
                if (copyAssetFiles(context, "resources", resourcesSubDirectory,
                    overwriteExisting)) {
                  if (makeDirectory(archivesSubDirectory)) {
                    if (makeDirectory(tmpSubDirectory)) {
                      success = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    
    return success;
  }
  
  
  /**
   * Recursively copy all the files from one directory to another.
   * @param sourceFolder The directory to copy.
   * @param destinationFolder The name of the directory to be created.
   * @throws IOException Thrown if the file could not be copied.
   */
  public static void copyFolder(final File sourceFolder, 
      final File destinationFolder) throws IOException {
    
    // A directory is copied by recursing into every entry, and anything else is copied as a single
    // file's bytes.
    if (sourceFolder.isDirectory()) {
      // Verify if folder already exists
      if (!destinationFolder.exists()) {
        // mkdir does not create parents. The top-level destination's parent must already exist;
        // nested levels rely on the level above having just been created.
        destinationFolder.mkdir();
      }
      
      String[] files = sourceFolder.list();
      for (String file : files) {
        File srcFile = new File(sourceFolder, file);
        File destFile = new File(destinationFolder, file);
        
        // Recursive function call
        copyFolder(srcFile, destFile);
      }
    } else {
      
      InputStream in = new FileInputStream(sourceFolder);
      try {
        OutputStream out = new FileOutputStream(destinationFolder);
        try {
          byte[] buf = new byte[BUF_SIZE];
          int len;
          // read returns -1 at end of stream, which ends the loop.
          while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
          }
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
    }
    
  }  
  
  
  /**
   * Removes extra trailing slashes and properly formats \'s and /'s 
   * for the Java system.
   * @param path The file system path.
   * @return The reformated path name.
   */
  public static String fixPath(final String path) {
    String retval = path;
    // null, the empty string and one-character paths such as "/" are returned unchanged.
    if (path != null && path.length() >= 2) {
      // The pattern matches a run of one or more '/' or two or more '\' and turns each run into
      // one separator. With '/' as the separator, "a//b\\\\c/" becomes "a/b/c/". quoteReplacement
      // is needed because a '\' separator would be special in the replacement text.
      retval = path.replaceAll("(\\\\\\\\+|/+)",
          Matcher.quoteReplacement(File.separator));
      
      // Runs have already been collapsed, so at most one trailing separator is left to strip.
      if (retval.charAt(retval.length() - 1) == File.separatorChar) {
        retval = retval.substring(0, retval.length() - 1);
      }

    }
    return retval;
  }
  
  /**
   * Strips the extension from a filename.
   * @param filename The file to strip.
   * @return The filename without the extension.
   */
  public static String stripFileExtension(final String filename) {
    String retval = filename;
    
    // get rid of the exension part
    int dotIndex = filename.lastIndexOf('.');
    // Requiring index > 0 keeps names that start with a dot whole. ".profile" stays ".profile",
    // and "a.tar.gz" becomes "a.tar".
    if (dotIndex > 0) {
      retval = filename.substring(0, dotIndex);
    } 
    
    return retval;
  }
  
  /**
   * Returns the top level scriptit directory.
   * ex. root = /mnt/sdcard/ScriptIt
   * @return The root directory.
   */
  public static String getRootDirectory() {
    return SCRIPTIT_ROOT_DIRECTORY;
  }     
}
