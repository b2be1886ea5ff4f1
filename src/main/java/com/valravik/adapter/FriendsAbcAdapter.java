/*
 * Supplies an expandable contact list from a map of groups to contact lists. It starts with one
 * default group that holds every contact passed in, sorted by pinyin net name. Child rows first
 * show a gender placeholder avatar; when a contact has a custom URL and the list is not busy, they
 * ask ImageCacheUtil for the photo, and a callback swaps it in only if the row still shows that
 * contact. A letter-to-position cache supports alphabet jumping in the first group and is cleared
 * by the add, remove-contact and reset methods. None of the mutators call notifyDataSetChanged, so
 * callers must refresh the list after changing data.
 */
package com.valravik.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.domain.Contact;
import com.valravik.domain.ContactGroup;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 带字母表的分组的ExpendableList Adapter.<br>
 * 为 联系人列表显示配套提供服务
 */
public class FriendsAbcAdapter extends BaseExpandableListAdapter {

    /**
     * 联系人组，及其对应的组头项的显示。
     */
    static class ContactGroupHolder {
        /**
         * Views of one group header row, looked up once when the row is inflated and then cached
         * in the row's tag.
         */
        ImageView image;
        TextView name;
        ImageView addGroup;
        ImageView delGroup;
    }

    /**
     * 联系人项显示控件。
     */
    static class ContactsListHolder {
        /**
         * Views of one contact row, cached in the row's tag so recycled rows skip findViewById.
         */
        ImageView contactPhoto;
        TextView usernameText;
        TextView nicknameText;
        ImageView itemMore;
        ImageView markOnline;
    }

    private Context context;
    private LayoutInflater mInflater;
    private List<ContactGroup> groups;
    /**
     * Contacts for each group. A group in groups may have no entry here; then its child count is 0
     * and getContact returns null.
     */
    private Map<ContactGroup, ArrayList<Contact>> children;

    /**
     * Placeholder avatars decoded once in the constructor. isDefaultDrawable compares against them
     * so their bitmaps are never recycled.
     */
    private BitmapDrawable woman_head;
    private BitmapDrawable man_head;
    private BitmapDrawable unknow_sex;
    /**
     * Maps a letter to the first child index in group 0 whose pinyin starts with it, or -1 when
     * none does. The entries are only valid while that list keeps its current order and contents.
     */
    private HashMap<Character, Integer> posCa = new HashMap<Character, Integer>();

    /**
     * While true, getChildView shows placeholders only and starts no image loads.
     */
    private boolean mBusy = false;

    /**
     * 设置列表是否为busy状态.
     * 
     * @param mBusy
     *            true代表是，false代表不是。
     */
    public void setmBusy(boolean mBusy) {
        this.mBusy = mBusy;
    }

   

    /**
     * 用于联系人排序的比较器
     */
    private static Comparator<Contact> comparator = new Comparator<Contact>() {

        @Override
        public int compare(Contact o1, Contact o2) {
            // Plain String ordering by UTF-16 code unit, so an uppercase initial sorts before any
            // lowercase one.
            String py1 = o1.getProfile().getNetnamepy();
            String py2 = o2.getProfile().getNetnamepy();
            return py1.compareTo(py2);
        }

    };

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Builds the single group the constructor creates: id 0, named by the match_result string.
     */
    private ContactGroup getDefGroup() {
        ContactGroup defGroup = new ContactGroup();
        defGroup.setId(0);
        defGroup.setName(context.getString(R.string.match_result));
        return defGroup;
    }

    /**
     * 在子节点里面直接使用字母定位，找到对应 子项目的位置。
     */
    public int getFirstChildPos(char c) {
        // Misses are cached as -1 as well, so a letter not found earlier keeps returning -1 until
        // posCa is cleared.
        if (posCa.containsKey(c)) {
            return posCa.get(c);
        }

        // Scans only group 0. Because that list is sorted by pinyin, the first match is the first
        // row for the letter. Example: pinyins ["an","bo","bu"] with c='B': 'B' does not equal
        // 'b', but toLowerCase('B') does, so i=1 is returned and cached. An uppercase pinyin
        // initial matches only the identical c.
        ArrayList<Contact> childs = children.get(groups.get(0));
        for (int i = 0; i < childs.size(); i++) {
            String pinyin = childs.get(i).getProfile().getNetnamepy();
            if (pinyin != null && pinyin.length() > 0
                    && (pinyin.charAt(0) == c || Character.toLowerCase(c) == pinyin.charAt(0))) {
                posCa.put(c, i);
                return i;
            }
        }

        posCa.put(c, -1);
        return -1;
    }

    /**
     * 
     * 带字母表的分组的ExpendableList Adapter
     * <p/>
     * 为建立联系人列表提供数据支持
     * 
     * @param context
     *            联系人适配器对应的Context
     */
    public FriendsAbcAdapter(Context context, ArrayList<Contact> contacts) {
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sorts the caller's list in place, then stores that same instance as the default group's
        // children, so the caller and the adapter share one list.
        Collections.sort(contacts, comparator);
        // 录入所有的用户为一个分组
        ContactGroup group = getDefGroup();
        groups = new ArrayList<ContactGroup>();
        groups.add(group);
        children = new HashMap<ContactGroup, ArrayList<Contact>>();
        children.put(group, contacts);

        // The casts require these resources to decode as bitmap drawables.
        woman_head = (BitmapDrawable) context.getResources().getDrawable(
                R.drawable.woman_head);
        man_head = (BitmapDrawable) context.getResources().getDrawable(
                R.drawable.man_head);
        unknow_sex = (BitmapDrawable) context.getResources().getDrawable(
                R.drawable.unknow_sex);
    }

    /**
     * 联系人项目监听接口，用以响应联系人项目的更多按钮点击操作。
     * 
     */
    public interface OnItemMoreClickListener {
        void onClick(Contact contact);
    }

    /**
     * 点击更多项目的动作的监听器.
     */
    private OnItemMoreClickListener itemMoreClickListener;

    /**
     * 设置更多项目点击的监听器
     * 
     * @param listenter
     *            监听器的实例
     */
    public void setItemMoreOnClickListener(OnItemMoreClickListener listenter) {
        this.itemMoreClickListener = listenter;
    }

    private View.OnClickListener itemMoreOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // getChildView sets this tag to the row's Contact.
            Object temp = v.getTag();
            if (temp != null && temp instanceof Contact && itemMoreClickListener != null) {
                itemMoreClickListener.onClick((Contact) temp);
            }
        }
    };

   

    /**
     * 当联系人的头像被点击的时候被调用。
     */
    private View.OnClickListener itemPhotoOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Object ivTag = v.getTag();

            // getChildView always tags the photo view with an Object[] whose index 1 is the
            // Contact; index 0 holds null or "".
            if (ivTag != null && ivTag instanceof Object[]) {
                Contact contact = (Contact) ((Object[]) ivTag)[1];
                if (itemPhotoClickListener != null) {
                    itemPhotoClickListener.onClick(contact);
                }
            }

        }
    };

    /**
     * 用于处理联系人头像被点击动作的观察者。
     *
     */
    public interface OnItemPhotoClickListener {
        void onClick(Contact contact);
    }

    private OnItemPhotoClickListener itemPhotoClickListener;

    /**
     * 设置联系人头像被点击的处理对象.
     * 
     * @param listener
     *            联系人头像被点击的监听器.
     *
     */
    public void setItemPhotoOnClickListener(OnItemPhotoClickListener listener) {
        itemPhotoClickListener = listener;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return getContact(groupPosition, childPosition);
    }

    public Contact getContact(int groupPosition, int childPosition) {
        ContactGroup cg = groups.get(groupPosition);
        ArrayList<Contact> cs = children.get(cg);
        // Returns null when the group has no list. A childPosition outside the list makes
        // ArrayList.get throw.
        return cs == null ? null : cs.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group.
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        ContactGroup cg = groups.get(groupPosition);
        ArrayList<Contact> cs = children.get(cg);
        return cs == null ? 0 : cs.size();
    }

    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ContactsListHolder holder = null;

        // Listeners are attached only when a row is inflated. Recycled rows reuse the holder from
        // the tag, so every per-contact value below must be set again on each call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_entry_contacts, null);
            holder = new ContactsListHolder();
            holder.contactPhoto = (ImageView) convertView
                    .findViewById(R.id.contact_item_photo);
            holder.contactPhoto.setOnClickListener(itemPhotoOnClickListener);
            holder.markOnline = (ImageView) convertView
                    .findViewById(R.id.mark_online_photo);
            holder.usernameText = (TextView) convertView
                    .findViewById(R.id.contact_username);
            holder.nicknameText = (TextView) convertView
                    .findViewById(R.id.contact_nickname);
            holder.itemMore = (ImageView) convertView
                    .findViewById(R.id.contact_list_entry_more);

            holder.itemMore.setOnClickListener(itemMoreOnClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ContactsListHolder) convertView.getTag();
        }

        Contact contact = getContact(groupPosition, childPosition);

        // Gender 1 picks the woman placeholder and 2 the man placeholder; any other value,
        // including 0, picks the unknown one.
        if (contact.getProfile().getGender() == 1) {
            holder.contactPhoto.setImageResource(R.drawable.woman_head);
        } else if (contact.getProfile().getGender() == 2) {
            holder.contactPhoto.setImageResource(R.drawable.man_head);
        } else {
            holder.contactPhoto.setImageResource(R.drawable.unknow_sex);
        }
        if (contact.getCustomurl() != null) {
            ImageView image = holder.contactPhoto;
            Drawable draw = image.getDrawable();
            if (draw != null) {
                // A non-placeholder bitmap here is the photo still showing from this row's
                // previous contact, so it is recycled before being replaced.
                if (!isDefaultDrawable(draw) && draw instanceof BitmapDrawable) {
                    Bitmap bm = ((BitmapDrawable) draw).getBitmap();
                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                }
            }
            Drawable defaultDraw = null;
            // Uses isFemale() instead of checking gender 1, but otherwise mirrors the choice made
            // above, this time with the cached drawable instances.
            if (contact.isFemale()) {
                defaultDraw = woman_head;
            } else if (2 == contact.getProfile().getGender()) {
                defaultDraw = man_head;
            } else {
                defaultDraw = unknow_sex;
            }
            image.setImageDrawable(defaultDraw);
            Object[] tags;
            // The tag is set before the load starts so the callback can check which contact the
            // view shows when the image arrives.
            if(!mBusy){
                tags = new Object[] { null, contact };
                image.setTag(tags);
                // The image view goes back to the callback as tags[0].
                ImageCacheUtil.load(contact.getCustomurl(), callback,
                        new ImageView[] { image });
            }else{
                tags = new Object[] { "", contact };
            }
            // The photo view's tag is an Object[] with the contact at index 1, which
            // itemPhotoOnClickListener relies on. Rows without a custom URL get the same tag below.
            image.setTag(tags);
        } else {
            holder.contactPhoto.setTag(new Object[] { null, contact });
        }

        // The more icon carries the Contact itself, which itemMoreOnClickListener forwards.
        holder.itemMore.setTag(contact);
        holder.nicknameText.setText(contact.getNetname());

        // Status text is the miniblog, or the about text when the miniblog is non-null but blank,
        // or def_miniblog when the result is still null or blank. Example: miniblog null and about
        // "hi" gives def_miniblog, because the about fallback requires a non-null miniblog.
        // Miniblog "  " and about "hi" gives "hi".
        String miniblog = null;
        if (contact.getProfile().getMiniblog() != null) {
            miniblog = contact.getProfile().getMiniblog();
        }
        if (miniblog != null && miniblog.trim().equals("")
                && contact.getProfile().getAbout() != null) {
            miniblog = contact.getProfile().getAbout();
        }

        if (miniblog == null || miniblog.trim().equals("")) {
            miniblog = context.getString(R.string.def_miniblog);
        }
        // INVISIBLE rather than GONE keeps the marker's layout space, so row layout does not shift
        // with online state.
        if (contact.isOnline())
            holder.markOnline.setVisibility(View.VISIBLE);
        else {
            holder.markOnline.setVisibility(View.INVISIBLE);
        }
        holder.usernameText.setText(FaceUtil.format(miniblog));

        return convertView;
    }

    /**
     * Receives photos requested by getChildView. tags[0] is the image view that asked.
     */
    private ImageCacheUtil.TagCallBack<ImageView> callback = new ImageCacheUtil.TagCallBack<ImageView>() {
        public void success(String realUrl, SoftReference<Drawable> srd,
                ImageView... tags) {
            ImageView iv = tags[0];
            // The drawable is applied only if the view is still on screen and still shows the
            // contact whose URL was loaded. The soft reference may already be cleared, in which
            // case null is set.
            Object ivTag = iv.getTag();
            if (iv.isShown() && ivTag instanceof Object[] && realUrl != null
                    && ((Object[]) ivTag)[1] instanceof Contact
                    && realUrl.equals(((Contact) ((Object[]) ivTag)[1]).getCustomurl())) {
                iv.setImageDrawable(srd.get());
            }
        }
    };

    /**
     * Returns true if the drawable is one of the three cached placeholders, or if its bitmap
     * equals one of theirs. Drawables that are not bitmap drawables return false.
     */
    private boolean isDefaultDrawable(Drawable draw) {
        boolean result = false;
        if (draw instanceof BitmapDrawable) {
            Bitmap bm = ((BitmapDrawable) draw).getBitmap();
            result = draw == woman_head || draw == man_head
                    || draw == unknow_sex || bm.equals(woman_head.getBitmap())
                    || bm.equals(man_head.getBitmap())
                    || bm.equals(unknow_sex.getBitmap());
        }
        return result;
    }

    public Object getGroup(int groupPosition) {
        return getContactGroup(groupPosition);
    }

    public ContactGroup getContactGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public ArrayList<Contact> getContactList(int groupPosition) {
        ContactGroup cg = groups.get(groupPosition);
        return getContactList(cg);
    }

    public ArrayList<Contact> getContactList(ContactGroup cg) {
        return children.get(cg);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        // Group ids are positions in groups.
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        ContactGroupHolder holder = null;
        // The add and delete buttons are hidden once, when the header is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_list_group_item,
                    null);
            holder = new ContactGroupHolder();

            holder.image = (ImageView) convertView
                    .findViewById(R.id.contact_group_item_image);
            holder.name = (TextView) convertView
                    .findViewById(R.id.contact_group_item_name);

            holder.addGroup = (ImageView) convertView
                    .findViewById(R.id.contact_group_add);
            holder.delGroup = (ImageView) convertView
                    .findViewById(R.id.contact_group_delete);
            holder.addGroup.setVisibility(View.GONE);
            holder.delGroup.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ContactGroupHolder) convertView.getTag();
        }
        ContactGroup cg = getContactGroup(groupPosition);

        holder.name.setText(cg.getName());

        // The expand icon is chosen on every call, because recycled headers may carry the other
        // state.
        if (isExpanded)
            holder.image.setImageResource(R.drawable.kai_on);
        else
            holder.image.setImageResource(R.drawable.guan_off);
        // 为了避免联系人有分组，因此在这里隐藏该部分按钮
        convertView.setVisibility(View.GONE);
        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 根据联系人所在位置删除联系人。
     * 
     * @param groupPos
     *            联系人所在的组的位置
     * @param childPos
     *            联系人所在组中的位置
     * @return 删除联系人成功，则返回true，否则为false
     */
    public boolean removeContact(int groupPos, int childPos) {

        // Returns false when childPos is not below the list size or the group has no list.
        // Deletion shifts later indices, so posCa is cleared.
        boolean result = false;
        ContactGroup cg = groups.get(groupPos);
        if (cg != null) {
            List<Contact> contacts = children.get(cg);
            if (contacts != null && contacts.size() > childPos) {
                contacts.remove(childPos);
                posCa.clear();
                result = true;
            }
        }
        return result;
    }

    /**
     * 删除特定的联系人
     * 
     * @param contact
     *            被删除的联系人项目
     * @return 联系人是否删除成功，成功则为true，否则为false
     */
    public boolean removeContact(Contact contact) {
        if (contact == null) {
            return false;
        }

        // Searches groups in order and removes only the first contact equal to the argument. Null
        // entries are skipped, and duplicates in later positions or groups remain.
        for (int j = 0; j < groups.size(); j++) {
            ArrayList<Contact> contacts = children.get(groups.get(j));
            if (contacts == null) {
                continue;
            }
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) == null) {
                    continue;
                } else if (contacts.get(i).equals(contact)) {
                    contacts.remove(i);
                    posCa.clear();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Clears each list before dropping the map, so any list shared with a caller, such as the one
     * given to the constructor, is emptied too.
     */
    public void removeAllItem() {
        groups.clear();
        for (ArrayList<Contact> contacts : children.values()) {
            if (contacts != null) {
                contacts.clear();
            }
        }
        children.clear();
    }

    /**
     * Orders groups by ascending id. The default group has id 0, so it comes before any group with
     * a positive id.
     */
    private class GroupComparator implements Comparator<ContactGroup> {

        @Override
        public int compare(ContactGroup o1, ContactGroup o2) {
            return o1.getId() > o2.getId() ? 1 : (o1.getId() < o2.getId() ? -1
                    : 0);
        }
    }

    /**
     * 增加一个新的联系人分组
     * 
     * @param cg
     *            新增的联系人分组的实例
     */
    public void addContactGroup(ContactGroup cg) {
        // Re-sorting after each add keeps group positions in id order. The new group shows 0
        // children until a list is added for it.
        groups.add(cg);
        Collections.sort(groups, new GroupComparator());
    }

    /**
     * 删除联系人组
     * <p/>
     * <strong>注意</strong>：在删除联系人分组时候，同时需要将分组内的联系人删除.
     * 
     * @param cg
     *            需要删除的联系人分组。
     */
    public void removeContactGroup(ContactGroup cg) {
        // Removes the group from both structures and empties its list, which also empties it for
        // anyone else holding that list.
        groups.remove(cg);
        ArrayList<Contact> contacts = children.get(cg);
        if (contacts != null) {
            children.remove(cg);
            contacts.clear();
        }
    }

    /**
     * 获取联系人分组
     * 
     * @return 所有的联系人分组集合
     */
    public List<ContactGroup> getContactGroups() {
        // Returns the internal list itself, so changes made through it change the adapter
        // directly.
        return groups;
    }

    /**
     * 把联系人增加到指定的组中.
     * @param groupPos 组在列表的位置.
     * @param contact 联系人实例.
     * @return 如果成功返回true，否则为false.
     */
    public boolean addContact(int groupPos, Contact contact) {
        // Appends at the end without re-sorting. The add happens only when the group already has a
        // list.
        ContactGroup cg = groups.get(groupPos);
        if (cg != null) {
            ArrayList<Contact> contacts = getContactList(cg);
            if (contacts != null && contact != null) {
                contacts.add(contact);
                posCa.clear();
                return true;
            }
        }
        return false;
    }

    /**
     * 向指定的联系人组添加组内成员
     * 
     * @param cg
     *            源成员需要添加到的联系人组对象
     * @param contact
     *            添加的联系人对象
     * @return 成功:true;失败:false
     */
    public boolean addContact(ContactGroup cg, Contact contact) {
        if (cg == null || contact == null) {
            return false;
        }
        ArrayList<Contact> contacts = getContactList(cg);
        // Creates the missing list, but the group appears in the view only if it is also in
        // groups.
        if (contacts == null) {
            contacts = new ArrayList<Contact>();
            children.put(cg, contacts);
        }
        contacts.add(contact);
        posCa.clear();
        return true;
    }

    /**
     * 重新设置所有的联系人
     * @param contacts 联系人集合
     */
    public void resetAllContacts(ArrayList<Contact> contacts) {
        // Refills group 0's existing list in place instead of replacing it, so the list instance
        // shared with the constructor's caller stays in use. It is then re-sorted and posCa is
        // cleared.
        ArrayList<Contact> thisContacts = getContactList(0);
        thisContacts.clear();
        for (int i = 0; i < contacts.size(); i++) {
            thisContacts.add(contacts.get(i));
        }
        Collections.sort(thisContacts, comparator);
        posCa.clear();
    }

    /**
     * 统计所有列表项的总数。
     * @return 联系人总数
     */
    public int getTotal() {
        int total = 0;
        Set<ContactGroup> contactGroups = children.keySet();
        for (ContactGroup group : contactGroups) {
            // Sums over map keys, so a list for a group missing from groups is still counted.
            total += children.get(group).size();
        }
        return total;
    }
}
