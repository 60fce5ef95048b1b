/*
 * Extracts every entry of one archive into a folder, skipping entries whose resolved path leaves
 * it, and remembers the path of an extracted file whose extension matches filterFileType. Callers
 * set desFolder and filterFileType, call unZip, read filterFilePath, then call close.
 */
package com.cn.teltario.vibe.file.zip;

import com.cn.teltario.vibe.file.FileType;
import com.cn.teltario.vibe.file.FileUtils;
import com.cn.teltario.vibe.net.BaseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZip {
	public static final String TAG = UnZip.class.getName();
	
	private ZipFile mZipFile = null;
	public String desFolder;
	public String filterFilePath;
	public String filterFileType;
	
	/**
	 * On an IOException the archive stays null, so a later unZip returns false.
	 */
	public UnZip(File zipFile){
		try{
			mZipFile = new ZipFile(zipFile);
		}catch (IOException e){
			BaseInfo.log(e);
		}
	}
	
	public UnZip(String zipFile){
		try{
			BaseInfo.log(TAG, "zipFile = " + zipFile);
			mZipFile = new ZipFile(zipFile);
		}catch (IOException e){
			BaseInfo.log(e);
		}
	}
	
	public final boolean unZip() {
		return unZip(desFolder);
	}
	
	public final boolean unZip(String folder) {		
		BaseInfo.log(TAG, "folder = " +folder + ", mZipFile = " + mZipFile);
	
		if(folder == null) return false;
		File outFolder = new File(folder);
		if(!outFolder.exists() || !outFolder.isDirectory()) {
			outFolder.mkdirs();
		}
		if (mZipFile == null) return false;
		
		Enumeration zList = mZipFile.entries();
		ZipEntry entry = null;
		String file = null;

		while (zList.hasMoreElements()) {
			entry = (ZipEntry) zList.nextElement();
			// Entry names are joined to the folder as given; an entry such as "../x" under
			// "/d/Book" resolves to "/d/x" and is skipped by the check below.
			file = folder + File.separatorChar + entry.getName();
			BaseInfo.log(TAG, "file = " + file);
	
			try {
				if (!isInside(outFolder, new File(file))) {
					BaseInfo.log(TAG, "skip entry outside folder: " + entry.getName());
					continue;
				}
			} catch (IOException e) {
				BaseInfo.log(e);
				return false;
			}
	
			if (entry.isDirectory()) {
				new File(file).mkdirs();
				continue;
			}
			// remember the path of the entry matching the wanted file type
			if(FileType.getFileType(file).equalsIgnoreCase(filterFileType)) {
				filterFilePath = file;
			}
			
			// Any read or write failure stops the whole run with false; files already written stay
			// on disk.
			try {
				new File(file).getParentFile().mkdirs();
				InputStream in = mZipFile.getInputStream(entry);
				FileUtils.save2File(in, new File(file));
			} catch (IOException e) {
				BaseInfo.log(e);
				return false;
			}
		}
		
		return true;
	}
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/d/Book2/x" from counting as inside
		// "/d/Book".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	public final void close(){
		if (mZipFile != null) {
			try {
				mZipFile.close();
			} catch (IOException e){
				BaseInfo.log(e);
			}
		}
	}
}
