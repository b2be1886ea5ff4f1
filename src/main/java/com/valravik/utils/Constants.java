/*
 * Shared constants: int action codes for in-app notifications, string keys and state values,
 * durations in milliseconds, and portal URL parts. Several keys appear in the code above: TYPE,
 * NICK_NAME, PHONE and DATE_TIME label call log maps, ONE_MINUTE sets the "now" window for message
 * timestamps, and ACTION names the dialog-kind extra for AlertDialogActivity.
 */
package com.valravik.utils;

public class Constants {


	// -----------------------------------------------------------------------
	// Common Notification Action
	// -----------------------------------------------------------------------
	/**
	 * 加载完点点联系人自定义通知的Action
	 */
	public static final int ACTION_LOADED_CHAT_CONTACT = 0x01;
	/**
	 * 加载完手机联系人自定义通知的Action
	 */
	public static final int ACTION_LOADED_PHONE_CONTACT = 0x02;
	/**
	 * 若有新的聊天消息且不在程序环境下，需通过Notification进行提醒，同时归集最近联系人列表的Action
	 */
	public static final int ACTION_NEW_RECENT_CONTACT = 0x03;
	/**
	 * 未读消息数改变
	 */
	public static final int ACTION_UNREAD_MESSAGE_COUNT_CHANGED = 0x04;
	
	/**
	 * 收藏标记
	 */
	public static final int ACTION_COLLECTION_MARK = 0x05;
	
	/**
	 * 接收到新消息
	 */
	public static final int ACTION_ON_RECEIVED_MESSAGE = 6;

	// -----------------------------------------------------------------------
	// 其它
	// -----------------------------------------------------------------------
	public static final String BADWORDS_CONFIG = "badwords_config";
	/**
	 * Related to BADWORDS_CONFIG above.
	 */
	public static final String BADWORDS = "badwords";
	public static final String BADWORDS_UPDATE = "badwords_update";
	
	
	/**
	 * Both 12*60*60*1000 = 43,200,000 and 86,400,000 fit in an int, and the trailing L makes the
	 * final product a long.
	 */
	public static final long HALF_DAY = 12 * 60 * 60 * 1000L;
	public static final long ONE_DAY = 24 * 60 * 60 * 1000L;
	public static final long ONE_HOUR = 60 * 60 * 1000L;
	/**
	 * DateUtil treats anything newer than this as "now".
	 */
	public static final long ONE_MINUTE = 60 * 1000L;

	public static final String NOTIFICATION_CONFIG = "notification_config";
	
	public static final String NEW_USER_TIPS ="NEW_USER_TIPS_";
	public static final String CHECK_NOTICE = "CHECK_NOTICE_";
	public static final String MESSAGE_MENU_RECEIVED = "message_menu_received";
	public static final String MESSAGE_CHAT_RECEVIED = "chatrecevied";
	public static final String MESSAGE_STATUS_BAR_RECEIVED = "messagestatusbarreceived";
	/**
	 * Its value ends in an underscore, as do NEW_USER_TIPS and CHECK_NOTICE.
	 */
	public static final String PHOTO_COMPRESS = "PHOTO_COMPRESS_";
	// 是否需要弹出输入框重新数据
	public static final String NEED_ENTER_TO_LOGIN = "NEED_ENTER_TO_LOGIN";


	public static final String EXIT_DONT_REV_MESSAGE = "exit_dont_rev_message";
	
	public static final String WEI_BO_LOGIN = "WEI_BO_LOGIN";
	public static final String WEI_BO_LOGIN_UPDATE = "WEI_BO_LOGIN_UPDATE";
	
	public static final String MOBILE_CERT= "MOBILE_CERT" ;
	public static final String MOBILE_CERT_STATUS= "MOBILE_CERT_STATUS";;
	
	public static final String LAST_MOBILE_CERT_TIME = "LAST_MOBILE_CERT_TIME";
	
	
	public static final String PACKET = "packet";
	public static final String ACCOUNT = "account";
	public static final String CONTACT = "contact";
	public static final String MESSAGE = "message";
	/**
	 * Holds the call type in GetCallLog maps.
	 */
	public static final String TYPE = "type";

	public static final String NET_NAME = "netname";
	public static final String USER_ID = "userid";
	public static final String MOBILE = "mobile";
	public static final String AVATAR_URL = "avatar_url";
	public static final String DISPLAY_NAME = "displayname";
	/**
	 * NICK_NAME, PHONE and DATE_TIME are the other GetCallLog map keys, holding cached name,
	 * number and date.
	 */
	public static final String NICK_NAME = "nickname";
	public static final String PHONE = "phone";
	public static final String DATE_TIME = "date_time";
	/**
	 * MESSAGE_SPLIT,服务器端传送过来的信息的分隔符
	 */
	public static final String MESSAGE_SPLIT = "|";
	// -----------------------------------------------------------------------
	// Handler
	// -----------------------------------------------------------------------
	public static final String PRESENCE = "presence";
	public static final String STATE = "state";
	/**
	 * Values that go with the STATE key.
	 */
	public static final String STATE_ONLINE = "online";
	public static final String STATE_OFFLINE = "offline";
	/**
	 * 用户和对方为黑名单状态
	 */
	public static final String TA_IN_YOUR_BLACKLIST = "tainyourblacklist";
	/**
	 * Reverse of TA_IN_YOUR_BLACKLIST.
	 */
	public static final String YOU_IN_TA_BLACKLIST = "youintablacklist";
	
	
	//是否提醒成员布局的标志
	public static final String REMIND_FOR_NEW_USER_MEMBER_VIEW = "remind_for_new_user_member_view";
	//推荐好友 文章收藏 完成一次任务状态缓存   每个任务状态缓存为0,1,2
	/**
	 * 0-未推荐  1-已完成，反面例子   2-已完成，编辑的推荐页面中选择了好友，微博转发推荐
	 */
	public static final String RECOMMEND_STATUS_MARK="RECOMMEND_STATUS_MARK";
	
	
	/*--------------------------------淘楠遨游相关常量---------------------------------*/
	
	
	//短信邀请推广
	public static final String PROMOTION_UPDATE_TIME="promotion_update_time";
	//我的邀请好友的提示规则
	public static final String PROMOTION_INVITE_REWARD_RULES="promotion_invite_reward_rules";
	//已发送的邀请短信数
	public static final String PROMOTION_SENT_COUNT="promotion_sent_cout";
	//总共发送短信奖励的特定连接的最大点击数  跟短信发送次数有关
	public static final String PROMOTION_CLICK_COUNT="promotion_click_count";
	//邀请好友发送短信的弹出界面内容
	public static final String PROMOTION_GONGGAO="promotion_gonggao";
	//已发送短信的的邀请手机号
	public static final String SENT_INVITE_MESSAGE_MOBILES="sent_invite_message_mobiles";
	
	/**
	 * Base URL for the paths below.
	 */
	public static final String VALRAVIK_3G_URL = "https://3g.portal.example";
	/**
	 * Paths that are appended to VALRAVIK_3G_URL.
	 */
	public static final String FEEDBACK_3g_URL = "/?page=3g_feedback";
	public static final String MY_HOME_3G_URL = "/?page=3g_my_home";
	
	
	/**
	 * Intent extra key. ConnectionChangeReceiver puts 3 here to ask for the compression dialog.
	 */
	public static final String ACTION = "action";

}
