/*
 * Converts characters to pinyin by reading fixed 6-byte records from a table file kept in the
 * app's files directory. The static initializer runs first: if the file is absent, it copies the
 * raw resource "tn_pinyin" there once. Each lookup opens the file read-only and seeks to (code
 * point - 19968) * 6. Letters are lowercased rather than looked up, and '〇' maps to "ling".
 */
package com.dalranix.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.valravik.ui.ActivityGlobal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class PinyinUtil {

	/**
	 * The path is fixed when the class loads, so ActivityGlobal must already hold a context by
	 * then.
	 */
	static File file = new File(ActivityGlobal.getContext().getFilesDir().getAbsolutePath()+"/tn_pinyin");
	
	static {
		//TODO:if file has changed, will not be overwrite now!!!
		if(!file.exists()) {
			//尝试从res/raw中读取tn_pinyin文件，拷贝到应用的files目录中。
			Context context = ActivityGlobal.getContext();
			InputStream is = null;
			OutputStream os = null;
			
			try {
				is = context.getResources().openRawResource(RUtils.getRRawID(context, "tn_pinyin"));
				
				file.createNewFile();
				// The buffer is sized from available(), and the whole resource is read in one
				// call.
				byte[] bts = new byte[is.available()];
				is.read(bts,0 , is.available());
				os = new FileOutputStream(file);
				os.write(bts);
			} catch (Resources.NotFoundException e) {
				// Shown when the resource name does not resolve. The table file is then not
				// created, and later lookups fail into their catch blocks.
				Toast.makeText(context, RUtils.getRString(context, "mjkf_tn_pinyin_raw_not_found"), Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(is != null)
						is.close();
					if(os != null)
						os.close();
				} catch (IOException e) {}
			}
		}
	}
	
	
	/**
	 * 将单个字符转化为拼音，大写字母转为小写，汉字从拼音表文件中查找
	 */
	public static String toPinyin(char chinese){
		String result = null;
	
		if (chinese  >= 'A' && chinese  <='Z') {
			// Adding 32 maps an ASCII capital to its lowercase letter, for example 'A' (65)
			// becomes 'a' (97).
			result = String.valueOf((char)(chinese+32));	
		}else if ((chinese >= 'a' && chinese <= 'z')) {
			result = String.valueOf(chinese);
		}else if (chinese == '〇') {
			result = "ling";	
		}else if (chinese >= 4 && chinese <= 40869){
				
    	     RandomAccessFile is = null;
			
			try {
				is = new RandomAccessFile(file,"r");
				// Each character owns one 6-byte slot, counted from '一' (19968). For example,
				// 19968 gives offset 0 and 19970 gives offset 12.
				long sp = (chinese - 19968 )*6;
	            is.seek(sp);
		        byte[] buf = new byte[6];  //总是有6个byte的长度
		        is.read(buf);
		        // The trim strips any whitespace around the entry inside its fixed-width slot.
		        result = (new String(buf)).trim();
			} catch (FileNotFoundException e) {
			} catch (IOException e){
			} finally {
				try {
					if(is != null)
						is.close();
				} catch (IOException e) {}
			}
		}
		
		// Characters outside every branch, and any failed read, leave this null.
		return result;		
		
	}
	
	/**
	 * Opens the table once for the whole string. Letters are appended with no separator, and each
	 * looked-up syllable is followed by a space. Any other character is dropped. An IOException
	 * stops the loop and returns what was built so far. The final trim removes the last trailing
	 * space.
	 */
	public static String toPinyin(String chinese){
		StringBuilder sb = new StringBuilder("");
		RandomAccessFile is = null;
		
		try{
			is = new RandomAccessFile(file,"r");

			int i=0;
			while(i<chinese.length()){
				char ch = chinese.charAt(i++);
				
				if (ch  >= 'A' && ch  <='Z') {
					sb.append((char)(ch+32));
					
				}else if ((ch >= 'a' && ch <= 'z')) {
					sb.append(ch);
					
				}else if (ch == '〇') {
					sb.append("ling").append(' ');
					
				}else if(ch >= 19968 && ch <= 40869 ){
					
					long sp = (ch - 19968 )*6;
		            is.seek(sp);
			        byte[] buf = new byte[6];  //总是有6个byte的长度
			        is.read(buf);
			        sb.append((new String(buf)).trim()).append(' ');
				}
			}
		} catch (IOException e) {
		}  finally {
			try {
				if(is != null)
					is.close();
			} catch (IOException e) {}
		}
		return sb.toString().trim();
	}
}
