/*
 * Writes a string to a file in a named encoding after creating parent directories, and reads a
 * whole file back into a string.
 */
package com.dalranix.core.utils.apache.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文本文件读写
 */
public class FileUtils {

	public static void writeStringToFile(File file, String data, String encoding) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create directory " + parent);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			// A null data leaves an empty file, because opening the stream has already truncated
			// it.
			if (data != null) {
				out.write(data.getBytes(encoding));
			}
		} finally {
			out.close();
		}
	}

	public static String readFileToString(File file, String encoding) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The file is read in 4096-byte chunks into memory and decoded only after the last
			// chunk. Multi-byte characters split across chunks therefore still decode correctly.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString(encoding);
		} finally {
			in.close();
		}
	}
}
