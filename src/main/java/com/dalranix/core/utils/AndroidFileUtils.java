/*
 * Delegates to FileUtils.copyToFile, which writes the stream to the file and closes it.
 */
package com.dalranix.core.utils;

import java.io.File;
import java.io.InputStream;

public class AndroidFileUtils {

	public static boolean copyToFile(InputStream is, File destFile) {
		return FileUtils.copyToFile(is, destFile);
	}
}
