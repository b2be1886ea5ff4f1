/*
 * Checks the server for a newer app version and offers an update dialog. checkVersion returns at
 * once when Config.NEED_PAY is set. Otherwise it calls NetAccess.checkNewVersion on a background
 * thread. Only a successful result whose Version has an APK link is posted to a Handler built on
 * the calling thread, which shows the dialog through onCheckedVersion. Choosing update hands the
 * version's download URL to NetUtils.downloadAndSetupApk.
 */
package com.valravik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.NetUtils;
import com.valravik.R;
import com.valravik.dto.Version;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.Config;

public class UpdateVersionUtils {
	
	public static void checkVersion(final Activity content) {
		//支付渠道不需要版本检查
		// 支付渠道不做升级
		if(Config.NEED_PAY) return;
		
		// The no-argument Handler binds to the calling thread's Looper, so checkVersion must run
		// on a Looper thread, normally the UI thread, where the dialog is then shown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Version version = (Version) msg.obj;
				onCheckedVersion(content, version);
			}
		};
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				NetResult<Version> result = NetAccess.checkNewVersion();
				if(result != null && result.isSuccess() && result.getResult() != null) {
					Version version = result.getResult();
					if(version != null && version.hasApkLink()) {
						// The message object is the Version that handleMessage casts back.
						HandlerUtil.send(handler, 0, result.getResult());
					}
				}
			}
		}).start();
	}
	
	private static void onCheckedVersion(final Activity content,final Version version){
		// The activity may have finished while the network call ran, and then no dialog is shown.
		if(content == null || content.isFinishing()){
			return;
		}
		String cs = content.getString(R.string.update_dialog_message);
        if(!TextUtils.isEmpty(version.getContent())) {
        	cs += "\n"+version.getContent();
        }
        // A one-element array lets the click listener set a flag that the cancel and dismiss
        // listeners, capturing the same final reference, can read.
        final boolean[] isUpdate = new boolean[] { false }; 
        
        AlertDialog.Builder builder = new AlertDialog.Builder(content).setTitle("发现新版本了").setMessage(cs);
        
        	builder.setPositiveButton("更新版本",
            new DialogInterface.OnClickListener() {
    			@Override
                public void onClick(DialogInterface dialogInterface, int i) {
    				dialogInterface.cancel();
    				isUpdate[0] = true;
    				NetUtils.downloadAndSetupApk(version.getDownloadUrl(), true, content);
                }
            });
        builder.setNegativeButton("取消",
        new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialogInterface, int i) {
        		dialogInterface.cancel();
            }
        });
        
    	final AlertDialog dialog = builder.create();
    	// With cancelable off, the back key does not close the dialog; only the two buttons do,
    	// and both go through cancel.
    	dialog.setCancelable(false);
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				onUpdateAlertDialogCancel(version, isUpdate);
			}
		});
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				onUpdateAlertDialogCancel(version, isUpdate);
			}
		});
        dialog.show();
    }
	
	private static void onUpdateAlertDialogCancel(Version version,boolean[] isUpdate){
		//更新操作在 网络文件下载时处理
	}
}
