/*
 * Reads raw resources through the global context, either whole as a String decoded with the
 * platform default charset, or as an open stream that the caller must close.
 */
package com.dalranix.core.utils;

import com.valravik.ui.ActivityGlobal;

import java.io.IOException;
import java.io.InputStream;

public class RawUtil {
	public static String GetString(int id){
		InputStream is = null;   
		String res = null;
		try{
			is =  ActivityGlobal.getContext().getResources().openRawResource(id);
			int len;     
			len = is.available();
			byte[] buffer = new byte[len];    
			is.read(buffer, 0, len);   
			res = new String(buffer);
			return res;
		}catch(IOException e){
			e.printStackTrace();
			// An IOException here leaves res null, because it is set only after the read.
			return res;
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
				}
			}
		}
	}
	public static InputStream GetInputStream(int id){
		return ActivityGlobal.getContext().getResources().openRawResource(id);
	}
}
