/*
 * Builds, checks and removes .plf firmware files in the app's external files directory.
 * validateFile accepts a file only if it exists, is readable and has exactly the expected byte
 * count. A file of the wrong size is deleted so it can be fetched again.
 */
package com.rennobex.parrotaudiosuite.util;

import android.content.Context;

import java.io.File;

public class ParrotFile {

	private static final String FIRMAWARE_FILE_EXT = ".plf";

	private ParrotFile() {

	}

	public static File getFileZikFirmware(Context context, String fileName) {
		final String pathName = context.getExternalFilesDir(null).getAbsolutePath() + "/";
		return new File(pathName + fileName + FIRMAWARE_FILE_EXT);
	}

	/**
	 * A 1000-byte file checked against realSize 1200 is deleted and false is returned. A missing
	 * or unreadable file also gives false but is left in place.
	 */
	public static boolean validateFile(File file, int realSize) {
		boolean res = false;
		if (file.exists() && file.canRead()) {
			if (file.length() != realSize) {
				file.delete();
			} else {
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Returns null instead of a path when the external files directory is unavailable.
	 */
	public static String getPath(Context context, String fileName) {

		String pathName = null;
		if(context.getExternalFilesDir(null) != null) {
			pathName = (context.getExternalFilesDir(null).getAbsolutePath() + "/") + fileName + FIRMAWARE_FILE_EXT;
		}
		return pathName;
	}
	
	
	public static void deleteFiles(Context context) {
		String pathName = context.getExternalFilesDir(null).getAbsolutePath() + "/";
		deleteRecursive(new File(pathName));
	}
	
	 /**
	  * Deletes only children whose name ends in .plf with text before the dot. The final delete of
	  * the directory itself succeeds only once it is empty.
	  */
	 private static void deleteRecursive(File fileOrDirectory) {
	        if (fileOrDirectory.isDirectory()) {
	            for (File child : fileOrDirectory.listFiles()) {

	            	String fileName = child.getName();
	            	int point =  fileName.lastIndexOf(".");
	            	
	            	if( point > 0) {
	            		try {
		            		if(fileName.substring(fileName.lastIndexOf("."), fileName.length()).equals(FIRMAWARE_FILE_EXT) ) {
		            			deleteRecursive(child); 
		            		}
	            		}
	            		catch (Exception e) {
	            			DLog.e("!!!", e.getMessage(), e);
						}

	            	}
	            }
	        }
	        fileOrDirectory.delete();
	    }
}
