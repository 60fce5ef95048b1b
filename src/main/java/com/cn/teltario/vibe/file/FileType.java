/*
 * Constant extension names and a helper that reads a file name's extension, used to pick out files
 * by type.
 */
package com.cn.teltario.vibe.file;

public class FileType {
	public static final String FILE_TYPE_PDF = "pdf";
	public static final String FILE_TYPE_TXT = "txt";
	public static final String FILE_TYPE_EPUB = "epub";
	public static final String FILE_TYPE_CEPUB = "cepub";
	public static final String FILE_TYPE_ACSM = "acsm"; 
	public static final String FILE_TYPE_APK = "apk";
	public static final String FILE_TYPE_M3U = "m3u";
	public static final String FILE_TYPE_ZIP = "zip";
	public static final String FILE_PATH = "file://";
	
	public static final String getFileType(String filename) {
		String fileType = "";
		if (filename == null) return fileType;
		int index = filename.lastIndexOf(".");
		if (index < 0) return fileType;
		
		// The part after the last dot, lowercased: "Book.M3U" gives "m3u", "a." gives "", and a
		// null name or one without a dot returns "" early.
		fileType = filename.substring(index + 1, filename.length()).toLowerCase();
		return fileType;
	}
}
