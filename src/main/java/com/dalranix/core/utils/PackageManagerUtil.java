/*
 * Looks up a package name among the installed packages and returns its versionCode, or -1 when the
 * manager is null, the name is empty or nothing matches.
 */
package com.dalranix.core.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/***
 * 包管理器工具 
 *
 */
public class PackageManagerUtil {
	
	/***
	 * 判断一个包是否存在
	 * @param imm
	 * @param pack
	 * @return 存在则代表已安装的版本号;否则-1
	 */
	static public int contains(PackageManager imm,String pack){
		if(imm != null && !StringUtil.isEmpty(pack)){
			List<PackageInfo> packages = imm.getInstalledPackages(0);	
			for (PackageInfo pi : packages) {
				if(pi.packageName.equals(pack)){
					return pi.versionCode;
				}
			}	
		}
		return -1;
	}
}
