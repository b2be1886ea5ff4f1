/*
 * Lists the phone's contacts, all checked at first, and sends each checked contact an SMS
 * invitation built from stored invite rules plus a per-contact code fetched from the server.
 * onCreate loads the rules from shared preferences and finishes if they cannot be parsed,
 * registers two broadcast receivers that onDestroy unregisters, then reads contacts on a
 * background task. The invite button moves checked rows out of datas, fetches codes, sends the
 * messages and reports each sent "mobile_code" pair to the server. Rows whose send threw, or the
 * whole selection when the code request fails, are put back into the list.
 */
package com.valravik.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valravik.R;
import com.valravik.adapter.InviteMoreAdapter;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.dto.InviteMoreContact;
import com.valravik.dto.InviteRule;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.service.ValravikAction;
import com.valravik.ui.TopBarView;
import com.valravik.utils.AndroidUtil;
import com.valravik.utils.ValravikUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class InviteMoreActivity extends TnActivity {
	/**
	 * Rows backing the adapter, set by updateUI; the invite flow removes checked rows from it and
	 * appends unsent ones back.
	 */
	private ArrayList<InviteMoreContact> datas;
	private InviteMoreAdapter adapter;
	private InviteRule inviteRule;
	/**
	 * Starts true because updateUI checks every row, and the right top-bar button then reads
	 * "cancel check all".
	 */
	private boolean checkAll = true;
	private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {
		@Override
		public void onTopBarRightButtonClicked() {
			if (datas != null && datas.size() > 0) {
				for (InviteMoreContact c : datas) {
					// Each row gets the inverse of the current flag, so with checkAll true every
					// row becomes unchecked and the flag then flips to false.
					c.setChecked(!checkAll);
				}
				checkAll = checkAll ? false : true;
				adapter.notifyDataSetChanged();
				Activity activity = InviteMoreActivity.this;
				// The label names the next action: while all rows are checked it offers to cancel,
				// otherwise to check all.
				if (checkAll) {
					TopBarView.setRightText(activity,
							activity.getString(R.string.invite_cancel_checkall));
				} else {
					TopBarView.setRightText(activity,
							activity.getString(R.string.invite_checkall));
				}

			}
		}

		@Override
		public void onTopBarLeftButtonClicked() {
			finish();
		}
	};
	private ListView list;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.invite_more_invite_button:
				onInviteButtonClicked();
				break;
			case R.id.invite_more_cancel_button:
				finish();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invate_more);
		list = (ListView) findViewById(R.id.invite_more_list);
		// A new instance has no rules yet, so they are parsed from the
		// "promotion_invite_reward_rules" preference, and a missing key passes null to the parser.
		if (inviteRule == null) {
			SharedPreferences sp = AppFactory.getTNSharedPreferences();
			String invateReleSrc = sp.getString(
					"promotion_invite_reward_rules", null);
			inviteRule = InviteRule.toInvateRule(invateReleSrc);
		}
		// Without rules no message text can be built, so the activity shows a toast and closes.
		if (inviteRule == null) {
			Toast.makeText(this, getString(R.string.cannot_get_invate_message_content), Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			TopBarView.addTopBarLogic(this, topBarListener, new int[] { 0, 0, View.GONE, 0 });
			TopBarView.setRightText(this, getString(R.string.invite_cancel_checkall));
			TopBarView.setCenterText(this, getString(R.string.group_send_invite));
			// Receivers are registered only in this branch; the register flags let onDestroy skip
			// unregistering when it did not run.
			registerMessageSentReceiver();
			registerMessageDeliveryReceiver();
			Button inviteButton = (Button) findViewById(R.id.invite_more_invite_button);
			Button cancelButton = (Button) findViewById(R.id.invite_more_cancel_button);
			inviteButton.setOnClickListener(onClickListener);
			cancelButton.setOnClickListener(onClickListener);
			AsyncTask<Void, Void, ArrayList<Contact>> asyncTask = new AsyncTask<Void, Void, ArrayList<Contact>>() {
				@Override
				protected ArrayList<Contact> doInBackground(Void... params) {
					ArrayList<Contact> contacts = readContactFromPhone();
					// At most three reads in total: the first, then up to two retries 3 seconds
					// apart while the result stays empty, so about 6 seconds of waiting at worst.
					int i = 2;
					while (contacts.size() == 0 && i > 0) {
						try {
							Thread.sleep(3000l);
						} catch (InterruptedException e) {
						}
						contacts = readContactFromPhone();
						i--;
					}
					return contacts;
				}

				@Override
				protected void onPostExecute(ArrayList<Contact> result) {
					// An empty list after all retries ends the activity with a toast.
					if (result != null && result.size() > 0) {
						updateUI(result);
					} else {
						Toast.makeText(InviteMoreActivity.this,
								getString(R.string.no_invate_firend),
								Toast.LENGTH_LONG).show();
						InviteMoreActivity.this.finish();
					}
				}
			};
			asyncTask.execute();
		}
	}

	/**
	 * Wraps each contact as checked, matching checkAll's initial true, and installs a new adapter;
	 * datas and adapter are only set once this has run.
	 */
	private void updateUI(ArrayList<Contact> result) {
		if (result == null || result.size() == 0) {
			return;
		}
		ArrayList<InviteMoreContact> imcs = new ArrayList<InviteMoreContact>();
		for (int i = 0; i < result.size(); i++) {
			InviteMoreContact im = new InviteMoreContact(result.get(i), true);
			imcs.add(im);
		}
		InviteMoreAdapter adapter = new InviteMoreAdapter(this, imcs);
		list.setAdapter(adapter);
		this.datas = imcs;
		this.adapter = adapter;
	}

	/**
	 * Merges the results of the two reads, stored as phoneContacts and simContacts: every entry of
	 * the first is kept, and an entry of the second is dropped when its mobile was already seen.
	 * Example: phoneContacts A(111), simContacts B(111) and C(222) give A, C.
	 */
	private ArrayList<Contact> readContactFromPhone() {
		Account session = AppFactory.getSession();
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		ArrayList<Contact> phoneContacts = AndroidUtil.readPhoneContactList(this, session,false);
		ArrayList<Contact> simContacts = AndroidUtil.readPhoneContactList(this, session,true);
		HashSet<String> phones = new HashSet<String>();
		if (phoneContacts != null && phoneContacts.size() > 0) {
			String phone;
			for (int i = 0; i < phoneContacts.size(); i++) {
				phone = phoneContacts.get(i).getProfile().getMobile();
				phones.add(phone);
			}
			contacts.addAll(phoneContacts);
		}
		if (simContacts != null && simContacts.size() > 0) {
			String phone;
			for (int i = 0; i < simContacts.size(); i++) {
				phone = simContacts.get(i).getProfile().getMobile();
				if (!phones.contains(phone)) {
					contacts.add(simContacts.get(i));
				}
				// Adding after the check also drops later simContacts entries that repeat an
				// earlier simContacts mobile.
				phones.add(phone);
			}
		}
		return contacts;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterMessageSentReceiver();
		unregisterMessageDeliveryReceiver();
	}
	private void onInviteButtonClicked() {
		if (datas != null && datas.size() > 0) {
			// Checked rows are collected first and removed in a second loop, so removing never
			// shifts the indexes being scanned.
			ArrayList<InviteMoreContact> selectedImcs = new ArrayList<InviteMoreContact>();
			for (int i = 0; i < datas.size(); i++) {
				if (datas.get(i).isChecked()) {
					selectedImcs.add(datas.get(i));
				}
			}
			for (InviteMoreContact im : selectedImcs) {
				datas.remove(im);
			}
			// The analytics event carries the number of selected contacts and is sent only when
			// there is at least one.
			if (selectedImcs.size() > 0) {
				MobclickAgent.onEvent(getTnActivity(), "tn_invite_friend",
						"\u53d1\u9001\u77ed\u4fe1\u9080\u8bf7",
						selectedImcs.size());
			}
			// Refreshes the list so the removed rows disappear before the background send starts.
			adapter.notifyDataSetChanged();
			AsyncTask<Object, Void, ArrayList<InviteMoreContact>> sendMessageTask = new AsyncTask<Object, Void, ArrayList<InviteMoreContact>>() {
				@Override
				protected ArrayList<InviteMoreContact> doInBackground(Object... params) {
					@SuppressWarnings("unchecked")
					ArrayList<InviteMoreContact> selectedImcs = (ArrayList<InviteMoreContact>) params[0];
					InviteRule inviteRule = (InviteRule) params[1];
					Account session = AppFactory.getSession();
					// One code is requested per selected contact, and code i is later paired with
					// contact i.
					NetResult<ArrayList<String>> icResult = NetAccess
							.getInviteCode(session.getUsrId(),
									session.getPassword(), selectedImcs.size());
					if (icResult.isSuccess()) {
						ArrayList<String> inviteCodes = icResult.getResult();
						ArrayList<String> itedMobileAndCodes = new ArrayList<String>();
						ArrayList<String> itedMobiles = new ArrayList<String>();
						ArrayList<InviteMoreContact> unsent = new ArrayList<InviteMoreContact>();
						for (int i = 0; i < selectedImcs.size(); i++) {
							try {
								InviteMoreContact imc = selectedImcs.get(i);
								String mobile = imc.getContact().getProfile()
										.getMobile();
								String inviteCode = inviteCodes.get(i);
								// The message is the rule's text, the download URL and the code
								// joined with no separator.
								String messageContent = new StringBuffer()
										.append(inviteRule.getMsmMsg())
										.append(inviteRule.getDownUrl())
										.append(inviteCode).toString();
								SmsManager smsManager = SmsManager.getDefault();
								// Passing i as the request code keeps each one-shot PendingIntent
								// distinct, since extras alone do not make pending intents differ;
								// each carries the contact's mobile.
								Intent deliveryIntent = new Intent(
										new Intent(
												"valravik.intent.action.SMS_MESSAGE_DELIVERY"));
								deliveryIntent.putExtra("mobile", mobile);
								PendingIntent deliveryPendingIntent = PendingIntent
										.getBroadcast(
												InviteMoreActivity.this, i,
												deliveryIntent,
												PendingIntent.FLAG_ONE_SHOT);
								ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
								deliveryIntents.add(deliveryPendingIntent);
								// divideMessage splits long text into parts; no sent intents are
								// passed, only the delivery list.
								smsManager.sendMultipartTextMessage(mobile,
										null, smsManager
												.divideMessage(messageContent),
										null, deliveryIntents);
								itedMobileAndCodes.add(new StringBuffer()
										.append(mobile).append('_')
										.append(inviteCode).toString());
								itedMobiles.add(mobile);
							} catch (Exception e) {
								// Any exception, for example inviteCodes holding fewer codes than
								// there are contacts, marks just that contact as unsent and the
								// loop goes on.
								unsent.add(selectedImcs.get(i));
							}
						}
						// Only mobiles whose send call returned are recorded, each paired
						// with its code as "mobile_code", for example "13800000000_ab12".
						ValravikUtil.addToSentInvitedList(itedMobiles);
						NetAccess.recordInviteCodes(session.getUsrId(),
								session.getPassword(), itedMobileAndCodes
										.toArray(new String[itedMobileAndCodes
												.size()]));
						return unsent;
					}
					// When the code request fails, the whole selection is returned so every row
					// goes back into the list.
					return selectedImcs;
				}

				@Override
				protected void onPostExecute(ArrayList<InviteMoreContact> unsent) {
					// With nothing unsent a success toast is shown; otherwise the unsent rows are
					// appended to the end of the list.
					if (unsent.isEmpty()) {
						Toast.makeText(InviteMoreActivity.this, getString(R.string.contact_invate_success),
								Toast.LENGTH_LONG).show();
					} else {
						datas.addAll(unsent);
						adapter.notifyDataSetChanged();
					}
				}
			};
			sendMessageTask.execute(selectedImcs, inviteRule);
		}
	}

	/**
	 * Tracks registration so unregisterMessageSentReceiver calls unregisterReceiver at most once
	 * per registration.
	 */
	private boolean messageSentReceiverRegister = false;
	private BroadcastReceiver messageSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private void registerMessageSentReceiver() {
		registerReceiver(messageSentReceiver,
				ValravikAction.SMS_MESSAGE_SENT_FILTER);
		messageSentReceiverRegister = true;
	}

	private void unregisterMessageSentReceiver() {
		if (messageSentReceiverRegister) {
			unregisterReceiver(messageSentReceiver);
			messageSentReceiverRegister = false;
		}
	}

	private boolean messageDeliveryReceiverRegister = false;
	private BroadcastReceiver messageDeliveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each delivery broadcast received while registered reports one sent message to the
			// server.
			Account session = AppFactory.getSession();
			NetAccess.recordSentCount(session.getUsrId(),
					session.getPassword(), 1);
		}
	};

	private void registerMessageDeliveryReceiver() {
		registerReceiver(messageDeliveryReceiver,
				ValravikAction.SMS_MESSAGE_DELIVERY_FILTER);
		messageDeliveryReceiverRegister = true;
	}

	private void unregisterMessageDeliveryReceiver() {
		if (messageDeliveryReceiverRegister) {
			unregisterReceiver(messageDeliveryReceiver);
			messageDeliveryReceiverRegister = false;
		}
	}

}
