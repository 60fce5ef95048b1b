/*
 * Copies an input stream into a file in fixed-size chunks, closing both streams whether the copy
 * finishes or fails.
 */
package com.cn.teltario.vibe.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static final String TAG = FileUtils.class.getName();
	
	public static final int BUFF_SIZE = 16 * 1024;
	public static final int READ_SIZE = 4 * 1024;
	
	public static final void save2File(InputStream in, String file) throws IOException {
		save2File(in, new File(file));
	}
	
	/**
	 * Creates or overwrites the file, then reads up to READ_SIZE bytes at a time through a
	 * BUFF_SIZE buffer until read returns -1; the caller's stream is closed here too, so it cannot
	 * be reused afterwards.
	 */
	public static final void save2File(InputStream in, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		BufferedInputStream bin = new BufferedInputStream(in, BUFF_SIZE);
		int size;
		byte[] buff = new byte[READ_SIZE];
		try {
			while (true) {
				if ( -1 == (size = bin.read(buff))) break;
				out.write(buff, 0, size);
			}
			out.flush();
		} finally {
			if (out != null) out.close();
			if (bin != null) bin.close();
		}
	}
	
}
