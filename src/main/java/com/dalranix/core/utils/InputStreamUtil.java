/*
 * Copies bytes from a stream, or from an HTTP GET, into a file. The stream overload writes
 * straight into the target. The URL overloads show the caller's ProgressDialog and download on a
 * new thread into a sibling "_temp" file. That file is renamed over the target only when the byte
 * count matches the reported length. The worker reports back only through a Handler using codes 4
 * (toast text), 5 (cancel with a code) and 6 (success), while the dialog's cancel listener sets a
 * shared one-element flag that the read loop checks before each write.
 */
package com.dalranix.core.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 数据流处理
 *
 */
public class InputStreamUtil {

	/**
	 * 下载完成回调
	 *
	 */
	public interface DownLoadListener {
		/**
		 * 下载成功回调
		 */
		public void onSuccess();
		/**
		 * 下载取消回调
		 * @param cancelCode 取消类型；2客户主动取消；4文件错误；
		 */
		public void onCancel(int cancelCode);
	}
	
	/**
	 * 文件拷贝
	 * @param destFile 要写入的目标文件
	 * @param is 输入流
	 * @throws IOException 文件读写异常
	 */
	public static void CopyFile(File destFile,InputStream is) throws IOException{
		FileOutputStream fos = null;
		try {
			// The target is deleted and recreated before writing, so earlier content is replaced
			// rather than appended to.
			if(destFile != null){
				destFile.delete();
			}	
			destFile.createNewFile();		
			fos = new FileOutputStream(destFile);		
			byte[] buffer = new byte[2048];
			int len;
			// The loop stops on a read of 0 or -1; with the 2048-byte buffer, a 5000-byte stream
			// is written as 2048, 2048 and 904 bytes.
			while ((len = is.read(buffer)) > 0) {
				 fos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			// 拷贝失败时删除不完整的目标文件
			if(destFile != null){
				destFile.delete();
			}
			// Any failure is rewrapped as a new IOException that keeps only the message, so the
			// caller loses the original type and stack trace.
			throw new IOException(e.getMessage());
		} finally {	
			// Flush and close run on both paths; by Java rules an exception thrown here replaces
			// one coming from the try block.
			if (fos != null) { 
				fos.flush();
				fos.close();
				fos = null; 
				
			}	
		}
	}
	
	/**
	 * 将网络资原文件下载到指定的文件位置
	 * @param destFile 要写入的目标文件
	 * @param url 要从哪个网络地址下载资源
	 * @param pd 处理下载进度条的对象
	 * @throws IOException 读写文件产生的异常
	 */
	public static void CopyFile(File destFile,String url,final ProgressDialog pd) throws IOException{
		// Delegates with a null listener, so completion and cancellation show up only as toasts
		// and the dialog closing.
		CopyFile(destFile,url,pd,null);
	}
	
	/**
	 * 将网络资原文件下载到指定的文件位置
	 * @param destFile 要写入的目标文件
	 * @param url 要从哪个网络地址下载资源
	 * @param pd 处理下载进度条的对象
	 * @param listener 下载完成监听;可null;
	 */
	public static void CopyFile(File destFile,String url,final ProgressDialog pd,DownLoadListener listener){
		// The dialog must be non-null, because its Context supplies the toasts and resource
		// strings.
		final Context context = pd.getContext();
		// A URL that is not http or https is rejected with a toast before the dialog is shown or a
		// thread started, and the listener is not called.
		if(!URLUtil.isNetworkUrl(url)){
			Toast.makeText(context,
					RUtils.getRString(context, "mjkf_download_url_error").replace("#download_url#", url),
					Toast.LENGTH_LONG).show();
			return;
		}
		final HttpGet httpGet = new HttpGet(url.trim());
		pd.setButton(RUtils.getRString(context, "mjkf_cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pd.cancel();
					}
				});
		// A one-element array lets the anonymous cancel listener set a flag that the worker thread
		// reads; the button reaches it through pd.cancel().
		final boolean[] isBreak  = {false};
		pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				isBreak[0] = true;			
			}
		});			
		pd.show();
		// 消息类型：4错误提示；5取消；6成功
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(4 == msg.what){
					Toast.makeText(context,
							(String)msg.obj, 
							Toast.LENGTH_LONG).show();		
				}else if(5 == msg.what){
					if(listener != null)listener.onCancel((Integer)msg.obj);
				}else if(6 == msg.what){
					if(listener != null)listener.onSuccess();
				}				
			}		
		};
		
		final File file = destFile;
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				FileOutputStream fos = null;
				InputStream is = null;
				HttpResponse httpResponse = null;
				File tempFile = null;
				try{
					FileUtils.MakeFiledirs(file);
					// Data goes to "<target>_temp" first, so an interrupted download leaves no
					// partial file under the target name.
					tempFile = new File(file.getAbsolutePath()+"_temp");
					if (tempFile.exists()){
						tempFile.delete();
					}			
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpResponse = httpClient.execute(httpGet);
					int code = httpResponse.getStatusLine().getStatusCode();
					// A non-200 status posts a toast showing the code, then cancel code 4 (file
					// error).
					if(HttpStatus.SC_OK != code){
						tempFile.delete();
						HandlerUtil.send(handler,4,
								"the server return code[" +code+"] is not success!");
						HandlerUtil.send(handler,5,4);
						return;
					}
					HttpEntity httpEntity = httpResponse.getEntity();
					final long maxSize = httpEntity.getContentLength();
					pd.setMax((int) maxSize);
					is = httpEntity.getContent();				
					if(is != null){
						fos =  new FileOutputStream(tempFile);	
						byte [] tmp = new byte[1024];
						int count = 0;
						int ch = 0;
						int current = 0;
						// Secondary progress runs a tenth of the total ahead: with maxSize 10000,
						// pre is 1000, so after a first read of 1024 bytes current becomes 2024,
						// and it moves again only once count passes that.
						int pre = (int) maxSize / 10;
	
						while( (ch = is.read(tmp)) != -1){
							if(isBreak[0]){
								break;
							}
							fos.write(tmp, 0, ch);
							count += ch;
							pd.setProgress(count);
							if(count > current){
								current = count + pre;
								pd.setSecondaryProgress(current);
							}
						}
						// A cancel, or a known length that differs from the bytes read, aborts the
						// request, deletes the temp file and posts cancel code 2; a length of -1
						// skips the size check.
						if(isBreak[0] || (maxSize >= 0 && count != maxSize)){
							try{
								httpGet.abort();
							}catch(Exception e){}
							tempFile.delete();
							LogUtils.log("download file canceled..");
							HandlerUtil.send(handler,5,2);
							return;
						}
						if(tempFile.exists()){
							if(file.exists()){
								file.delete();
							}
							// The existing target is deleted first so the rename does not collide
							// with it; on success the listener's onSuccess runs on the handler's
							// thread.
							if(tempFile.renameTo(file)){
								tempFile.delete();
								LogUtils.log("download file success..");
								HandlerUtil.send(handler,6);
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
					// Out-of-space is detected by its exact message text and shown with a
					// localized string; any other error shows the raw message.
					if("No space left on device".equals(e1.getMessage())){
						HandlerUtil.send(handler,4,
								RUtils.getRString(context, "mjkf_no_space_left_on_device"));
					}else{
						HandlerUtil.send(handler,4, e1.getMessage());
					}
					// pd.cancel() also fires the cancel listener, setting the flag, before cancel
					// code 4 is posted.
					pd.cancel();
					HandlerUtil.send(handler,5,4);
				}finally{	
					StreamUtil.CloseInputStream(is);
					StreamUtil.FlushOutputStream(fos);
					StreamUtil.CloseOutputStream(fos);
					// Dismissing here closes the dialog on every exit, including the early return
					// for a non-200 status.
					pd.dismiss();
					try {
						StreamUtil.CloseInputStream(httpResponse.getEntity().getContent());
					} catch (Exception e) {
					
					}
				}				
			}							
		});		
		thread.start();
	}
}
