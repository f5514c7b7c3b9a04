package com.garrivan.scriptit.utilities;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * This Class does FTP operations like 1. connect & disconnect 2. get current
 * working directory 3. change directory 4. Listing directory
 * 5. making a directory 6. removing a drectory 7. removing a file
 * 8. renameing a directory 9. downloading a file
 * 10. uploading a file
 */

public class Ftp {

	/** Tag for identify FTP operations. */
	private static final String TAG = "FTPAPP";
	
	/** FTP Client Object. */
	private FTPClient mFTPClient = null;
	
	/** FTP connect operation. */
	public final boolean connect(final String host, final String username,
			final String password, final int port) {
		// Each call builds a new client, so later calls use the most recent connection.
		boolean status = false;
		try {
			mFTPClient = new FTPClient();

			mFTPClient.connect(host, port);

			// Login is tried only after a positive greeting reply. Any other reply, or an
			// exception, returns false.
			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				status = mFTPClient.login(username, password);
				// ASCII transfer type applies to later uploads and downloads, which lets the
				// library convert line endings. This runs even when login returned false.
				mFTPClient.setFileType(FTP.ASCII_FILE_TYPE);
				// Passive mode makes the client open the data connections, which suits devices
				// behind NAT.
				mFTPClient.enterLocalPassiveMode();
				return status;
			}
			mFTPClient.disconnect();
		} catch (Exception e) {
			Log.d(TAG, "Error: could not connect to host " + host);
		}

		return false;
	}
	
	/**
	 * To Disconnect to FTP Client.
	 */
	public final boolean disconnect() {
		// Calling this before connect throws a NullPointerException, which is caught and gives
		// false.
		try {
			// The socket is closed even when the server has already dropped the session.
			try {
				mFTPClient.logout();
			} finally {
				mFTPClient.disconnect();
			}
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Error occurred while disconnecting from ftp server.");
		}

		return false;
	}

	/** To Get the Current Working Directory Exist in FTP. */
	public final String getCurrentWorkingDirectory() {
		try {
			return mFTPClient.printWorkingDirectory();
		} catch (Exception e) {
			Log.d(TAG, "Error: could not get current working directory.");
		}

		return null;
	}
	
	/** To Change the Directory to FTP. */
	public final boolean changeDirectory(final String directory_path) {
		try {
			return mFTPClient.changeWorkingDirectory(directory_path);
		} catch (Exception e) {
			Log.d(TAG, "Error: could not change directory to "
					+ directory_path);
		}

		return false;
	}

	/** To Print the List of Files and Folders in FTP. */
	public final void printFilesList(final String dirPath) {
		FTPFile[] ftpFiles;
		try {
			ftpFiles = mFTPClient.listFiles(dirPath);
			int length = ftpFiles.length;
			for (int i = 0; i < length; i++) {
				String name = ftpFiles[i].getName();
				boolean isFile = ftpFiles[i].isFile();

				if (isFile) {
					Log.i(TAG, "File : " + name);
				} else {
					Log.i(TAG, "Directory : " + name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** To get the List of Files and Folders in FTP. */
	public final List<String> listfiles(final String dirPath, final boolean filesOnly) {
		// The result stays null if the listing throws, and is an empty list for an empty
		// directory.
		List<String> fileNames = null;
		FTPFile[] ftpFiles;
		try {
			ftpFiles = mFTPClient.listFiles(dirPath);
			int length = ftpFiles.length;
			fileNames = new ArrayList<String>();

			for (int i = 0; i < length; i++) {
				if (ftpFiles[i].isFile()) {
					fileNames.add(ftpFiles[i].getName());
				} else if (!filesOnly) {
					// Non-file entries are wrapped in angle brackets, so "docs" is listed as
					// "<docs>".
					fileNames.add("<" + ftpFiles[i].getName() + ">");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileNames;
	}
	
	/** For Creating a New Directory in FTP. */
	public final boolean makeDirectory(final String dirPath) {
		try {
			return mFTPClient.makeDirectory(dirPath);
		} catch (Exception e) {
			Log.d(TAG, "Error: could not create new directory named " + dirPath);
		}

		return false;
	}

	/** For Removing a Directory in FTP. */
	public final boolean removeDirectory(final String dirPath) {
		try {
			return mFTPClient.removeDirectory(dirPath);			
		} catch (Exception e) {
			Log.d(TAG, "Error: could not remove directory named " + dirPath);
		}
		
		return false;
	}

	/** For Removing a File in FTP. */
	public final boolean removeFile(final String filePath) {
		try {
			return mFTPClient.deleteFile(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/** For Renameing a File in FTP. */
	public final boolean renameFile(final String from, final String to) {
		try {
			return mFTPClient.rename(from, to);
		} catch (Exception e) {
			Log.d(TAG, "Could not rename file: " + from + " to: " + to);
		}
		
		return false;
	}

	/** To Download a File from FTP. */
	public final boolean download(final String srcFilePath,
			final String desFilePath) {
		boolean status = false;
		try {
			// The local file is created or truncated before retrieval starts, so a failed download
			// can leave an empty or partial file.
			FileOutputStream desFileStream = new FileOutputStream(desFilePath);

			try {
				status = mFTPClient.retrieveFile(srcFilePath, desFileStream);
			} finally {
				desFileStream.close();
			}

			return status;
		} catch (Exception e) {
			Log.d(TAG, "download failed");
		}

		return status;
	}

	/** To Upload a file to FTP. */
	public final boolean upload(final String srcFilePath,
			final String desFileName, final String desDirectory, 
			final Context context) {
		boolean status = false;
		try {
			// openFileInput reads from the app's private files directory, so srcFilePath must be a
			// plain file name there. desFileName is stored in desDirectory, which the server
			// resolves against its current working directory when it is relative.
			FileInputStream srcFileStream = context.openFileInput(srcFilePath);
			try {
				status = mFTPClient.storeFile(desDirectory + "/" + desFileName, srcFileStream);
			} finally {
				srcFileStream.close();
			}
			return status;
		} catch (Exception e) {
			Log.d(TAG, "upload failed: " + e);
		}

		return status;
	}

	}
