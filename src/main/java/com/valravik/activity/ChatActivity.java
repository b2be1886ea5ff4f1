/*
 * Runs a one-to-one chat screen with the contact passed in the launching intent's "contact" extra:
 * it shows stored history, adds incoming, sent, voice and face-panel messages, and keeps the
 * contact's online flag current. History is read in four background batches that are appended to
 * the shared messages list and re-sorted by id. Unread messages from the contact are collected
 * into newMessages and marked read locally and on the server. Sending is checked on a worker
 * thread, and every list or widget change is handed to sendMessageHandler on the main thread.
 * Receivers for messages, presence and a timer are registered in onCreate or onStart and removed
 * in onStop or onDestroy, each behind a boolean flag.
 */
package com.valravik.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.utils.LogUtils;
import com.valravik.R;
import com.valravik.adapter.ChatAdapter;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.domain.Profile;
import com.valravik.dto.NotificationConfig;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.factory.BadWordDao;
import com.valravik.factory.MessageDao;
import com.valravik.factory.Permission;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.net.QueueSendEmailUtil;
import com.valravik.service.ValravikAction;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.SendMessageInputEditor;
import com.valravik.ui.TopBarView;
import com.valravik.utils.AudioRecorderThread;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.StringUtil;
import com.valravik.utils.ValravikUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 *聊天界面。<br>
 *显示与某人的历史消息和新收到的消息
 */
public class ChatActivity extends TnListActivity
{
    /**
     * Backing list for ChatAdapter, which is built over this same instance, so context-menu
     * positions index straight into it; it is changed only on the main thread, through
     * sendMessageHandler or the history task's onPostExecute.
     */
    final ArrayList<Message> messages = new ArrayList<Message>();   // 消息列表

    /** 使用过滤器，注册广播包收实现新消息的接收 */
    static final IntentFilter chatReceiverFilter = new IntentFilter("valravik.intent.action.RECEIVED_MESSAGE");

    /**
     * Stays true until the message receiver gets a message from this contact; while true, the
     * timer receiver may insert its extra messages.
     */
    private boolean isnew = true;   // 是否是新会话
    private static final String ACTION_TIMER_IN_CHAT = "valravik.intent.menu.action.ACTION_TIMER_IN_CHAT"; // 聊天界面的定时广播
    private static final int C_MENU_COPY = 0; // 长按消息列表时弹出的菜单:复制
    private static final int C_MENU_DELETE = 1; // 长按消息列表时弹出的菜单:删除

    /** 发送消息的事件处理*/
    private static final int SEND_ACTION_CMWAP_NETWORK = 382;
    private static final int SEND_ACTION_BADWORD_TIP = 383;
    private static final int SEND_ACTION_BLACK_LIST = 384;
    private static final int SEND_ACTION_INSERT_MESSAGE_TO_LIST = 385;
    private static final int SEND_ACTION_INPUTEDIT_CLEAR = 386;
    private static final int SEND_ACTION_NETWORK_UNAVAILABLE = 381;

    /** 网络连接管理 */
    private ConnectivityManager cm;

    private SendMessageInputEditor inputEdit;      // 输入框

    /**
     * Read from the intent's serializable "contact" extra; onCreate finishes the screen when it is
     * missing, and toMarkOnlineState rewrites its preType as presence changes.
     */
    private Contact contact;    // 当前聊天的对象

    private MessageDao msgDao;  // 消息DAO
    /**
     * Shown when a profile link is clicked, then cancelled and set to null by the next history
     * batch's onPostExecute or by onStop.
     */
    private ProgressDialog progressDialog;  // 转圈的等待框

    private ChatAdapter chatAdapter;    // 聊天界面ListView的聊天记录的适配器

    private RelativeLayout chatAllfaceDialog; // 表情面板的主体根节点
    private ImageView chatFaceSelected; // 点击时显示的背景图片

    // 输入法界面变化时隐藏语音面板
    private SendMessageInputEditor.ImeUiChangeListener imeUiChangeListener = new SendMessageInputEditor.ImeUiChangeListener()
    {
        // For example, display 800, bottom bar 100 and editor 60 give editBottomHeight 800 - (100
        // - 60) / 2 = 780; the talk panel is hidden when the reported height is below 800 - 200 =
        // 600 or exactly 780.
        public void onImeUiChange(int height)
        {
            final int bottomBarHeight = findViewById(R.id.chat_bottom_bar).getHeight(); // 聊天记录底部长条
            final int imeEditHeight = inputEdit.getHeight();    // 键盘部分长条
            final int displayHeight = getResources().getDisplayMetrics().heightPixels; // 整个手机屏幕的高度
            int editBottomHeight = displayHeight - (bottomBarHeight - imeEditHeight) / 2;

            final View talk_panel = findViewById(R.id.talk_panel);
            if (height < displayHeight - bottomBarHeight * 2) {
                talk_panel.setVisibility(View.GONE);
            }

            if (editBottomHeight == height) {
                talk_panel.setVisibility(View.GONE);
            }
        }
    };

    // 点击表情图标弹出表情选择框
    private View.OnClickListener onFaceButtonClickListener = new View.OnClickListener()
    {
        // The count is reported in onBackAction; the panel stays visible until a face is picked or
        // Back is pressed.
        public void onClick(View v)
        {
            faceClickCount++;
            chatAllfaceDialog.setVisibility(View.VISIBLE);  // 显示当前View，即表情选择布局
        }// end onClick
    };

    /** AllFaceDialog 的 OnTouchListener */
    View.OnTouchListener onAllFaceClickListener = new View.OnTouchListener()
    {
        /** 整个表情VIEW宽高 */
        int height = 0, width = 0;

        /**
         * hcount：水平方向的表情个数<br>
         * vcount：竖直方向的表情个数
         */
        int hcount = 15, vcount = 7;

        /** 一个表情的宽高 */
        float oneHeight = 0, oneWidth = 0;

        // last keeps the cell hit on ACTION_DOWN, or -1 for none, so ACTION_UP can tell whether
        // the finger ended on the same cell.
        int last = -1, result;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Cell sizes are worked out on the first touch, because the view has its real size
            // only after layout; a height of 0 marks them as not yet set.
            if (height == 0)
            { // init value
                height = v.getHeight();
                width = v.getWidth();

                oneHeight = (float) height / vcount;
                oneWidth = (float) width / hcount;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                result = getResult(event);
                if (-1 != result)
                {
                    // result % hcount and result / hcount give column and row; for example, cell
                    // 33 in a 600x280 panel (cells 40x40) gives column 3 and row 2, so x = 120 and
                    // y = 80.
                    int x = (int) ((result >= hcount ? result % hcount : result) * oneWidth);
                    int y = (int) ((result >= hcount ? result / hcount : 0) * oneHeight);

                    FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) chatFaceSelected.getLayoutParams();
                    fp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    fp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    // Moving the highlight back by one pixel lines it up with the cell edge; the
                    // first row and column stay at 0.
                    fp.setMargins(x > 0 ? x - 1 : 0, y > 0 ? y - 1 : 0, 0, 0);

                    chatFaceSelected.setLayoutParams(fp);
                    chatFaceSelected.setVisibility(View.VISIBLE);
                }
                last = result;
            }
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // A face is added only when ACTION_UP falls in the same cell as ACTION_DOWN;
                // sliding to another cell adds nothing and leaves last as it was.
                if (last != -1 && last == getResult(event))
                {
                    // result still holds the ACTION_DOWN cell, which equals the ACTION_UP cell
                    // here, so the appended text is in the form {33.gif}.
                    inputEdit.append("{" + result + ".gif}");// 往输入框追加表情
                    inputEdit.moveCursorToVisibleOffset();// 移动到指定光标位置

                    chatAllfaceDialog.setVisibility(View.GONE);// 隐藏当前视图
                    last = -1;
                }
            }
            return true;
        }

        // 根据触摸坐标计算表情序号，超出范围返回 -1
        private int getResult(MotionEvent event)
        {
            // Coordinates are divided by the cell size and truncated, so 130 / 40 gives column 3;
            // because the cast rounds toward zero, a point just left of or above the view still
            // maps to column or row 0.
            int hx = (int) (event.getX() / oneWidth);
            int zx = (int) (event.getY() / oneHeight);
            boolean flag = hx > -1 && hx < hcount && zx > -1 && zx < vcount;
            return flag ? hcount * zx + hx : -1;
        }
    };

    // 消息项点击
    private ChatAdapter.OnMsgItemClickListener chatItemClickListener = new ChatAdapter.OnMsgItemClickListener()
    {
        @Override
        public void onClick(Message msg)
        {
            // Only messages carrying one of these four markers react to a tap; all other messages
            // are ignored.
            if (msg.isMark("<!---msg_type=view_profile--->") || msg.isMark("<!---msg_type=add_cart--->")
                    || msg.isMark("<!---msg_type=send_wink--->") || msg.isMark("<!---msg_type=accept_wink--->"))
            {
                int userId = 0;
                try
                {
                    // A wink message opens the wink screen that matches the logged-in account's
                    // gender and returns before any user id is parsed.
                    if (msg.isMark("<!---msg_type=send_wink--->"))
                    {
                        Intent intent = new Intent();
                        Account session = AppFactory.getSession();
                        if (session.isFemale())
                        {
                            intent.setClass(ChatActivity.this, WinkViewForFemaleActivity.class);
                        }
                        else
                        {
                            intent.setClass(ChatActivity.this, WinkViewForMaleActivity.class);
                        }
                        startActivity(intent);
                        return;
                    }
                    String sub;
                    if (msg.isMark("<!---msg_type=view_profile--->"))
                    {
                        // The id is the text between the two markers; a missing marker or
                        // non-numeric text throws, the catch logs it, and userId stays 0.
                        sub = StringUtil.substring(msg.getContent(), "/u_", "&client_usr_id");
                    }
                    else
                    {
                        sub = StringUtil.substring(msg.getContent(), "prof_id=","&");
                    }
                    userId = Integer.valueOf(sub);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // A parsed id of 0 or below opens nothing.
                if (userId > 0)
                {
                    Contact ctt = new Contact();
                    ctt.setUsrId(userId);
                    Profile profile = new Profile();
                    // The placeholder profile gets gender 2 when the logged-in account is female
                    // and 1 otherwise; only the id, this gender and the current preType go to the
                    // profile screen.
                    if (AppFactory.getSession().isFemale())
                    {
                        profile.setGender(2);
                    }
                    else
                    {
                        profile.setGender(1);
                    }
                    ctt.setProfile(profile);
                    ctt.setPreType(contact.getPreType());
                    // This dialog is not closed here; it is cancelled by onStop or by the next
                    // history load.
                    progressDialog = ValravikUtil.getRrogressDialog(ChatActivity.this,
                            getString(R.string.forwarding));
                    progressDialog.show();
                    Intent i = new Intent();
                    Bundle data = new Bundle();
                    data.putSerializable("contact", ctt);
                    i.putExtras(data);
                    i.setClass(ChatActivity.this, EditViewProfileActivity.class);
                    startActivity(i);
                }
            }
        }
    };

    // 长按消息弹出菜单
    private View.OnCreateContextMenuListener setOnCreateContextMenuListener = new View.OnCreateContextMenuListener()
    {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
        {
            // The item ids are the C_MENU constants that onContextItemSelected switches on.
            contextMenu.add(0, C_MENU_COPY, 0, getResources().getString(R.string.copy_chat_content));
            contextMenu.add(0, C_MENU_DELETE, 0, getResources().getString(R.string.delete_chat_content));
        }
    };

    /**
     * Filled by the history task with unread messages from the contact and drained by
     * markMessagesToRead on a worker thread, so every access locks on the list itself.
     */
    private final ArrayList<Message> newMessages = new ArrayList<Message>(); // 当前登录人的新消息，用于更新消息状态：由新信息到已读信息

    private AudioRecorderThread audioRecorderThread;

    /**
     * Press-and-hold recording: ACTION_DOWN starts a recorder thread and ACTION_UP stops it and
     * sends or discards the file.
     */
    private View.OnTouchListener recordingTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            System.out.println(motionEvent.getAction());
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // A recorder left over from an earlier press is stopped first, so only one
                    // thread records at a time.
                    if (audioRecorderThread != null)
                    {
                        audioRecorderThread.stopRecording();
                        audioRecorderThread = null;
                    }
                    audioRecorderThread = new AudioRecorderThread(ChatActivity.this);
                    audioRecorderThread.start();
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    // This assumes an ACTION_DOWN came first and set audioRecorderThread.
                    audioRecorderThread.stopRecording();
                    File audioFile = audioRecorderThread.getAudioFile();
                    // The file is sent only if it exists and the recorder reports success;
                    // otherwise any partial file is deleted.
                    if (audioFile != null && audioFile.exists() && audioRecorderThread.isSuccess())
                    {
                        sendAudioMessageAction(audioFile.getAbsolutePath());
                    }
                    else
                    {
                        if (audioFile != null)
                        {
                            audioFile.delete();
                        }
                    }
                    audioRecorderThread = null;
                    break;
                }
            }
            // Returning false lets the view's own touch handling run; the view is set clickable in
            // onCreate, so it takes ACTION_DOWN and still gets the matching ACTION_UP.
            return false;
        }
    };

    /**
     * 点击发送按钮
     */
    private View.OnClickListener onSendButtonClickListener = new View.OnClickListener()
    {
        public void onClick(View arg0)
        {

            sendBtnCount++;

            // The checks and the send run on a new thread; every visible result goes back through
            // sendMessageHandler.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    final String msgText = inputEdit.getText().toString();
                    if (!TextUtils.isEmpty(msgText))
                    {// 当聊天内容不为空时
                        if (isNetworkAvailable())
                        { // 网络是否可用
                            // This runs only after isNetworkAvailable returned true, so active
                            // network info is expected to exist when isCmwap reads it.
                            if (!isCmwap())
                            { // 接入点
                                String alertMsg = Permission.checkBlackListReturnString(ChatActivity.this, contact);
                                if (alertMsg == null)
                                { // 不在黑名单上
                                    if (!BadWordDao.hasSensitiveWord(msgText))
                                    { // 不包含敏感词汇
                                        // sendTextMessageAction runs on this worker thread, so its
                                        // database save happens off the main thread and its list
                                        // insert goes through the handler.
                                        sendTextMessageAction(msgText);// 发送文本消息
                                        // The input is cleared only after a successful send;
                                        // blocked messages stay in the box so they can be edited.
                                        sendMessageHandler.sendEmptyMessage(SEND_ACTION_INPUTEDIT_CLEAR); // 清空输入框
                                    }
                                    else
                                    { // 包含敏感词汇
                                        sendMessageHandler.sendEmptyMessage(SEND_ACTION_BADWORD_TIP);
                                    }
                                }
                                else
                                {
                                    // The blacklist text travels in msg.obj and is shown as a
                                    // Toast.
                                    android.os.Message msg = sendMessageHandler.obtainMessage(SEND_ACTION_BLACK_LIST, alertMsg);
                                    sendMessageHandler.sendMessage(msg);
                                }
                            }
                            else
                            {// cmwap 接入点
                                sendMessageHandler.sendEmptyMessage(SEND_ACTION_CMWAP_NETWORK);
                            }
                        }
                        else
                        {// 网络不可用
                            sendMessageHandler.sendEmptyMessage(SEND_ACTION_NETWORK_UNAVAILABLE);
                        }
                    }
                }
            }).start();

        }// end onClick
    };

    /** 发送消息的事件处理 */
    private Handler sendMessageHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            // The handler is built in a field initializer while the activity is created on the
            // main thread, so every case below runs on that thread and may touch views and the
            // adapter's list.
            switch (msg.what)
            {
                case SEND_ACTION_CMWAP_NETWORK:
                {
                    alertIsCmwapNetworkDialog();
                    break;
                }
                case SEND_ACTION_BADWORD_TIP:
                {
                    Toast.makeText(ChatActivity.this, R.string.badword_tip, Toast.LENGTH_SHORT).show();
                    break;
                }
                case SEND_ACTION_BLACK_LIST:
                {
                    String alertMsg = (String) msg.obj;
                    Toast.makeText(ChatActivity.this, alertMsg, Toast.LENGTH_SHORT).show();
                    break;
                }
                case SEND_ACTION_INSERT_MESSAGE_TO_LIST:
                {
                    Message insertMessage = (Message) msg.obj;
                    // Messages added this way go to the end without being sorted, so they show in
                    // the order they were posted.
                    messages.add(insertMessage);
                    chatAdapter.notifyDataSetChanged();
                    break;
                }
                case SEND_ACTION_INPUTEDIT_CLEAR:
                {
                    inputEdit.getText().clear();
                    break;
                }
                case SEND_ACTION_NETWORK_UNAVAILABLE:
                {
                    Toast.makeText(ChatActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };

    /**
     * Used only by the timer receiver to pick which face number or which chat string to insert.
     */
    public static Random random = new Random();

    /** 表情数字常量 */
    public static int[] RADOM_FACE =
            {6, 14, 4, 5, 15, 1, 18,
                    20, 46, 57, 21, 23, 22, 30, 31,
                    43, 45, 49,
                    52,
                    60};

    /** 聊天信息字符串 */
    public static int[] RADOM_CHAT = {R.string.chat_sys_mock_user_1, R.string.chat_sys_mock_user_2, R.string.chat_sys_mock_user_3};

    /**
     * Incremented only when a text is sent while the contact is online; the timer receiver acts
     * when it is 1 or 2.
     */
    private int sendTime = 0;   // 消息发送次数

    private boolean registerTimerReceiver = false;
    /**
     * 定时广播：在新会话中插入一条以对方名义的随机表情或随机聊天内容
     */
    private BroadcastReceiver timerReceiver = new BroadcastReceiver()
    {
        // time counts every timer broadcast received; oneShow and twoShow record which of the two
        // insertions has already happened.
        int time = 0;
        boolean oneShow = false;
        boolean twoShow = false;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            time++;
            // Once both insertions have happened, later broadcasts do nothing except increase
            // time.
            if (oneShow && twoShow)
            {
                return;
            }

            // The first branch needs one send and a tick count that divides by 3: after one send,
            // ticks 1 and 2 do nothing and tick 3 inserts a face. The second fires on the first
            // tick after sendTime reaches 2.
            if ((isnew && sendTime == 1 && !oneShow && (time % 3 == 0)) || (isnew && !twoShow && sendTime == 2))
            {
                Account session = AppFactory.getSession();
                Message message = new Message();
                if (isnew && (sendTime == 1) && !oneShow && (time % 3 == 0))
                {
                    sendTime = 1;
                    oneShow = true;
                    message.setContent("{" + RADOM_FACE[random.nextInt(RADOM_FACE.length)] + ".gif}");
                }
                else
                {// 根据指定数据随机显示内容
                    twoShow = true;
                    String radomChat = getString(RADOM_CHAT[random.nextInt(RADOM_CHAT.length)]);
                    message.setContent(radomChat);
                }
                // The inserted message has the contact as sender and the logged-in user as
                // receiver, and is saved before it is shown.
                message.setSenderId(contact.getUsrId());
                message.setSenderName(contact.getNetname());
                message.setReceiverId(session.getUsrId());
                message.setReceiverName(session.getDisplayName());
                // State 3 is the value this class also writes when it marks messages read.
                message.setState(3);
                message.setSysTime(System.currentTimeMillis());
                MessageDao.get().save(message);

                // isPlay defaults to true, so a notification sound plays unless the broadcast
                // turns it off.
                boolean isPlay = intent.getBooleanExtra("isPlay", true);
                onReceiveMessage(message, isPlay);
            }
        }// end onReceive
    };

    /**
     * TopBarView 事件实现
     */
    private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener()
    {
        @Override
        public void onTopBarRightButtonClicked()
        {
            // After confirmation, all stored messages with this contact are deleted and the
            // adapter is emptied and redrawn.
            ActivityGlobal.alert(ChatActivity.this, getString(R.string.sure_to_clear_message, contact.getNetname()),
                    true, new ActivityGlobal.AlertCallback()
            {
                @Override
                public void do_something()
                {
                    MessageDao.get().deleteAllMessage(AppFactory.getSession(), contact);
                    chatAdapter.clear();
                    chatAdapter.notifyDataSetChanged();
                }

                public void onCancel()
                {
                }
            });
        }

        @Override
        public void onTopBarLeftButtonClicked()
        {
            onBackAction();
        }
    };

    private boolean regReceiver = false;
    /**
     * 消息的接收
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Messages from other senders are left alone, so other receivers of the same broadcast
            // can still handle them.
            Message message = (Message) intent.getSerializableExtra("message");
            LogUtils.log("Receive XMPP Message[ChatActivity.timerReceiver.onReceive]" + message);
            if (message.getSenderId().equals(contact.getUsrId()))
            {// 当前消息的发送者是正在聊天的用户
                // Sets a flag in the broadcast's result extras that later receivers can read to
                // see the message was shown here; getResultExtras(true) creates the bundle if it
                // is missing.
                getResultExtras(true).putBoolean("chatrecevied", true);
                boolean isPlay = intent.getBooleanExtra("isPlay", true);
                onReceiveMessage(message, isPlay);
                // A real message from the contact ends the new-session state, which stops further
                // timer insertions.
                isnew = false;
            }
        }
    };

    private boolean presenceReceiverRegister = false;

    private BroadcastReceiver presenceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogUtils.log("Receive XMPP Presence[ChatActivity.presenceReceiver.onReceive]");
            final Presence presence = (Presence) intent.getSerializableExtra("presence");
            // Presence handling is posted to the UI thread before it reads or changes contact.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Integer userId = presence.getFrom();
                    if (userId.equals(contact.getUsrId()))
                    {
                        // Presence type 1 counts as online; any other type marks the contact
                        // offline.
                        toMarkOnlineState(presence.getType() == 1);
                    }
                }
            });
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        { // 返回按键监听
            // While the face panel is open, Back only closes it and returns false without
            // finishing the screen.
            if (chatAllfaceDialog != null && chatAllfaceDialog.getVisibility() == View.VISIBLE)
            { // 当图片选择框在显示时，点击返回后先处理这个
                chatAllfaceDialog.setVisibility(View.GONE);
                return false;
            }
            onBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showLoading(){
        findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        findViewById(R.id.loading_container).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden when the screen opens, until the user taps the input box.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat);

        // 获取他人信息
        try {
            // Any exception while reading the extra leaves contact null, which the next check
            // handles.
            contact = (Contact) getIntent().getSerializableExtra("contact");
        } catch (Exception e) {
        }

        if (contact == null) {
            Toast.makeText(this, getString(R.string.valravik_error_tryagin), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        TopBarView.setRightText(this, getString(R.string.clear_message));

        // The system account skips the permission check; if the check fails, the rest of setup is
        // skipped, so no adapter, listeners or receivers are set up.
        if (!contact.getUsrId().equals(Config.JABBER_SYSTEM_ACCOUNT) && !Permission.check(this, contact, true)) {
            return;
        }

        TopBarView.addTopBarLogic(this, topBarListener, new int[]{0, 0, 8, 0});
        // The system account gets no input bar, so no message can be typed to it.
        if (isSystemMessage()) {
            findViewById(R.id.chat_bottom_bar).setVisibility(View.GONE);
            TopBarView.setCenterText(this, getString(R.string.web_name));
        } else {
            findViewById(R.id.chat_bottom_bar).setVisibility(View.VISIBLE);
            TopBarView.setCenterText(this, contact.getNetname());
        }

        // 表情选择
        chatAllfaceDialog = (RelativeLayout) findViewById(R.id.chat_face_allface_dialog);
        chatFaceSelected = (ImageView) findViewById(R.id.chat_face_selected);

        // 语音录制
        LinearLayout recording = (LinearLayout) findViewById(R.id.recording);
        // Being clickable makes the layout take ACTION_DOWN, which it must do to get the ACTION_UP
        // that stops recording.
        recording.setClickable(true);
        recording.setOnTouchListener(recordingTouchListener);// 绑定触摸行为

        // 表情的主体（很多小表情）
        ImageView chatAllface = (ImageView) findViewById(R.id.chat_face_allface);
        ImageButton chatFaceButton = (ImageButton) findViewById(R.id.chat_face_button);
        chatFaceButton.setOnClickListener(onFaceButtonClickListener);
        chatAllface.setOnTouchListener(onAllFaceClickListener);

        // 初始化 发送消息需要的东西
        msgDao = MessageDao.get();
        // The adapter shares the messages list with this activity, so changes to it show after
        // notifyDataSetChanged.
        chatAdapter = new ChatAdapter(getListView(), messages, contact);
        chatAdapter.setOnMsgItemClickListener(chatItemClickListener);
        setListAdapter(chatAdapter);

        // 绑定长按后出现的事件
        ListView chatList = (ListView) findViewById(android.R.id.list);
        chatList.setOnCreateContextMenuListener(setOnCreateContextMenuListener);

        // 绑定键盘输入事件
        inputEdit = (SendMessageInputEditor) findViewById(R.id.chat_send_text);
        inputEdit.setImeUiChangeListener(imeUiChangeListener);

        // 绑定发送按钮事件
        Button sendButton = (Button) findViewById(R.id.chat_send_button);
        sendButton.setOnClickListener(onSendButtonClickListener);

        // Used by isNetworkAvailable and isCmwap before each send.
        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // 是否在线
        toMarkOnlineState(contact.isOnline());
        // 注册在线状态广播
        registerOrCancelPresenceReceiver(true);
        // 注册定时广播
        registerOrCancelTimerReceiver(true);

        // 分批加载历史消息
        insertHistoryMessages(10, 0);
        insertHistoryMessages(20, 10);
        insertHistoryMessages(30, 30);
        insertHistoryMessages(40, 60);

        // 设置接收消息过滤器的优先级
        chatReceiverFilter.setPriority(999);
    }// end onCreate

    // 长按消息后，复制或者是删除该消息
    public boolean onContextItemSelected(MenuItem item)
    {
        // 拿到item绑定的 position，用该 position 去 list 中取出当前被作用的对象
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the adapter row, which matches the index in messages because the
        // adapter is built over that list.
        switch (item.getItemId())
        {
            case C_MENU_COPY:
            {
                String content = messages.get(info.position).getContent();
                ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // FaceUtil.format changes the stored content before it goes to the clipboard.
                copy.setText(FaceUtil.format(content));
            }
            break;
            case C_MENU_DELETE:
            {
                Message message = messages.get(info.position);
                // Only stored messages with a positive id are deleted from the database; items
                // that were never saved, such as the offline tip, are only removed from the list.
                if (message != null && message.getId() != null && message.getId() > 0)
                {
                    msgDao.delete(message);
                }
                messages.remove(info.position);
                chatAdapter.notifyDataSetChanged();
            }
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * 是否是系统消息
     */
    private boolean isSystemMessage()
    {
        return Config.JABBER_SYSTEM_ACCOUNT.equals(contact.getUsrId());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered with a permission string, so only senders holding that permission can deliver
        // messages here; onStop unregisters it.
        registerReceiver(receiver, chatReceiverFilter, ValravikAction.PERMISSION_RECEIVED_MESSAGE, null);
        regReceiver = true;
        // 统计界面显示的未读消息数目【图标上的数字】
        makeUnreadMessageCountChange();
    }

    private void markMessagesToRead()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {// 把新消息的状态更新为已读
                // The lock keeps a history batch from adding to the list while its ids are copied
                // and cleared.
                synchronized (newMessages)
                {
                    if (newMessages.size() > 0)
                    {
                        int usrId = AppFactory.getSession().getUsrId();
                        if (usrId > 0)
                        {
                            // All ids here are positive, because the history task adds only
                            // messages with a positive id.
                            int[] ids = new int[newMessages.size()];
                            for (int i = 0; i < newMessages.size(); i++)
                            {
                                ids[i] = newMessages.get(i).getId();
                            }
                            // Marks the collected messages as state 3 and empties the list, so the
                            // next call does not mark them again.
                            MessageDao.get().updateMessageState(usrId, ids, 3);
                            newMessages.clear();
                        }
                    }
                }
                // The server is told the conversation is read after every call, even when there
                // were no local messages to update.
                NetAccessImpl.markMessageToRead(AppFactory.getSession(), contact.getUsrId());
            }
        }).start();
    }

    // 进入界面时更新 主界面未读消息的数目
    private void makeUnreadMessageCountChange()
    {
        // The UI update is broadcast only when GlobalData.delete returns true for this contact.
        if (GlobalData.delete(contact.getUsrId()))
        {
            Intent intent = new Intent("valravik.intent.action.UPDATE_UI");
            intent.putExtra("action", 4);
            sendBroadcast(intent);
        }
    }

    private void insertHistoryMessages(int limit, int offset)
    {
        /**
         * 加载历史消息
         */
        class ValravikConversaion extends AsyncTask<Integer, Void, ArrayList<Message>>
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading view shows only while the list is still empty, so later batches do
                // not bring it back.
                if (chatAdapter.getCount() <= 0) {
                    showLoading();
                }
            }

            @Override
            protected ArrayList<Message> doInBackground(Integer... params) {
                // limit and offset come from the enclosing call, so each of the four tasks reads
                // its own slice.
                return msgDao.findConversaionMessages(AppFactory.getSession().getUsrId(), contact.getUsrId(), limit, offset);
            }

            @Override
            protected void onPostExecute(ArrayList<Message> messages) {
                // Each finished batch also closes a profile dialog left open.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
                if (messages != null && messages.size() > 0) {
                    // The parameter messages shadows the field, so the shared list is reached
                    // through ChatActivity.this.messages.
                    synchronized (ChatActivity.this.messages) {
                        ArrayList<Message> adpMessage = ChatActivity.this.messages;
                        int toUsrId = contact.getUsrId();
                        int receivedState = 2;
                        ArrayList<Integer> removeIds = new ArrayList<Integer>();

                        for (int i = 0; i < messages.size(); i++) {
                            Message message = messages.get(i);
                            // Rows without a positive id are left out of the shared list, and
                            // their indices are kept in removeIds.
                            if (message.getId() != null && message.getId() > 0) {//过滤掉id小于等于0的信息
                                // Messages from the contact with state 2 or lower count as unread
                                // and are queued for marking read.
                                if (message.getSenderId() == toUsrId && receivedState >= message.getState()) {
                                    synchronized (newMessages) {
                                        newMessages.add(message);
                                    }
                                }
                                adpMessage.add(message);
                            } else {
                                removeIds.add(i);
                            }
                        }

                        // Removing from the highest index down keeps the lower stored indices
                        // valid.
                        for (int i = removeIds.size() - 1; i > -1; i--) {
                            messages.remove((int) (removeIds.get(i)));
                        }

                        // Sorts by id ascending; any pair with a null id compares equal and keeps
                        // its relative order, since the sort is stable.
                        Collections.sort(adpMessage, new Comparator<Message>() {
                            public int compare(Message lh, Message rh) {
                                return (lh == null || rh == null || lh.getId() == null || rh.getId() == null) ? 0
                                        : (lh == rh || lh.getId().equals(rh.getId())) ? 0 : lh.getId() > rh.getId() ? 1 : -1;
                            }
                        });
                    }
                }
                chatAdapter.notifyDataSetChanged();

                // Runs after each batch, so unread messages are marked read as soon as each batch
                // loads.
                markMessagesToRead();

                //隐藏进度条
                hideLoading();
            }
        }
        ;
        ValravikConversaion conversaion = new ValravikConversaion();
        conversaion.execute(0);
    }

    protected void onStop()
    {
        // The flag keeps onDestroy from unregistering the message receiver a second time.
        if (regReceiver)
        {
            unregisterReceiver(receiver);//接收消息的receiver
            regReceiver = false;
        }
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
        progressDialog = null;
        super.onStop();
    }

    /**
     * 发送语音消息
     * @param fileName
     */
    private void sendAudioMessageAction(String fileName)
    {
        // getDuration is in milliseconds, and that number is written after the "|" in the content.
        MediaPlayer player = MediaPlayer.create(this, Uri.fromFile(new File(fileName)));
        int duration = player.getDuration();
        final Account session = AppFactory.getSession();

        final Message message = new Message();//创建消息对象
        message.setSenderId(session.getUsrId());
        message.setSenderName(session.getDisplayName());
        // Content is the voice marker, then the local path, then "|" and the duration, for example
        // ...voice_msg--->a.amr|3200.
        message.setContent("<!---msg_type=voice_msg--->"+fileName+"|"+duration);
        message.setReceiverId(contact.getUsrId());
        message.setReceiverName(contact.getNetname());
        message.setSysTime(System.currentTimeMillis());

        // The local copy is saved and shown at once, before the upload starts.
        MessageDao.get().save(message);//保存消息
        insertMessageToList(message);

        // 异步上传语音
        new AsyncTask<Integer, Void, NetResult<String>>(){
            @Override
            protected NetResult<String> doInBackground(Integer... voids) {
                // Runs off the main thread; onPostExecute runs on the main thread.
                return NetAccessImpl.uploadAudio(session, fileName);
            }

            /**
             * 上传成功后用返回结果替换消息内容中的文件名再发送
             *
             * @param netResult
             */
            @Override
            protected void onPostExecute(NetResult<String> netResult) {
                if (netResult!=null&&netResult.isSuccess()){
                    // The sent copy has its path replaced by the upload result; the saved local
                    // message keeps the local path.
                    Message sent = (Message) message.clone();
                    sent.setContent("<!---msg_type=voice_msg--->"+netResult.getResult()+"|"+duration);
                    sendMessageBroadcastAndDoSomething(session, sent);
                }else{
                    Toast.makeText(ChatActivity.this, R.string.send_audio_message_failed, Toast.LENGTH_SHORT).show();
                }

            }
        }.execute(0);


    }

    /**
     * 发送文本消息
     */
    private void sendTextMessageAction(String messageContent)
    {
        // Called from the send button's worker thread, not the main thread.
        final Account session = AppFactory.getSession();// 当前登录人的信息

        final Message message = new Message();//创建消息对象
        message.setSenderId(session.getUsrId());
        message.setSenderName(session.getDisplayName());
        message.setContent(messageContent);
        message.setReceiverId(contact.getUsrId());
        message.setReceiverName(contact.getNetname());
        message.setSysTime(System.currentTimeMillis());

        // Saved first, then shown through the handler, so the list change happens on the main
        // thread.
        MessageDao.get().save(message);//保存消息
        insertMessageToList(message);

        // If the contact is offline, an unsaved tip is also shown after the message.
        if (!contact.isOnline())
        {// 对方不在线
            insertTipMessageForOffline();
        }
        else
        {

            // Counted only while the contact is online; the timer receiver reads this count.
            sendTime++;
            if (isnew && !session.isFemale())
            {
            }
        }

        sendMessageBroadcastAndDoSomething(session, message);
    }

    // 发送消息
    private void sendMessageBroadcastAndDoSomething(final Account session, final Message message)
    {
        // Every text send and every successful voice upload passes through here.
        QueueSendEmailUtil.sendEmail(message);//发邮件
        // 记录近期联系人
        ValravikUtil.markRecentChatUser(getApplicationContext(), contact);

        LogUtils.log("check pay....1" + Config.NEED_PAY);
        // When payment is required and chat with this contact is not yet allowed, sending a
        // message marks it as allowed.
        if (Config.NEED_PAY && !Permission.checkAllowChat(session, contact)) {
            LogUtils.log("check pay....2" + Config.NEED_PAY);
            // 标记允许与该联系人聊天
            Permission.markAllowChat(AppFactory.getSession(), contact);
        }
    }

    /**
     * 注册或注销定时广播
     */
    private void registerOrCancelTimerReceiver(boolean register)
    {
        // The flag keeps the receiver from being registered twice and limits unregistering to a
        // receiver that was registered.
        if (register)
        {
            if (!registerTimerReceiver)
            {
                registerReceiver(timerReceiver, new IntentFilter(ACTION_TIMER_IN_CHAT));
                registerTimerReceiver = true;
            }
        }
        else
        {
            if (registerTimerReceiver)
            {
                try
                {
                    // The IllegalArgumentException from unregisterReceiver is ignored, and the
                    // flag is still reset.
                    unregisterReceiver(timerReceiver);
                }
                catch (IllegalArgumentException e)
                {
                }
                registerTimerReceiver = false;
            }
        }
    }

    /**
     * cmwap 直接弹出提示框
     */
    private void alertIsCmwapNetworkDialog()
    {
        new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.valravik_error).setMessage(
                R.string.cmwap_cannot_to_chat_with_other).setPositiveButton(R.string.settings,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // Opens the system APN settings; if no screen handles the intent, the
                            // exception is ignored and the dialog still closes.
                            Intent intent = new Intent("android.settings.APN_SETTINGS");
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                        }
                        dialog.cancel();
                    }
                }).setNeutralButton(R.string.i_know, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * 当用户不在线的时候发的消息
     */
    private void insertTipMessageForOffline()
    {
        // The tip is shown but never saved, so it has no id and is lost when the screen is
        // rebuilt.
        Account session = AppFactory.getSession();

        Message message = new Message();
        message.setSenderId(session.getUsrId());
        message.setSenderName(session.getDisplayName());
        message.setContent(getString(R.string.system_offline_tip));
        message.setReceiverId(contact.getUsrId());
        message.setReceiverName(contact.getNetname());
        message.setSysTime(System.currentTimeMillis());

        insertMessageToList(message);
    }

    /**
     * Both counts are reported only in onBackAction.
     */
    int faceClickCount = 0;// 表情按钮点击次数
    int sendBtnCount = 0; // 发送按钮点击次数

    // 返回操作
    private void onBackAction()
    {
        // 统计按钮点击次数
        MobclickAgent.onEvent(this, "tn_chat", "发送按钮", sendBtnCount);
        // Both counts are sent under the same event id before the screen finishes.
        MobclickAgent.onEvent(this, "tn_chat", "心情按钮", faceClickCount);
        finish();
    }

    /**
     * 是否是 CMWAP 网络
     */
    private boolean isCmwap()
    {
        // Extra info is lower-cased before the compare, so CMWAP and cmwap both match.
        NetworkInfo info = cm.getActiveNetworkInfo();
        String temp = info.getExtraInfo();
        if (temp != null)
        {
            temp = temp.toLowerCase();
        }
        // Putting the literal first makes a null extra info give false.
        return "cmwap".equals(temp);
    }

    /**
     * 是否有网络连接
     */
    private boolean isNetworkAvailable()
    {
        // No active network, or one that is not CONNECTED, counts as unavailable.
        if (cm.getActiveNetworkInfo() == null || cm.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED)
        {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Each unregister is guarded by its flag, so this is harmless when onCreate returned early
        // or onStop already unregistered the message receiver.
        registerOrCancelPresenceReceiver(false);
        if (regReceiver)
        {
            unregisterReceiver(receiver);
            regReceiver = false;
        }
        registerOrCancelTimerReceiver(false);
        // chatAdapter is null when onCreate returned early.
        if (chatAdapter != null)
        {
            chatAdapter.release();
        }

    }

    /**
     * 把消息插入列表
     */
    private void insertMessageToList(Message message)
    {
        // Any thread can call this, because the list changes only when the handler runs this
        // message on the main thread.
        android.os.Message inserMessageMsg = sendMessageHandler.obtainMessage(SEND_ACTION_INSERT_MESSAGE_TO_LIST,
                message);
        sendMessageHandler.sendMessage(inserMessageMsg);
    }

    /**
     * 接收消息
     */
    private void onReceiveMessage(final Message message, final boolean isPlay)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Messages that arrive while the screen is finishing, or before the adapter
                // exists, are dropped.
                if (chatAdapter != null && !isFinishing())
                {
                    if (isPlay)
                    {
                        NotificationConfig.onCvs(getApplicationContext());
                    }
                    insertMessageToList(message);

                    makeUnreadMessageCountChange();
                    // The shown message is stored as state 3, like the messages marked read in
                    // markMessagesToRead.
                    msgDao.updateMessageState(message.getId(), 3);
                    // Getting a message from the contact counts as evidence they are online.
                    toMarkOnlineState(true);
                }
            }
        });
    }

    /**
     * 标记该人是否在线
     * @param online
     */
    private void toMarkOnlineState(boolean online)
    {
        if (online)
        {
            // preType 1 means online and 2 offline; the profile screen gets this value through
            // ctt.setPreType.
            contact.setPreType(1);
        }
        else
        {
            contact.setPreType(2);
        }
    }

    /**
     * 注册或注销在线状态广播
     */
    private void registerOrCancelPresenceReceiver(boolean register)
    {
        if (register)
        {
            if (!presenceReceiverRegister)
            {// 未注册过
                // Registered once from onCreate and removed in onDestroy, so presence updates also
                // arrive while the screen is stopped.
                registerReceiver(presenceReceiver, ValravikAction.RECEIVED_PRESENCE_FILTER);
                presenceReceiverRegister = true;
            }
        }
        else
        {
            if (presenceReceiverRegister)
            {
                try
                {
                    unregisterReceiver(presenceReceiver);
                }
                catch (Exception e)
                {
                }
                presenceReceiverRegister = false;
            }
        }
    }
}// end class
