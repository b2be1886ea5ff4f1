/*
 * Shows a member's profile and, when the viewed id equals the session user's id, lets that user
 * edit it. onCreate fixes usrid and account, either from the constructor (menu panel mode, always
 * the session user) or from the intent. It then calls loadMoreInfo, whose four worker threads post
 * their replies as message codes to uiHander, which fills the edit items one section at a time.
 * Edits go through dialogs that set each item's content and value. getModifiedItems finds the
 * changed items by reflection, postEditItems sends them on a worker thread, and whenSuccPostData
 * mirrors a subset into the session profile. For another user the same screen is read-only and
 * adds chat, collect, block and report actions, a photo strip and mood details.
 */
package com.valravik.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.crop.CropImageUtils;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.controls.ControlUtil;
import com.valravik.controls.EditItemInte;
import com.valravik.controls.EditItemOneLineEx;
import com.valravik.controls.ValravikAvatar;
import com.valravik.dialogs.AddressPickerDialog;
import com.valravik.dialogs.RangeSelectDialog;
import com.valravik.dialogs.RichMutilineEditDialog;
import com.valravik.domain.Account;
import com.valravik.domain.Address;
import com.valravik.domain.Contact;
import com.valravik.domain.Photo;
import com.valravik.domain.Profile;
import com.valravik.dto.Mood;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.FilePinyinDao;
import com.valravik.factory.MessageDao;
import com.valravik.factory.ProfileDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.Option;
import com.valravik.utils.OptionsUtil;
import com.valravik.utils.StringUtil;
import com.valravik.utils.TagRunnable;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * getModifiedItems and setReadOnly reach the edit items only through public no-argument methods
 * whose names begin with get and whose result is an EditItemInte. An item with no such method is
 * therefore never posted and never made read-only, even though the dialogs below can still change
 * it.
 */
public class EditViewProfileHandler extends MenuEditViewProfileAbActivity {
    public static final int REQUEST_CODE = 88;

    /**
     * Section names passed to NetAccess.getProfileMore. Each of the three section loads in
     * loadMoreInfo asks for one section and posts its own pair of message codes, so a new section
     * needs a new name, new codes and a new handler case.
     */
    private static final String SECTION_BASE = "base";// 基本资料
    private static final String SECTION_LIFEWAY = "lifeway";// 工作生活
    private static final String SECTION_HOBBIES = "hobbies";// 兴趣爱好

    /**
	 * 选择你的TA
	 */
    private static final String SELECT_FIELDS = //
            "match_age_min,match_age_max" //
                    + ",match_height_min,match_height_max" //
                    + ",match_weight_min,match_weight_max" //
                    + ",match_r_state_id,match_r_city_id" //
                    + ",match_education,match_education_above" //
                    + ",match_occupation" //
                    + ",match_income,match_income_above" //
                    + ",match_marital" //
                    + ",match_have_photo" //
                    + ",match_have_children" //
                    + ",match_want_children" //
                    + ",match_smoker" //
                    + ",match_drinker" //
                    + ",match_have_house" //
                    + ",match_have_car" //
                    + ",match_about";

    /**
     * Static, so it is shared by every instance of this class. The avatar chooser sets it true,
     * the photo chooser sets it false, and onCropImage reads it later to pick uploadAvatar or
     * uploadPhoto. Whichever chooser ran last decides where the cropped file goes.
     */
    private static boolean uploadAvatar = true;// true 为换头像；false为上传照片；

    /**
     * The viewed member. onCreate sets it from the contact intent extra when one is given. The UI
     * thread replaces it with the Contact built by loadMoreInfo's first worker once
     * WHAT_FOR_GET_BASE arrives, so in menu panel mode it is null until then. The action buttons,
     * photo strip and mood load all read it.
     */
    private Contact contact;

    /**
	 * 获取通讯录
	 */
    private final int WHAT_FOR_GET_CONTACT = 1;

    private final int WHAT_FOR_GET_CONTACT_ERROR = 2;

    /**
	 * 获取基本资料
	 */
    private final int WHAT_FOR_GET_BASE = 3;

    /**
     * Sent when the base section request fails or no profile could be obtained. Its case closes
     * the loading overlay and shows a toast, and it is the only load failure the user sees.
     */
    private final int WHAT_FOR_GET_BASE_ERROR = 4;

    /**
	 * 选择你的TA
	 */
    private final int WHAT_FOR_GET_SELECT = 5;

    /**
     * The select, lifeway and hobbies error codes are handled as no-ops, so a failed section
     * simply stays empty without any message.
     */
    private final int WHAT_FOR_GET_SELECT_ERROR = 6;

    /**
	 * 工作生活
	 */
    private final int WHAT_FOR_GET_LIFEWAY = 7;

    private final int WHAT_FOR_GET_LIFEWAY_ERROR = 8;

    /**
	 * 兴趣爱好
	 */
    private final int WHAT_FOR_GET_HOBBIES = 9;

    private final int WHAT_FOR_GET_HOBBIES_ERROR = 10;

    /**
	 * 上传成功了
	 */
    private final int WHAT_FOR_SUCC_POST = 11;

    /**
	 * 上传失败了
	 */
    private final int WHAT_FOR_ERROR_POST = 12;

    /**
	 * 更新头像
	 */
    private final int WHAT_FOR_UPD_AVATAR = 13;

    /**
     * Set only by the constructor. When true this handler edits the session user's own profile,
     * onCreate hides the bottom bar, the cancel button never finishes the activity, and the back
     * key first hides a visible loading overlay.
     */
    private boolean isMenuFourPanel = false;

    /**
     * Copy of the session taken at construction in menu panel mode, otherwise in onCreate. Its id
     * decides isMine, and its id and password go with the match and edit requests. Several other
     * paths read AppFactory.getSession() afresh instead of this copy.
     */
    private Account account;

    /**
     * Id whose profile is shown. In menu panel mode it is the session user's id; otherwise it is
     * the contact extra's id, or the userid int extra, or 0 when neither extra is present.
     */
    private int usrid;

    /**
     * Created in onCreate only for another user's profile. isFirstSeeProfile is set true only in
     * that case too, so onChatBtnClicked never reaches it while it is null.
     */
    private EditViewManSayHiLogic manSayHiLogic;

    /**
	 * 是否为第一次看这个人的资料
	 */
    private boolean isFirstSeeProfile = false;

    /**
     * 处理消息的Handler
     */
    private Handler uiHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was built with the no-argument constructor, so these cases run on the
            // thread that created this object. That lets the worker threads in loadMoreInfo and
            // postEditItems hand results over to view code. Each case casts msg.obj to the type
            // its sender put in.
            switch (msg.what) {
                // Only the base reply, success or error, closes the loading overlay shown by
                // loadMoreInfo. The other three sections may arrive before or after it and never
                // touch the overlay.
                case WHAT_FOR_GET_BASE: {//
                    closeLoading();// 关闭对话框
                    Object[] objs = (Object[]) msg.obj;
                    Contact ctt = (Contact) objs[0];
                    // The field is replaced before the two fill calls, so whenGetContact and the
                    // gender choice in any later lifeway reply see the freshly loaded profile.
                    contact = ctt;
                    HashMap<String, String> baseDataMaps = (HashMap<String, String>) objs[1];
                    // Base items are filled first; whenGetContact then sets the header, nickname,
                    // avatar, photo strip and action listeners from the profile.
                    whenGetBaseData(baseDataMaps);
                    whenGetContact(ctt);
                    break;
                }
                case WHAT_FOR_GET_BASE_ERROR: {
                    closeLoading();
                    Toast.makeText(getTnActivity(), getString(R.string.get_base_data_error), Toast.LENGTH_LONG).show();
                    break;
                }

                case WHAT_FOR_GET_SELECT: {//
                    // obj is the raw field map from the match request; whenGetSelectFriendData
                    // reads each item's key from it.
                    HashMap<String, String> baseDataMaps = (HashMap<String, String>) msg.obj;
                    whenGetSelectFriendData(baseDataMaps);
                    break;
                }

                case WHAT_FOR_GET_SELECT_ERROR: {//
                    break;
                }
                case WHAT_FOR_GET_LIFEWAY: {//
                    HashMap<String, String> baseDataMaps = (HashMap<String, String>) msg.obj;
                    whenGetLifewayData(baseDataMaps);

                    break;
                }

                case WHAT_FOR_GET_LIFEWAY_ERROR: {//
                    break;
                }
                case WHAT_FOR_GET_HOBBIES: {//
                    HashMap<String, String> baseDataMaps = (HashMap<String, String>) msg.obj;
                    whenGetHobbiesData(baseDataMaps);

                    break;
                }
                case WHAT_FOR_GET_HOBBIES_ERROR: {//
                    break;
                }
                // WHAT_FOR_SUCC_POST carries the list of posted items, and WHAT_FOR_ERROR_POST
                // carries the Integer error code of the failed result.
                case WHAT_FOR_SUCC_POST: {//
                    whenSuccPostData(msg);
                    break;
                }
                case WHAT_FOR_ERROR_POST: {//
                    whenFailuePostData(msg);
                    break;
                }
                // Carries a NetResult<String> in obj and the local file path under localPath in
                // the message data.
                case WHAT_FOR_UPD_AVATAR: {//
                    whenUploadAvater(msg);
                    break;
                }
            }
        }
    };

    /**
     * With isMenuFourPanel true, the account and usrid come from a copy of the session here.
     * onCreate then skips the intent, and the screen always shows the session user's own profile.
     */
    public EditViewProfileHandler(TnActivity activity, boolean isMenuFourPanel) {
        super(activity);
        if (isMenuFourPanel) {
            this.isMenuFourPanel = true;
            account = AppFactory.getSession().copy();
            usrid = account.getUsrId();
        }
    }

    /**
     * Thin forwards to the wrapped activity, so the anonymous listeners below can call them as if
     * this class were the activity.
     */
    public void finish() {
        activity.finish();
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void sendBroadcast(Intent intent) {
        activity.sendBroadcast(intent);
    }

    public void showToast(String s) {
        activity.showToast(s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // account is still null unless the constructor filled it. A contact extra takes precedence
        // over the userid extra, and with neither extra the id stays 0.
        if (account == null) {
            // 用户账号
            account = AppFactory.getSession().copy();
            contact = (Contact) getIntent().getSerializableExtra("contact");
            if (contact != null) {
                // 查看用户资料
                usrid = contact.getUsrId();
            } else {
                // 我的资料
                usrid = getIntent().getIntExtra("userid", 0);
            }
        } else {
            // Menu panel mode: the ev_bottom_bar view is hidden.
            findViewById(R.id.ev_bottom_bar).setVisibility(View.GONE);
        }

        // These views must be found before loadMoreInfo runs, because whenGetContact, reached from
        // the base reply, writes to them.
        edit_view_chat_btn = findViewById(R.id.edit_view_chat_btn);
        edit_view_block_btn = findViewById(R.id.edit_view_block_btn);
        edit_view_collect_btn = findViewById(R.id.edit_view_collect_btn);

        tn_edit_profile_nickname = (TextView) findViewById(R.id.tn_edit_profile_nickname);
        tn_edit_profile_simple = (TextView) findViewById(R.id.tn_edit_profile_simple);
        ev_base_container = findViewById(R.id.ev_base_container);
        avatar_container = (LinearLayout) findViewById(R.id.avatar_container);

        // isMine compares usrid with the account id, so both must be set above this point.
        if (isMine()) {
            // 我的资料
            addListener();
            // Own profile: every editable item gets a click listener. The birthday keeps a plain
            // label because setBirthdayItemContent shows the raw date to the owner instead of an
            // age.
            edit_base_birthday.setLabel("生日");
            ev_base_container.setVisibility(View.VISIBLE);
            findViewById(R.id.edit_base_qq_number_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_base_contact_divider).setVisibility(View.VISIBLE);
        } else {
            // Another user's profile: setReadOnly strips parenthesised hints from the labels and
            // locks every item it reaches by reflection. The avatar is made unclickable, and
            // edit_base_qq_number and edit_base_contact are hidden.
            setReadOnly(true);
            edit_avatar.setClickable(false);
            edit_base_qq_number.setVisibility(View.GONE);
            edit_base_contact.setVisibility(View.GONE);

            ev_base_container.setVisibility(View.GONE);
            // The header action area is emptied and given one button that calls
            // ValravikUtil.loginToValravik. Its padding is 100dip left and right and 5dip top and
            // bottom, each converted to pixels by ControlUtil.
            LinearLayout stb_right_header_btns = (LinearLayout) findViewById(R.id.edit_view_action);
            stb_right_header_btns.removeAllViews();
            Button reg_login = new Button(getTnActivity());
            reg_login.setText(R.string.edit_login_url);
            reg_login.setPadding(ControlUtil.convertDimension("100dip"), //
                    ControlUtil.convertDimension("5dip"), //
                    ControlUtil.convertDimension("100dip"), //
                    ControlUtil.convertDimension("5dip"));
            reg_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ValravikUtil.loginToValravik(getTnActivity());
                }
            });
            stb_right_header_btns.addView(reg_login);

            // The say-hi helper receives the same saved state so it can run its own onCreate.
            manSayHiLogic = new EditViewManSayHiLogic(activity);
            manSayHiLogic.onCreate(savedInstanceState);
        }

        // Runs in both modes, after all views are bound, because the replies write straight into
        // them.
        loadMoreInfo();
    }

    /**
     * Starts four independent threads whose replies can arrive in any order. Each thread only
     * posts a message code to uiHander and never touches views itself. The overlay shown here is
     * hidden only by the base reply.
     */
    public void loadMoreInfo() {
        showLoading();
        // 获取基本资料
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh Contact is filled on this thread and handed over in the message, so the
                // contact field is only ever replaced on the UI thread.
                Contact contact = new Contact();
                contact.setUsrId(usrid);

                // For the owner, the profile comes from getUsrInfo and is set only on success. For
                // others, getMemberInfo fills the passed contact directly.
                if (isMine()) {
                    // 获取资料
                    NetResult<Profile> proResult = NetAccess.getUsrInfo(account, 120, 120, 90);
                    if (proResult.isSuccess()) {
                        contact.setProfile(proResult.getResult());
                    }
                } else {
                    // 联系人资料
                    NetAccess.getMemberInfo(account, 120, 120, contact);
                }

                // The base section is fetched in every case, but its result only counts if a
                // profile was also obtained above.
                NetResult<HashMap<String, String>> baseDataResult = NetAccess.getProfileMore(usrid, null, SECTION_BASE);

                // Both a successful base request and a profile are required. For example, a
                // successful base call combined with a failed getUsrInfo still sends the error
                // code and shows the error toast.
                if (baseDataResult.isSuccess() && contact.getProfile() != null) {
                    if (uiHander != null) {
                        if (contact.getProfile() != null) {
                            // Any marital entry the section returned is replaced by the profile's
                            // value, as a decimal string, before the map reaches the UI thread.
                            baseDataResult.getResult().put("marital", String.valueOf(contact.getProfile().getMarital()));
                        }
                        // Contact first, map second: the WHAT_FOR_GET_BASE case reads them back by
                        // these positions.
                        Object[] objs = new Object[]{contact, baseDataResult.getResult()};
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_BASE, objs));
                    }
                } else {
                    if (uiHander != null) {
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_BASE_ERROR));
                    }
                }
                // Runs after the base message is posted, whatever its outcome, and only when the
                // session copy is non-null. It passes the id held by the local contact, which
                // equals usrid.
                Account session = AppFactory.getSession().copy();
                if(session != null){
                    NetAccess.visit(session,contact.getUsrId());
                }
            }
        }).start();

        // 选择你的TA
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The match request sends the account's id and password, the exact SELECT_FIELDS
                // list and the viewed usrid.
                NetResult<HashMap<String, String>> selectResult = NetAccess.getMatchInfo(account.getUsrId(), account.getPassword(), SELECT_FIELDS, usrid);
                if (selectResult.isSuccess()) {
                    if (uiHander != null) {
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_SELECT, selectResult.getResult()));
                    }
                } else {
                    if (uiHander != null) {
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_SELECT_ERROR));
                    }
                }
            }
        }).start();

        // 工作生活
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as the other sections: success posts the result map, and failure
                // posts a code the UI ignores.
                NetResult<HashMap<String, String>> workLifeResult = NetAccess.getProfileMore(usrid, null, SECTION_LIFEWAY);
                if (workLifeResult.isSuccess()) {
                    if (uiHander != null) {
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_LIFEWAY, workLifeResult.getResult()));
                    }
                } else {
                    if (uiHander != null) {
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_LIFEWAY_ERROR));
                    }
                }
            }
        }).start();

        // 兴趣爱好
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The hobbies map reaches whenGetHobbiesData, where every item is read as a
                // multi-select value.
                NetResult<HashMap<String, String>> hobbliesResult = NetAccess.getProfileMore(usrid, null, SECTION_HOBBIES);
                if (hobbliesResult.isSuccess()) {
                    if (uiHander != null) {
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_HOBBIES, hobbliesResult.getResult()));
                    }
                } else {
                    if (uiHander != null) {
                        uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_HOBBIES_ERROR));
                    }
                }
            }
        }).start();
    }

    /**
     * Walks every public method of the runtime class, including inherited ones, and invokes those
     * whose names start with get with no arguments. A method that needs arguments or throws lands
     * in the empty catch and is skipped. Results that are not EditItemInte are ignored.
     */
    private void setReadOnly(boolean b) {
        Method[] methods = getClass().getMethods();
        for (Method method : methods) {
            String name = method.getName();

            if (name != null && name.startsWith("get")) {
                try {
                    Object obj = method.invoke(this);
                    if (obj != null && obj instanceof EditItemInte) {
                        EditItemInte ei = ((EditItemInte) obj);
                        String label = ei.getLabel();
                        if (label != null && !"".equals(label)) {
                            // The lazy pattern removes each ASCII-parenthesised part separately.
                            // For example, "Height (cm)" becomes "Height ". A label that is only a
                            // parenthesis, such as "(x)", becomes blank, and the original label is
                            // then kept.
                            label = label.replaceAll("\\(.*?\\)", "");
                            if (!label.trim().equals("")) {
                                ei.setLabel(label);
                            }
                        }
                        // The read-only flag is applied even when the label was left unchanged.
                        ei.setReadOnly(b);
                    }
                } catch (Exception e) {
                    ;
                    ;
                }
            }
        }
    }

    /**
     * On success, the live session profile gets the returned head URL and head state -1, is
     * written through ContactDao, and the session is saved. The local file is then cached under
     * the URL and the avatar view reloaded from it. On failure, the result code is turned into the
     * toast text.
     */
    private void whenUploadAvater(Message msg) {
        closeLoading();
        NetResult<String> nr = (NetResult<String>) msg.obj;
        if (nr.isSuccess()) {
            Toast.makeText(getTnActivity(), R.string.upload_success, Toast.LENGTH_LONG).show();
            final String url = nr.getResult();
            // 更换成功了
            Account account = AppFactory.getSession();
            account.getProfile().setHeadurl(url);
            account.getProfile().setHeadState(-1);// 头像审核中
            ContactDao.get().update(account.getProfile());
            AppFactory.saveSession(account);
            // localPath comes from the message's data bundle, not from obj.
            final String localPath = msg.getData().getString("localPath");
            ImageCacheUtil.putToCache(nr.getResult(), localPath);

            ImageCacheUtil.load(nr.getResult(), new ImageCacheUtil.TagCallBack<ValravikAvatar>() {

                @Override
                public void success(String url, SoftReference<Drawable> srd, ValravikAvatar... tags) {
                    tags[0].setImageDrawable(srd.get());
                }
            }, edit_avatar);

        } else {
            Toast.makeText(getTnActivity(), NetResult.getErrString(getTnActivity(), nr.getCode()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The items in msg.obj are the same objects the user edited, so updateSession reads their
     * current values; makeDefault runs on each item only after that.
     */
    private void whenSuccPostData(Message msg) {
        closeLoading();
        ArrayList<EditItemInte> modifiedItems = (ArrayList<EditItemInte>) msg.obj;
        updateSession(modifiedItems);
        for (EditItemInte item : modifiedItems)
            item.makeDefault();

        Toast.makeText(getTnActivity(), getString(R.string.save_success), Toast.LENGTH_LONG).show();
    }

    private void updateSession(ArrayList<EditItemInte> modifiedItems) {
        // Only nine item ids are mirrored into the local profile, on a copy of the session
        // profile. The select, work-life and hobby items are posted to the server but not copied
        // here.
        Profile profile = AppFactory.getSession().copy().getProfile();
        for (EditItemInte item : modifiedItems) {
            switch (item.getId()) {
                case R.id.edit_base_nickname: {
                    String netname = item.getValue().toString();
                    profile.setNetname(netname);
                    // The pinyin is built from the trimmed name while the name itself is stored as
                    // typed. For example, " Ann " keeps its spaces but gets the pinyin of "Ann".
                    String pinyin = FilePinyinDao.toPinyin(netname.trim());
                    profile.setNetnamepy(pinyin);
                    break;
                }
                case R.id.edit_miniblog_item: {
                    profile.setMiniblog(item.getValue().toString());
                    break;
                }
                case R.id.edit_about_item: {
                    profile.setAbout(item.getValue().toString());
                    break;
                }
                case R.id.edit_base_birthday: {
                    profile.setBirthday(item.getValue().toString());
                    break;
                }
                case R.id.edit_base_height: {
                    // String.valueOf is used because the value is whatever object the height
                    // dialog or loader stored, an option id, while intValue takes a String.
                    profile.setHeight(intValue(String.valueOf(item.getValue())));
                    break;
                }
                case R.id.edit_base_weight: {
                    profile.setWeight(intValue(String.valueOf(item.getValue())));
                    break;
                }
                case R.id.edit_base_occupation: {
                    profile.setOccupation(intValue(item.getValue().toString()));
                    break;
                }
                case R.id.edit_base_residence: {
                    // value is the chosen address id and value1 its parent id, the pairing set by
                    // setAddressItem and showAddressPickerDialog, so they map to city and state.
                    profile.setCityId(intValue(String.valueOf(item.getValue())));
                    profile.setStateId(intValue(String.valueOf(item.getValue1())));
                    break;
                }
                case R.id.edit_base_contact: {
                    profile.setMobile(item.getValue().toString());
                    break;
                }
            }
        }


        // The copy edited above replaces the profile on the live session object, the session is
        // saved, and then the same profile is stored through ProfileDao.
        Account account = AppFactory.getSession();
        account.setProfile(profile);
        AppFactory.saveSession(account);

        // 向本地数据库存储数据
        ProfileDao.get().update(profile);
    }

    /**
     * msg.obj is the Integer code of the failed edit result; getErrString turns it into the toast
     * text.
     */
    private void whenFailuePostData(Message msg) {
        closeLoading();
        Integer errCode = (Integer) msg.obj;// 错误代号
        Toast.makeText(getTnActivity(), NetResult.getErrString(getTnActivity(), errCode), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads one integer under the item's key and splits it with ValravikUtil.decompositionNumber
     * into a Vector of ids. It shows the matching option texts through getOptionsString and keeps
     * the Vector itself as the item's value.
     */
    private void setMultiSelectItemData(EditItemInte item, HashMap<String, String> data, Option[] options) {
        int id = intValue(data.get(item.getKey()));
        Vector<Integer> temp = ValravikUtil.decompositionNumber(id);
        String content = getOptionsString(options, temp);
        item.setDefaultContent(content);
        item.setValue(temp);
    }

    /**
     * Both ends must resolve in their option arrays; if either id is unknown, the item keeps its
     * previous content and value. The loaded text joins the two option texts with a bare hyphen,
     * while showRangeSelectDialog uses " - ".
     */
    private static void setRangeItemData(EditItemInte item, HashMap<String, String> data, Option[] options1, Option[] options2) {
        int id1 = intValue(data.get(item.getKey()));
        int id2 = intValue(data.get(item.getKey2()));

        Option option1 = OptionsUtil.getOption(options1, id1);
        Option option2 = OptionsUtil.getOption(options2, id2);
        if (option1 != null && option2 != null) {
            item.setDefaultContent(option1.text + "-" + option2.text);
            item.setValue(option1.id);
            item.setValue1(option2.id);
        }
    }

    /**
     * Same as the EditItemInte overload. Java picks this one at compile time when the argument's
     * declared type is EditItemOneLineEx.
     */
    private static void setRangeItemData(EditItemOneLineEx item, HashMap<String, String> data, Option[] options1, Option[] options2) {
        int id1 = intValue(data.get(item.getKey()));
        int id2 = intValue(data.get(item.getKey2()));

        Option option1 = OptionsUtil.getOption(options1, id1);
        Option option2 = OptionsUtil.getOption(options2, id2);
        if (option1 != null && option2 != null) {
            item.setDefaultContent(option1.text + "-" + option2.text);
            item.setValue(option1.id);
            item.setValue1(option2.id);
        }
    }

    /**
     * An id missing from the option array leaves the item as it was. Otherwise the option's text
     * becomes the default content and its id the value, which is what showSingleOptionsDialog
     * stores too.
     */
    private void setSingleSelectItemData(EditItemInte item, HashMap<String, String> maps, Option[] options) {
        int id = intValue(maps.get(item.getKey()));
        Option option = OptionsUtil.getOption(options, id);
        if (option != null) {
            item.setDefaultContent(option.text);
            item.setValue(option.id);
        }
    }

    private void setSingleSelectItemData(EditItemOneLineEx item, HashMap<String, String> maps, Option[] options) {
        int id = intValue(maps.get(item.getKey()));
        Option option = OptionsUtil.getOption(options, id);
        if (option != null) {
            item.setDefaultContent(option.text);
            item.setValue(option.id);
        }
    }

    /**
     * The stored id is a child address, and its parent is looked up by parentId. The text becomes
     * "Parent > Child", value holds the child id and value1 the parent id, matching
     * updateSession's city and state. An unknown id leaves the item unchanged.
     */
    public static void setAddressItem(EditItemInte item, HashMap<String, String> data) {
        int id = intValue(data.get(item.getKey()));
        Address address = AppFactory.getAppDao().getAddressByAddressId(id);
        if (address != null) {
            Address parent = AppFactory.getAppDao().getAddressByAddressId(address.getParentId());
            item.setDefaultContent(parent.getName() + " > " + address.getName());
            item.setValue(address.getAddressId());
            item.setValue1(parent.getAddressId());
        }
    }

    /**
     * EditItemOneLineEx twin of the method above, with the same lookups and the same value and
     * value1 pairing.
     */
    public static void setAddressItem(EditItemOneLineEx item, HashMap<String, String> data) {
        int id = intValue(data.get(item.getKey()));
        Address address = AppFactory.getAppDao().getAddressByAddressId(id);
        if (address != null) {
            Address parent = AppFactory.getAppDao().getAddressByAddressId(address.getParentId());
            item.setDefaultContent(parent.getName() + " > " + address.getName());
            item.setValue(address.getAddressId());
            item.setValue1(parent.getAddressId());
        }
    }

    /**
     * Copies the raw string under the item's key into both content and value; an absent key leaves
     * the item alone.
     */
    private static void setDefaultItemContent(EditItemInte item, HashMap<String, String> data) {
        String value = data.get(item.getKey());
        if (value != null) {
            item.setDefaultContent(value);
            item.setValue(value);
        }
    }

    private static void setDefaultItemContent(EditItemOneLineEx item, HashMap<String, String> data) {
        String value = data.get(item.getKey());
        if (value != null) {
            item.setDefaultContent(value);
            item.setValue(value);
        }
    }

    /**
     * The value is always the raw birthday string; only the display differs. Another user sees the
     * age from ValravikUtil.formatAgeWithBirthday followed by 岁, while the owner sees the date
     * itself, which showDatePickerDialog later parses.
     */
    private static void setBirthdayItemContent(EditItemInte item, HashMap<String, String> data, boolean isMine) {
        String value = data.get(item.getKey());
        if (value != null) {
            if (!isMine) {
                item.setDefaultContent(ValravikUtil.formatAgeWithBirthday(value) + "岁");
                item.setValue(value);
            } else {
                // 本人
                item.setDefaultContent(value);
                item.setValue(value);
            }
        }
    }

    /**
     * Every hobby item is a multi-select, and each reads its own key from the same map.
     */
    private void whenGetHobbiesData(HashMap<String, String> dataMaps) {
        setMultiSelectItemData(edit_interest_appetite_favorite_activities, dataMaps, OptionsUtil.favor_activities);
        setMultiSelectItemData(edit_interest_appetite_favorite_sports, dataMaps, OptionsUtil.favor_sports);
        setMultiSelectItemData(edit_interest_appetite_favorite_music, dataMaps, OptionsUtil.favor_music);
        setMultiSelectItemData(edit_interest_appetite_favorite_films, dataMaps, OptionsUtil.favor_tv);
        setMultiSelectItemData(edit_interest_appetite_favorite_food, dataMaps, OptionsUtil.favor_food);
        setMultiSelectItemData(edit_interest_appetite_like_tourism, dataMaps, OptionsUtil.favor_place);
        setMultiSelectItemData(edit_interest_appetite_favorite_entertainment, dataMaps, OptionsUtil.entertainment_place);
    }

    /**
     * Thirteen single-select items come first, followed by six multi-select ones, all filled from
     * the one lifeway map.
     */
    private void whenGetLifewayData(HashMap<String, String> dataMaps) {
        setSingleSelectItemData(edit_work_life_income_description, dataMaps, OptionsUtil.income_description);
        setSingleSelectItemData(edit_work_life_company_type, dataMaps, OptionsUtil.company_type);
        setSingleSelectItemData(edit_work_life_smoking, dataMaps, OptionsUtil.smoker);
        setSingleSelectItemData(edit_work_life_whether_alcohol, dataMaps, OptionsUtil.drinker);
        setSingleSelectItemData(edit_work_life_activity_habits, dataMaps, OptionsUtil.rest_habit);
        setSingleSelectItemData(edit_work_life_exercise_habits, dataMaps, OptionsUtil.train_habit);
        setSingleSelectItemData(edit_work_life_living_conditions, dataMaps, OptionsUtil.has_house);
        setSingleSelectItemData(edit_work_life_car_case, dataMaps, OptionsUtil.has_car);
        setSingleSelectItemData(edit_work_life_have_children, dataMaps, OptionsUtil.has_children);
        setSingleSelectItemData(edit_work_life_do_you_want_children, dataMaps, OptionsUtil.want_children);
        setSingleSelectItemData(edit_work_life_religion, dataMaps, OptionsUtil.religion);
        setSingleSelectItemData(edit_work_life_do_you_have_pets, dataMaps, OptionsUtil.has_pet);
        setSingleSelectItemData(edit_work_life_whether_romantic, dataMaps, OptionsUtil.life_romantic);
        setMultiSelectItemData(edit_work_life_to_love, dataMaps, OptionsUtil.love_view);
        setMultiSelectItemData(edit_work_life_marriage, dataMaps, OptionsUtil.marry_view);
        setMultiSelectItemData(edit_work_life_largest_consumer, dataMaps, OptionsUtil.cash_type);
        setMultiSelectItemData(edit_work_life_life_skills, dataMaps, OptionsUtil.lift_skill);
        // The tag option set follows the viewed user's gender; the session user's while another
        // user's profile is not known yet.
        if (isMine() || contact == null || contact.getProfile() == null ? AppFactory.getSession().isFemale() : contact.isFemale()) {
            // The same tag item can therefore show texts from different option arrays, depending
            // on whose gender decided above.
            setMultiSelectItemData(edit_work_life_valravik_tag, dataMaps, OptionsUtil.self_evaluation_for_woman);
        } else {
            setMultiSelectItemData(edit_work_life_valravik_tag, dataMaps, OptionsUtil.self_evaluation_for_man);
        }
        setMultiSelectItemData(edit_work_life_recent_attention, dataMaps, OptionsUtil.nearest_attention);
    }

    /**
     * Age uses two different option arrays for its lower and upper ends, while height and weight
     * reuse one array for both ends.
     */
    private void whenGetSelectFriendData(HashMap<String, String> dataMaps) {
        setRangeItemData(edit_select_friend_age, dataMaps, OptionsUtil.ages1, OptionsUtil.ages2);
        setRangeItemData(edit_select_friend_height, dataMaps, OptionsUtil.heights, OptionsUtil.heights);
        setRangeItemData(edit_select_friend_weight, dataMaps, OptionsUtil.weights, OptionsUtil.weights);

        // The preferred area is shown as parent and child, like the residence.
        setAddressItem(edit_select_friend_area, dataMaps);

        setSingleSelectItemData(edit_select_friend_education, dataMaps, OptionsUtil.zy_educations);
        setSingleSelectItemData(edit_select_friend_occupational_categories, dataMaps, OptionsUtil.zy_occupations);
        setSingleSelectItemData(edit_select_friend_monthly_income, dataMaps, OptionsUtil.zy_incomes);
        setSingleSelectItemData(edit_select_friend_marital_status, dataMaps, OptionsUtil.zy_maritals);
        setSingleSelectItemData(edit_select_friend_whether_the_image, dataMaps, OptionsUtil.zy_has_photo);
        setSingleSelectItemData(edit_select_friend_have_children, dataMaps, OptionsUtil.zy_has_children);
        setSingleSelectItemData(edit_select_friend_do_you_want_children, dataMaps, OptionsUtil.zy_want_children);
        setSingleSelectItemData(edit_select_friend_smoking, dataMaps, OptionsUtil.zy_smoker);
        setSingleSelectItemData(edit_select_friend_whether_alcohol, dataMaps, OptionsUtil.zy_drinker);
        setSingleSelectItemData(edit_select_friend_living_conditions, dataMaps, OptionsUtil.zy_has_house);
        setSingleSelectItemData(edit_select_friend_car_case, dataMaps, OptionsUtil.zy_has_car);

        // The free-text description takes the raw string as it is stored.
        setDefaultItemContent(edit_select_friend_ta_description, dataMaps);
    }

    /**
     * Fills the base items from the section map, with marital already overwritten by the profile's
     * value in loadMoreInfo.
     */
    private void whenGetBaseData(HashMap<String, String> dataMaps) {
        setSingleSelectItemData(edit_base_marry_state, dataMaps, OptionsUtil.maritals);
        setSingleSelectItemData(edit_base_personality, dataMaps, OptionsUtil.personalities);
        setBirthdayItemContent(edit_base_birthday, dataMaps, isMine());
        // The constellation is derived from the birthday item's value (the date, also for other
        // users, whose content shows the age), so it must come after setBirthdayItemContent.
        Option option = OptionsUtil.getConstellation(String.valueOf(edit_base_birthday.getValue()));
        // The option is kept both as text and as the view's tag; the date picker refreshes both
        // when the birthday changes.
        edit_base_constellation.setDefaultContent(option.toString());
        edit_base_constellation.setTag(option);
        // Height and weight are single options here, but range options in the select section.
        setSingleSelectItemData(edit_base_height, dataMaps, OptionsUtil.heights);
        setSingleSelectItemData(edit_base_weight, dataMaps, OptionsUtil.weights);
        setSingleSelectItemData(edit_base_body_type, dataMaps, OptionsUtil.body_types);
        setSingleSelectItemData(edit_base_blood_type, dataMaps, OptionsUtil.blood_types);
        setSingleSelectItemData(edit_base_education, dataMaps, OptionsUtil.educations);
        setSingleSelectItemData(edit_base_occupation, dataMaps, OptionsUtil.occupations);
        setSingleSelectItemData(edit_base_monthly_salary, dataMaps, OptionsUtil.incomes);
        setSingleSelectItemData(edit_base_ethnic, dataMaps, OptionsUtil.nationals);
        setSingleSelectItemData(edit_base_ethnic, dataMaps, OptionsUtil.nationals);

        // Both addresses use the two-level lookup; an unknown id leaves the item unchanged.
        setAddressItem(edit_base_residence, dataMaps);
        setAddressItem(edit_base_place_of_birth, dataMaps);

        // The two contact items take raw strings; for another user they are hidden in onCreate
        // anyway.
        setDefaultItemContent(edit_base_qq_number, dataMaps);
        setDefaultItemContent(edit_base_contact, dataMaps);
    }

    /**
     * Fills the header and the fixed items from tryAllWayToGetProfile. With a null profile nothing
     * on screen changes and no action listeners are attached, so the chat, collect and block
     * buttons stay inert.
     */
    private void whenGetContact(Contact contact) {
        Profile profile = contact.tryAllWayToGetProfile();

        if (profile != null) {
            // 性别
            edit_sex_item.setDefaultContent(profile.getGenderString());
            edit_id_item.setDefaultContent(String.valueOf(contact.getUsrId()));
            // 当前登录用户
            edit_base_login.setDefaultContent(account.getLogin());

            // 心情
            String miniBlogTemp = profile.getMiniblog();
            if (StringUtil.isEmpty(miniBlogTemp, true)) {
                miniBlogTemp = "这个家伙很懒，什么都没留下。";
            }
            // An empty miniblog is replaced by a fixed placeholder before FaceUtil.format renders
            // it, so the item is not left blank.
            edit_miniblog_item.setDefaultContent(FaceUtil.format(miniBlogTemp));
            // 关于我
            String about = profile.getAbout();
            if (StringUtil.isEmpty(about, true)) {
                about = "相遇在淘男,相伴在明天,喜欢我就给我发信吧.";
            }
            edit_about_item.setDefaultContent(FaceUtil.format(about));
            // 用户昵称
            if (isHefaNetname(profile.getNetname())) {
                edit_base_nickname.setDefaultContent(profile.getNetname());
                tn_edit_profile_nickname.setText(profile.getNetname());
            } else {
                edit_base_nickname.setDefaultContent("");
                tn_edit_profile_nickname.setText(String.valueOf(contact.getUsrId()));
            }
            // 设置头像
            ImageCacheUtil.load(profile.getHeadurl(), new ImageCacheUtil.TagCallBack<ValravikAvatar>() {

                @Override
                public void success(String url, SoftReference<Drawable> srd, ValravikAvatar... tags) {
                    tags[0].setImageDrawable(srd.get());
                }
            }, edit_avatar);
            // 可否查看资料||私信||加入通讯录
            checkPermissionForContact();

            // 字段的简介-年龄|区县|ID
            StringBuilder builder = new StringBuilder();
            // Example: a birthday giving age 25, state X, city Y and id 1001 produce 25岁|XY|
            // followed by the fixed ID label and 1001.
            builder.append(String.valueOf(ValravikUtil.formatAgeWithBirthday(profile.getBirthday()))).append("岁");
            builder.append("|").append(profile.getState()).append(profile.getCity());
            builder.append("|").append("淘男ID:").append(contact.getUsrId());

            tn_edit_profile_simple.setText(builder.toString());

            /**
			 * 设置监听器
			 */
            edit_view_chat_btn.setOnClickListener(onClickListener);
            edit_view_collect_btn.setOnClickListener(onClickListener);
            edit_view_block_btn.setOnClickListener(onClickListener);

            // Only for another user viewed by a male session user. Whether any last message exists
            // between the two ids picks the say-hi or the send-letter text and icon, and
            // isFirstSeeProfile records the choice for onChatBtnClicked.
            if (!isMine()) {
                // 查看别人资料-状况
                if (!account.isFemale()) {
                    // 男人
                    String s = MessageDao.get().findConversaionLastMessage(contact.getUsrId(),account.getUsrId());
                    // The text view is looked up on first use and kept for later calls.
                    if (edit_view_chat_btn_txt == null) {
                        edit_view_chat_btn_txt = (TextView) findViewById(R.id.edit_view_chat_btn_txt);
                    }
                    if (StringUtil.isEmpty(s,true)) {
                        // 第一次看加入联系人来
                        isFirstSeeProfile = true;
                        edit_view_chat_btn_txt.setText("打个招呼");
                        edit_view_chat_btn_txt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tn_view_profile_say_hi_icon,0,0,0);
                    } else {
                        // 不是第一次看
                        isFirstSeeProfile = false;
                        edit_view_chat_btn_txt.setText("给TA发信");
                        edit_view_chat_btn_txt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tn_view_profile_chat_icon,0,0,0);
                    }
                }
            }
        }
    }

    /**
     * True only for a non-null name with non-blank text that starts with none of four fixed
     * prefixes. The prefix test runs on the untrimmed name, so "Baby" is rejected but " Baby"
     * passes; "  " is rejected because trimming leaves nothing.
     */
    public static boolean isHefaNetname(String netName) {
        return netName != null && netName.trim().length() > 0 //
                && !netName.startsWith("宝贝") //
                && !netName.startsWith("淘手") //
                && !netName.startsWith("Buyer") //
                && !netName.startsWith("Baby");
    }

    /**
     * Called only for the owner. Every editable item shares onClickListener, which switches on the
     * view id. The constellation gets no listener and its arrow is hidden, because its value
     * follows the birthday.
     */
    private void addListener() {
        edit_avatar.setOnClickListener(changeAvatarButtonClickListener);
        // 心情
        edit_miniblog_item.setOnClickListener(onClickListener);
        // 关于我
        edit_about_item.setOnClickListener(onClickListener);
        // 昵称
        edit_base_nickname.setOnClickListener(onClickListener);
        // 状态
        edit_base_marry_state.setOnClickListener(onClickListener);
        // 标签
        edit_base_personality.setOnClickListener(onClickListener);
        // 生日
        edit_base_birthday.setOnClickListener(onClickListener);
        // 星座
        edit_base_constellation.setArrowVisibility(View.GONE);
        // 身高
        edit_base_height.setOnClickListener(onClickListener);
        // 体重
        edit_base_weight.setOnClickListener(onClickListener);
        // 身材
        edit_base_body_type.setOnClickListener(onClickListener);
        // 血型
        edit_base_blood_type.setOnClickListener(onClickListener);
        // 教育
        edit_base_education.setOnClickListener(onClickListener);
        // 工作
        edit_base_occupation.setOnClickListener(onClickListener);
        // 月薪
        edit_base_monthly_salary.setOnClickListener(onClickListener);
        // 民族
        edit_base_ethnic.setOnClickListener(onClickListener);
        // 现居地
        edit_base_residence.setOnClickListener(onClickListener);
        // 出生地
        edit_base_place_of_birth.setOnClickListener(onClickListener);
        // Q Q 号
        edit_base_qq_number.setOnClickListener(onClickListener);
        // 联系人方式
        edit_base_contact.setOnClickListener(onClickListener);

        // -----选择你的TA
        // 年龄
        edit_select_friend_age.setOnClickListener(onClickListener);
        // 身高
        edit_select_friend_height.setOnClickListener(onClickListener);
        // 体重
        edit_select_friend_weight.setOnClickListener(onClickListener);
        // 地区
        edit_select_friend_area.setOnClickListener(onClickListener);
        // 教育程度
        edit_select_friend_education.setOnClickListener(onClickListener);
        // 职业类别
        edit_select_friend_occupational_categories.setOnClickListener(onClickListener);
        // 月收入
        edit_select_friend_monthly_income.setOnClickListener(onClickListener);
        // 婚姻状况
        edit_select_friend_marital_status.setOnClickListener(onClickListener);
        // 包含照片
        edit_select_friend_whether_the_image.setOnClickListener(onClickListener);
        // 有无小孩
        edit_select_friend_have_children.setOnClickListener(onClickListener);
        // 是否想要小孩
        edit_select_friend_do_you_want_children.setOnClickListener(onClickListener);
        // 吸烟
        edit_select_friend_smoking.setOnClickListener(onClickListener);
        // 有无饮酒
        edit_select_friend_whether_alcohol.setOnClickListener(onClickListener);
        // 居住条件
        edit_select_friend_living_conditions.setOnClickListener(onClickListener);
        // 有无车辆
        edit_select_friend_car_case.setOnClickListener(onClickListener);
        // 对TA的描述
        edit_select_friend_ta_description.setOnClickListener(onClickListener);

        // 工作生活 -------------
        // 收入描述
        edit_work_life_income_description.setOnClickListener(onClickListener);
        // 公司类别
        edit_work_life_company_type.setOnClickListener(onClickListener);
        // 是否吸烟
        edit_work_life_smoking.setOnClickListener(onClickListener);
        // 是否饮酒
        edit_work_life_whether_alcohol.setOnClickListener(onClickListener);
        // 活动习惯
        edit_work_life_activity_habits.setOnClickListener(onClickListener);
        // 锻炼习惯
        edit_work_life_exercise_habits.setOnClickListener(onClickListener);
        // 居住状况
        edit_work_life_living_conditions.setOnClickListener(onClickListener);
        // 车辆情况
        edit_work_life_car_case.setOnClickListener(onClickListener);
        // 是否有小孩
        edit_work_life_have_children.setOnClickListener(onClickListener);
        // 是否想要小孩
        edit_work_life_do_you_want_children.setOnClickListener(onClickListener);
        // 宗教信仰
        edit_work_life_religion.setOnClickListener(onClickListener);
        // 有无宠物
        edit_work_life_do_you_have_pets.setOnClickListener(onClickListener);
        // 是否浪漫
        edit_work_life_whether_romantic.setOnClickListener(onClickListener);
        // 对爱情的态度
        edit_work_life_to_love.setOnClickListener(onClickListener);
        // 理想的婚姻
        edit_work_life_marriage.setOnClickListener(onClickListener);
        // 最大消费
        edit_work_life_largest_consumer.setOnClickListener(onClickListener);
        // 生活技能
        edit_work_life_life_skills.setOnClickListener(onClickListener);
        // 淘男标签
        edit_work_life_valravik_tag.setOnClickListener(onClickListener);
        // 最近关注 -------------
        edit_work_life_recent_attention.setOnClickListener(onClickListener);

        // 兴趣爱好-------------
        edit_interest_appetite_favorite_activities.setOnClickListener(onClickListener);
        // The hobby items use the same shared listener; their ids are matched in the last group of
        // cases.
        edit_interest_appetite_favorite_sports.setOnClickListener(onClickListener);
        edit_interest_appetite_favorite_music.setOnClickListener(onClickListener);
        edit_interest_appetite_favorite_films.setOnClickListener(onClickListener);
        edit_interest_appetite_favorite_food.setOnClickListener(onClickListener);
        edit_interest_appetite_like_tourism.setOnClickListener(onClickListener);
        edit_interest_appetite_favorite_entertainment.setOnClickListener(onClickListener);

        // 取消
        cancel = (Button) findViewById(R.id.edit_view_back_button);
        cancel.setOnClickListener(cancelClickListener);
        // 保存
        save = (Button) findViewById(R.id.edit_view_save_button);
        save.setOnClickListener(saveClickListener);
    }

    private Button cancel;

    private Button save;

    /**
     * doSave returns true when it has opened the save prompt, so the screen then stays open until
     * the user answers. In menu panel mode this button never finishes the activity.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With nothing to save, back leaves the screen as the back key does.
            if (!doSave() && !isMenuFourPanel) {
                finish();
            }
        }
    };

    /**
     * An analytics event is recorded only when there is something to post; with no changes the
     * user gets a toast instead.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<EditItemInte> modifyedItems = getModifiedItems();
            if (modifyedItems.size() > 0) {
                MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "保存资料");
                postEditItems(modifyedItems);
            } else {
                Toast.makeText(getTnActivity(), R.string.you_modified_no_option, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Index 0 takes a picture, 1 picks one from the gallery, and 2 (cancel) matches no case and
     * does nothing. Both crops use aspect 12:14 and output 120 x 140 pixels, the same ratio scaled
     * by 10.
     */
    private View.OnClickListener changeAvatarButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CharSequence[] items = new CharSequence[]{getString(R.string.capture_image), getString(R.string.image), getString(R.string.cancel)};
            ActivityGlobal.select(getTnActivity(), R.string.choose_photo_type, items, new ActivityGlobal.SelectCallback() {
                @Override
                public void do_something(int position) {

                    Intent intent = new Intent();
                    // The extra marks the crop intent, and the static flag makes onCropImage send
                    // the result to uploadAvatar.
                    intent.putExtra("upload_avatar", true);
                    uploadAvatar = true;
                    switch (position) {
                        case 0: {
                            MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "头像拍照");

                            intent.putExtra("aspectX", 12);
                            intent.putExtra("aspectY", 14);
                            intent.putExtra("outputX", 120);
                            intent.putExtra("outputY", 140);
                            intent.putExtra("noFaceDetection", true);

                            // The action extra tells CropImageUtils which source to open before
                            // cropping.
                            intent.putExtra("action", CropImageUtils.ACTION_TAKE_CROP);
                            CropImageUtils.show(getTnActivity(), intent);
                            break;
                        }
                        case 1: {
                            MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "头像相册");

                            intent.putExtra("aspectX", 12);
                            intent.putExtra("aspectY", 14);
                            intent.putExtra("outputX", 120);
                            intent.putExtra("outputY", 140);
                            intent.putExtra("noFaceDetection", true);

                            intent.putExtra("action", CropImageUtils.ACTION_SELECT_CROP);
                            CropImageUtils.show(getTnActivity(), intent);
                            break;
                        }

                    }
                }

                @Override
                public void onCancel() {
                }
            });

        }
    };

    /**
     * A single dispatcher for all editable items and the three action buttons; a view id with no
     * case is ignored. Each case uses the dialog type and option array its loader used, so the id
     * a dialog stores can be found again by OptionsUtil.getOption on the next load.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.edit_base_nickname: {
                    showOnlineEditViewDialog(edit_base_nickname, false);
                    break;
                }
                case R.id.edit_miniblog_item: {
                    showRichMutilineEditDialog(edit_miniblog_item);
                    break;
                }
                case R.id.edit_about_item: {
                    showRichMutilineEditDialog(edit_about_item);
                    break;
                }
                case R.id.edit_base_marry_state: {
                    showSingleOptionsDialog(edit_base_marry_state, OptionsUtil.maritals);
                    break;
                }
                case R.id.edit_base_personality: {
                    showSingleOptionsDialog(edit_base_personality, OptionsUtil.personalities);
                    break;
                }
                case R.id.edit_base_birthday: {
                    showDatePickerDialog(edit_base_birthday);
                    break;
                }
                case R.id.edit_base_height: {
                    // Height is the only single choice that goes through showSelectHeightDialog,
                    // which shows Option.toString() rather than Option.text.
                    showSelectHeightDialog(edit_base_height);
                    break;
                }
                case R.id.edit_base_weight: {
                    showSingleOptionsDialog(edit_base_weight, OptionsUtil.weights);
                    break;
                }
                case R.id.edit_base_body_type: {
                    showSingleOptionsDialog(edit_base_body_type, OptionsUtil.body_types);
                    break;
                }
                case R.id.edit_base_blood_type: {
                    showSingleOptionsDialog(edit_base_blood_type, OptionsUtil.blood_types);
                    break;
                }
                case R.id.edit_base_education: {
                    showSingleOptionsDialog(edit_base_education, OptionsUtil.educations);
                    break;
                }
                case R.id.edit_base_occupation: {
                    showSingleOptionsDialog(edit_base_occupation, OptionsUtil.occupations);
                    break;
                }
                case R.id.edit_base_monthly_salary: {
                    showSingleOptionsDialog(edit_base_monthly_salary, OptionsUtil.incomes);
                    break;
                }
                case R.id.edit_base_ethnic: {
                    showSingleOptionsDialog(edit_base_ethnic, OptionsUtil.nationals);
                    break;
                }
                case R.id.edit_base_residence: {
                    showAddressPickerDialog(edit_base_residence);
                    break;
                }
                case R.id.edit_base_place_of_birth: {
                    showAddressPickerDialog(edit_base_place_of_birth);
                    break;
                }
                case R.id.edit_base_qq_number: {
                    // The two contact fields open the one-line editor with phone input, while the
                    // nickname uses normal text input.
                    showOnlineEditViewDialog(edit_base_qq_number, true);
                    break;
                }
                case R.id.edit_base_contact: {
                    showOnlineEditViewDialog(edit_base_contact, true);
                    break;
                }
                case R.id.edit_select_friend_age: {
                    showRangeSelectDialog(edit_select_friend_age, OptionsUtil.ages1, OptionsUtil.ages2);
                    break;
                }
                case R.id.edit_select_friend_height: {
                    showRangeSelectDialog(edit_select_friend_height, OptionsUtil.heights, OptionsUtil.heights);
                    break;
                }
                case R.id.edit_select_friend_weight: {
                    showRangeSelectDialog(edit_select_friend_weight, OptionsUtil.weights, OptionsUtil.weights);
                    break;
                }
                case R.id.edit_select_friend_area: {
                    showAddressPickerDialog(edit_select_friend_area);
                    break;
                }
                case R.id.edit_select_friend_education: {
                    showSingleOptionsDialog(edit_select_friend_education, OptionsUtil.zy_educations);
                    break;
                }
                case R.id.edit_select_friend_occupational_categories: {
                    showSingleOptionsDialog(edit_select_friend_occupational_categories, OptionsUtil.zy_occupations);
                    break;
                }
                case R.id.edit_select_friend_monthly_income: {
                    showSingleOptionsDialog(edit_select_friend_monthly_income, OptionsUtil.zy_incomes);
                    break;
                }
                case R.id.edit_select_friend_marital_status: {
                    showSingleOptionsDialog(edit_select_friend_marital_status, OptionsUtil.zy_maritals);
                    break;
                }
                case R.id.edit_select_friend_whether_the_image: {
                    showSingleOptionsDialog(edit_select_friend_whether_the_image, OptionsUtil.zy_has_photo);
                    break;
                }
                case R.id.edit_select_friend_have_children: {
                    showSingleOptionsDialog(edit_select_friend_have_children, OptionsUtil.zy_has_children);
                    break;
                }
                case R.id.edit_select_friend_do_you_want_children: {
                    showSingleOptionsDialog(edit_select_friend_do_you_want_children, OptionsUtil.zy_want_children);
                    break;
                }
                case R.id.edit_select_friend_smoking: {
                    showSingleOptionsDialog(edit_select_friend_smoking, OptionsUtil.zy_smoker);
                    break;
                }
                case R.id.edit_select_friend_whether_alcohol: {
                    showSingleOptionsDialog(edit_select_friend_whether_alcohol, OptionsUtil.zy_drinker);
                    break;
                }
                case R.id.edit_select_friend_living_conditions: {
                    showSingleOptionsDialog(edit_select_friend_living_conditions, OptionsUtil.zy_has_house);
                    break;
                }
                case R.id.edit_select_friend_car_case: {
                    showSingleOptionsDialog(edit_select_friend_car_case, OptionsUtil.zy_has_car);
                    break;
                }
                case R.id.edit_select_friend_ta_description: {
                    showTextAreaViewDialog(edit_select_friend_ta_description);
                    break;
                }
                case R.id.edit_work_life_income_description: {
                    showSingleOptionsDialog(edit_work_life_income_description, OptionsUtil.income_description);
                    break;
                }
                case R.id.edit_work_life_company_type: {
                    showSingleOptionsDialog(edit_work_life_company_type, OptionsUtil.company_type);
                    break;
                }
                case R.id.edit_work_life_smoking: {
                    showSingleOptionsDialog(edit_work_life_smoking, OptionsUtil.smoker);
                    break;
                }
                case R.id.edit_work_life_whether_alcohol: {
                    showSingleOptionsDialog(edit_work_life_whether_alcohol, OptionsUtil.drinker);
                    break;
                }
                case R.id.edit_work_life_activity_habits: {
                    showSingleOptionsDialog(edit_work_life_activity_habits, OptionsUtil.rest_habit);
                    break;
                }
                case R.id.edit_work_life_exercise_habits: {
                    showSingleOptionsDialog(edit_work_life_exercise_habits, OptionsUtil.train_habit);
                    break;
                }
                case R.id.edit_work_life_living_conditions: {
                    showSingleOptionsDialog(edit_work_life_living_conditions, OptionsUtil.has_house);
                    break;
                }
                case R.id.edit_work_life_car_case: {
                    showSingleOptionsDialog(edit_work_life_car_case, OptionsUtil.has_car);
                    break;
                }
                case R.id.edit_work_life_have_children: {
                    showSingleOptionsDialog(edit_work_life_have_children, OptionsUtil.has_children);
                    break;
                }
                case R.id.edit_work_life_do_you_want_children: {
                    showSingleOptionsDialog(edit_work_life_do_you_want_children, OptionsUtil.want_children);
                    break;
                }
                case R.id.edit_work_life_religion: {
                    showSingleOptionsDialog(edit_work_life_religion, OptionsUtil.religion);
                    break;
                }
                case R.id.edit_work_life_do_you_have_pets: {
                    showSingleOptionsDialog(edit_work_life_do_you_have_pets, OptionsUtil.has_pet);
                    break;
                }
                case R.id.edit_work_life_whether_romantic: {
                    showSingleOptionsDialog(edit_work_life_whether_romantic, OptionsUtil.life_romantic);
                    break;
                }
                case R.id.edit_work_life_to_love: {
                    showMultipleOptionsDialog(edit_work_life_to_love, OptionsUtil.love_view);
                    break;
                }
                case R.id.edit_work_life_marriage: {
                    showMultipleOptionsDialog(edit_work_life_marriage, OptionsUtil.marry_view);
                    break;
                }
                case R.id.edit_work_life_largest_consumer: {
                    showMultipleOptionsDialog(edit_work_life_largest_consumer, OptionsUtil.cash_type);
                    break;
                }
                case R.id.edit_work_life_life_skills: {
                    showMultipleOptionsDialog(edit_work_life_life_skills, OptionsUtil.lift_skill);
                    break;
                }
                case R.id.edit_work_life_valravik_tag: {
                    // The tag list is chosen by the session user's gender. The item is only
                    // clickable on the owner's screen, so this matches the gender used when
                    // loading it.
                    showMultipleOptionsDialog(edit_work_life_valravik_tag, AppFactory.getSession().isFemale() ? OptionsUtil.self_evaluation_for_woman : OptionsUtil.self_evaluation_for_man);
                    break;
                }
                case R.id.edit_work_life_recent_attention: {
                    showMultipleOptionsDialog(edit_work_life_recent_attention, OptionsUtil.nearest_attention);
                    break;
                }
                case R.id.edit_interest_appetite_favorite_activities: {
                    showMultipleOptionsDialog(edit_interest_appetite_favorite_activities, OptionsUtil.favor_activities);
                    break;
                }
                case R.id.edit_interest_appetite_favorite_sports: {
                    showMultipleOptionsDialog(edit_interest_appetite_favorite_sports, OptionsUtil.favor_sports);
                    break;
                }
                case R.id.edit_interest_appetite_favorite_music: {
                    showMultipleOptionsDialog(edit_interest_appetite_favorite_music, OptionsUtil.favor_music);
                    break;
                }
                case R.id.edit_interest_appetite_favorite_films: {
                    showMultipleOptionsDialog(edit_interest_appetite_favorite_films, OptionsUtil.favor_tv);
                    break;
                }
                case R.id.edit_interest_appetite_favorite_food: {
                    showMultipleOptionsDialog(edit_interest_appetite_favorite_food, OptionsUtil.favor_food);
                    break;
                }
                case R.id.edit_interest_appetite_like_tourism: {
                    showMultipleOptionsDialog(edit_interest_appetite_like_tourism, OptionsUtil.favor_place);
                    break;
                }
                case R.id.edit_interest_appetite_favorite_entertainment: {
                    showMultipleOptionsDialog(edit_interest_appetite_favorite_entertainment, OptionsUtil.entertainment_place);
                    break;
                }
                case R.id.edit_view_chat_btn: {
                    onChatBtnClicked();
                    break;
                }
                case R.id.edit_view_collect_btn: {
                    onCollectBtnClicked();
                    break;
                }
                case R.id.edit_view_block_btn: {
                    onBlockBtnClicked();
                    break;
                }
            }
        }
    };

    /**
     * The right button posts changes or shows a toast. The left button posts only when there are
     * changes and shows neither a prompt nor a toast.
     */
    private TopBarView.TopBarButtonListener topBarButtonListener = new TopBarView.TopBarButtonListener() {
        @Override
        public void onTopBarRightButtonClicked() {
            ArrayList<EditItemInte> modifyedItems = getModifiedItems();
            if (modifyedItems.size() > 0) {
                postEditItems(modifyedItems);
            } else {
                Toast.makeText(getTnActivity(), R.string.you_modified_no_option, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onTopBarLeftButtonClicked() {
            ArrayList<EditItemInte> modifyedItems = getModifiedItems();
            if (modifyedItems.size() > 0) {
                postEditItems(modifyedItems);
            }
        }
    };

    /**
     * Runs the save button's logic directly. That listener never reads its view argument, so
     * passing null works.
     */
    public void save() {
        saveClickListener.onClick(null);
    }

    /**
     * Forwards every result, with its codes unchanged, to CropImageUtils.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CropImageUtils.onActivityResult(getTnActivity(), requestCode, resultCode, data);
    }

    /**
     * Prefilled with the current content. On confirm, the CharSequence from the dialog becomes
     * both content and value, and postEditItems later sends it via toString.
     */
    private void showRichMutilineEditDialog(final EditItemInte item) {
        final RichMutilineEditDialog dialog = new RichMutilineEditDialog(getTnActivity());
        dialog.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dialog.setIcon(R.drawable.logo);
        dialog.setText(item.getContent());
        dialog.setTitle(item.getLabel());
        dialog.setOnSureClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dl, int which) {
                CharSequence value = dialog.getText();
                item.setContent(value);
                item.setValue(value);
            }

        });
        dialog.show();
    }

    private void showRichMutilineEditDialog(final EditItemOneLineEx item) {
        final RichMutilineEditDialog dialog = new RichMutilineEditDialog(getTnActivity());
        dialog.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dialog.setIcon(R.drawable.logo);
        dialog.setText(item.getContent());
        dialog.setTitle(item.getLabel());
        dialog.setOnSureClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dl, int which) {
                CharSequence value = dialog.getText();
                item.setContent(value);
                item.setValue(value);
            }

        });
        dialog.show();
    }

    /**
     * Content joins the two texts with " - ". value and value1 hold the lower and upper option
     * ids, which postEditItems sends under key and key2.
     */
    private void showRangeSelectDialog(final EditItemInte item, Option[] items1, Option[] items2) {
        RangeSelectDialog rsd = new RangeSelectDialog(getTnActivity(), items1, items2);
        rsd.setOnSelectedListener(new RangeSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(Option option1, Option option2) {
                item.setContent(option1.text + " - " + option2.text);
                item.setValue(option1.id);
                item.setValue1(option2.id);
            }
        });
        rsd.show();
    }

    private void showRangeSelectDialog(final EditItemOneLineEx item, Option[] items1, Option[] items2) {
        RangeSelectDialog rsd = new RangeSelectDialog(getTnActivity(), items1, items2);
        rsd.setOnSelectedListener(new RangeSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(Option option1, Option option2) {
                item.setContent(option1.text + " - " + option2.text);
                item.setValue(option1.id);
                item.setValue1(option2.id);
            }
        });
        rsd.show();
    }

    /**
     * The dialog title is the current content. When the chosen address has a non-zero id its
     * parent is looked up by parentId; an id of 0 falls back to the parent the dialog passed.
     * value gets the child id and value1 the parent id.
     */
    private void showAddressPickerDialog(final EditItemInte item) {
        AddressPickerDialog dialog = new AddressPickerDialog(getTnActivity());
        dialog.setTitle(item.getContent());
        dialog.setOnSelectedListener(new AddressPickerDialog.OnSelectedListener() {
            @Override
            public void selected(Address parent, Address currentAddress) {
                Address currentParent;
                if (currentAddress.getAddressId() != 0) {
                    currentParent = AppFactory.getAppDao().getAddressByAddressId(currentAddress.getParentId());
                } else {
                    currentParent = parent;
                }
                item.setValue(currentAddress.getAddressId());
                item.setValue1(currentParent.getAddressId());
                item.setContent(currentParent.getName() + " > " + currentAddress.getName());
            }
        });

        dialog.show();
    }

    /**
     * Same flow as the EditItemInte overload, including the id-0 fallback to the dialog's parent.
     */
    private void showAddressPickerDialog(final EditItemOneLineEx item) {
        AddressPickerDialog dialog = new AddressPickerDialog(getTnActivity());
        dialog.setTitle(item.getContent());
        dialog.setOnSelectedListener(new AddressPickerDialog.OnSelectedListener() {
            @Override
            public void selected(Address parent, Address currentAddress) {
                Address currentParent;
                if (currentAddress.getAddressId() != 0) {
                    currentParent = AppFactory.getAppDao().getAddressByAddressId(currentAddress.getParentId());
                } else {
                    currentParent = parent;
                }
                item.setValue(currentAddress.getAddressId());
                item.setValue1(currentParent.getAddressId());
                item.setContent(currentParent.getName() + " > " + currentAddress.getName());
            }
        });

        dialog.show();
    }

    /**
     * The cursor is placed at the end of the current text. On confirm, content and value both
     * become the typed string, and for the nickname the header title is updated too. Cancel only
     * closes the dialog.
     */
    private void showOnlineEditViewDialog(final EditItemInte item, boolean isPhoneNumber) {
        final EditText editView = new EditText(getTnActivity());
        editView.setText(item.getContent());
        if (isPhoneNumber)
            editView.setInputType(InputType.TYPE_CLASS_PHONE);
        editView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        editView.setSelection(item.getContent().length());

        Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setView(editView).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = editView.getText().toString();
                        item.setContent(value);
                        item.setValue(value);
                        // 昵称
                        if (item == edit_base_nickname) {
                            onEdit_base_nicknameChanged(value);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Unlike the EditItemInte overload, this one has no nickname check, so the header is not
     * updated from it.
     */
    private void showOnlineEditViewDialog(final EditItemOneLineEx item, boolean isPhoneNumber) {
        final EditText editView = new EditText(getTnActivity());
        editView.setText(item.getContent());
        if (isPhoneNumber)
            editView.setInputType(InputType.TYPE_CLASS_PHONE);
        editView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        editView.setSelection(item.getContent().length());

        Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setView(editView).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = editView.getText().toString();
                        item.setContent(value);
                        item.setValue(value);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Shows 4 to 6 visible lines with text starting at the top left. The item is written only when
     * the text differs from its current content, so confirming unchanged text leaves content and
     * value as they were.
     */
    private void showTextAreaViewDialog(final EditItemInte item) {
        final EditText editView = new EditText(getTnActivity());
        editView.setText(item.getContent());
        editView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        editView.setSingleLine(false);
        editView.setMinLines(4);
        editView.setMaxLines(6);
        editView.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editView.setSelection(item.getContent().length());
        editView.setGravity(Gravity.LEFT | Gravity.TOP);

        AlertDialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setView(editView).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String srcContent = item.getContent();
                        String targetContent = editView.getText().toString();
                        if (!targetContent.equals(srcContent)) {
                            item.setContent(targetContent);
                            item.setValue(targetContent);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * EditItemOneLineEx twin with the same line limits and the same unchanged-text check.
     */
    private void showTextAreaViewDialog(final EditItemOneLineEx item) {
        final EditText editView = new EditText(getTnActivity());
        editView.setText(item.getContent());
        editView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        editView.setSingleLine(false);
        editView.setMinLines(4);
        editView.setMaxLines(6);
        editView.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editView.setSelection(item.getContent().length());
        editView.setGravity(Gravity.LEFT | Gravity.TOP);

        AlertDialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setView(editView).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String srcContent = item.getContent();
                        String targetContent = editView.getText().toString();
                        if (!targetContent.equals(srcContent)) {
                            item.setContent(targetContent);
                            item.setValue(targetContent);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Parses the content as year-month-day. Anything that does not split into exactly three
     * hyphen-separated parts, such as an age text, starts the picker at 1970-01-01.
     */
    private void showDatePickerDialog(final EditItemInte item) {
        String[] strings = item.getContent().split("-");
        int year = 1970, month = 1, day = 1;
        if (strings.length == 3) {
            year = Integer.valueOf(strings[0]);
            month = Integer.valueOf(strings[1]);
            day = Integer.valueOf(strings[2]);
        }
        // DatePickerDialog counts months from 0, so the parsed month is lowered by one here and
        // raised by one again in onDateSet.
        month--;
        DatePickerDialog dialog = new DatePickerDialog(getTnActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                int i = monthOfYear + 1;
                // Example: year 1990, monthOfYear 2 and day 15 give i = 3 and the value
                // 1990-03-15, with the month padded to two digits.
                String value = new StringBuilder().append(year).append("-").append((i < 10) ? ("0" + i) : i).append("-").append(dayOfMonth).toString();
                item.setContent(value);
                item.setValue(value);

                // Only the birthday item refreshes the constellation, from the 1-based month and
                // the day. It uses setContent here, where the loader used setDefaultContent.
                if (R.id.edit_base_birthday == item.getId()) {
                    Option option = OptionsUtil.getConstellation(i, dayOfMonth);
                    edit_base_constellation.setContent(option.toString());
                    edit_base_constellation.setTag(option);
                }
            }
        }, year, month, day);
        dialog.show();
    }

    private void showDatePickerDialog(final EditItemOneLineEx item) {
        String[] strings = item.getContent().split("-");
        int year = 1970, month = 1, day = 1;
        if (strings.length == 3) {
            year = Integer.valueOf(strings[0]);
            month = Integer.valueOf(strings[1]);
            day = Integer.valueOf(strings[2]);
        }
        month--;
        DatePickerDialog dialog = new DatePickerDialog(getTnActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                int i = monthOfYear + 1;
                String value = new StringBuilder().append(year).append("-").append((i < 10) ? ("0" + i) : i).append("-").append(dayOfMonth).toString();
                item.setContent(value);
                item.setValue(value);

                if (R.id.edit_base_birthday == item.getId()) {
                    Option option = OptionsUtil.getConstellation(i, dayOfMonth);
                    edit_base_constellation.setContent(option.toString());
                    edit_base_constellation.setTag(option);
                }
            }
        }, year, month, day);
        dialog.show();
    }

    /**
     * Lists OptionsUtil.heights and stores the tapped option's toString() as content and its id as
     * value; a tap closes the list, with no confirm button.
     */
    private void showSelectHeightDialog(final EditItemInte item) {
        final Option[] items = OptionsUtil.heights;
        Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Option selected = items[which];
                                item.setContent(selected.toString());
                                item.setValue(selected.id);
                            }
                        }).create();
        dialog.show();
    }

    private void showSelectHeightDialog(final EditItemOneLineEx item) {
        final Option[] items = OptionsUtil.heights;
        Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Option selected = items[which];
                                item.setContent(selected.toString());
                                item.setValue(selected.id);
                            }
                        }).create();
        dialog.show();
    }

    /**
     * A tap closes the list and stores the tapped option's text as content and its id as value;
     * there is no confirm button.
     */
    private void showSingleOptionsDialog(final EditItemInte item, final Option[] options) {
        Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Option selected = options[which];
                                item.setContent(selected.text);
                                item.setValue(selected.id);
                            }
                        }).create();

        dialog.show();
    }

    private void showSingleOptionsDialog(final EditItemOneLineEx item, final Option[] options) {
        Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Option selected = options[which];
                                item.setContent(selected.text);
                                item.setValue(selected.id);
                            }
                        }).create();

        dialog.show();
    }

    /**
     * An Integer value is split into ids by ValravikUtil.decompositionNumber, and
     * OptionsUtil.toBoolean turns those ids into the initial tick states.
     */
    private void showMultipleOptionsDialog(final EditItemInte item, final Option[] options) {
        Vector<Integer> values;
        Object obj = item.getValue();
        if (obj != null && (obj instanceof Integer)) {
            values = ValravikUtil.decompositionNumber((Integer) obj);
        } else {
            values = new Vector<Integer>();
        }
        final boolean[] selected = OptionsUtil.toBoolean(options, values);
        AlertDialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
                        .setMultiChoiceItems(options, selected, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                                // When countSelected finds more than five true entries after a
                                // tick, the tick is undone both in the ListView and in the array
                                // and a toast is shown. Unticking is always accepted.
                                if (isChecked && countSelected(selected) > 5) {
                                    // 超出可选数量
                                    AlertDialog alertDialog = (AlertDialog) dialog;
                                    ListView listView = alertDialog.getListView();
                                    listView.setItemChecked(whichButton, false);
                                    selected[whichButton] = false;
                                    Toast.makeText(getTnActivity(), R.string.select_max_alert, Toast.LENGTH_LONG).show();
                                } else {
                                    selected[whichButton] = isChecked;
                                }
                            }

                            int countSelected(boolean[] selected) {
                                int i = 0;
                                for (boolean b : selected) {
                                    if (b)
                                        i++;
                                }
                                return i;
                            }
                        }).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // On confirm, value becomes the Vector of checked option ids and content
                        // their joined texts. Cancel keeps the old value.
                        Vector<Integer> values = OptionsUtil.getIds(options, selected);
                        item.setValue(values);
                        item.setContent(OptionsUtil.toString(options, values));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        dialog.show();
    }

    /**
     * Shows the process dialog, then builds the request on a worker thread. Each item contributes
     * key to value and, for range and address items, key2 to value1, skipping nulls. If two items
     * share a key, the one later in the list wins.
     */
    private void postEditItems(final ArrayList<EditItemInte> modifyedItems) {
        if (modifyedItems.size() > 0) {
            // 资料还是发生了修改了的
            showProcessDialog(getString(R.string.datasending));

            TagRunnable<ArrayList<EditItemInte>> runnable = new TagRunnable<ArrayList<EditItemInte>>() {
                @Override
                public void run() {
                    // The list comes back through the TagRunnable tag, which is set below before
                    // the thread starts.
                    ArrayList<EditItemInte> modifyedItems = getTag();
                    // 编辑的内容
                    HashMap<String, String> postDatas = new HashMap<String, String>();
                    for (EditItemInte modifyedItem : modifyedItems) {
                        if (modifyedItem.getKey() != null && modifyedItem.getValue() != null) {
                            postDatas.put(modifyedItem.getKey(), modifyedItem.getValue().toString());
                        }
                        if (modifyedItem.getKey2() != null && modifyedItem.getValue1() != null) {
                            postDatas.put(modifyedItem.getKey2(), modifyedItem.getValue1().toString());
                        }
                    }
                    // editProfileMore uses this handler's account copy. On success the same list
                    // goes back to the UI thread, so whenSuccPostData can mirror it into the
                    // session.
                    NetResult<Boolean> result = NetAccess.editProfileMore(account, postDatas);
                    // 编辑请求得到响应了
                    if (uiHander != null) {
                        if (result.isSuccess()) {
                            Message msg = uiHander.obtainMessage(WHAT_FOR_SUCC_POST, modifyedItems);
                            uiHander.sendMessage(msg);
                        } else {
                            Message msg = uiHander.obtainMessage(WHAT_FOR_ERROR_POST, result.getCode());
                            uiHander.sendMessage(msg);
                        }
                    }
                }
            };

            runnable.setTag(modifyedItems);
            new Thread(runnable).start();
        }
    }

    /**
     * True in menu panel mode, and for an intent whose contact or userid equals the session user's
     * id. account must already be set, so outside menu panel mode this is usable only from
     * onCreate onward.
     */
    private boolean isMine() {
        return usrid == account.getUsrId();
    }

    /**
     * Same reflection walk as setReadOnly; an item counts when its modified() returns true.
     * Class.getMethods returns methods in no particular order, so the list order, and which of two
     * items with the same key wins in postEditItems, is not fixed.
     */
    private ArrayList<EditItemInte> getModifiedItems() {
        ArrayList<EditItemInte> modifyedItems = new ArrayList<EditItemInte>();
        Method[] methods = getClass().getMethods();
        for (Method method : methods) {
            String name = method.getName();
            if (name != null && name.startsWith("get")) {
                try {
                    Object obj = method.invoke(this);
                    if (obj != null && obj instanceof EditItemInte) {
                        EditItemInte ei = ((EditItemInte) obj);
                        if (ei.modified()) {
                            modifyedItems.add(ei);
                        }
                    }
                } catch (Exception e) {
                    ;
                    ;
                }
            }
        }
        return modifyedItems;
    }

    /**
     * Returns true to consume the back key. In menu panel mode a visible loading overlay is hidden
     * first. Otherwise, and outside that mode, doSave decides: true when it opened the save
     * prompt, false when nothing changed. Other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean z = false;
        if (isMenuFourPanel) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (findViewById(R.id.loading_container4).getVisibility() == View.VISIBLE) {
                    // 关闭加载提示
                    findViewById(R.id.loading_container4).setVisibility(View.GONE);
                    z = true;
                } else {
                    // 完成编辑
                    z = doSave();
                }
            }
        } else {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                z = doSave();
            }
        }
        return z;
    }

    /**
     * Returns true only when there are modified items and the prompt has been shown. Confirming
     * posts those items, while cancelling just closes the prompt and leaves the edits in place.
     */
    private boolean doSave() {
        boolean z = true;
        final ArrayList<EditItemInte> modifyedItems = getModifiedItems();
        if (modifyedItems.size() > 0) {
            ActivityGlobal.alert(getTnActivity(), getString(R.string.valravik_warn), "您的资料已经发生修改，是否保存？", true, R.string.sure, R.string.cancel, new ActivityGlobal.AlertCallback() {
                @Override
                public void do_something() {
                    postEditItems(modifyedItems);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            z = false;
        }
        return z;
    }

    private View edit_view_chat_btn;

    private View edit_view_block_btn;

    private View edit_view_collect_btn;

    private TextView edit_view_chat_btn_txt;

    private TextView tn_edit_profile_nickname;

    private TextView tn_edit_profile_simple;

    private View ev_base_container;

    /**
     * True when the viewed id is in the tainyourblacklist preference list; onBlockItemClicked
     * flips it after a successful server call.
     */
    private boolean block;

    /**
     * True when the viewed id is in the youintablacklist preference list; only
     * checkPermissionForContact sets it.
     */
    private boolean blocked;

    private LinearLayout avatar_container;

    public void onDestroy(TnActivity activity) {
    }

    /**
     * Uses the live session. When ValravikUtil.allowChat refuses, a toast appears only if one of
     * the blacklist flags is set; otherwise the click does nothing. A male viewer on a first view
     * gets the say-hi panel, and everyone else opens ChatActivity.
     */
    private void onChatBtnClicked() {
        Account session = AppFactory.getSession();
        if (session.isLogined()) {
            if (!ValravikUtil.allowChat(session, contact)) {
                if (block || blocked) {
                    // 用户已经被拉黑
                    Toast.makeText(getTnActivity(),//
                            block ? R.string.can_not_wink_for_block : R.string.can_not_wink_for_blocked, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!account.isFemale()) {
                    // 男
                    if (isFirstSeeProfile) {
                        manSayHiLogic.initView(contact);
                        manSayHiLogic.show();
                    } else {
                        onChatBtnClicked_toChat();
                    }
                } else {
                    // 女
                    onChatBtnClicked_toChat();
                }
            }
        } else {
            Toast.makeText(getTnActivity(), "你可能还没有注册，请先注册。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes the viewed contact as a serializable extra under contact.
     */
    private void onChatBtnClicked_toChat() {
        Intent intent = new Intent();
        intent.setClass(getTnActivity(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contact);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The Handler is built on the calling UI thread so its reply can update views, and the request
     * runs on a daemon thread at minimum priority. favorite is flipped locally only when the
     * server result is true; the label and toast then follow the new state, and a
     * COLLECTION_UPDATE broadcast with action 5 carries the updated contact.
     */
    private void onCollectBtnClicked() {
        Account session = AppFactory.getSession().copy();
        if (session.isLogined()) {
            // 添加或者移除收藏
            if (!block && !blocked) {
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        NetResult<Boolean> result = (NetResult<Boolean>) msg.obj;
                        if (result != null && result.isSuccess() && result.getResult()) {
                            contact.setFavorite(!contact.getFavorite());
                            TextView tn_edit_profile_collect_txt = (TextView) findViewById(R.id.tn_edit_profile_collect_txt);
                            if (contact.getFavorite()) {
                                // 收藏成功了
                                tn_edit_profile_collect_txt.setText(R.string.collection_already);
                                Toast.makeText(getTnActivity(), R.string.collection_ok, Toast.LENGTH_SHORT).show();
                            } else {
                                tn_edit_profile_collect_txt.setText(R.string.collection_action);
                                Toast.makeText(getTnActivity(), R.string.remove_collection_success, Toast.LENGTH_SHORT).show();
                            }
                            Intent intent = new Intent("valravik.intent.action.COLLECTION_UPDATE");
                            intent.putExtra("action", 5);
                            intent.putExtra("contact", contact);
                            sendBroadcast(intent);
                        } else {
                            Toast.makeText(getTnActivity(), R.string.collection_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Account session = AppFactory.getSession();
                        // The action code, 1 or 2, is chosen from the favorite flag as read on the
                        // worker thread.
                        NetResult<Boolean> result = NetAccess.setCollection(session, contact.getUsrId(), contact.getFavorite() ? 2 /* remove */ : 1/* add */);
                        handler.sendMessage(handler.obtainMessage(0, result));
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                thread.start();
            } else {
                Toast.makeText(getTnActivity(), block ? R.string.can_not_collection_for_block : R.string.can_not_collection_for_blocked, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getTnActivity(), "你可能还没有注册，请先注册。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers two choices: report the user, or add or remove the blacklist entry. The second label
     * is built from block at the moment the menu opens.
     */
    private void onBlockBtnClicked() {
        new AlertDialog.Builder(getTnActivity()).setTitle("请选择操作类型").setItems(new String[]{"举报该用户", (block ? "移出" : "加入") + "黑名单"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0: {
                        onJubaoItemClicked();
                        break;
                    }
                    case 1: {
                        onBlockItemClicked();
                        break;
                    }
                }
            }
        }).create().show();
    }

    /**
     * Each menu position maps to a fixed reason code. The code, the tapped text and the viewed id
     * travel as strings through execute and are parsed back in doInBackground. Nothing is sent
     * when the session is not logged in.
     */
    private void onJubaoItemClicked() {
        // 举报别人
        final String[] items = new String[]{"色情、低俗", "酒托、饭托、吧托", "盗用他人资料", "本人资料不符"};
        new AlertDialog.Builder(getTnActivity()).setTitle("请选择举报类型").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Account account = AppFactory.getSession().copy();
                if (account.isLogined()) {
                    int reason_id = 0;
                    switch (which) {
                        case 0: {
                            reason_id = 8;
                            break;
                        }
                        case 1: {
                            reason_id = 64;
                            break;
                        }
                        case 2: {
                            reason_id = 512;
                            break;
                        }
                        case 3: {
                            reason_id = 1024;
                            break;
                        }
                    }
                    String content = items[which];
                    String contactId = String.valueOf(contact.getUsrId());
                    new AsyncTask<String, Void, NetResult<Boolean>>() {
                        @Override
                        protected void onPreExecute() {
                            // showLoading runs on the UI thread before the request, and
                            // closeLoading runs after it whatever the result.
                            showLoading();
                        }

                        @Override
                        protected NetResult<Boolean> doInBackground(String... params) {
                            Integer reason_id = Integer.valueOf(params[0]);
                            String content = params[1];
                            Integer aboutId = Integer.valueOf(params[2]);
                            return NetAccess.reportAbuse(account, aboutId, reason_id, content);
                        }

                        @Override
                        protected void onPostExecute(NetResult<Boolean> result) {
                            closeLoading();
                            if (result != null && result.isSuccess() && result.getResult()) {
                                showToast("举报成功");
                            } else {
                                showToast("举报失败");
                            }
                        }
                    }.execute(new String[]{String.valueOf(reason_id), content, contactId});
                } else {
                    showToast("没有登陆");
                }
            }
        }).create().show();
    }

    /**
     * Sends 2 when block is already set and 1 otherwise. On success block is flipped, and the id
     * is added to or removed from the local blacklist through ValravikUtil before the toast.
     */
    private void onBlockItemClicked() {
        Account session = AppFactory.getSession().copy();
        if (!session.isLogined()) {
            Toast.makeText(getTnActivity(), "你可能还没有注册，请先注册。", Toast.LENGTH_LONG).show();
        } else {
            new AsyncTask<Integer, Void, NetResult<Boolean>>() {
                @Override
                protected NetResult<Boolean> doInBackground(Integer... voids) {
                    Account session = AppFactory.getSession();
                    return NetAccess.setBlack(session, contact.getUsrId(), block ? 2 : 1);
                }

                @Override
                protected void onPostExecute(NetResult<Boolean> result) {
                    if (result != null && result.isSuccess() && result.getResult()) {
                        block = !block;
                        if (block) {
                            ValravikUtil.addUidToBlackList(contact.getUsrId());
                            // 加入黑名单成功了
                            Toast.makeText(getTnActivity(), R.string.block_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            ValravikUtil.removeUidToBlackList(contact.getUsrId());
                            // 移出黑名单成功了
                            Toast.makeText(getTnActivity(), R.string.remove_block_success, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getTnActivity(), R.string.block_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(0);
        }
    }

    /**
     * Called from whenGetContact, so contact is set. Photos load for everyone and the mood only
     * for another user; then block and blocked are set from two comma-separated lists in shared
     * preferences.
     */
    private void checkPermissionForContact() {
        getAllPhotos();

        if (!isMine()) {
            // 查看别人的资料才会查看处理

            // 查询心情回复
            checkMoodReply();
        }

        // 1.判断是否在黑名单
        // 2.判断是否在被拉黑
        SharedPreferences sp = AppFactory.getTNSharedPreferences();

        String taInYour = sp.getString("tainyourblacklist", "");
        // The leading and trailing commas keep id 12 from matching inside "112,".
        String contactId = "," + contact.getUsrId() + ",";
        // Prefixing the stored list with a comma lets the first entry match too: "12,30," becomes
        // ",12,30,", which contains ",12,". An id stored last without a trailing comma does not
        // match.
        if (("," + taInYour).contains(contactId)) {
            block = true;
        }

        Account session = AppFactory.getSession().copy();
        if (session.isLogined()) {
            // 登陆了
        } else {
            // 没有登陆
        }

        String youInTa = sp.getString("youintablacklist", "");
        if (("," + youInTa).contains(contactId)) {
            blocked = true;
        }

        if (contact.hasMsg()) {
            // 有信息
            if (!block) {
                // 没有拉黑
                if (contact.getTotalOfMsg() != null) {
                }
            }
        }

        // 是否可以收藏
        if (!ValravikUtil.allowInteraction(session, contact)) {
        }
    }

    /**
     * The Handler runs on the UI thread that calls this method, and the album fetch runs on a
     * daemon thread at minimum priority.
     */
    private void getAllPhotos() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                NetResult<ArrayList<Photo>> result = (NetResult<ArrayList<Photo>>) msg.obj;
                // The strip is cleared on every reply. With photos, one tile per photo is added,
                // tagged with its index. When there are none or the request failed, a single tile
                // shows the profile's main URL.
                avatar_container.removeAllViews();
                if (result != null && result.isSuccess() && !result.getResult().isEmpty()) {
                    // 获取照片成功
                    ArrayList<Photo> photos = result.getResult();
                    // The title gains the photo count only from three photos upwards.
                    if (photos.size() > 2) {
                        TextView tv = (TextView) findViewById(R.id.usr_avatar_title);
                        tv.setText("用户相册(共" + photos.size() + "张照片)");
                    }
                    for (int i = 0; i < photos.size(); i++) {
                        Photo photo = photos.get(i);
                        ImageView iv = newImageView(i);
                        avatar_container.addView(iv);
                        ImageCacheUtil.load(photo.getOriginal(), imageView_callback, iv);
                    }
                } else {
                    // 未获取到，则取头像
                    ImageView iv = newImageView(0);
                    avatar_container.addView(iv);
                    ImageCacheUtil.load(contact.getProfile().getMainurl(), imageView_callback, iv);
                }
                // On the owner's screen an add tile is always appended last, and uploadPhoto
                // inserts new photos just before it.
                if (isMine()) {
                    // 自己
                    avatar_container.addView(newAddImageView());
                }
            }

            private ImageView newAddImageView() {
                ImageView iv = new ImageView(getTnActivity());
                // The tile is 70dip square with an 8dip right margin, truncated to whole pixels.
                // At 1.5 pixels per dip that gives 105 by 105 with a 12-pixel margin.
                float _1dip = ViewUtils.ConvertDimension(getResources(), "1dip");
                int _70dip = (int) (_1dip * 70);
                int _8dip = (int) (_1dip * 8);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(_70dip, _70dip);
                lp.rightMargin = _8dip;
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageResource(R.drawable.tn_edit_profile_add_avatar_btn);
                iv.setOnClickListener(onUploadPhotoListener);
                return iv;
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Account session = AppFactory.getSession();
                // If there is no session, or it is not logged in, fixed credentials are set on a new
                // account, not on the shared session, so the album request can still be made.
                if (session == null) {
                    // A null session is replaced before the isLogined check below, so that call
                    // always has an object.
                    session = new Account();
                }
                if (!session.isLogined()) {
                    session = new Account();
                    session.setUsrId(3928373);
                    session.setPassword("PASSWORD_PLACEHOLDER");
                }

                NetResult<ArrayList<Photo>> result = NetAccess.getAllPhoto(session, contact.getUsrId(), 0, 0, 100, 100, 1, 100);
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sets the drawable only on a tile that is still shown when its image arrives.
     */
    public ImageCacheUtil.TagCallBack<ImageView> imageView_callback = new ImageCacheUtil.TagCallBack<ImageView>() {
        @Override
        public void success(String url, SoftReference<Drawable> srd, ImageView... tags) {
            ImageView imageView = tags[0];
            if (imageView.isShown()) {
                imageView.setImageDrawable(srd.get());
            }
        }
    };

    /**
     * The tag is the index onPhotoClickListener sends as pic_index. The loading drawable stays
     * until imageView_callback replaces it.
     */
    private ImageView newImageView(int index) {
        ImageView iv = new ImageView(getTnActivity());
        float _1dip = ViewUtils.ConvertDimension(getResources(), "1dip");
        int _70dip = (int) (_1dip * 70);
        int _8dip = (int) (_1dip * 8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(_70dip, _70dip);
        lp.rightMargin = _8dip;
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageResource(R.drawable.tn_edit_profile_pic_loading);
        iv.setOnClickListener(onPhotoClickListener);
        iv.setTag(index);
        return iv;
    }

    /**
     * Clears the static uploadAvatar flag so onCropImage uploads a photo. The crop is 160:200 and
     * the output 480 x 600, three times that ratio. Cancel, index 2, does nothing.
     */
    private View.OnClickListener onUploadPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 上传照片
            CharSequence[] items = new CharSequence[]{getString(R.string.capture_image), //
                    getString(R.string.image), //
                    getString(R.string.cancel)};

            ActivityGlobal.select(getTnActivity(), R.string.choose_photo_type, items, new ActivityGlobal.SelectCallback() {
                @Override
                public void do_something(int position) {
                    Intent intent = ValravikUtil.getTakePhotoIntent(getTnActivity());
                    uploadAvatar = false;
                    switch (position) {
                        case 0: {

                            MobclickAgent.onEvent(getTnActivity(), "tn_my_photos", "上传拍照");

                            // 拍照
                            intent.putExtra("aspectX", 160);// 剪切宽
                            intent.putExtra("aspectY", 200);// 剪切高
                            intent.putExtra("outputX", 480);// 输出宽
                            intent.putExtra("outputY", 600);// 输出高
                            intent.putExtra("noFaceDetection", true);// 无人脸检测

                            intent.putExtra("action", CropImageUtils.ACTION_TAKE_CROP);
                            CropImageUtils.show(getTnActivity(), intent);
                            break;
                        }
                        case 1: {
                            // 相册

                            MobclickAgent.onEvent(getTnActivity(), "tn_my_photos", "上传相册");

                            intent.putExtra("aspectX", 160);// 剪切宽
                            intent.putExtra("aspectY", 200);// 剪切高
                            intent.putExtra("outputX", 480);// 输出宽
                            intent.putExtra("outputY", 600);// 输出高
                            intent.putExtra("noFaceDetection", true);// 无人脸检测
                            intent.putExtra("action", CropImageUtils.ACTION_SELECT_CROP);
                            CropImageUtils.show(getTnActivity(), intent);
                            break;
                        }

                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    /**
     * Opens MemberViewActivity on the tapped tile's index, with the viewed contact and the
     * see_avatar flag.
     */
    private View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getTnActivity(), MemberViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact", contact);
            intent.putExtras(bundle);
            // 我就是想让他看大头照
            intent.putExtra("see_avatar", true);
            intent.putExtra("pic_index", (Integer) view.getTag());
            startActivity(intent);
        }
    };

    /**
     * Loads the viewed user's latest mood to show its reply count and to make the mood item open
     * its details. With a missing or non-numeric mood id nothing is loaded. Nothing is sent to
     * the UI when the request fails, so the item then stays without the details click.
     */
    private void checkMoodReply() {
        // Parsing happens here on the UI thread, so the worker receives a ready Integer through
        // its tag.
        Integer miniblogId;
        try {
            miniblogId = Integer.valueOf(contact.getProfile().getMiniblogId());
        } catch (Exception e) {
            return;
        }
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Mood mood = (Mood) msg.obj;
                TextView ev_miniblog_title = (TextView) findViewById(R.id.ev_miniblog_title);
                // The title gets the count only when there is at least one reply. The item always
                // gets the mood as its tag and a click listener that opens MoodDetailsActivity
                // with that mood.
                if (mood.comment_num > 0) {
                    ev_miniblog_title.setText("淘男心情(共" + mood.comment_num + "条回复)");
                }
                findViewById(R.id.edit_miniblog_item).setTag(mood);
                findViewById(R.id.edit_miniblog_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Mood mood = (Mood) view.getTag();
                        Intent intent = new Intent();
                        intent.putExtra("mood", mood);
                        intent.setClass(getTnActivity(), MoodDetailsActivity.class);
                        startActivity(intent);
                    }
                });
            }
        };
        TagRunnable<Integer> runnable = new TagRunnable<Integer>() {
            @Override
            public void run() {
                Integer miniblogId = getTag();
                NetResult<Mood> moodNetResult = NetAccess.loadMoodWithId(miniblogId);
                if (moodNetResult != null && moodNetResult.isSuccess()) {
                    Mood mood = moodNetResult.getResult();
                    HandlerUtil.send(handler, 0, mood);
                }
            }
        };
        // The tag is set before the thread starts, so getTag in run already sees the id.
        runnable.setTag(miniblogId);
        Thread thread = new Thread(runnable);
        thread.setName("Get Mood Details Thread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Entry point for a finished crop. The path goes to the avatar or the photo upload, depending
     * on the static flag last set by a chooser.
     */
    public void onCropImage(String path) {
        if (uploadAvatar) {
            uploadAvatar(getTnActivity(), path);
        } else {
            uploadPhoto(getTnActivity(), path);
        }
    }

    /**
     * Shows the avatar progress view, which is hidden in the image-load callback after a
     * successful upload. On failure only a toast is shown.
     */
    private void uploadAvatar(final TnActivity context, final String filePath) {
        Toast.makeText(context, R.string.uploading, Toast.LENGTH_SHORT).show();
        context.findViewById(R.id.avatar_progress).setVisibility(View.VISIBLE);
        new AsyncTask<Integer, Void, NetResult<String>>() {
            @Override
            protected NetResult<String> doInBackground(Integer... voids) {
                return NetAccess.updatAvatar(AppFactory.getSession(), filePath);
            }

            @Override
            protected void onPostExecute(final NetResult<String> result) {

                if (result != null && result.isSuccess() && result.getResult() != null) {
                    Toast.makeText(context, R.string.upload_success, Toast.LENGTH_LONG).show();
                    ImageCacheUtil.putToCache(result.getResult(), filePath);
                    ImageCacheUtil.putToCache(result.getResult(), filePath);

                    // Same session update as whenUploadAvater: the new URL and head state -1 are
                    // stored in the live session and through ContactDao, and the session is saved
                    // before the avatar is reloaded.
                    Account account = AppFactory.getSession();
                    account.getProfile().setHeadurl(result.getResult());
                    account.getProfile().setHeadState(-1);// 头像审核中
                    ContactDao.get().update(account.getProfile());
                    AppFactory.saveSession(account);
                    ImageCacheUtil.load(result.getResult(), new ImageCacheUtil.TagCallBack<ValravikAvatar>() {

                        @Override
                        public void success(String url, SoftReference<Drawable> srd, ValravikAvatar... tags) {
                            tags[0].setImageDrawable(srd.get());
                            context.findViewById(R.id.avatar_progress).setVisibility(View.GONE);
                        }
                    }, edit_avatar);
                } else {
                    Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(0);

    }

    /**
     * Uploads the cropped file as an album photo. On success it caches the local file under the
     * photo's original URL and adds a tile for it; on failure it shows a toast.
     */
    private void uploadPhoto(final TnActivity context, final String filePath) {
        Toast.makeText(context, R.string.uploading, Toast.LENGTH_SHORT).show();

        new AsyncTask<Integer, Void, NetResult<Photo>>() {
            @Override
            protected NetResult<Photo> doInBackground(Integer... voids) {
                return NetAccess.uploadPhoto(AppFactory.getSession(), filePath);
            }

            @Override
            protected void onPostExecute(final NetResult<Photo> result) {
                if (result != null && result.isSuccess() && result.getResult() != null) {
                    Toast.makeText(context, R.string.upload_success, Toast.LENGTH_LONG).show();
                    ImageCacheUtil.putToCache(result.getResult().getOriginal(), filePath);
                    Photo photo = result.getResult();
                    // The new tile goes before the last child, the add tile appended by
                    // getAllPhotos. For example, with 3 photo tiles and the add tile there are 4
                    // children, and the new tile is inserted at position 3.
                    ImageView iv = newImageView(avatar_container.getChildCount());
                    avatar_container.addView(iv, avatar_container.getChildCount() - 1);
                    ImageCacheUtil.load(photo.getOriginal(), imageView_callback, iv);
                } else {
                    Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(0);

    }

    /**
     * Closes both the process dialog from postEditItems and the loading overlay, so one call ends
     * either kind of wait.
     */
    private void closeLoading() {
        closeProcessDialog();
        findViewById(R.id.loading_container4).setVisibility(View.GONE);
    }

    /**
     * Shows only the overlay; closeLoading also closes the process dialog.
     */
    private void showLoading() {
        findViewById(R.id.loading_container4).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the header title in step with the nickname typed in the dialog, before it is saved.
     */
    private void onEdit_base_nicknameChanged(String value) {
        tn_edit_profile_nickname.setText(value);
    }

}
