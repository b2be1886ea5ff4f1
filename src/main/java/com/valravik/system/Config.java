package com.valravik.system;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalranix.core.utils.MobileInfoUtil;
import com.valravik.pay.Mode;
import com.valravik.ui.ActivityGlobal;

import java.util.ResourceBundle;

public final class Config {
	
	public static final boolean DEVELOP;
	public static final boolean NEED_PAY ;
	public static final boolean AUTH_CERT ;
	public static final Mode PAY_MODE;
	public static final int ALLOW_TOTAL_OF_CHAT;
	public static final String APP_ID;
	public static final int PER_PAY;
	public static final int PER_TOTAL;
	public static final int PER_AUTH_TOTAL;
	
	public static final String SDCARD;//SD卡文件夹
	public static final String DB_FOLDER;//数据库文件夹
	public static final String APP_FOLDER;//应用文件夹
	public static final String AUDIO_FOLDER;//音频文件夹
	public static final String HEAD_FOLDER;//头像文件夹
	public static final String BIG_PIC_FOLDER;//大图文件夹
	public static final String TEMP_FILENAME;//图像文件
	public static final String DB_NAME;//数据库名
	public static final boolean usePush;//是否使用推送
	public static final boolean needUMeng;//集成友盟平台
	public static final Integer DB_VERSION;//数据库版本
	public static final Integer VERSION_CODE;//版本号
	public static final String VERSION_NAME;//版本
	public static final String JABBER_HOST;//HOST
	public static final Integer JABBER_PORT;//PORT
	public static final String JABBER_SERVER;//SERVER
	public static final String JABBER_RESOURCE;//RESOURCE
	public static final Integer JABBER_SYSTEM_ACCOUNT;//系统消息发送方ID
	public static final String JABBER_SYSTEM_ICON_URL = "http://www.avatar-host.example/static/zh_cn/insidepage/market/default/images/mobile/default_avatar.jpg";//系统消息ICON
	public static final String SHARED_DATA_NAME;//公共数据
	public static final String DONT_DEL_SHARED_DATA_NAME;//公共数据,不可删除
	public static final String PERMISSION_SHARED_PREFERENCES;//权限
	public static final String Device_ID = MobileInfoUtil.GetDeviceID(ActivityGlobal.getContext());//设备ID
	public static int HTTP_TIMEOUT;//超时时间
	public static final String TUIGUANG_RENYUAN_ID;//推广人员会员ID
	public static final String NET_ACCESS_API_KEY_1;//API KEY
	public static final String NET_ACCESS_API_KEY_2;//API KEY
	public static final String NET_ACCESS_SECRET_KEY_1;//Secret KEY
	public static final String NET_ACCESS_SECRET_KEY_2;//Secret KEY
	public static final String NET_ACCESS_SERVER_URL_1;
	public static final String NET_ACCESS_SERVER_URL_2;
	public static final String NET_ACCESS_UPLOAD_URL_1;//上传接口
	public static final String NET_ACCESS_UPLOAD_URL_2;//上传接口
	public static final String NET_ACCESS_VERSION;
	public static final String NET_ACCESS_CLIENT;
	public static final String NET_ACCESS_OS;
	public static final String NET_ACCESS_FORMAT;
	public static final String PHOTO_COMPRESS_HIGH;
	public static final String PHOTO_COMPRESS_LOW;
	public static final Integer ITEM_PHOTO_WIDTH = 100;//display item photo width
	public static final Integer ITEM_PHOTO_HEIGHT = 100;//display item photo height
	public static final Integer BIG_PHOTO_WIDTH = getScreenWidth();//display bigphoto width
	public static final Integer BIG_PHOTO_HEIGHT = getScreenHeight();//display bigphoto height
	public static Boolean Use_Cache = false;//default do not use cache
	public static final String SEARCH_KEY;//search key
	public static final String DOWNLOAD_FILE_NAME;
	public static final int SDK_INT;
	public static final int MIN_SDK;
	private static ResourceBundle tnConfigRb = ResourceBundle.getBundle("valravik_config");
	private static ResourceBundle tnStaffRb = ResourceBundle.getBundle("staff");
	
	static {
		DEVELOP= Boolean.valueOf(tnConfigRb.getString("develop").trim());
		NEED_PAY = Boolean.valueOf(tnStaffRb.getString("need_pay").trim());
		AUTH_CERT = Boolean.valueOf(tnStaffRb.getString("auth_cert").trim());
		PAY_MODE = Mode.valueOf(tnStaffRb.getString("pay_mode").trim());
		ALLOW_TOTAL_OF_CHAT = Integer.valueOf(tnStaffRb.getString("allow_chat").trim());
		APP_ID = tnStaffRb.getString("app_id").trim();
		PER_PAY = Integer.valueOf(tnStaffRb.getString("per").trim());
		PER_TOTAL = Integer.valueOf(tnStaffRb.getString("total").trim());
		PER_AUTH_TOTAL = Integer.valueOf(tnStaffRb.getString("auth_total").trim());
		SDCARD= tnConfigRb.getString("sdcard");
		DB_FOLDER= tnConfigRb.getString("db_folder");
		APP_FOLDER= tnConfigRb.getString("app_folder");
		AUDIO_FOLDER= tnConfigRb.getString("audio_folder");
		HEAD_FOLDER= tnConfigRb.getString("head_folder");
		BIG_PIC_FOLDER= tnConfigRb.getString("big_pic_folder");
		TEMP_FILENAME= tnConfigRb.getString("temp_filename");
		DB_NAME= tnConfigRb.getString("db_name");
		usePush= "true".equals(tnConfigRb.getString("use_push_service"));
		needUMeng= "true".equals(tnConfigRb.getString("need_umeng_service"));
		DB_VERSION = getPackageVersionCode();
		VERSION_CODE = DB_VERSION;
		VERSION_NAME = getPackageVersionName();
		JABBER_HOST= tnConfigRb.getString("jabber_host");
		JABBER_PORT = Integer.valueOf(tnConfigRb.getString("jabber_port").trim());
		JABBER_SERVER= tnConfigRb.getString("jabber_server");
		JABBER_RESOURCE= tnConfigRb.getString("jabber_resource");
		JABBER_SYSTEM_ACCOUNT = Integer.valueOf(tnConfigRb.getString("jabber_system_account").trim());
		HTTP_TIMEOUT = Integer.valueOf(tnConfigRb.getString("http_timeout").trim());		
		SHARED_DATA_NAME= tnConfigRb.getString("shared_data_name");
		DONT_DEL_SHARED_DATA_NAME= tnConfigRb.getString("dont_del_shared_data_name");
		PERMISSION_SHARED_PREFERENCES= tnConfigRb.getString("permission_shared_preferences");
		TUIGUANG_RENYUAN_ID= tnStaffRb.getString("staff_id").trim();
		NET_ACCESS_API_KEY_1= tnConfigRb.getString("net_access_api_key_1");
		NET_ACCESS_API_KEY_2= tnConfigRb.getString("net_access_api_key_2");
		NET_ACCESS_SECRET_KEY_1= tnConfigRb.getString("net_access_secret_key_1");
		NET_ACCESS_SECRET_KEY_2= tnConfigRb.getString("net_access_secret_key_2");
		NET_ACCESS_SERVER_URL_1= tnConfigRb.getString("net_access_server_url_1");
		NET_ACCESS_SERVER_URL_2= tnConfigRb.getString("net_access_server_url_2");
		NET_ACCESS_UPLOAD_URL_1 = tnConfigRb.getString("net_access_upload_url_1");
		NET_ACCESS_UPLOAD_URL_2= tnConfigRb.getString("net_access_upload_url_2");
		NET_ACCESS_VERSION= tnConfigRb.getString("net_access_version");
		NET_ACCESS_CLIENT= tnConfigRb.getString("net_access_client")+"_v"+DB_VERSION;
		NET_ACCESS_OS= tnConfigRb.getString("net_access_os");
		NET_ACCESS_FORMAT= tnConfigRb.getString("net_access_format");
		PHOTO_COMPRESS_HIGH= tnConfigRb.getString("high_compress");
		PHOTO_COMPRESS_LOW= tnConfigRb.getString("low_compress");
		SEARCH_KEY= tnConfigRb.getString("search_key");
		DOWNLOAD_FILE_NAME= tnConfigRb.getString("download_file_name");
		SDK_INT = Integer.valueOf(android.os.Build.VERSION.SDK);
		MIN_SDK = getTargetSdkVersion();
	}
	
	private static int getPackageVersionCode(){
		int result = 0;
		try {
			PackageManager manager = ActivityGlobal.getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(ActivityGlobal.getContext().getPackageName(), 0);
			result = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return result;
	}
	
	private static String getPackageVersionName(){
		String result = "";
		try {
			PackageManager manager = ActivityGlobal.getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(ActivityGlobal.getContext().getPackageName(), 0);
			result = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return result;
	}
	
	private static int getTargetSdkVersion(){
		int result = 0;
		try {
			PackageManager manager = ActivityGlobal.getContext().getPackageManager();
			manager.getPackageInfo(ActivityGlobal.getContext().getPackageName(), 0);
			result = Build.VERSION_CODES.CUPCAKE;
		} catch (PackageManager.NameNotFoundException e) {}
		return result;
	}
	
	private static int getScreenWidth(){
		return ActivityGlobal.getContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	private static int getScreenHeight(){
		return ActivityGlobal.getContext().getResources().getDisplayMetrics().heightPixels;
	}
	
}
