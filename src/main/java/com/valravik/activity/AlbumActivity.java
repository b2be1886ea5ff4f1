/*
 * Shows the session account's photos as a thumbnail grid, with a full-screen ViewFlipper behind
 * it. More pages are fetched from the server as the grid is scrolled to its end, and the user can
 * upload a cropped camera or gallery picture or delete one through a context menu. Paging, upload
 * and delete each run off the main thread and come back through an AsyncTask callback or the
 * handler, where the adapter list and the flipper's children are changed together. The two must
 * stay in the same order, because a grid position is used directly as the flipper child index for
 * display and removal. Back and fling gestures switch between the two views and move through the
 * full-screen images.
 */
package com.valravik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.crop.CropImageUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Photo;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 我的照片Activity
 */
public class AlbumActivity extends TnActivity implements GestureDetector.OnGestureListener{
	
	/**
	 * Message codes for the handler: the result of a delete thread, and a request to fetch the
	 * next page.
	 */
	private static final int WHAT_FOR_DELETE_PHOTO_ACTION = 200;
	private static final int WHAT_FOR_ASYNC_LOAD_MORE_PHOTO = 201;
	
	public static final int DELETE_PHOTO_ACTION = 1;
	public static final int REQUEST_CODE = 99;

	/**
	 * Last page number requested. The load task raises it before the request, so the first fetch
	 * asks for page 1, and lowers it again if that fetch fails so the same page is asked for next
	 * time.
	 */
	private Integer page = 0;
	
	/**
	 * isBusy blocks a second fetch while one is running, since onScroll can report the end of the
	 * grid many times in a row. isEnd stops all further fetching once a page comes back short.
	 */
	private boolean isBusy = false;
	private boolean isEnd = false;
	
	/**
	 * True while the full-screen flipper is shown instead of the grid; onKeyDown reads it to
	 * decide whether Back returns to the grid or closes the activity.
	 */
	private boolean isOriginalShow = false;
	/**
	 * Page size sent to the server and compared with each reply to detect the last page.
	 */
	private int pageCount = 20;
	
	private ViewFlipper original;
	private LinearLayout albumThumbnailList;
	private GestureDetector detector;
	private ImageAdapter imageAdapter;
	
	/**
	 * Runs on the main thread, so the delete result and paging requests can touch views, which
	 * background threads must not do.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_FOR_DELETE_PHOTO_ACTION: {
				@SuppressWarnings("unchecked")
				NetResult<Boolean> result = (NetResult<Boolean>) msg.obj;
				// Skips all view changes when the activity is already finishing, so a late delete
				// result does not update a closing screen.
				if (!isFinishing()) {
					closeLoading();
					if (result != null && result.isSuccess() && result.getResult()) {
						// arg1 holds the grid position captured when the context menu was opened.
						// The same index is removed from the adapter and from the flipper to keep
						// them aligned.
						int position = msg.arg1;
						
						if (imageAdapter.remove(position)) {
							imageAdapter.notifyDataSetChanged();
						}
						original.removeViewAt(position);
						
						Toast.makeText(AlbumActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AlbumActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			case WHAT_FOR_ASYNC_LOAD_MORE_PHOTO:{
				// Paging is started through the handler rather than directly in onScroll;
				// asyncLoadMorePhoto itself ignores the call when a fetch is running or the end
				// was reached.
				asyncLoadMorePhoto();
			}
			break;
			default:
				break;
			}
		}
	};
	
	/**
	 * listener of GridView滚动
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True when the last item is on screen, for example first 15, visible 5, total 20. An
			// empty grid (0 + 0 == 0) also matches, which lets the first page be requested.
			if((firstVisibleItem + visibleItemCount) == totalItemCount){
				System.gc();
				handler.sendEmptyMessage(WHAT_FOR_ASYNC_LOAD_MORE_PHOTO);
			}
		}
		
	};

	/**
	 * listener of TopBarButton in this view.
	 * <p>
	 * top left button will navigate #finish().<br>
	 * top right button will upload photo.
	 * </p>
	 */
	private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {
		@Override
		public void onTopBarRightButtonClicked() {
			// The third option, cancel, reaches the default branch of the callback and does
			// nothing.
			CharSequence[] captures = new String[] {
					AlbumActivity.this.getString(R.string.capture_image), 
					AlbumActivity.this.getString(R.string.image),
					AlbumActivity.this.getString(R.string.cancel)
			};
			ActivityGlobal.select(AlbumActivity.this, R.string.choose_photo_type, captures, new ActivityGlobal.SelectCallback() {
				@Override
				public void onCancel() {
				}
				@Override
				public void do_something(int position) {
					// Both choices share the same crop settings: a 160:200 aspect (4:5) and a
					// 480x600 output, which is that ratio times three. Only the action value picks
					// camera capture or gallery selection.
					Intent cropIntent = ValravikUtil.getTakePhotoIntent(AlbumActivity.this);
					switch (position) {
					case 0:
						// Records an analytics event for this choice before opening the picker.
						MobclickAgent.onEvent(getTnActivity(), "tn_my_photos", "上传拍照");
						cropIntent.putExtra("aspectX", 160);
						cropIntent.putExtra("aspectY", 200);
						cropIntent.putExtra("outputX", 480);
						cropIntent.putExtra("outputY", 600);
						cropIntent.putExtra("noFaceDetection", true);
						cropIntent.putExtra("action", CropImageUtils.ACTION_TAKE_CROP);
						CropImageUtils.show(AlbumActivity.this.getTnActivity(), cropIntent);
						break;
					case 1:
						MobclickAgent.onEvent(getTnActivity(), "tn_my_photos", "上传相册");
						cropIntent.putExtra("aspectX", 160);
						cropIntent.putExtra("aspectY", 200);
						cropIntent.putExtra("outputX", 480);
						cropIntent.putExtra("outputY", 600);
						cropIntent.putExtra("noFaceDetection", true);
						cropIntent.putExtra("action", CropImageUtils.ACTION_SELECT_CROP);
						CropImageUtils.show(AlbumActivity.this.getTnActivity(), cropIntent);
						break;
					default:
						break;
					}
				}
			});
			
		}

		@Override
		public void onTopBarLeftButtonClicked() {
			finish();
		}
	};
	private View.OnCreateContextMenuListener gridViewCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderIcon(R.drawable.logo);
			menu.setHeaderTitle(R.string.app_name);
			menu.add(0, DELETE_PHOTO_ACTION, 0, getString(R.string.delete_this_photo));
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			// The full-screen flag is cleared again by onKeyDown when Back leaves this mode.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			original.setVisibility(View.VISIBLE);
			albumThumbnailList.setVisibility(View.GONE);
			isOriginalShow = true;
			// Relies on the flipper child at this index showing the same photo as the tapped grid
			// cell.
			original.setDisplayedChild(position);
		}
	};
	
	/* (non-Javadoc)
	 * @see com.valravik.activity.TnActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.album);
		TopBarView.addTopBarLogic(this, topBarListener, new int[]{0, 0, 8, 0});
		TopBarView.setCenterText(this, getString(R.string.album));
		TopBarView.setRightText(this, getString(R.string.upload_photo));
		
		GridView gridView = (GridView) findViewById(R.id.memberListGrid);
		// The adapter keeps the grid so that, when a thumbnail finishes loading, it can search the
		// grid's visible cells.
		imageAdapter = new ImageAdapter(gridView);
		
		// Receives the touch events forwarded by onTouchEvent; onFling then pages the flipper.
		detector = new GestureDetector(this);
		
		original = (ViewFlipper) findViewById(R.id.album_original_show);
		albumThumbnailList = (LinearLayout) findViewById(R.id.album_thumbnail_list);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnCreateContextMenuListener(gridViewCreateContextMenuListener);
		gridView.setOnScrollListener(scrollListener);
		gridView.setAdapter(imageAdapter);
	}
	
	/**
	 * async load more photos from server
	 * 
	 */
	private void asyncLoadMorePhoto() {
		// Both flags are reset only inside onPostExecute on the main thread, so at most one page
		// request runs at a time.
		if(!isBusy && !isEnd){
			isBusy  = true;
			AsyncTask<String, Void, NetResult<ArrayList<Photo>>> task =
					new AsyncTask<String, Void, NetResult<ArrayList<Photo>>>() {
				@Override
				protected void onPreExecute() {
					showLoading();
					page++;
				}
				@Override
				protected NetResult<ArrayList<Photo>> doInBackground(String... arg0) {
					Log.v("MemberList", "load more Wink list \n");
					Account account = AppFactory.getSession();
					// Requests page number page with pageCount items for the session account's
					// user id, asking for thumbnail and large sizes from Config.
					return NetAccess.getAllPhoto(account, account.getUsrId(), 
							Config.ITEM_PHOTO_WIDTH, Config.ITEM_PHOTO_HEIGHT, 
							Config.BIG_PHOTO_WIDTH, Config.BIG_PHOTO_HEIGHT, page, pageCount);
				}
				@Override
				protected void onPostExecute(NetResult<ArrayList<Photo>> rs) {
					if(rs != null && rs.isSuccess() && rs.getResult() != null){
						ArrayList<Photo> photos = rs.getResult();
						// Only an empty first page shows the no-result notice; an empty later page
						// just ends paging.
						if(page == 1 && photos.isEmpty()){
							findViewById(R.id.no_result).setVisibility(View.VISIBLE);
						}
						
						// A short page marks the end. With pageCount 20, a reply of 20 photos
						// keeps paging open, while a reply of 7 sets isEnd.
						if(photos.isEmpty() || photos.size() < pageCount){
							isEnd = true;
						}
						imageAdapter.addItems(photos);
						imageAdapter.notifyDataSetChanged();
						// Originals are appended in the same order as addItems, keeping flipper
						// children aligned with grid positions.
						for (Photo photo : photos) {
							original.addView(addImageView(photo.getOriginal()));
						}
					}else{
						// Undoes the increment from onPreExecute, so the next scroll to the end
						// asks for the same page again; isEnd is left unchanged.
						page--;
					}
					isBusy  = false;
					closeLoading();
				}
			};
			task.execute("");
		}
	}

	@Override
	public void onCropImage(String path) {
		uploadPhoto(this, path);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the grid position of the long-pressed cell. It is held in final
		// variables so the confirm callback and the worker thread use the value from the moment
		// the menu was opened.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Photo photo = (Photo) imageAdapter.getItem(info.position);
		boolean handled = true;
		switch (item.getItemId()) {
		case DELETE_PHOTO_ACTION:
			ActivityGlobal.alert(this, getString(R.string.sure_to_delete_photo), 
					true, new ActivityGlobal.AlertCallback() {
						@Override
						public void onCancel() {
						}
						@Override
						public void do_something() {
							showLoading();
							// The delete call runs on a plain thread. Its result, possibly null,
							// goes back to the handler together with the position, and the handler
							// does all view work.
							new Thread(new Runnable() {
								@Override
								public void run() {
									NetResult<Boolean> reslut = NetAccess.deletePhoto(AppFactory.getSession(), photo.getPicId());
									if (handler != null) {
										Message msg = handler.obtainMessage(WHAT_FOR_DELETE_PHOTO_ACTION, reslut);
										msg.arg1 = info.position;
										handler.sendMessage(msg);
									}
								}
							}).start();
						}	
			});
			break;
		default:
			// Returning false lets other menu handlers process item ids this activity does not
			// handle.
			handled = false;
			break;
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the crop helper, which drives the capture or selection and crop
		// steps.
		CropImageUtils.onActivityResult(this, requestCode, resultCode, data);
	}

	private void uploadPhoto(final TnActivity context, final String filePath) {
		Toast.makeText(context, R.string.uploading, Toast.LENGTH_SHORT).show();
		new AsyncTask<Integer, Void, NetResult<Photo>>() {
			@Override
			protected NetResult<Photo> doInBackground(Integer... params) {
				return NetAccess.uploadPhoto(AppFactory.getSession(), filePath);
			}
			@Override
			protected void onPostExecute(NetResult<Photo> result) {
				if (result != null && result.isSuccess() && result.getResult() != null) {
					Toast.makeText(context, R.string.upload_success, Toast.LENGTH_LONG).show();
					
					// Stores the local file under the new remote URL, so the freshly uploaded
					// image can be shown without downloading it.
					ImageCacheUtil.putToCache(result.getResult().getOriginal(), filePath);
					
					Photo photo = result.getResult();
					// The new photo goes to the front of both the adapter and the flipper (index
					// 0), so positions still match.
					imageAdapter.addFirst(photo);
					imageAdapter.notifyDataSetChanged();
					findViewById(R.id.no_result).setVisibility(View.GONE);
					
					original.addView(addImageView(photo.getOriginal()), 0);
				} else {
					Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(0);
	}
	
	/**
	 * Builds one flipper page. The ImageView is returned at once, blank, and gets its drawable
	 * when the cache loader calls back with it as the tag.
	 */
	private View addImageView(String url) {
		ImageView iv = new ImageView(getTnActivity());
		ImageCacheUtil.load(url, new ImageCacheUtil.TagCallBack<ImageView>() {
			@Override
			public void success(String url, SoftReference<Drawable> softDrawable, ImageView... tags) {
				tags[0].setImageDrawable(softDrawable.get());
			}
		}, iv);
		return iv;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in both cases. It first leaves full-screen mode and restores the grid,
		// and only closes the activity when pressed from the grid.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isOriginalShow) {
				original.setVisibility(View.GONE);
				albumThumbnailList.setVisibility(View.VISIBLE);
				isOriginalShow = false;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Backs the grid with an in-memory list of photos, showing a default drawable with a spinner
	 * until the cache delivers the real image.
	 */
	public class ImageAdapter extends BaseAdapter {

		/**
		 * 异步获取图片
		 */
		private ImageCacheUtil<Object> imageCacheUtil;

		/**
		 * Called when an image has loaded. It scans only the grid's current child views and sets
		 * the drawable on a cell whose head tag equals the URL and is showing, so a recycled cell
		 * now bound to another photo is left alone.
		 */
		private ImageCacheUtil.CallBack callback = new ImageCacheUtil.CallBack() {

			@Override
			public void success(String url, SoftReference<Drawable> softDrawable) {
				int count = gridView.getChildCount();
				for (int i = 0; i < count; i++) {
					View view = gridView.getChildAt(i);
					if(view != null) {
						View iv = view.findViewById(R.id.memberListHead);
						View progress = view.findViewById(R.id.progress);
						if (iv != null) {
							if(iv instanceof ImageView && url.equals(iv.getTag()) && iv.isShown()) {
								((ImageView)iv).setImageDrawable(softDrawable.get());
							}
						}
						if(progress != null){
							progress.setVisibility(View.GONE);
						}
					}
				}
			}
		};

		private GridView gridView;

		private LayoutInflater inflater;

		/**
		 * 图片尚未加载时使用的默认图片资源
		 */
		private BitmapDrawable album_default;

		private Vector<Photo> photos = new Vector<Photo>();

		public ImageAdapter(GridView gridView) {
			this.gridView = gridView;

			Context context = gridView.getContext();

			inflater = LayoutInflater.from(context);

			// Also serves as a marker: getView compares the drawable returned by the cache with
			// this instance to detect a cache miss.
			album_default = (BitmapDrawable) context.getResources().getDrawable(R.drawable.album_default);

			imageCacheUtil = new ImageCacheUtil<Object>(3, callback);

		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The photo's pic id serves as the item id.
			return photos.get(position).getPicId();
		}

		class AlbumItemHolder {
			ImageView head;
			ProgressBar progress;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			AlbumItemHolder holder = null;
			// View-holder reuse: a new cell is inflated once with its holder stored as the tag,
			// and later reuses read the holder back.
			if (contentView == null) {
				contentView = inflater.inflate(R.layout.memberlist_grid_entry, null);

				holder = new AlbumItemHolder();
				holder.head = (ImageView) contentView.findViewById(R.id.memberListHead);
				holder.progress = (ProgressBar) contentView.findViewById(R.id.progress);
				// disable status line ImageView
				View line = contentView.findViewById(R.id.memberStatusLine);
				line.setVisibility(View.GONE);

				contentView.setTag(holder);
			} else {
				holder = (AlbumItemHolder) contentView.getTag();
			}
			Photo photo = (Photo) getItem(position);
			String url = photo.getOriginal();
			Drawable d = imageCacheUtil.getDrawable(url, album_default);

			// The same instance means the image is not cached yet, so the URL goes into the tag
			// for the callback to find this cell and the spinner is shown. A cached image clears
			// the tag, so a late callback for an earlier URL cannot overwrite it.
			if (album_default == d) {
				holder.head.setTag(url);
				holder.progress.setVisibility(View.VISIBLE);
			} else {
				holder.head.setTag(null);
				holder.progress.setVisibility(View.GONE);
			}
			holder.head.setImageDrawable(d);

			return contentView;
		}

		public void addItems(ArrayList<Photo> adds) {
			photos.addAll(adds);
		}

		/**
		 * Returns false and leaves the list unchanged when position is at or past the end, so the
		 * caller skips notifyDataSetChanged.
		 */
		public boolean remove(int position) {
			if (photos.size() > position) {
				photos.remove(position);
				return true;
			}
			return false;
		}

		public void add(Photo photo) {
			photos.add(photo);
		}

		/**
		 * Clears the list and releases the image cache; called from onDestroy.
		 */
		public void release() {
			photos.clear();
			imageCacheUtil.release();
		}

		public void addFirst(Photo photo) {
			photos.add(0, photo);
		}
	}

	/**
	 * Toggles the loading overlay shared by paging and delete.
	 */
	private void showLoading() {
		findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
	}

	private void closeLoading() {
		findViewById(R.id.loading_container).setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A fling of more than 120 pixels horizontally pages the flipper. From x 400 to x 200 the
	 * difference is 200 > 120, so it moves to the next image with the left animations; from 200 to
	 * 400 the difference is -200, so it moves back. Smaller flings return false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean res = true;
		int distance = 120;
		if(e1.getX() - e2.getX() > distance) {
			original.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			original.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			original.showNext();
		} else if(e1.getX() - e2.getX() < -distance){
			original.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			original.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			original.showPrevious();
		} else {
			res = false;
		}
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageAdapter.release();
	}
}
