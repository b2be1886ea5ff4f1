package com.dalranix.core.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.valravik.activity.ExActivity;
import com.valravik.ui.ActivityGlobal;

import java.io.File;
import java.io.InputStream;

/**
 * 通过系统图库来选择图片，并进行剪切的静态方法
 */
public class CropImageUtils {

	/**
	 * 从图库选择图片
	 */
	private static final int CHOOSE_FROM_STORAGE = 1021;
	/**
	 * 对图片进行剪切
	 */
	private static final int CROP_AN_IMAGE = 1022;

	/**
	 * 调用相机拍摄图片
	 */
	private static final int TAKE_FROM_CAMERA = 1023;

	/**
	 * 用来控制多线程的锁
	 */
	private static final Object mLock = new Object();

	/**
	 * 如果是使用选择动作，则立即返回图片的真实路径;不执行裁减动作
	 */
	public static int ACTION_SELECT = CHOOSE_FROM_STORAGE;
	/**
	 * 如果是使用选择剪切动作，则从图库选择图片，并对图片进行剪切，然后返回裁减后的图片
	 */
	public static int ACTION_SELECT_CROP = TAKE_FROM_CAMERA;
	/**
	 * 调用相机拍摄图片，并对图片进行剪切，然后返回裁减后的图片
	 */
	public static int ACTION_TAKE_CROP = TAKE_FROM_CAMERA + 1;

	/**
	 * 当前使用的多媒体动作
	 */
	private static int action = ACTION_SELECT;
	/**
	 * 裁减时，固定的长宽比例
	 */
	private static int aspectX = 2, aspectY = 3;
	/**
	 * 截取的图片的长和宽的值（非比例的像素值）
	 */
	private static int outputX = -1, outputY = -1;

	/**
	 * 弹出多媒体对话框，供用户选择多媒体对象
	 * @param activity 上下文
	 * @param intent 将用来确定裁减比例
	 */
	public static void show(final ExActivity activity, final Intent intent) {

		// Without mounted external storage the picker is never opened and the stored settings keep
		// their old values; the user only gets the alert.
		if (!checkHasSDCard(activity))
			return;

		// The crop settings are static and read back in onActivityResult, so they are written
		// under the same lock that guards the result handling.
		synchronized (mLock) {
			aspectX = intent.getIntExtra("aspectX", 2);
			aspectY = intent.getIntExtra("aspectY", 3);
			outputX = intent.getIntExtra("outputX", -1);
			outputY = intent.getIntExtra("outputY", -1);
			// Any action value other than ACTION_SELECT or ACTION_SELECT_CROP, including an
			// unknown one, goes to the camera path.
			action = intent.getIntExtra("action", ACTION_SELECT);
			if (ACTION_SELECT == action || ACTION_SELECT_CROP == action)
				doChooseImageAction(activity);
			else
				doTakeImageAction(activity);
		}
	}

	/**
	 * 检查是否插入SD卡
	 * @param activity 上下文
	 * @return 是否合法
	 */
	private static boolean checkHasSDCard(final ExActivity activity) {
		final String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			activity.alert("请插入SDCard在使用此功能");
		}
		return false;
	}

	/**
	 * 发起拍摄图片动作
	 * @param activity 上下文
	 */
	private static void doTakeImageAction(ExActivity activity) {
		// 拍摄照片
		try {
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			final String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				// Only with mounted storage does the camera write to the fixed take file;
				// otherwise the result arrives in the returned intent instead.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(getOutputTakeFile()));
			}
			// If no camera activity exists the exception is swallowed and nothing happens, so no
			// result callback will follow.
			activity.startActivityForResult(intent, TAKE_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 发起多媒体选择动作， 自动使用系统默认的图库
	 * @param mContext 上下文
	 */
	private static void doChooseImageAction(final ExActivity mContext) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// The first attempt names one gallery component directly; if that launch throws, the
		// component is cleared and a chooser over any matching app is shown.
		intent.setClassName("com.android.camera", "com.android.camera.GalleryPicker");
		try {
			mContext.startActivityForResult(intent, CHOOSE_FROM_STORAGE);
		} catch (Exception e) {
			intent.setComponent(null);
			mContext.startActivityForResult(Intent.createChooser(intent, "使用以下内容完成操作"), CHOOSE_FROM_STORAGE);
		}
	}

	/**
	 * 过渡选择或拍摄后调用的方法
	 * @param activity activity执行上下文
	 * @param requestCode The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode The integer result code returned by the child activity
	 *            through its setResult().
	 * @param data An Intent, which can return result data to the caller
	 *            (various data can be attached to Intent "extras").
	 */
	public static void onActivityResult(final ExActivity activity, final int requestCode,
			final int resultCode, final Intent data) {
		synchronized (mLock) {
			// Cancelled or failed results are dropped silently, so the caller gets no onCropImage
			// call for them.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case CHOOSE_FROM_STORAGE: {
					// 从图库选择
					if (data != null && data.getData() != null)
						onChooseImageFromStorage(activity, data.getData());
					break;
				}
				case CROP_AN_IMAGE: {
					// 裁剪图片
					onCropAnImage(activity, data);
					break;
				}
				case TAKE_FROM_CAMERA: {
					// 拍摄照片
					onTakeImageFromCamera(activity, data);
					break;
				}
				default:
					break;
				}
			}
		} // [end]synchronized(mLock)
	}

	/**
	 * 当拍摄了图片后，进行剪切操作
	 * @param activity 上下文
	 * @param data 拍摄后返回的数据
	 */
	private static void onTakeImageFromCamera(final ExActivity activity, final Intent data) {
		final String sdStatus = Environment.getExternalStorageState();

		File outputFile = null;
		// With mounted storage the photo is expected in the take file passed as EXTRA_OUTPUT, so
		// the returned intent is not read.
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
			outputFile = getOutputTakeFile();
		} else {
			// Without storage the take file is only cleared; the image comes from the "data" extra
			// or the result uri and is rewritten as the crop file at quality 90.
			getOutputTakeFile().delete();
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			if (bitmap != null) {
				// 返回的是一个缩略图
				outputFile = getOutputCropFile();
				ImageUtils.saveToFile(outputFile.getAbsolutePath(), bitmap,
						90, Bitmap.CompressFormat.JPEG);
			} else {
				Uri uri = data.getData();
				if (uri != null) {
					try {
						final ContentResolver cr = activity.getContentResolver();
						InputStream input = cr.openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(input);
						input.close();
						outputFile = getOutputCropFile();
						ImageUtils.saveToFile(outputFile.getAbsolutePath(),
								bitmap, 90, Bitmap.CompressFormat.JPEG);
					} catch (Exception e) {
					}
				}
			}
		}

		// A missing file here means the camera saved nothing, so the user is alerted instead of
		// getting a path.
		if (outputFile != null && outputFile.exists()) {
			// Only ACTION_TAKE_CROP goes on to crop; any other action returns the raw photo path
			// directly.
			if (ACTION_TAKE_CROP == action)
				doCropImageAction(activity, Uri.fromFile(outputFile));
			else{
				final String path = outputFile.getAbsolutePath();
				onGetResultPath(activity, path);
			}
		} else {
			activity.alert("没有获取到拍出图片。");
		}
	}

	/**
	 * 图片裁减后会返回此方法进行处理
	 * @param activity 上下文
	 * @param data 裁减完成后返回的数据
	 */
	private static void onCropAnImage(final ExActivity activity, final Intent data) {
		final String path = data.getStringExtra("path");
		if(null != path) {
			Bitmap mBitmap = BitmapFactory.decodeFile(path);
			Matrix matrix = new Matrix();
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			
			// Scales to outputX by outputY exactly, ignoring aspect ratio; e.g. a 400x600 crop
			// with outputX 200 and outputY 300 gives factors 0.5 and 0.5. A side without an output
			// size keeps the cropped size.
			float x = outputX > 0 ? (float)outputX / w : 1f;
			float y = outputY > 0 ? (float)outputY / h : 1f;
			matrix.postScale(x, y);
			
			Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			// The source bitmap is recycled only after createBitmap has produced the scaled copy.
			mBitmap.recycle();
			ImageUtils.saveToFile(getOutputCropFile().getAbsolutePath(), newBitmap,
					90, Bitmap.CompressFormat.JPEG);
			newBitmap.recycle();

			// The crop file path is fixed, so each crop overwrites the previous result.
			onGetResultPath(activity, getOutputCropFile().getAbsolutePath());
		} else
			activity.alert("裁剪失败.");
	}

	/**
	 * 调用接口方法，传递选择好以后的图片的真实路径
	 * @param activity 上下文
	 * @param path 真实路径
	 */
	private static void onGetResultPath(final ExActivity activity, final String path) {
		activity.onCropImage(path);
	}

	/**
	 * 从图库选择了图片后，进行后续的操作
	 * <p>
	 * 当action为ACTION_SELECT，说明只是需要获取图片对应的真是路径，立即调用活动方法，返回图片路径
	 * <p>
	 * 当action为ACTION_SELECT_CROP，说明需要获取图片并对图片进行剪切
	 * @param activity 上下文
	 * @param data 返回的数据
	 */
	private static void onChooseImageFromStorage(final ExActivity activity, final Uri data) {
		// Only ACTION_SELECT returns the gallery path directly; every other action crops the
		// chosen uri.
		if (ACTION_SELECT == action) {
			final String path = getUriFileRealPath(activity, data);
			onGetResultPath(activity, path);
		} else {
			doCropImageAction(activity, data);
		}
	}

	/**
	 * 根据uri获取图片文件的绝对路径
	 * <div>注：此方法没有进行校验
	 * @param mContext 上下文
	 * @param uri 图片uri
	 * @return 返回文件的存储路径
	 */
	private static String getUriFileRealPath(final ExActivity mContext, final Uri uri) {
		final String[] proj = { MediaStore.Images.Media.DATA };
		final Cursor actualimagecursor = mContext.managedQuery(uri, proj, null, null, null);
		if (actualimagecursor == null)
			return null;
		final int actual_image_column_index = actualimagecursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		// The first row is taken as the image; the returned path is null if there is no row, no
		// DATA column, or the DATA column is empty.
		if (actual_image_column_index < 0 || !actualimagecursor.moveToFirst())
			return null;
		return actualimagecursor.getString(actual_image_column_index);
	}

	/**
	 * 启动裁剪界面对图片进行裁剪
	 * @param activity 上下文
	 * @param data 图片uri
	 */
	private static void doCropImageAction(final ExActivity activity, final Uri data) {
		final Intent intent = new Intent();
		intent.setData(data);
		// 固定裁减比例
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.setClass(activity, CropActivity.class);
		activity.startActivityForResult(intent, CROP_AN_IMAGE);
	}

	/**
	 * 得到裁减之后图片的存储位置
	 * @return 返回裁减后图片的存储位置
	 */
	private static File getOutputCropFile() {
		File file = null;
		final String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			new File("/sdcard/.tonight/temp/").mkdirs();
			file = new File("/sdcard/.tonight/temp/crop_image_activity.jpg");
		} else {
			// The fallback is in app-private storage; the temp directory there is not created by
			// this method.
			final Context ctx = ActivityGlobal.getContext();
			final File file0 = ctx.getFilesDir();
			final File file1 = new File(file0, "temp/");
			file = new File(file1, "crop_image_activity.jpg");
		}
		return file;
	}

	/**
	 * 得到拍摄图片的位置
	 * @return 返回拍摄图片的位置
	 */
	private static File getOutputTakeFile() {
		File file = null;
		final String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			new File("/sdcard/.tonight/temp/").mkdirs();
			file = new File("/sdcard/.tonight/temp/take_image_activity.jpg");
		} else {
			final Context ctx = ActivityGlobal.getContext();
			final File file0 = ctx.getFilesDir();
			final File file1 = new File(file0, "temp/");
			file = new File(file1, "take_image_activity.jpg");
		}
		return file;
	}

}
