/*
 * Downloads an APK over HTTP into an "apk" folder on external storage and can hand it to the
 * system installer. The public download overloads funnel into one private method. That method
 * optionally builds a progress dialog, then downloads on a worker thread into a "_temp" file and
 * renames it to the final name once complete. Results reach the caller's listener through a
 * Handler created on the calling thread, using codes 4 (toast), 5 (cancel), 6 (success with the
 * file) and 99 (a size/read pair). A separate helper sends a POST without following redirects and
 * returns the Location of a 302.
 */
package com.dalranix.core.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetUtils {
	
	/**
	 * 会自动处理进度条和自动安装apk
	 * @param apkUrl
	 * @param showCancelBtn
	 * @param activity
	 */
	public static void downloadAndSetupApk(final String apkUrl,final boolean showCancelBtn,final Context activity){
		// Passes a null listener, so the only outcome signals are the dialog, toasts and the
		// install prompt.
		downloadAndSetupApk(apkUrl, showCancelBtn, activity, null);
	}
	
	
	
	/**
	 * 获取302接口返回的url值
	 *
	 * @param strurl
	 * @return
	 * @throws IOException
	 */
	public static String loadRedirectURL(String strurl) throws IOException {
		URL url = new URL(strurl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Redirect following is off so that the 302 itself arrives and its Location header can be
		// read; any other status returns the empty string.
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.connect();

		String Location = "";
		if (conn.getResponseCode() == 302) {
			Location = conn.getHeaderField("Location");
		}
		conn.disconnect();
		return Location;
	}



	/** 下载完成监听接口 */
	public interface DownLoadListener {
		
		public void onSuccess(File apkFile);
		
		public void onCancel();
		
		/** 进度变化监听
		 * @param allSize 所有大小
		 * @param readSize 读取的大小*/
		public void onProgress(long allSize,long readSize);
		
	}
	
	/** 下载APK不会自动安装
	 * @param apkUrl apk下载地址
	 * @param listener 当APK下载完成要做什么的监听;可null */
	public static void downloadApk(final String apkUrl,final Context activity,DownLoadListener listener){
		// Shows no progress dialog and runs no install step; progress, success and cancel arrive
		// only through the listener.
		downloadAndSetupApk(apkUrl, false, false,
				activity, listener,false);
	}
	
	/** 会自动处理进度条和自动安装apk
	 * @param apkUrl apk下载地址
	 * @param showCancelBtn 会否显示取消下载按钮
	 * @param activity 处理该业务的activity;虽然可以用非activity但不建议用;这个可以进行取消下载请求操作;
	 * @param listener 当APK下载完成要做什么的监听;可null
	 */
	public static void downloadAndSetupApk(final String apkUrl,final boolean showCancelBtn,final Context activity,DownLoadListener listener){
		// Always shows the progress dialog and starts the installer after a successful download.
		downloadAndSetupApk(apkUrl, showCancelBtn, true, activity, listener,true);
	}

	/**
	 * showProgress decides whether a dialog exists at all, which is why every later dialog call is
	 * guarded by pd != null.
	 */
	private static void downloadAndSetupApk(final String apkUrl,final boolean showCancelBtn,boolean showProgress,final Context activity,final DownLoadListener listener,boolean install){
		if(!URLUtil.isNetworkUrl(apkUrl)){
			Toast.makeText(activity,
					RUtils.getRString(activity, "mjkf_download_url_error").replace("#download_url#", apkUrl),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		final HttpGet httpGet = new HttpGet(apkUrl);
		final boolean[] isBreak  = {false};
		ProgressDialog pdTmp = null;
		if(showProgress){
			pdTmp = new ProgressDialog(activity);
			pdTmp.setMessage(RUtils.getRString(activity, "mjkf_update_dialog_progress_message"));
			pdTmp.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdTmp.setIndeterminate(false);
			// Back-press cancel is disabled, so without showCancelBtn the dialog offers no way to
			// stop the download.
			pdTmp.setCancelable(false);
			if(showCancelBtn){
				final ProgressDialog pd = pdTmp;
				pdTmp.setButton(RUtils.getRString(activity, "mjkf_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pd.cancel();
							}
						});
			}
			pdTmp.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					isBreak[0] = true;			
				}
			});			
			pdTmp.show();
		}
		
		// 消息类型：4错误提示；5取消；6成功；99进度
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(4 == msg.what){
					Toast.makeText(activity,
							(String)msg.obj, 
							Toast.LENGTH_LONG).show();		
				}else if(5 == msg.what){
					if(listener != null)listener.onCancel();
				}else if(6 == msg.what){
					if(listener != null){
						File file = (File) msg.obj;
						listener.onSuccess(file);
					}
				}else if(99 == msg.what){
					if(listener != null){
						Long[] arr = (Long[]) msg.obj;
						long allSize = arr[0];
						long readSize = arr[1];
						listener.onProgress(allSize,readSize);
					}
				}
				
			}		
		};
		
		final ProgressDialog pd = pdTmp;
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				FileOutputStream fos = null;
				InputStream is = null;
				File tempFile = null;
				try{
					int nameStart = apkUrl.lastIndexOf("/") + 1;
					int nameEnd = apkUrl.lastIndexOf(".") >= nameStart ? apkUrl.lastIndexOf(".") : apkUrl.length();
					String fileName = apkUrl.substring(nameStart, nameEnd)+".apk";// 文件名字	
					String fileSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/apk";// 文件的存放路径	
					File fileSdCardDirFile = new File(fileSdCardPath);
					// If a non-directory already occupies the /apk path, an alternative folder
					// name is tried instead.
					if(fileSdCardDirFile.exists() && !fileSdCardDirFile.isDirectory()){
						fileSdCardPath = fileSdCardPath.replace("/apk", "/install_apk");
						
						fileSdCardDirFile = new File(fileSdCardPath);
						if(fileSdCardDirFile.exists() && !fileSdCardDirFile.isDirectory()){
							fileSdCardPath = fileSdCardPath.replace("/apk", "/install_apk123_in1");
							
							fileSdCardDirFile = new File(fileSdCardPath);
							if(fileSdCardDirFile.exists() && !fileSdCardDirFile.isDirectory()){
								fileSdCardPath = fileSdCardPath.replace("/apk", "/install_apk125_in2");
							}
						}
					}
	
					File fileSdCardDir = new File(fileSdCardPath);
					fileSdCardDir.mkdirs();	
					// Data goes to "<name>_temp" first, so a partial download never carries the
					// final name.
					tempFile = new File(fileSdCardPath,fileName + "_temp");
					if (tempFile.exists()){
						tempFile.delete();
					}			
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					final long maxSize = httpEntity.getContentLength();
					if(pd != null){
						pd.setMax((int) maxSize);
					}
					is = httpEntity.getContent();				
					if(is != null){
						fos =  new FileOutputStream(tempFile);	
						byte [] tmp = new byte[1024];
						int count = 0;
						int ch = 0;
						int current = 0;
						// Secondary progress leads by a tenth of the total: with maxSize 10000,
						// the first 1024-byte read sets it to 2024.
						int pre = (int) maxSize / 10;
	
						while( (ch = is.read(tmp)) != -1){
							if(isBreak[0]){
								break;
							}
							fos.write(tmp, 0, ch);
							count += ch;
							if(pd != null){
								pd.setProgress(count);
								if(count > current){
									current = count + pre;
									pd.setSecondaryProgress(current);
								}
							}
							// A progress message is posted after every chunk, packing maxSize and
							// count into a Long pair that the 99 branch unpacks; maxSize is -1
							// when the server gives no length.
							HandlerUtil.send(handler,99,new Long[]{maxSize,(long)count});
						}
						// A cancel, or a known length that differs from the bytes read, aborts the
						// request, removes the temp file and posts code 5 with no error toast.
						if(isBreak[0] || (maxSize >= 0 && count != maxSize)){
							try{
								httpGet.abort();
							}catch(Exception e){}
							tempFile.delete();
							LogUtils.log("download file canceled..");
							HandlerUtil.send(handler,5);
							return;
						}
						if(tempFile.exists()){
							File file = new File(fileSdCardPath,fileName);
							if(file.exists()){
								file.delete();
							}
							if(tempFile.renameTo(file)){
								tempFile.delete();
								LogUtils.log("download file success..");
								// done closes the dialog and, when install is set, starts the
								// installer from this worker thread before the success message
								// carrying the file is posted.
								done(pd, activity, file,install);
								HandlerUtil.send(handler,6,file);
							}else{
								HandlerUtil.send(handler,4,
										"download temp file rename failure.");
							}
						}
					}
				}catch(IOException e1){
					if(tempFile != null){
						tempFile.delete();
					}
					LogUtils.log("download file exception ["+e1.getMessage()+"]");
					// Out-of-space is matched by its exact message text and shown with a localized
					// string; other errors show the raw message.
					if("No space left on device".equals(e1.getMessage())){
						HandlerUtil.send(handler,4,
								RUtils.getRString(activity, "mjkf_no_space_left_on_device"));
					}else{
						HandlerUtil.send(handler,4, e1.getMessage());
					}
					// Cancelling the dialog also sets the flag through its cancel listener; code 5
					// then tells the listener the download ended.
					if(pd != null)pd.cancel();
					HandlerUtil.send(handler,5);
				}finally{	
					StreamUtil.CloseInputStream(is);
					StreamUtil.FlushOutputStream(fos);
					StreamUtil.CloseOutputStream(fos);
				}				
			}							
			// The installer intent uses ACTION_VIEW with a file Uri and the package-archive MIME
			// type; it is skipped when install is false.
			private void done(ProgressDialog pd,Context activity,File file,boolean install){
				if(pd != null){
					pd.cancel();
				}
				if(install){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					activity.startActivity(intent);
				}
			}
		});		
		thread.start();
	}
}
