/*
 * Parses a string into a Uri, returning null for null, the literal "null", or any exception from
 * parsing.
 */
package com.dalranix.core.utils;

import android.net.Uri;

public class URIUtils {
	public static Uri create(String uri){
		Uri uri_mjkf = null;
		try{
			if(uri != null && !"null".equals(uri)){
				uri_mjkf = Uri.parse(uri);
			}
		}catch(Exception e){
			
		}
		return uri_mjkf;
	}
}
