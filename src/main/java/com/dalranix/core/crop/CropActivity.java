/*
 * Loads one source image from the launching intent (a drawable resource id, a "path" file extra,
 * or the intent's data Uri), caches it in soft references keyed by a random path, and shows it in
 * a CropImageView behind a crop frame sized from the "aspectX"/"aspectY" extras. The buttons zoom
 * the view's layout size, rotate the bitmap, cancel, or crop; a CropImageOnTouchListener handles
 * dragging. Cropping maps the frame's inner rectangle into bitmap pixels, swaps the drawable for
 * the cut-out, and returns it as a JPEG path in the result. crop_view_width/height are set by
 * refreshCropLayout and read by bigOrSmall and onSizeChanged, which keeps growing the image until
 * it covers the frame.
 */
package com.dalranix.core.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.UUID;

public class CropActivity extends Activity {

	/**
	 * Holds the working bitmap as its drawable; explicit layout width and height are the zoomed
	 * display size, and WRAP_CONTENT means the size is still unset.
	 */
	private CropImageView image_view;
	/**
	 * Absolute path returned by getBitmapFromIntent, used as the key into softBitmapList; rotating
	 * and cropping store their new bitmaps under this same key.
	 */
	private String bitmapPath;
	private Bitmap bitmap;// 需要被截取的图片
	/**
	 * Set only after crop() returns without throwing; the done button refuses to finish until
	 * then.
	 */
	private boolean isCrop = false;
	/**
	 * Soft references let the cached bitmaps be cleared under memory pressure.
	 */
	private HashMap<String, SoftReference<Bitmap>> softBitmapList = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjkf_crop_ui);

		// 从Intent得到需要处理的图片
		bitmapPath = this.getBitmapFromIntent();
		// With no source image getBitmapFromIntent has already finished with an empty result.
		if (isFinishing()) {
			return;
		}
		image_view = (CropImageView) findViewById(R.id.crop_image_view);
		// getBitmapFromIntent caches under the same absolute path it returns, so this lookup finds
		// the decoded bitmap or its downscaled copy.
		image_view.setImageDrawable(new BitmapDrawable(softBitmapList.get(bitmapPath).get()));
		image_view.setOnSizeChangedListener(new CropImageView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
			}
		});

		// 保存图片处理(当用户确认好图片决定了截取范围之后，按此按钮进行截取图片)
		findViewById(R.id.crop_crop_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// crop() throws if the frame reaches outside the bitmap; isCrop then stays false
				// and the user is told to move the image inside the frame.
				try {
					crop();
					isCrop = true;
					// A successful crop finishes at once with the cropped bitmap now held by the
					// view.
					onFinish((((BitmapDrawable) image_view.getDrawable()).getBitmap()));
				} catch (Exception e) {
					Toast.makeText(CropActivity.this, "裁剪错误，请确定图像都移到裁剪区域内。",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// 返回截取后的图片路径
		findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (isCrop == false) {
						Toast.makeText(CropActivity.this, "请先裁剪图像。",
								Toast.LENGTH_LONG).show();
					} else {
						onFinish((((BitmapDrawable) image_view.getDrawable()).getBitmap()));
					}
				} catch (Exception e) {
					Toast.makeText(CropActivity.this, "裁剪错误，请确定图像都移到裁剪区域内。",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// 取消按钮事件(用户不想进行剪切,直接返回，不带图片路径)
		findViewById(R.id.crop_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling also reports RESULT_OK, but the intent has no "path" extra.
				onFinish(null);
			}
		});

		// 放大事件（手动放大图片）
		findViewById(R.id.crop_big_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Grows the layout width by 50 pixels; bigOrSmall scales the height to keep the
				// image's proportions.
				bigOrSmall(true, 50);
			}
		});

		// 缩小事件　(手动缩小图片)
		findViewById(R.id.crop_small_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// bigOrSmall ignores a shrink that would take either side within 50 pixels of the
				// crop frame.
				bigOrSmall(false, 50);
			}
		});

		// 旋转90度按钮事件
		findViewById(R.id.crop_rotate_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取当前图片
				BitmapDrawable drawable = (BitmapDrawable) image_view.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				// 创建matrix对象进行图像的旋转设置
				Matrix m = new Matrix();
				m.setRotate(90); // 旋转90度
				// 创建出新的旋转后的图片
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				String path = saveBitmapToCropFile(new File(bitmapPath), bitmap);
				softBitmapList.put(path, new SoftReference<Bitmap>(bitmap));
				image_view.setImageDrawable(new BitmapDrawable(bitmap));
				refreshCropLayout();
				// Resetting to WRAP_CONTENT makes bigOrSmall start again from the rotated bitmap's
				// intrinsic size. onSizeChanged then enlarges it until it covers the frame.
				ViewGroup.LayoutParams lp = image_view.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				image_view.setLayoutParams(lp);
				onSizeChanged();
			}
		});
	}

	/**
	 * 处理从上游页面传递到此处的图片（资源id、文件路径或Uri），
	 * 放入缓存并返回对应的crop文件路径；图片过大时按比例缩小到1800像素以内。
	 */
	private String getBitmapFromIntent() {
		boolean existBitmap = false;// 默认找不到图片
		Bitmap bitmap = null;

		// Sources are tried in order: resource id, then "path" extra, then intent data Uri; the
		// first that yields a bitmap wins, and one that cannot be decoded counts as missing.
		int bitmapResId = getIntent().getIntExtra("bitmapResId", 0);
		// The crop directory is created first. Each call then picks a new random file name under
		// it. saveBitmapToCropFile only returns that name's absolute path, which serves as the
		// cache key.
		File file = new File(getFilesDir(), "crop");
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(getFilesDir(), "crop/" + UUID.randomUUID().toString());
		// 0 is the default returned when the extra is absent, so only a positive id is treated as
		// a resource.
		if (bitmapResId > 0) { // 首先判断传入的是不是图片资源id
			try {
				// A drawable that is not a BitmapDrawable throws here and is caught, so the path
				// extra is tried next.
				bitmap = ((BitmapDrawable) getResources().getDrawable(bitmapResId)).getBitmap();
				String bitmapFilePath = saveBitmapToCropFile(file, bitmap);
				softBitmapList.put(bitmapFilePath, new SoftReference<Bitmap>(bitmap));
				existBitmap = true;
			} catch (Exception e) {
			}
		}
		if (!existBitmap) { // 判断图片是否已经传递
			try {
				String path = getIntent().getStringExtra("path");
				if (path != null) {
					bitmap = BitmapFactory.decodeFile(path);
					String bitmapFilePath = saveBitmapToCropFile(file, bitmap);
					softBitmapList.put(bitmapFilePath, new SoftReference<Bitmap>(bitmap));
					// decodeFile returns null for an unreadable file, which leaves existBitmap
					// false so the Uri is tried next.
					existBitmap = bitmap != null;
				}
			} catch (Exception e) {
			}
		}
		if (!existBitmap) { // 判断图片是否已经传递
			Uri uri;
			uri = getIntent().getData();
			final Uri inUri = uri;// 上传的图片的uri
			if (inUri != null) { // 做检验如果用户没有选择图片或数据那么就不进行操作
				InputStream is = null;// 用此输入流来读取图片
				try {
					final ContentResolver res = getContentResolver();// 用来调用系统的媒体文件
					is = res.openInputStream(Uri.parse(inUri.toString()));
					//读取图片
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inJustDecodeBounds = false;
					// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
					option.inPreferredConfig = Bitmap.Config.RGB_565;
					option.inPurgeable = true;//同时设置才会有效（能及时回收内存）
					option.inInputShareable = true;
					int inSampleSize = 1;
					// available() is the count of bytes readable without blocking, used as a size
					// estimate. For example, 3,500,000 bytes gives 3,500,000 / 1,024,000 = 3. The
					// decoder rounds a sample size down to a power of two, so the result is half
					// the width and height.
					if(is.available() > 1024*1000){//如果该图片的大小大于约1M就进行缩放处理
						inSampleSize = is.available()/(1024*1000);
					}
					System.out.println("ddddddddddddddddddxxxd inSampleSize: "+inSampleSize);
					option.inSampleSize = inSampleSize;
					bitmap = BitmapFactory.decodeStream(is, null, option);// 得到需要处理的图片
					is.close();
					String bitmapFilePath = saveBitmapToCropFile(file, bitmap);
					softBitmapList.put(bitmapFilePath, new SoftReference<Bitmap>(bitmap));
					existBitmap = bitmap != null;
				} catch (Exception e) { // 读取失败（例如图片过大导致oom）时视为没有图片
				}
			}
		}
		// onFinish(null) calls finish(), which makes onCreate's isFinishing() check stop early;
		// the path below is still returned.
		if (!existBitmap) {
			Toast.makeText(this, "传入要裁剪的图像源错误，或者没有传入。", Toast.LENGTH_LONG).show();
			onFinish(null);
		} else {
			// The longer side is scaled to 1800 while keeping proportions: 3600x2400 gives
			// 1800/3600 = 0.5, or 1800x1200. With equal sides the height branch gives the same
			// factor.
			if (bitmap.getWidth() > 1800 || bitmap.getHeight() > 1800) {
				float width;
				if (bitmap.getWidth() > bitmap.getHeight()) {
					width = 1800.0f / bitmap.getWidth();
				} else {
					width = 1800.0f / bitmap.getHeight();
				}
				Matrix m = new Matrix();
				m.setScale(width, width);
				Bitmap cropresult = Bitmap.createBitmap(bitmap, 0, 0, bitmap
						.getWidth(), bitmap.getHeight(), m, true);
				saveBitmapToCropFile(file, cropresult);
				// Replaces the cache entry under the returned path, so onCreate shows the scaled
				// copy.
				softBitmapList.put(file.getAbsolutePath(), new SoftReference<Bitmap>(cropresult));
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * 返回图片在crop文件中对应的路径
	 * 
	 * @param file
	 * @param bitmap
	 * @return
	 */
	private String saveBitmapToCropFile(File file, Bitmap bitmap) {
		return file.getAbsolutePath(); // 返回文件路径
	}

	/**
	 * 返回结果
	 * 
	 * @param bitmap
	 */
	private void onFinish(Bitmap bitmap) {
		//直接将最终的图片保存到指定的地方
		Intent intent = new Intent();
		// Only a non-null bitmap is written, as a quality-100 JPEG, to the fixed output file,
		// whose path goes into the "path" extra. Each finish overwrites the same file.
		if (bitmap!=null)
		{
			String path = CropActivity.getOutputCropFile().getAbsolutePath();
			ImageUtils.saveToFile(path, bitmap, 100,Bitmap.CompressFormat.JPEG);
			intent.putExtra("path", path);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	private static File getOutputCropFile() { // 得到裁剪后文件的保存路径
		new File("/sdcard/.tonight/temp/").mkdirs();
		return new File("/sdcard/.tonight/temp/crop_image_output.jpg");
	}

	/**
	 * 当Activity重新起作用的时候会调用此方法
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate has set image_view, and again on each later resume; each run
		// installs a new touch listener.
		refreshCropLayout();
	}

	/**
	 * 设置窗口个各部件算寸
	 */
	private int crop_view_width = 0;
	private int crop_view_height = 0;

	/**
	 * 按照传入的宽高比设置标题和裁剪区域的大小，并重新设置图片的拖动范围
	 */
	private void refreshCropLayout() {
		String title = getIntent().getStringExtra("title");
		TextView tv = ((TextView) this.findViewById(R.id.crop_top_center_text));
		tv.setText(title);
		int defWidth = (int) ViewUtils.ConvertDimension(getResources(),
				"300dip");
		int maxHeight = (int) ViewUtils.ConvertDimension(getResources(),
				"380dip");
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);
		int realWidth = defWidth;
		// The frame width starts at 300dip, and the height follows aspectY/aspectX, capped at
		// 380dip with the width recomputed. For example, 3:4 gives 400dip, which is capped to
		// 380dip, giving a width of 285dip.
		int realHeight = (int) (realWidth * ((float) aspectY / (float) aspectX));
		if (realHeight > maxHeight) {
			realHeight = maxHeight;
			realWidth = (int) (realHeight * ((float) aspectX / (float) aspectY));
		}
		final View W_CROP_VIEW = findViewById(R.id.crop_view);
		ViewGroup.LayoutParams w_crop_view_lp = W_CROP_VIEW.getLayoutParams();
		w_crop_view_lp.height = ViewGroup.LayoutParams.FILL_PARENT;
		w_crop_view_lp.width = realWidth;
		W_CROP_VIEW.setLayoutParams(w_crop_view_lp);
		final View H_CROP_VIEW = findViewById(R.id.crop_view_h);
		ViewGroup.LayoutParams h_crop_view_lp = H_CROP_VIEW.getLayoutParams();
		h_crop_view_lp.height = realHeight;
		h_crop_view_lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		H_CROP_VIEW.setLayoutParams(h_crop_view_lp);
		// Stored for bigOrSmall's shrink limit and onSizeChanged's cover loop.
		crop_view_width = realWidth;
		crop_view_height = realHeight;
		// The listener gets the frame size so drags cannot move an image edge inside the frame.
		image_view.setOnTouchListener(new CropImageOnTouchListener(image_view, realWidth, realHeight));
		onSizeChanged();
	}

	/**
	 * 该方法是重新设置imageView的大小
	 * isBig是说是放大还是缩小
	 * 就是重新设置布局的大小
	 * 
	 * @param isBig
	 * @param unit
	 */
	private void bigOrSmall(boolean isBig, int unit) {
		// A layout width of zero or below (WRAP_CONTENT or MATCH_PARENT) means no size has been
		// set yet. In that case the drawable's intrinsic size is fitted into a 320x400dip box. At
		// density 2 a 1800x1200 image exceeds the 640px width, so the scale is 640/1800, about
		// 0.356, giving 640x426.
		image_view = (CropImageView) findViewById(R.id.crop_image_view);
		ViewGroup.LayoutParams lp = image_view.getLayoutParams();
		int bitmapWidth = lp.width;
		int bitmapHeight = lp.height;
		if (bitmapWidth <= 0) {
			float density = ViewUtils.ConvertDimension(getResources(), "1dip");
			bitmapWidth = image_view.getDrawable().getIntrinsicWidth();
			bitmapHeight = image_view.getDrawable().getIntrinsicHeight();
			float ww = density * 320.0f;
			float hh = density * 400.0f;
			if (bitmapWidth > ww || bitmapHeight > hh) {
				float scale;
				if (bitmapWidth > ww) {
					scale = ww / bitmapWidth;
				} else {
					scale = hh / bitmapHeight;
				}
				bitmapWidth = (int) (bitmapWidth * scale);
				bitmapHeight = (int) (bitmapHeight * scale);
			}
		}
		if (!isBig) { // 获取放大或缩小的步伐
			if (bitmapHeight < crop_view_height + unit
					|| bitmapWidth < crop_view_width + unit) {
				return;
			}
			// Negates the step, so the same width and height formula shrinks the image.
			unit -= 2 * unit;
		}
		lp.width = bitmapWidth + unit;
		float h_w_bi = (float) bitmapHeight / (float) bitmapWidth; // 计算原图片的宽高比
		// The height changes by the step times height/width: 640x426 grown by 50 becomes 690x459.
		lp.height = (int) (bitmapHeight + unit * h_w_bi); // 设置现在的
		// BitmapHeight
		// ，按照原图片的比例
		image_view.setLayoutParams(lp);
	}

	/**
	 * 进行图片裁剪
	 */
	private void crop() {
		image_view = (CropImageView) findViewById(R.id.crop_image_view);
		BitmapDrawable bd = (BitmapDrawable) image_view.getDrawable();
		Bitmap bitmap = bd.getBitmap();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		View cp = findViewById(R.id.crop_view);
		ViewGroup.LayoutParams lp = image_view.getLayoutParams();
		int imgViewWidth;
		int imgViewHeight;
		// When the layout params hold no explicit size, the view shows the drawable at its
		// intrinsic size.
		if (lp.width > 0) {
			imgViewWidth = lp.width;
		} else {
			imgViewWidth = image_view.getDrawable().getIntrinsicWidth();
		}
		if (lp.height > 0) {
			imgViewHeight = lp.height;
		} else {
			imgViewHeight = image_view.getDrawable().getIntrinsicHeight();
		}
		// These are bitmap pixels per displayed pixel, used to map view offsets into the bitmap.
		float scaleWidth = (float) bitmapWidth / (float) imgViewWidth;
		float scaleHeight = (float) bitmapHeight / (float) imgViewHeight;
		int cropViewBorderWidth = (int) ViewUtils.ConvertDimension(
				getResources(), "2dip");
		// The frame's inner edge, inside its 2dip border, is taken relative to the image view's
		// position and scaled into bitmap coordinates. The fixed +3 and -2 pixel offsets are
		// applied after scaling.
		int l = (int) ((cp.getLeft() +cropViewBorderWidth - image_view
				.getLeft()) * scaleWidth)+3;
		int t = (int) ((((View) (cp.getParent())).getTop() +cropViewBorderWidth - image_view
				.getTop()) * scaleHeight)-2;
		int w = (int) ((cp.getWidth() - cropViewBorderWidth * 2) * scaleWidth);
		int h = (int) ((cp.getHeight() - cropViewBorderWidth * 2) * scaleWidth);
		// createBitmap throws if the rectangle exceeds the bitmap; the button handler catches
		// this.
		cropBitmap(bitmap, l, t, w, h);
		// Enlarges the new wrap-content image until it again covers the frame.
		onSizeChanged();
	}

	/**
	 * 按照指定尺寸剪切图片
	 * 
	 * @param bitmap
	 * @param l
	 * @param t
	 * @param w
	 * @param h
	 */
	private void cropBitmap(Bitmap bitmap, int l, int t, int w, int h) {
		Bitmap cropResult = Bitmap.createBitmap(bitmap, l, t, w, h);
		// Caches the cut-out under the same bitmapPath key, replacing the earlier entry.
		String path = saveBitmapToCropFile(new File(bitmapPath), cropResult);
		softBitmapList.put(path, new SoftReference<Bitmap>(cropResult));
		final ViewGroup.LayoutParams lp = image_view.getLayoutParams();
		image_view.setImageDrawable(new BitmapDrawable(cropResult));
		// WRAP_CONTENT makes the next sizing start from the cut-out's intrinsic size.
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		image_view.setLayoutParams(lp);
	}

	/**
	 * 页面销毁的时候调用此方法
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 手工回收
		Bitmap bitmap = ((BitmapDrawable) image_view.getDrawable()).getBitmap();
		if (bitmap != null && !bitmap.isRecycled()) {
			// The drawable is detached before recycle() so the view never draws a recycled bitmap.
			image_view.setImageDrawable(null);
			bitmap.recycle();
		}
	}

	/**
	 * 放大图片，直到图片完全覆盖裁剪区域
	 */
	private void onSizeChanged() {
		// The first 5-pixel grow also turns a WRAP_CONTENT size into an explicit one, so the loop
		// reads real dimensions.
		bigOrSmall(true, 5);
		ViewGroup.LayoutParams lp = image_view.getLayoutParams();
		int bitmapWidth = lp.width;
		int bitmapHeight = lp.height;
		// Each pass grows the image by the larger shortfall, with a minimum of 30. With a 600x600
		// frame and a 640x426 image, the height is 174 short, so it grows to 814x541. Later passes
		// close the remaining gap.
		while (bitmapHeight < crop_view_height || bitmapWidth < crop_view_width) {
			int widthCha = crop_view_width - bitmapWidth;
			int heightCha = crop_view_height - bitmapHeight;
			int cha = heightCha;
			if (widthCha > heightCha) {
				cha = widthCha;
			}
			if (cha < 30) {
				cha = 30;
			}
			bigOrSmall(true, cha);
			lp = image_view.getLayoutParams();
			bitmapWidth = lp.width;
			bitmapHeight = lp.height;
		}
	}
}
