package com.garbenor.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Failures are logged and reported through the return value, never thrown.
 */
public class FileHelper {
	
	/**
	 * Copies srcPath to dstPath (note the order: destination first), creating the destination
	 * folder when needed.
	 * @return true when the copy succeeded
	 */
	public static boolean copyFile(String dstPath, String srcPath){
		InputStream is = null;
		OutputStream os = null;
		try {
			File dst = new File(dstPath);
			createParentFolder(dst);
			is = new FileInputStream(srcPath);
			os = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int read;
			while((read = is.read(buf)) != -1){
				os.write(buf, 0, read);
			}
			os.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(is);
			close(os);
		}
	}
	
	public static boolean deleteFile(String path){
		if(path == null){
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.delete();
	}
	
	/**
	 * Deletes the folder with everything inside it.
	 */
	public static void deleteFolder(String path){
		if(path == null){
			return;
		}
		deleteRecursively(new File(path));
	}
	
	/**
	 * Writes the bitmap as JPEG with the given quality (0-100).
	 * @return true when the file was written
	 */
	public static boolean saveBitmapToFile(String path, Bitmap bmp, int quality){
		if(path == null || bmp == null){
			return false;
		}
		OutputStream os = null;
		try {
			File file = new File(path);
			createParentFolder(file);
			os = new FileOutputStream(file);
			boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
			os.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(os);
		}
	}
	
	/**
	 * Reads the whole file as UTF-8 text.
	 * @return the text, or null when the file cannot be read
	 */
	public static String readFileToString(String path){
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			while((read = is.read(buf)) != -1){
				baos.write(buf, 0, read);
			}
			return baos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(is);
		}
	}
	
	private static void deleteRecursively(File file){
		File[] children = file.listFiles();
		if(children != null){
			for(File child : children){
				deleteRecursively(child);
			}
		}
		file.delete();
	}
	
	private static void createParentFolder(File file){
		File parent = file.getParentFile();
		if(parent != null && !parent.exists()){
			parent.mkdirs();
		}
	}
	
	private static void close(Closeable c){
		if(c != null){
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
