/*
 * Represents one chat message: a message id, content, time, sender and receiver ids and names, and
 * a delivery state. The state starts at STATE_INIT. The nested Type class holds marker strings
 * that identify special message kinds. isMark and isMarkType recognise a kind by searching the
 * content for its marker, and toVoiceMessage wraps the message for voice handling.
 */
package com.valravik.domain;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;
import com.valravik.dto.VoiceMessage;
import com.valravik.system.Config;

/**
 * Represent some message, you will used <br/>
 * when sending some message to another user.
 * 
 * 
 */
@NeedStore(name = "message")
public class Message extends DomainObject {
	/**
	 * Delivery states in order from 0 to 3; new messages start at STATE_INIT through the state
	 * field default.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_SEND = 1;
	public static final int STATE_RECEIVED = 2;
	public static final int STATE_READ = 3;
	
	/**
	 * Represent every message's type
	 * 
	 */
	public static abstract class Type {
		/**
		 * 举报客服第三转点回复
		 */
		public static final String REPLY_MESSAGE = "<!---msg_type=reply_message--->";
		/**
		 * 查看他人资料第四转点回复</br> 举报客服第四转点回复
		 */
		public static final String VIEW_PROFILE = "<!---msg_type=view_profile--->";
		/**
		 * 加入黑名单第三转点回复
		 */
		public static final String ADD_TO_BLACK = "<!---msg_type=add_black--->";
		/**
		 * 从黑名单中解除第三转点回复
		 */
		public static final String DELETE_FROM_BLACK = "<!---msg_type=delete_black--->";
		/**
		 * 发送感谢信第二转点回复</br> 发电子信件第六转点回复
		 */
		public static final String SEND_EMAIL = "<!---msg_type=send_email--->";
		/**
		 * 充值vip第四转点回复
		 */
		public static final String PAY_CHARM = "<!---msg_type=pay_charm--->";
		/**
		 * 排队报名第四转点回复
		 */
		public static final String ADD_CART = "<!---msg_type=add_cart--->";
		/**
		 * 取消排队第五转点回复
		 */
		public static final String ESCAPE_CART = "<!---msg_type=escape_cart--->";
		/**
		 * vip踢排队第五转点回复
		 */
		public static final String KICK_CART = "<!---msg_type=kick_cart--->";
		/**
		 * 转账第四转点回复(表情转账)
		 */
		public static final String REPLY_EMOTION = "<!---msg_type=reply_emotion--->";
		/**
		 * 发礼券第四转点回复
		 */
		public static final String SEND_GIFT = "<!---msg_type=send_gift--->";
		/**
		 * 邀请抽签第四转点回复
		 */
		public static final String INVITE_LOTTERY_SHOT = "<!---msg_type=invite_lottery_shot--->";
		/**
		 * 测缘分第二转点回复
		 */
		public static final String LOVE_MESSAGE = "<!---msg_type=love_message--->";
		/**
		 * 送幸运第二转点回复
		 */
		public static final String LUCKY_MESSAGE = "<!---msg_type=lucky_message--->";
		/**
		 * VIP勾搭第一转点回复
		 */
		public static final String SEND_WINK = "<!---msg_type=send_wink--->";
		/**
		 * 答应勾搭的回复
		 */
		public static final String ACCEPT_WINK = "<!---msg_type=accept_wink--->";
		/**
		 * 分享到心情部落第三转点回复
		 */
		public static final String REPLY_SHARE = "<!---msg_type=reply_share--->";
		/**
		 * 在相册中评论某张图片回复
		 */
		public static final String POST_PIC_COMMENT = "<!---msg_type=post_pic_comment--->";
		/**
		 * 对回复评论后的结果回复
		 */
		public static final String REPLY_PIC_COMMENT = "<!---msg_type=reply_pic_comment--->";
		/**
		 * 系统来的消息
		 */
		public static final String SYSTEM_PROMPTING_MESSAGE = "<!---msg_type=system_prompting_message--->";
		/**
		 * 任务请vip第三转点的回复
		 */
		public static final String TASK_VIP = "<!---msg_type=task_vip--->";
		
		/**
		 * Marker for voice messages; like the other markers, it is matched as a substring of the
		 * content rather than parsed.
		 */
		public static final String VOICE_MESSAGE = "<!---msg_type=voice_msg--->";
		
	}

	/**
	 * Kept apart from the inherited store id and marked as an indexed column.
	 */
	@NeedStore(index = true)
	private Integer messageId;

	@NeedStore
	private String content;

	@NeedStore
	private Long sysTime;

	/**
	 * Indexed, as receiverId is, so stored messages can be selected by either party.
	 */
	@NeedStore(index = true)
	private Integer senderId;

	@NeedStore
	private String senderName;

	@NeedStore(index = true)
	private Integer receiverId;

	@NeedStore
	private String receiverName;

	/**
	 * <code>STATE_INIT</code> <code>STATE_SEND</code>
	 * <code>STATE_RECEIVED</code> <code>STATE_READ</code>
	 */
	@NeedStore(name = "state")
	private Integer state=STATE_INIT;

	public Message() {
		super();
	}

	/**
	 * Leaves receiverId and receiverName null, and takes state as given, so a null argument
	 * replaces the STATE_INIT default.
	 */
	public Message(Integer messageId, String content, Long sysTime,
			Integer senderId, String senderName,
			Integer state) {
		super();
		this.messageId = messageId;
		this.content = content;
		this.sysTime = sysTime;
		this.senderId = senderId;
		this.senderName = senderName;
		this.state = state;
	}

	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getSysTime() {
		return sysTime;
	}

	public void setSysTime(Long sysTime) {
		this.sysTime = sysTime;
	}

	public Integer getSenderId() {
		return senderId;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

    public String getStrongSenderName() {
        // Returns the trimmed sender name, or senderId as text when the name is null or blank. For
        // example, "  ab  " gives "ab", and a null name with senderId 42 gives "42".
        return senderName != null && !"".equals(senderName.trim()) ?
                senderName.trim() : String.valueOf(senderId);
    }

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public Integer getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(Integer receiverId) {
		this.receiverId = receiverId;
	}

	public String getReceiverName() {
		return receiverName;
	}

    public String getStrongReceiverName() {
        // Same fallback as for the sender, and it yields "null" when receiverId is also null.
        return receiverName != null && !"".equals(receiverName.trim()) ?
                receiverName.trim() : String.valueOf(receiverId);
    }

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}
	public boolean isMark(String type) {
		// Plain substring test against a Type marker; a null content throws.
		return getContent().contains(type);
	}

	public static boolean isMarkType(String content, String type){
		// Static variant for raw content that has not been wrapped in a Message; content must be
		// non-null.
		return content.contains(type);
	}

	public boolean isSystemMessage() {
		// Compares senderId with Config.JABBER_SYSTEM_ACCOUNT through equals, so a null senderId
		// gives false.
		return Config.JABBER_SYSTEM_ACCOUNT.equals(senderId);
	}
	
	public VoiceMessage toVoiceMessage() {
		return new VoiceMessage(this);
	}

	@Override
	public String toString() {
		// Lists every field declared here, but not the inherited store id.
		return "Message{" +
				"messageId=" + messageId +
				", content='" + content + '\'' +
				", sysTime=" + sysTime +
				", senderId=" + senderId +
				", senderName='" + senderName + '\'' +
				", receiverId=" + receiverId +
				", receiverName='" + receiverName + '\'' +
				", state=" + state +
				'}';
	}
}
