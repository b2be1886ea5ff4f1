package com.valravik.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.factory.AppFactory;
import com.valravik.factory.MessageDao;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.utils.DateUtil;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * 最近联系人和与我相关的适配器
 * 
 */
public class RecentContactItemAdapter extends RecommendItemAdapter {

	/**
	 * Holds every item ever added, so a cleared search can restore the full list; contacts is only
	 * the part currently shown.
	 */
	private final HashSet<Item> data = new HashSet<Item>();// 未被过滤的数据
	private final ArrayList<Item> contacts = new ArrayList<Item>();

	/**
	 * Default heads are cast straight to BitmapDrawable, so the drawables must stay bitmap
	 * resources or the constructor throws.
	 */
	private BitmapDrawable defaultManHead, defaultWomanHead, sys_icon;
	private boolean isAbout;// isAbout true:与我相关，false:最近联系人；
	
	private boolean actDelete = false;

	private boolean showDistance = false;

	private boolean isShowMoreBtn = false;

	private boolean isShowArrow = true;

	private LayoutInflater inflater;
	private final ImageCacheUtil imageCacheUtil;
	private ListView listView;
	private RecentContactItemListener listener;

	private Context context;
	private OnItemMoreClickListener onItemMoreClickListener;
	/**
	 * Looked up lazily on first bind that needs it, then kept for the adapter's lifetime.
	 */
	private Integer loginUsrId = null;
	
	public RecentContactItemAdapter(ListView listView, boolean about) {
		this.isAbout = about;
		this.context = listView.getContext();
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		imageCacheUtil = new ImageCacheUtil(imageCacheCallback);
		defaultManHead = (BitmapDrawable) context.getResources().getDrawable(R.drawable.man_head);
		defaultWomanHead = (BitmapDrawable) context.getResources().getDrawable(R.drawable.woman_head);
		sys_icon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.xitong);
	}
	
	/**
	 * 最近来访三个圆点视图点击回调
	 * 
	 */
	public void setOnItemMoreClickListener(OnItemMoreClickListener onItemMoreClickListener) {
		this.onItemMoreClickListener = onItemMoreClickListener;
	}

	public void setShowMoreBtn(boolean p) {
		isShowMoreBtn = p;
	}

	public void setShowArrow(boolean b) {
		isShowArrow = b;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return contacts.get(position).contact;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void addItems(ArrayList<Contact> adds) {
		addContactItems(adds);
	}

	// 添加到列表中
	public int addContactItems(ArrayList<Contact> source) {
		// Counts only items actually added; contacts whose intro comes out blank are dropped and
		// not counted.
		int ret = 0;
		for (Contact add : source) {
			int index = contains(add);
			// An existing entry for the same contact is removed first, so re-adding replaces it
			// and moves it to the end instead of duplicating it.
			if (index != -1) contacts.remove(index);
			Item item = getContactItem(add);
			if (item != null) {
				this.contacts.add(item);
				// The old Item removed above may still be in data, since only contacts is purged
				// here.
				data.add(item);
				ret++;
			}
		}
		if (!isAbout) GlobalData.totalOfRcent = contacts.size();
		return ret;
	}

	// 返回新来的联系人是否已经在集合中，没有返回-1
	private int contains(Contact add) {
		// Linear scan using Contact.equals, so cost grows with list size on every add, update or
		// remove.
		for (int i = 0; i < contacts.size(); i++) {
			Contact item = contacts.get(i).contact;
			if (item.equals(add)) {
				return i;
			}
		}
		return -1;
	}

	public void sort() {
		Collections.sort(contacts, new Comparator<Item>() {
			@Override
			public int compare(Item item1, Item item2) {
				Contact o1 = item1.contact;
				Contact o2 = item2.contact;
				// Online contacts always come first; within the same online state, order is by
				// distance or by newest message.
				if (o1.isOnline() == o2.isOnline()) {
					if (showDistance) {
						return compareDistance(o1, o2);
					} else {
						return compareLastMsgTime(item1, item2);
					}
				} else return (o1.isOnline() ? -1 : 1);
			}

			private int compareLastMsgTime(Item item1, Item item2) {
				if (item1.msgTime == item2.msgTime) return 0;
				// Newest message first; items built without a time have msgTime 0 and sink to the
				// bottom.
				return item1.msgTime < item2.msgTime ? 1 : -1;
			}

			private int compareDistance(Contact o1, Contact o2) {
				if (o1.getDistance().equals(o2.getDistance())) {
					return 0;
				}

				// Nearer contacts come first; getDistance returns an object, so a null distance
				// would throw here.
				return o1.getDistance() > o2.getDistance() ? 1 : -1;
			}
		});
		
		//把系统消息放到第一位
		int systemIndex = -1;
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = contacts.get(i).contact;
			if (Config.JABBER_SYSTEM_ACCOUNT.equals(c.getUsrId())) {
				systemIndex = i;
				break;
			}
		}
		if(-1 != systemIndex){
			Item item = contacts.remove(systemIndex);
			// The system account's avatar is forced on every sort, since getAvatarUrl otherwise
			// prefers this custom URL field.
			item.contact.setCustomurl("http://www.appsite.example/static/zh_cn/insidepage/market/default/images/mobile/default_avatar.jpg");
			contacts.add(0, item);
			// Re-adding to the HashSet keeps the system item searchable even if it was only in
			// contacts.
			data.add(item);
		}
	}

	public void setContacts(ArrayList<Contact> newContacts) {
		// Only contacts is cleared; data keeps older items, so a later empty search can bring back
		// contacts not in newContacts.
		synchronized (contacts) {
			contacts.clear();
			for (Contact newContact : newContacts) {
				Item item = getContactItem(newContact);
				if (item != null) {
					contacts.add(item);
					data.add(item);
				}
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.recent_contact_item_list_entry, null);
			holder = new Holder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.item_more_btn = convertView.findViewById(R.id.item_more_btn);
			holder.tn_msg_state = (ImageView) convertView.findViewById(R.id.tn_msg_state);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.intro = (TextView) convertView.findViewById(R.id.intro);
			holder.blog = (TextView) convertView.findViewById(R.id.blog);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.arrow = convertView.findViewById(R.id.arrow);
			holder.new_msg_count = (TextView) convertView.findViewById(R.id.new_msg_count);
			holder.close_area = convertView.findViewById(R.id.close_area);
			holder.online = convertView.findViewById(R.id.online);
			holder.click_item = convertView.findViewById(R.id.click_item);
			holder.close_btn = convertView.findViewById(R.id.close_btn);
			
			holder.click_item.setOnClickListener(itemClickListener);
			holder.close_btn.setOnClickListener(closeBtnClickListener);
			holder.avatar.setOnClickListener(imageClickListener);
			holder.item_more_btn.setOnClickListener(_onItemMoreClickListener);

			convertView.setTag(holder);
		} else holder = (Holder) convertView.getTag();

		Contact contact = getItem(position);
		// Read after getItem so both refer to the same position in the current filtered list.
		Item item = contacts.get(position);
		// Time starts hidden on every bind because recycled rows may still show a previous row's
		// time.
		holder.time.setVisibility(View.GONE);

		// In distance mode the time stays hidden; outside it, distance visibility is left as the
		// recycled row had it.
		if (showDistance) {
			holder.distance.setVisibility(View.VISIBLE);
		} else if (item.msgTime > 0){
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(DateUtil.getMessageTimeStamp(context, item.msgTime));
		}

		// GlobalData holds the unread count per user id; null or non-positive hides the badge.
		Integer count = GlobalData.get(contact.getUsrId());
		if (count == null || count <= 0) {
			holder.new_msg_count.setVisibility(View.GONE);
		} else {
			holder.new_msg_count.setVisibility(View.VISIBLE);
		}

		//删除联系人
		if (actDelete) {
			holder.close_area.setVisibility(View.VISIBLE);
			holder.blog.setSingleLine(true);
		} else {
			holder.close_area.setVisibility(View.GONE);
			holder.blog.setSingleLine(false);
		}

		if (isShowArrow) {
			holder.arrow.setVisibility(View.VISIBLE);
		} else {
			holder.arrow.setVisibility(View.GONE);
		}

		//最近来访三个圆点
		if (isShowMoreBtn) {
			holder.item_more_btn.setVisibility(View.VISIBLE);
			holder.tn_msg_state.setVisibility(View.VISIBLE);
			// Without a sender id there is no direction to show, so the icon is hidden again right
			// after being shown.
			if(item.sendUsrId == null){
				holder.tn_msg_state.setVisibility(View.GONE);
			}else{
				if(loginUsrId == null){
					loginUsrId = AppFactory.getLoginUsrId();
				}
				// Messages sent by the logged-in user get the send icon; anything else gets the
				// receive icon.
				if(item.sendUsrId.equals(loginUsrId)){
					holder.tn_msg_state.setImageResource(R.drawable.tn_message_box_send_item_icon);
				}else{
					holder.tn_msg_state.setImageResource(R.drawable.tn_message_box_rec_item_icon);
				}
			}
		} else {
			holder.item_more_btn.setVisibility(View.GONE);
			holder.tn_msg_state.setVisibility(View.GONE);
		}

		//系统消息没有“更多”,没有关闭按钮
		if (Config.JABBER_SYSTEM_ACCOUNT.equals(contact.getUsrId())) {
			holder.item_more_btn.setVisibility(View.GONE);
			holder.close_btn.setVisibility(View.GONE);
		} else {
			holder.close_btn.setVisibility(View.VISIBLE);
		}

		//在线情况
		if (contact.isOnline()) {
			holder.online.setVisibility(View.VISIBLE);
		} else {
			holder.online.setVisibility(View.GONE);
		}
		
		//记录position  删除会用到position
		holder.item_more_btn.setTag(position);
		holder.close_btn.setTag(position);
		holder.click_item.setTag(position);
		((View) holder.avatar.getParent()).setTag(position);
		
		//显示各种内容
		holder.nickname.setText(contact.getNetname());
		// With no unread count this writes "null", but the badge is already hidden in that case.
		holder.new_msg_count.setText(String.valueOf(count));
		holder.distance.setText(contact.getKm());
		holder.blog.setText(item.intro);
		holder.intro.setText(getProfession(contact));

		//加载头像
		Drawable defDraw;
		if (Config.JABBER_SYSTEM_ACCOUNT.equals(contact.getUsrId())) {// 系统消息
			defDraw = sys_icon;
		} else if (contact.isFemale()) {
			defDraw = defaultWomanHead;
		} else {
			defDraw = defaultManHead;
		}
		String url = getAvatarUrl(contact);
		Drawable drawable = imageCacheUtil.getDrawable(url, defDraw);
		holder.avatar.setImageDrawable(drawable);
		// The URL tag lets the async callback find which visible row still wants this image after
		// recycling.
		holder.avatar.setTag(url);
		return convertView;
	}

	private String getAvatarUrl(Contact contact) {
		String url = contact.getCustomurl();
		// A custom URL is used only if it is an http or https URL; otherwise fall back to the
		// profile head, then a gender default.
		if (!URLUtil.isNetworkUrl(url)) {
			Profile profile = contact.getProfile();
			if (profile != null) {
				url = profile.getHeadurl();
			} else {
				if (contact.isFemale()) {
					url = "http://img.appsite.example/static/public/images/market_default/head_1_1.gif";
				} else {
					url = "http://img.appsite.example/static/public/images/market_default/head_1_2.gif";
				}
			}
		}
		return url;
	}

	/**
	 * Returns null when the final intro is blank, which is how callers drop contacts with no last
	 * message or no about text.
	 */
	private Item getContactItem(Contact contact) {
		CharSequence finalIntro = null;
		String intro = null;//最后一条消息的如果没有消息就是空的
		MessageDao.MessageAndState mas = null;
		
		// Recent-contacts mode shows the last message between the session user and this contact;
		// about mode shows the profile's about text.
		if (!this.isAbout) {// 最近联系人数据
			int uid1 = AppFactory.getSession().getUsrId();
			int uid2 = contact.getUsrId();
			mas = MessageDao.get().findLastMessageAndState(uid1, uid2);
			if (mas != null && mas.lastMsg != null) {
				intro = mas.lastMsg;
			} else {
				intro = "";
			}
		} else intro = contact.getProfile().getAbout();

		if (Config.JABBER_SYSTEM_ACCOUNT.equals(contact.getUsrId())) {// 系统消息
			// Turns the system message's HTML into plain text: paragraph and break tags become
			// newlines, other tags are stripped and runs of spaces collapse.
			intro = intro.replace("\n", "").replace("\r", "").replace("<p", "<br/><p").replace("<br>", "\n")
					.replace("<br/>", "\n").replace("&nbsp;", " ").replace("　", "  ").replaceAll("<.*?>", "").replaceAll(" +", " ").trim();
		}

		try {
			finalIntro = FaceUtil.format(intro);
		} catch (Exception e) {
			// If face formatting fails the raw text is used, and null becomes empty so the blank
			// check below does not throw.
			finalIntro = intro == null ? "" : intro;
		}
		
		if (!"".equals(finalIntro.toString().trim())) {
			if (null != mas && null != mas.msgState) {
				// Only a message with a state carries time and sender; otherwise the item has
				// msgTime 0 and no sender.
				return new Item(contact, finalIntro, mas.msgState, mas.msgTime, mas.tn_senderid);
			}
			return new Item(contact, finalIntro);
		}
		return null;
	}

	public String getProfession(Contact contact) {
		String occupation = null;
		Profile profile = contact.tryAllWayToGetProfile();
		// The resolved profile is stored back on the contact so later calls reuse it.
		contact.setProfile(profile);
		if (Config.JABBER_SYSTEM_ACCOUNT.equals(contact.getUsrId())) {
			occupation = "系统账户";
		} else {
			// Builds text such as "25岁|170CM|60KG|" and then adds income for gender 2 or
			// occupation otherwise.
			String age = ValravikUtil.formatAgeWithBirthday(profile.getBirthday()) + "岁";
			StringBuilder profession = new StringBuilder(age).append("|").append(profile.getHeight()).append("CM|")
					.append(profile.getWeight()).append("KG|");
			if (2 == contact.getGender()) {
				String incomeStr = profile.getIncomeStr().trim();
				if (!"保密".equals(incomeStr)) {
					profession.append(incomeStr);
				} else {
					// When the value is "保密" the trailing "|" is dropped instead, e.g.
					// "25岁|170CM|60KG".
					profession.deleteCharAt(profession.length() - 1);
				}
			} else {
				String occupationName = profile.getOccupationName();
				if (!"保密".equals(occupationName)) {
					profession.append(occupationName);
				} else {
					profession.deleteCharAt(profession.length() - 1);
				}
			}
			occupation = profession.toString();
		}
		return occupation;
	}

	public void setRecentContactItemListener(RecentContactItemListener listener) {
		this.listener = listener;
	}

	public int getPosition(Contact contact) {// 返回当前联系人在集合中的位置
		return contains(contact);
	}

	// 把一个联系人放到集合头
	public boolean addContactToFirst(Contact newContact) {
		synchronized (contacts) {
			int index = contains(newContact);

			if (-1 != index) {
				contacts.remove(index);
			}
			int ind=0;
			// A system account at the head keeps its place; the new contact goes right after it at
			// index 1.
			if (contacts.size()>0) {
				Contact c = contacts.get(0).contact;
				if (Config.JABBER_SYSTEM_ACCOUNT.equals(c.getUsrId())) {
					ind = 1;
				}
			}
			
			boolean ret = false;
			Item item = getContactItem(newContact);
			if (item != null) {
				contacts.add(ind, item);
				data.add(item);
				ret = true;
				// The global total is refreshed only when an item was actually inserted.
				GlobalData.totalOfRcent = contacts.size();
			}
			return ret;
		}
	}

	public boolean update(Contact upContact) { 
		boolean ret = false;
		synchronized (contacts) {
			int index = contains(upContact);
			if (-1 != index) {
				Item item = contacts.get(index);
				// Only the contact is swapped; intro, time and sender stay as built earlier.
				item.contact = upContact;
				contacts.set(index, item);
				ret = true;
			}
			if (!isAbout) GlobalData.totalOfRcent = contacts.size();
		}
		return ret;
	}

	public boolean markOnline(HashSet<Integer> onlineIds) {
		boolean ret = false;
		for (Item item : contacts) {
			Contact contact = item.contact;
			if (onlineIds.contains(contact.getUsrId())) {// 在线
				// Pre type 1 marks online and 2 offline; the result is true only if any contact
				// changed, so callers can skip a redraw.
				if (1 != contact.getPreType()) {
					contact.setPreType(1);
					ret = true;
				}
			} else {
				if (2 != contact.getPreType()) {
					contact.setPreType(2);
					ret = true;
				}
			}
		}
		return ret;
	}

	public HashSet<Integer> getContactUserIds() {
		HashSet<Integer> ids = new HashSet<Integer>();
		for (Item item : contacts) {
			Integer id = item.contact.getUsrId();
			if (id != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	public ArrayList<Contact> getContacts() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		for (Item item : contacts) {
			list.add(item.contact);
		}
		return list;
	}

	/*
	 * ------------------------------------------------------------------------
	 * ------------------------- 以下为点击事件
	 * ---------------------------------------
	 * ----------------------
	 * ---------------------------------------------------------
	 * --------------------
	 */

	public void setShowDistance(boolean b) {
		this.showDistance = b;
	}

	//点击进入IM
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View item) {
			Integer pos = (Integer) item.getTag();

			// Guards against a tag left from a longer list after items were removed.
			if (getCount() > pos) {
				Contact contact = getItem(pos);
				if (null != RecentContactItemAdapter.this.listener) {
					RecentContactItemAdapter.this.listener.onItemClicked(contact);
				}
			}
		}
	};

	// 关闭按钮点击事件
	private View.OnClickListener closeBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View item) {
			Integer pos = (Integer) item.getTag();
			if (null != RecentContactItemAdapter.this.listener) {
				RecentContactItemAdapter.this.listener.onDeleteBtnClicked(getItem(pos));
			}
		}
	};

	// 点击头像触发
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View item) {
			Object tag = ((View) item.getParent()).getTag();// pos
			if (null != RecentContactItemAdapter.this.listener && tag != null && tag instanceof Integer) {
				Integer pos = (Integer) tag;
				RecentContactItemAdapter.this.listener.onImageClicked(getItem(pos));
			}
		}
	};

	//最近来访三个圆点视图点击事件
	private View.OnClickListener _onItemMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(null != onItemMoreClickListener){
				Integer position = (Integer) view.getTag();
				// The listener gets a copy, so changes it makes do not reach the adapter's
				// contact.
				Contact contact = getItem(position).copy();
				onItemMoreClickListener.onClicked(contact);
			}
		}
	};
	
	// 删除集合中的一个联系人
	public boolean remove(int position) {
		synchronized (contacts) {
			Item item = contacts.remove(position);
			data.remove(item);
			return item != null;
		}
	}

	// 开始删除
	public void actDelete() {
		actDelete = true;
		notifyDataSetChanged();
	}

	// 取消删除
	public void cancelDelete() {
		actDelete = false;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	// ----------------------------------------------------------------------------------------------------------类Item
	public class Item {
		public Contact contact;
		public CharSequence intro; // 最后一条消息
		public Integer msgState; // 消息的状态
		public long msgTime;// 消息最新更新时间
		public Integer sendUsrId;// 消息发送者id

		public Item(Contact contact, CharSequence intro) {
			this(contact, intro, null, null, null);
		}

		public Item(Contact contact, CharSequence intro, Integer msgState, Long msgTime, Integer sendUsrId) {
			this.contact = contact;
			this.intro = intro;
			this.msgState = msgState;
			this.sendUsrId = sendUsrId;
			if (null != msgTime) {
				this.msgTime = msgTime.longValue();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------interface
	public interface OnItemMoreClickListener {
		/**
		 * 最近来访“三个圆圈”视图点击事件
		 */
		void onClicked(Contact contact);
	}

	public interface RecentContactItemListener {

		/**
		 * 
		 * 关闭按钮点击事件回调
		 */
		void onDeleteBtnClicked(Contact contact);

		/**
		 * 用户头像点击事件回调
		 */
		void onImageClicked(Contact contact);

		/**
		 * 列表项点击事件回调
		 */
		void onItemClicked(Contact contact);
	}

	// ---------------------------------------------------------------------------------------------------------other
	// 删除指定联系人
	public boolean removeContact(Contact contact) {
		int pos = contains(contact);
		if (-1 != pos) {
			synchronized (contacts) {
				Item item = contacts.remove(pos);
				data.remove(item);
			}
		}

		return -1 != pos;
	}

	// 是否只有系统账号
	public boolean justSystemMessage() {
		synchronized (contacts) {
			int size = contacts.size();
			if (size == 1) {
				try {
					if (Config.JABBER_SYSTEM_ACCOUNT.equals(contacts.get(0).contact.usrId)) {
						return true;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

	public void onSearchTextChanged(String searchText) {
		synchronized (contacts) {
			contacts.clear();
			if (searchText == null || searchText.trim().length() == 0) {
				// An empty search restores every item from data and re-sorts it.
				contacts.addAll(data);
				sort();
				notifyDataSetChanged();
			} else {
				String target = searchText.trim();
				List<Item> items = new ArrayList<RecentContactItemAdapter.Item>();
				for (Item item : data) {
					// Matches by plain substring on nickname or displayed intro, case-sensitive.
					if (item.contact.getNetname().contains(target) || item.intro.toString().contains(target)) {
						items.add(item);
					}
				}
				contacts.addAll(items);
				sort();
				notifyDataSetChanged();
			}
		}
	}

	public boolean canShowNoMessageTip() {
		return contacts.isEmpty() || justSystemMessage();
	}

	public void onDestroy() {
		if (contacts != null) {
			contacts.clear();
		}
	}

	private ImageCacheUtil.CallBack imageCacheCallback = new ImageCacheUtil.CallBack() {// 异步加载头像回调
		public void success(String imgUrl, SoftReference<Drawable> softRef) {
			// Only currently attached rows are checked; rows bound later pick the image from the
			// cache in getView.
			int itemCount = listView.getChildCount();
			for (int i = 0; i < itemCount; i++) {
				View item = listView.getChildAt(i);
				if (item != null) {
					View iv = item.findViewById(R.id.avatar);
					// The tag match skips rows recycled to another contact since the load started.
					if (iv != null && iv instanceof ImageView && imgUrl.equals(iv.getTag()) && iv.isShown()) {
						((ImageView) iv).setImageDrawable(softRef.get());
					}
				}
			}
		}

		public void failure(String imgUrl) {}
	};

	// ------------------------------------------------------------------------------------------------------------holder
	private static class Holder {
		ImageView avatar;// 头像
		View item_more_btn;// 其他
		ImageView tn_msg_state;// 方向
		TextView nickname;// 昵称
		TextView intro;// 资料
		TextView blog;// 签名
		TextView distance;// 距离
		TextView time;// 时间
		View arrow;// 箭头
		TextView new_msg_count;// 新消息数量
		View click_item;// 点击事件区域
		View close_area;// 关闭按钮
		View close_btn;// 点击 关闭事件区域
		View online;//在线状态
	}
}
