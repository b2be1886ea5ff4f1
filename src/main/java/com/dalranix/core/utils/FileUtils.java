/*
 * Creates a file's parent directories and copies an input stream into the file through
 * InputStreamUtil, closing the stream on both success and failure.
 */
package com.dalranix.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件操作
 */
public class FileUtils {

	/**
	 * 创建文件所在的目录
	 */
	public static void MakeFiledirs(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * 将输入流写入文件并关闭输入流
	 * @return 是否写入成功
	 */
	public static boolean copyToFile(InputStream is, File destFile) {
		try {
			MakeFiledirs(destFile);
			InputStreamUtil.CopyFile(destFile, is);
			// Success also requires that the file exists afterwards. On IOException the partial
			// file is deleted and false is returned.
			return destFile.exists();
		} catch (IOException e) {
			destFile.delete();
			return false;
		} finally {
			StreamUtil.CloseInputStream(is);
		}
	}
}
