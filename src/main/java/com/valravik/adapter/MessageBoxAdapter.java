/*
 * Feeds a ListView with one row per BoxMessage, showing the other party's name, the last message's
 * content and time, and a photo. getView reuses rows through a Holder and uses isSenderBox to pick
 * the receiver or the sender side. Photos come from an ImageCacheUtil: when only the default
 * drawable is returned, the row's image is tagged with the url, so the cache callback can later
 * find that ImageView among the visible rows and set the loaded image. A tap on a photo passes the
 * user id stored on the view to the registered listener, and release clears the list and the
 * cache.
 */
package com.valravik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.domain.Message;
import com.valravik.dto.BoxMessage;
import com.valravik.factory.ContactDao;
import com.valravik.system.Config;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.ImageCacheUtil.CallBack;
import com.valravik.utils.StringUtil;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageBoxAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<BoxMessage> bms;
	/**
	 * Shared by every adapter instance; turns the message's sysTime, read as epoch milliseconds,
	 * into year-month-day and 24-hour time.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private OnItemPhotoClickListener itemPhotoClickListener;

	private boolean isSenderBox = false;

	private ImageCacheUtil imageCacheUtil;

	private Drawable unknow_sex;

	private ListView listView;

	public static interface OnItemPhotoClickListener {
		void onClick(Integer userId);
	}

	public void setItemPhotoOnClickListener(OnItemPhotoClickListener listener) {
		this.itemPhotoClickListener = listener;
	}

	private OnClickListener itemPhotoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Object temp = v.getTag(R.id.contact_item_photo);

			// The user id is kept under its own key, apart from the url tag of the image loader.
			if (temp != null && temp instanceof Integer && itemPhotoClickListener != null) {
				itemPhotoClickListener.onClick((Integer)temp);
			}
		}
	};

	private CallBack callBack = new CallBack() {
		@Override
		public void success(String url, SoftReference<Drawable> srd) {
			// Only rows attached to the list are scanned, so an image that finishes after its row
			// scrolled away or was rebound to another url is not applied.
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);

				if (view != null) {
					View iv = view.findViewById(R.id.contact_item_photo);
					if (iv != null && iv instanceof ImageView && iv.isShown() && url.equals(iv.getTag())) {
						((ImageView)iv).setImageDrawable(srd.get());
					}
				}
			}
		}
	};

	public void setSenderBox(boolean isSenderBox) {
		this.isSenderBox = isSenderBox;
	}

	private static class Holder {
		private TextView title;
		private TextView content;
		private TextView time;
		private ImageView imageView;
	}

	public MessageBoxAdapter(ListView listView, ArrayList<BoxMessage> bms) {
		Context context = listView.getContext();
		this.listView = listView;
		this.inflater = LayoutInflater.from(context);
		this.bms = bms;
		imageCacheUtil = new ImageCacheUtil<String>(3, callBack);
		// Placeholder shown while an image is loading, and compared by identity in setPhoto to
		// detect that case.
		unknow_sex = context.getResources().getDrawable(R.drawable.unknow_sex);
	}

	@Override
	public int getCount() {
		return bms.size();
	}

	@Override
	public Object getItem(int position) {
		return bms.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids do not stay stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.message_box_list_entry, null);
			holder = new Holder();

			holder.title = (TextView)view.findViewById(R.id.message_box_entity_title);
			holder.content = (TextView)view.findViewById(R.id.message_box_entity_content);
			holder.time = (TextView)view.findViewById(R.id.message_box_entity_time);
			holder.imageView = (ImageView)view.findViewById(R.id.contact_item_photo);

			// Set once per inflated row; the listener reads the id from the tag at click time, so
			// a reused row reports the user it currently shows.
			holder.imageView.setOnClickListener(itemPhotoOnClickListener);

			view.setTag(holder);
		} else {
			holder = (Holder)view.getTag();
		}

		BoxMessage bm = bms.get(position);

		Message msg = bm.getLastMsg();
		// In the sender box the row shows the receiver, but the system-account check still tests
		// the sender id.
		if (isSenderBox) {
			holder.title.setText(new StringBuffer(msg.getStrongReceiverName()));
			holder.imageView.setTag(R.id.contact_item_photo, msg.getReceiverId());

			if (Config.JABBER_SYSTEM_ACCOUNT.equals(msg.getSenderId())) {
				holder.imageView.setImageResource(R.drawable.xitong);
			} else {
				setPhoto(bm, holder, msg.getReceiverId());
			}
		} else {
			holder.title.setText(new StringBuffer(msg.getStrongSenderName()));
			holder.imageView.setTag(R.id.contact_item_photo, msg.getSenderId());

			// A state of 2 or lower shows the title in black; 3 or higher shows it in gray.
			if (msg.getState() <= 2) {
				holder.title.setTextColor(Color.BLACK);
			} else {
				holder.title.setTextColor(Color.GRAY);
			}

			if (Config.JABBER_SYSTEM_ACCOUNT.equals(msg.getSenderId())) {
				// Clears a url tag left on a reused row, so a late image load cannot cover the
				// system icon.
				holder.imageView.setTag(null);
				holder.imageView.setImageResource(R.drawable.xitong);
			} else {
				setPhoto(bm, holder, msg.getSenderId());
			}
		}

		if (Config.JABBER_SYSTEM_ACCOUNT.equals(msg.getSenderId())) {
			holder.content.setText(StringUtil.filter(msg.getContent()));
		} else {
			holder.content.setText(msg.getContent());
		}

		String time = sdf.format(new Date(msg.getSysTime()));
		holder.time.setText(time);

		return view;
	}

	private void setPhoto(BoxMessage bm, Holder holder, Integer usrId) {
		String url = bm.getCustomurl();
		if (url == null) {// 从数据库取，数据库也没有，就读取默认图标
			url = ContactDao.get().findCustomurlByUsrId(usrId);
			if (url == null) {
				// The literal key "unknow" is passed to the cache when neither the message nor the
				// contact store has a url.
				url = "unknow";
			}
		}

		Drawable defDraw = unknow_sex;
		Drawable drawable = imageCacheUtil.getDrawable(url, defDraw);

		// Getting the same default object back means the image is not loaded yet; tagging the url
		// lets the callback fill it in. Otherwise the tag is cleared, so an older load for this
		// reused view does not replace the image.
		if (defDraw == drawable) {
			holder.imageView.setTag(url);
		} else {
			holder.imageView.setTag(null);
		}

		holder.imageView.setImageDrawable(drawable);
	}

	/**
	 * The list is the same object the caller passed in, so clearing it here also empties the
	 * caller's list.
	 */
	public void release() {
		if (bms != null) {
			bms.clear();
		}

		if (imageCacheUtil != null) {
			imageCacheUtil.release();
		}
	}

}
