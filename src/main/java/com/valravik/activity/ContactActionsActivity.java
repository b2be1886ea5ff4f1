/*
 * Shows the actions available for one contact passed in the launching intent, and carries out
 * whichever action the user taps. onCreate loads the invite rule from shared preferences, greys
 * out and tags the actions that don't apply, and starts a refresh of the invite statistics. It
 * then attaches one click listener to every row. onItemClick skips rows tagged false and otherwise
 * sends an SMS or opens chat, the dialer or the move-to-group result. Inviting runs a background
 * task that fetches a code and then opens the SMS composer. Two SMS broadcast receivers are
 * registered in onCreate and released in onDestroy, with boolean flags tracking which ones are
 * registered.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.InviteRule;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.service.ValravikAction;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.StringUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ContactActionsActivity extends TnActivity {
	/**
	 * Action codes; only MOVE_TO_GROUP is put into a result intent in this class, under the
	 * "action" extra.
	 */
	public static final int INVATE_TO_ADD = 0;
	public static final int CHAT = 1;
	public static final int MOVE_TO_GROUP = 2;
	
	/**
	 * Set by the register method and checked by the unregister method, so onDestroy only
	 * unregisters a receiver that onCreate actually registered.
	 */
	private boolean messageSentReceiverRegister = false;
	private BroadcastReceiver messageSentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	private boolean messageDeliveryReceiverRegister = false;
	private BroadcastReceiver messageDeliveryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Each delivery broadcast reports one sent message to the server, using the current
			// session's user id and password.
			NetAccess.recordSentCount(AppFactory.getSession().getUsrId(), AppFactory.getSession().getPassword(),1);	
		}
	};
	private Contact contact;		
	private Profile profile;
	
	private InviteRule inviteRule;
	
	/**
	 * The right button opens InviteMoreActivity and the left button closes this screen.
	 */
	private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {
		@Override
		public void onTopBarRightButtonClicked() {
			Intent intent = new Intent();
			intent.setClass(ContactActionsActivity.this, InviteMoreActivity.class);
			startActivity(intent);
		}
		@Override
		public void onTopBarLeftButtonClicked() {
			finish();
		}
	};
	
	View.OnClickListener onItemClickListener = new View.OnClickListener() {			
		public void onClick(View view) {
			onItemClick(view);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_actions);
		// The caller must supply a serializable Contact under the "contact" extra; profile is
		// taken from it and used for every phone-based action.
		contact = (Contact)getIntent().getSerializableExtra("contact");
		profile = contact.getProfile();
		// For a contact with a positive user id, the mobile number is blanked before the call and
		// message items are checked against it below.
		if(contact.getUsrId() != null && contact.getUsrId().intValue() > 0)
			profile.setMobile("");
		TopBarView.addTopBarLogic(this, topBarListener, new int[]{0, View.GONE, View.GONE, View.VISIBLE});
		TopBarView.setRightText(this, getString(R.string.invite_more));
		TopBarView.setCenterText(this, contact.getNetname());
		// The rule is parsed from the JSON-like string that the statistics refresh in
		// getInvitedTotal writes under the same preference key.
		if(inviteRule==null) {
			String invateReleSrc = AppFactory.getTNSharedPreferences().getString("promotion_invite_reward_rules", null);
			inviteRule = InviteRule.toInvateRule(invateReleSrc);
		}
		// Without a rule the screen closes right away. getInvitedTotal still runs so a refresh can
		// store rules for the next visit. The receivers are never registered on this path, which
		// is why the unregister flags exist.
		if(inviteRule==null) {
			Toast.makeText(this, getString(R.string.cannot_get_invate_message_content), Toast.LENGTH_LONG).show();
			getInvitedTotal();
			finish();
		} else {
			if(StringUtil.isCallNumber(profile.getMobile())) {
				makeItemEnable(R.id.contact_actions_message_item);
				makeItemEnable(R.id.contact_actions_call_item);
			} else {
				makeItemDisable(R.id.contact_actions_message_item);
				makeItemDisable(R.id.contact_actions_call_item);
			}
			// Members can be chatted with but not invited; non-members are the reverse.
			if(contact.isValravikMember()) {
				makeItemDisable(R.id.contact_actions_invate_item);
				makeItemEnable(R.id.contact_actions_chat_item);
			} else {
				makeItemEnable(R.id.contact_actions_invate_item);
				makeItemDisable(R.id.contact_actions_chat_item);
			}
			getInvitedTotal();
			TextView introTextView = (TextView)findViewById(R.id.contact_actions_gonggao);
			introTextView.setText(inviteRule.getMsg());
			
			String custurl = contact.getCustomurl();
			// Falls back to the profile head URL when the contact has no custom URL; nothing is
			// loaded unless the result passes isUrl.
			if(custurl==null) custurl = contact.getProfile().getHeadurl();
			if(ValravikUtil.isUrl(custurl)) {
				
				ImageCacheUtil.load(custurl, new ImageCacheUtil.CallBack() {				
					@Override
					public void success(String url,
							SoftReference<Drawable> softDrawable) {
						ImageView imageView = (ImageView)findViewById(R.id.contact_item_photo);
						Drawable d = softDrawable.get();
						imageView.setImageDrawable(d);
						imageView.invalidate();
					}
				});
			}
			registerMessageSentReceiver();
			registerMessageDeliveryReceiver();
			
			// Runs after the enable/disable calls, so every row already carries its Boolean tag
			// when clicks start arriving.
			setOnItemPressedBackground(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterMessageSentReceiver();
		unregisterMessageDeliveryReceiver();
	}

	/**
	 * Greys out every TextView child and tags the row false; onItemClick then ignores it. A view
	 * that isn't a RelativeLayout is left untouched.
	 */
	private void makeItemDisable(int vid) {
		View view = findViewById(vid);
		if(view instanceof RelativeLayout) {
			RelativeLayout layout = (RelativeLayout)view;
			int count = layout.getChildCount();
			for(int i=0;i<count;i++) {
				View v = layout.getChildAt(i);
				if(v instanceof TextView) {
					((TextView)v).setTextColor(Color.GRAY);
				}
			}
			layout.setTag(false);
		}
	}

	/**
	 * Mirror of makeItemDisable: black text and a true tag.
	 */
	private void makeItemEnable(int vid) {
		View view = findViewById(vid);
		if(view instanceof RelativeLayout) {
			RelativeLayout layout = (RelativeLayout)view;
			int count = layout.getChildCount();
			for(int i=0;i<count;i++) {
				View v = layout.getChildAt(i);
				if(v instanceof TextView) {
					((TextView)v).setTextColor(Color.BLACK);
				}
			}
			layout.setTag(true);
		}
	}

	private void onItemClick(View view) {
		Object tag = view.getTag();
		// Only an explicit false tag blocks the click; untagged rows such as move-to-group always
		// proceed.
		if(tag!=null && tag instanceof Boolean && (Boolean)tag == false) return;
		Intent intent = new Intent();
		switch(view.getId()) {
			case R.id.contact_actions_invate_item:
				onInviteItemClicked();
				break;
			case R.id.contact_actions_chat_item:
				intent.setClass(this, ChatActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("contact", contact);
				intent.putExtras(b);
				startActivity(intent);
				break;
			case R.id.contact_actions_move_to_group:
				intent.putExtra("contact", contact);
				intent.putExtra("action", MOVE_TO_GROUP);
				// Hands the contact and MOVE_TO_GROUP back to the calling activity and closes,
				// leaving the move itself to the caller.
				this.setResult(RESULT_OK, intent);
				this.finish();
				break;
			case R.id.contact_actions_message_item: {
				// Opens the SMS composer addressed to the profile mobile with an empty body.
				Uri msgUri = Uri.parse("smsto:"+profile.getMobile());
				Intent msgIt = new Intent(Intent.ACTION_SENDTO, msgUri);
				msgIt.putExtra("sms_body", "");
				startActivity(msgIt);
				}
				break;
			case R.id.contact_actions_call_item: {
				Uri callUri = Uri.parse("tel:"+profile.getMobile()); 
				Intent callIt = new Intent(Intent.ACTION_DIAL, callUri); 
		        startActivity(callIt);
				}
				break;
				default:
					break;
		}
	}

	/**
	 * Fetches one invite code off the UI thread, then builds the invite SMS from it. While the
	 * request runs, a non-cancelable progress dialog is shown.
	 */
	private void onInviteItemClicked() {
		new AsyncTask<Integer, Void, NetResult<ArrayList<String>>>() {
			ProgressDialog progressDialog = null;
			
			protected void onPreExecute() {
				if(progressDialog!=null) {
					progressDialog.cancel();
					progressDialog = null;
				}
				progressDialog = getProgressDialog(ContactActionsActivity.this, getString(R.string.get_invite_code_ing));
				progressDialog.show();
			}

			protected NetResult<ArrayList<String>> doInBackground(Integer... params) {
				NetResult<ArrayList<String>> retValue = NetAccess.getInviteCode(AppFactory.getSession().getUsrId(), AppFactory.getSession().getPassword(),1);
				if(retValue!=null && retValue.isSuccess()) {
					String mobile = contact.getProfile().getMobile();
					// Records which number received which code as "mobile_code", e.g. mobile 123
					// with code AB gives "123_AB". This only happens when the fetch succeeded.
					NetAccess.recordInviteCodes(AppFactory.getSession().getUsrId(), AppFactory.getSession().getPassword(), mobile+"_"+retValue.getResult().get(0));
				}
				return retValue;
			}

			protected void onPostExecute(NetResult<ArrayList<String>> result) {
				if(progressDialog!=null) {
					progressDialog.cancel();
					progressDialog = null;
				}
				String mobile = contact.getProfile().getMobile();
				Context context = ContactActionsActivity.this;
				if(result!=null && result.isSuccess()) {
					String code = result.getResult().get(0).trim();
					// The body is the rule's SMS text, a space, then the download URL with the
					// trimmed code appended directly.
					String messageContent = inviteRule.getMsmMsg() + " " + inviteRule.getDownUrl() + code;
					Uri msgUri = Uri.parse("smsto:" + mobile);
					Intent msgIt = new Intent(Intent.ACTION_SENDTO, msgUri);
					msgIt.putExtra("sms_body", messageContent);
					startActivity(msgIt);
				} else {
					Toast.makeText(context, context.getString(R.string.send_invate_code_fail), Toast.LENGTH_LONG).show();
				}
			}
		}.execute(1);			
	}
	
	/**
	 * Not cancelable, so the user can't dismiss it while the request is in flight.
	 */
	private static ProgressDialog getProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		return progressDialog;
	}
	
	private  void registerMessageSentReceiver() {
		registerReceiver(messageSentReceiver, ValravikAction.SMS_MESSAGE_SENT_FILTER);
		messageSentReceiverRegister = true;
	}

	private void unregisterMessageSentReceiver() {
		if(messageSentReceiverRegister){
			unregisterReceiver(messageSentReceiver);
			messageSentReceiverRegister = false;
		}
	}
	
	private  void registerMessageDeliveryReceiver() {
		registerReceiver(messageDeliveryReceiver, ValravikAction.SMS_MESSAGE_DELIVERY_FILTER);
		messageDeliveryReceiverRegister = true;
	}

	private void unregisterMessageDeliveryReceiver() {
		if(messageDeliveryReceiverRegister){
			unregisterReceiver(messageDeliveryReceiver);
			messageDeliveryReceiverRegister = false;
		}
	}
	
	/**
	 * Every RelativeLayout directly inside the container gets the shared listener; other child
	 * types get no click handling.
	 */
	private static void setOnItemPressedBackground(ContactActionsActivity activity) {
		LinearLayout container = (LinearLayout)activity.findViewById(R.id.setting_items_container);
		int count = container.getChildCount();
		for(int i=0;i<count;i++) {
			View view = container.getChildAt(i);
			if(view instanceof RelativeLayout) {
				view.setOnClickListener(activity.onItemClickListener);
			}
		}
	}
	
	/**
	 * Shows the sent-invite and successful-invite counts. Counts cached in preferences are used
	 * while they are fresh; otherwise they are fetched again.
	 */
	private void getInvitedTotal(){
		TextView invitedTotal = (TextView)findViewById(R.id.invite_total_info);
		
		SharedPreferences sharedPreferences = AppFactory.getTNSharedPreferences();
		// Format with two integer placeholders, filled with the sent count first and the click
		// count second.
		String invitedMsg = "发送邀请短信%d条， 成功邀请好友%d个";
		int sentCount = sharedPreferences.getInt("promotion_sent_cout", 0);
		int clickCout = sharedPreferences.getInt("promotion_click_count", 0);
		long updateTime = sharedPreferences.getLong("promotion_update_time", 0);
		
		// One day in seconds, matching updateTime, which is stored as currentTimeMillis / 1000.
		// Example: an update 3600 seconds ago gives dist 3600 < 86400, so the cached text is
		// shown.
		long oneDay = 24 * 60 * 60;
		long dist = System.currentTimeMillis() / 1000 - updateTime;
		
		// cached counts are used while they are less than a day old
		if (updateTime > 0 && dist < oneDay) {
			invitedTotal.setText(String.format(invitedMsg,
					sentCount, clickCout));
		}else{
			// Placeholder text stays if the refresh fails, since only the success branch replaces
			// it.
			invitedTotal.setText("邀请数据更新中...");
			new AsyncTask<Integer, Void, Void>(){
				@Override
				protected Void doInBackground(Integer... params) {
					NetResult<InviteRule> irResult = NetAccess.getInviteRewardRules(
							AppFactory.getSession().getUsrId(), AppFactory
									.getSession().getPassword());					
					SharedPreferences sharedPreferences = AppFactory.getTNSharedPreferences();
					if(irResult!= null && irResult.isSuccess()){
						// Stores the rule string that onCreate parses on the next visit, plus the
						// counts and the update time in seconds that the freshness check reads.
						sharedPreferences.edit().putString("promotion_invite_reward_rules", irResult.getResult().toString()).commit();
						sharedPreferences.edit().putInt("promotion_click_count", irResult.getResult().getClickCount()).commit();
						sharedPreferences.edit().putInt("promotion_sent_cout", irResult.getResult().getSentCount()).commit();
						sharedPreferences.edit().putLong("promotion_update_time", System.currentTimeMillis() / 1000).commit();
						
						String invitedMsg = "发送邀请短信%d条， 成功邀请好友%d个";
						// The view is looked up on the worker thread, but setText is posted
						// through runOnUiThread because views may only be changed on the UI
						// thread.
						final TextView invitedTotal = (TextView)findViewById(R.id.invite_total_info);
						final String text = String.format(invitedMsg,
								irResult.getResult().getSentCount(), irResult.getResult().getClickCount());
						runOnUiThread(new Runnable() {
							public void run() {
								invitedTotal.setText(text);
							}
						});
					}
			
					return null;
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();			
				}
	
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
				}
				
				@Override
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);
				}
	
				@Override
				protected void onCancelled() {
					super.onCancelled();
				}
			}.execute(0);	
			
		}
	}
}
