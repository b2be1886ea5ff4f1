/*
 * Hosts the five-panel main menu, forwarding each lifecycle step, button click, back key, top-bar
 * click and activity result to static panel classes, with the inherited currentIndex choosing the
 * panel for per-panel events. Five broadcast receivers are registered in onCreate and cancelled in
 * onDestroy, each guarded by its own boolean flag so a repeated register or cancel does nothing.
 * Incoming messages, presence changes and UI-update broadcasts are fanned out to the panels. A
 * repeating five-minute alarm is armed in onStart and cancelled in onStop, and the first resume
 * runs one-time entry and version-check work.
 */
package com.valravik.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.dalranix.core.agent.PubUserToKnow;
import com.dalranix.core.utils.LogUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Message;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.service.ValravikAction;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.utils.ValravikUtil;
import com.valravik.utils.UpdateVersionUtils;

import java.util.Stack;

/**
 * @description 总的菜单列表
 */
public class MenuActivity extends BasicMenuActivity {
	/**
	 * Shared by the alarm intent and the timer receiver's filter; startTimer and stopTimer must
	 * build the same intent so that cancel matches the scheduled broadcast.
	 */
	private static final String ACTION_TIMER_IN_MENU = "valravik.intent.menu.action.ACTION_TIMER_IN_MENU";
	/**
	 * Copy of the session account taken in onCreate; here only its gender is read, to pick the
	 * second bottom button's label.
	 */
	private Account account;
	private TnMenuAdLogic tnMenuAdLogic;

	/**
	 * Each receiver has a flag like this one, set on register and cleared on cancel, so calling
	 * either direction twice has no effect.
	 */
	private boolean registerTimerReceiver = false;
	// 定时广播目前不做处理
	private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Assigned in onCreate, which runs before onStart first uses it in startTimer.
	 */
	private AlarmManager alarm;
	private boolean registerRaonanMessageReceiver = false;
	/**
	 * Ordered-broadcast receiver for new chat messages. Flagging the result extras lets receivers
	 * later in the order see that the menu took the message. Messages from the system account
	 * reach only the second panel; any other sender also updates the first, fourth and fifth
	 * panels, is registered for the new-message animation and is recorded as a recent chat user.
	 * Action code 4 is passed for every message.
	 */
	private BroadcastReceiver valravikMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = getResultExtras(true);
			extras.putBoolean("message_menu_received", true);
			// A Message is expected under the key message; its sender id decides which panels are
			// told.
			Message message = (Message) intent.getSerializableExtra("message");
			LogUtils.log("Receive Message[MenuActivity.valravikMessageReceiver.onReceive]" + message);
			if (!Config.JABBER_SYSTEM_ACCOUNT.equals(message.getSenderId())) {
				// 接收到消息之后，设置动画效果，来通知用户有新消息了
				GlobalData.receiveMessage(message.getSenderId(), message.getId(), 1);
				MenuFirstPanel.updateUI(intent, 4);
			}
			MenuSecondPanel_1.updateUI(intent, 4);
			MenuSecondPanel_1.onReceivedMessage(message);
			if (!Config.JABBER_SYSTEM_ACCOUNT.equals(message.getSenderId())) {
				MenuFourPanel.updateUI(intent, 4);
				MenuFivePanel_MoreList.updateUI(intent, 4);

				ValravikUtil.markRecentChatUser(context, message.getSenderId());
			}
		}
	};;

	/**
	 * 第一次resume的标志
	 */
	private boolean isFirstResume = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content view is set, so it precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Receivers are registered before the panels are created; onDestroy cancels the same five.
		registerOrCancelPresenceReceiver(true);
		registerOrCancelTimerReceiver(true);
		registerRaonanMessageReceiver(true);
		registerOrCancelUpdateUiReceiver(true);
		registerOrCancelUpdateCollectionUiReceiver(true);

		MenuFirstPanel.onCreate(this, savedInstanceState);
		MenuSecondPanel_1.onCreate(this, savedInstanceState);
		MenuThreePanel.onCreate(this, savedInstanceState);
		MenuFourPanel.onCreate(this, savedInstanceState);
		MenuFivePanel_MoreList.onCreate(this, savedInstanceState);

		alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// A launch extra register set to true marks a newly registered user, who is shown the tips
		// and the profile tips layout.
		if (getIntent().getBooleanExtra("register", false)) {
			ValravikUtil.showNewUserTips(this);
			findViewById(R.id.profile_tips_layout).setVisibility(View.VISIBLE);
		}
		account = AppFactory.getSession().copy();
		if (account.isFemale()) {
			setBottomButtonTwoTextResource(R.string.tn_baby_center);// 宝贝中心
		} else {
			setBottomButtonTwoTextResource(R.string.tn_taoshou_center);// 淘手中心
		}

		// The ad logic receives the same saved state as the panels.
		tnMenuAdLogic = new TnMenuAdLogic(this);
		tnMenuAdLogic.onCreate(savedInstanceState);

		PubUserToKnow.execute(getTnActivity(), 3);
	}

	/**
	 * Called from onResume on the first resume only, guarded by isFirstResume.
	 */
	protected void onFirstResume() {
		ValravikUtil.afterInMenu(this);
		UpdateVersionUtils.checkVersion(this);
	}

	@Override
	public void toFeedback() {
		MenuFivePanel_MoreList.feedBack();
	}

	@Override
	protected void onStart() {
		// Panels start before the alarm is armed and before super.onStart; onStop reverses this,
		// cancelling the timer first.
		MenuFirstPanel.onStart(this);
		MenuSecondPanel_1.onStart(this);
		MenuThreePanel.onStart(this);
		MenuFourPanel.onStart(this);
		MenuFivePanel_MoreList.onStart(this);
		startTimer();
		super.onStart();
	}

	@Override
	protected void onStop() {
		stopTimer();
		MenuFirstPanel.onStop(this);
		MenuSecondPanel_1.onStop(this);
		MenuThreePanel.onStop(this);
		MenuFourPanel.onStop(this);
		MenuFivePanel_MoreList.onStop(this);
		super.onStop();
	}

	/**
	 * Schedules a repeating wakeup broadcast every 300000 ms (5 × 60 × 1000), first firing five
	 * minutes of elapsed time from now. Because the same action and request code 0 give an equal
	 * PendingIntent, calling this again replaces the earlier schedule instead of adding a second
	 * one.
	 */
	private void startTimer() {
		Intent intent = new Intent(ACTION_TIMER_IN_MENU);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 60 * 1000,
				5 * 60 * 1000, pendingIntent);
	}

	/**
	 * Rebuilds an equal PendingIntent with the same action and request code 0, so
	 * AlarmManager.cancel matches the one set by startTimer.
	 */
	private void stopTimer() {
		Intent intent = new Intent(ACTION_TIMER_IN_MENU);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		alarm.cancel(pendingIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFirstResume) {
			isFirstResume = false;
			onFirstResume();
		}

		// Only the panel at currentIndex is resumed. Index 1 maps to the second panel and 2 to the
		// first, the same mapping the top-bar handlers use.
		switch (currentIndex) {
		case 1:
			MenuSecondPanel_1.onResume(this);
			break;
		case 2:
			MenuFirstPanel.onResume(this);
			break;
		case 3:
			MenuThreePanel.onResume(this);
			break;
		case 4:
			MenuFourPanel.onResume(this);
			break;
		case 5:
			MenuFivePanel_MoreList.onResume(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Only panel 3 handles context menu choices; on any other index true is returned without
	 * calling super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean superback = true;
		switch (currentIndex) {
		case 3:
			superback = MenuThreePanel.onContextItemSelected(item);
			break;
		}
		return superback;
	}

	@Override
	protected void onSecondButtonClick() {
		MenuSecondPanel_1.onFocus(this);
	}

	@Override
	protected void onFirstButtonClick() {
		MenuFirstPanel.onFocus(this);
	}

	@Override
	protected void onThreeButtonClick() {
		MenuThreePanel.onFocus(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is offered first to the current panel (3, 1 or 4); if that panel returns true the
		// key is consumed, otherwise the base class handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentIndex == 3) {
				if (MenuThreePanel.onBackKeyDown()) {
					return true;
				}
			} else if (currentIndex == 1) {
				if (MenuSecondPanel_1.onBackKeyDown()) {
					return true;
				}
			} else if (currentIndex == 4) {
				if (MenuFourPanel.onKeyDown(keyCode, event)) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Each cancel swallows the exception raised for a receiver that is not registered and then
		// clears its flag.
		registerOrCancelPresenceReceiver(false);
		registerOrCancelTimerReceiver(false);
		registerRaonanMessageReceiver(false);
		registerOrCancelUpdateUiReceiver(false);
		registerOrCancelUpdateCollectionUiReceiver(false);

		MenuFirstPanel.onDestroy(this);
		MenuSecondPanel_1.onDestroy(this);
		MenuThreePanel.onDestroy(this);
		MenuFourPanel.onDestroy(this);
		MenuFivePanel_MoreList.onDestroy(this);

		super.onDestroy();
	}

	@Override
	protected void onFourButtonClick() {
		MenuFourPanel.onFocus(this);
	}

	@Override
	protected void onFiveButtonClick() {
		MenuFivePanel_MoreList.onFocus(this);
	}

	/**
	 * Routes the search button to the right-button handler of the panel at currentIndex; indexes
	 * outside 1 to 5 do nothing.
	 */
	@Override
	protected void onTopBarSearchButtonClicked() {
		switch (currentIndex) {
		case 1:
			MenuSecondPanel_1.onTopBarRightButtonClicked();
			break;
		case 2:
			MenuFirstPanel.onTopBarRightButtonClicked();
			break;
		case 3:
			MenuThreePanel.onTopBarRightButtonClicked();
			break;
		case 4:
			MenuFourPanel.onTopBarRightButtonClicked();
			break;
		case 5:
			MenuFivePanel.onTopBarRightButtonClicked();
			break;
		}
	}

	@Override
	protected void onTopBarReturnButtonClicked() {
		// Indexes 1 to 4 go to that panel's left-button handler; 5 and any other index fall back
		// to the base behaviour.
		switch (currentIndex) {
		case 1:
			MenuSecondPanel_1.onTopBarLeftButtonClicked();
			break;
		case 2:
			MenuFirstPanel.onTopBarLeftButtonClicked();
			break;
		case 3:
			MenuThreePanel.onTopBarLeftButtonClicked();
			break;
		case 4:
			MenuFourPanel.onTopBarLeftButtonClicked();
			break;
		default:
			super.onTopBarReturnButtonClicked();
			break;
		}
	}

	@Override
	protected void onIntoPanel(Stack<Integer> lastIndexHistory) {
	}

	/**
	 * Reached when the panel history stack runs out; the app is exited.
	 */
	@Override
	protected void onHistoryStackEmpty() {
		exitApplication();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After super, every result reaches panels three, one and four in that order, whatever its
		// request code.
		super.onActivityResult(requestCode, resultCode, data);
		MenuThreePanel.onActivityResult(requestCode, resultCode, data);
		MenuFirstPanel.onActivityResult(requestCode, resultCode, data);
		MenuFourPanel.onActivityResult(requestCode, resultCode, data);
	}

	private void registerRaonanMessageReceiver(boolean isReg) {
		if (isReg) {
			if (!registerRaonanMessageReceiver) {
				// Priority 1000 and the received-message permission place this receiver early in
				// the ordered broadcast and limit it to senders holding that permission.
				IntentFilter filter = new IntentFilter("valravik.intent.action.RECEIVED_MESSAGE");
				filter.setPriority(1000);
				registerReceiver(valravikMessageReceiver, filter, ValravikAction.PERMISSION_RECEIVED_MESSAGE, null);
				registerRaonanMessageReceiver = true;
			}
		} else {
			if (registerRaonanMessageReceiver) {
				try {
					unregisterReceiver(valravikMessageReceiver);
				} catch (Exception e) {
				}

				registerRaonanMessageReceiver = false;
			}
		}
	}

	private boolean updateUiReceiverRegister = false;
	private BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing action extra reads as -1 and is ignored; any other value is passed
			// unchanged to four panels.
			int action = intent.getIntExtra("action", -1);
			if (-1 != action) {
				MenuFirstPanel.updateUI(intent, action);
				MenuSecondPanel_1.updateUI(intent, action);
				MenuFourPanel.updateUI(intent, action);
				MenuFivePanel_MoreList.updateUI(intent, action);
			}
		}
	};

	private void registerOrCancelUpdateUiReceiver(boolean isReg) {
		if (isReg) {
			if (!updateUiReceiverRegister) {
				registerReceiver(updateUiReceiver, ValravikAction.UPDATE_UI_FILTER);
				updateUiReceiverRegister = true;
			}
		} else {
			if (updateUiReceiverRegister) {
				try {
					unregisterReceiver(updateUiReceiver);
				} catch (IllegalArgumentException e) {
				}
				updateUiReceiverRegister = false;
			}
		}
	}

	private boolean collectionReceiverRegister = false;
	private BroadcastReceiver updateCollectionUiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// As with updateUiReceiver, -1 means no action; other values go to the first and
			// second panels' collection views.
			int action = intent.getIntExtra("action", -1);
			if (-1 != action) {
				MenuFirstPanel.updateCollectionUI(intent, action);
				MenuSecondPanel_1.updateCollectionUI(intent, action);
			}
		}
	};

	private void registerOrCancelUpdateCollectionUiReceiver(boolean isReg) {
		if (isReg) {
			if (!collectionReceiverRegister) {
				registerReceiver(updateCollectionUiReceiver, ValravikAction.COLLECTION_UI_UPDATE);
				collectionReceiverRegister = true;
			}
		} else {
			if (collectionReceiverRegister) {
				try {
					unregisterReceiver(updateCollectionUiReceiver);
				} catch (IllegalArgumentException e) {
				}
				collectionReceiverRegister = false;
			}
		}
	}

	private void registerOrCancelTimerReceiver(boolean isReg) {
		if (isReg) {
			if (!registerTimerReceiver) {
				IntentFilter filter = new IntentFilter(ACTION_TIMER_IN_MENU);
				registerReceiver(timerReceiver, filter);
				registerTimerReceiver = true;
			}
		} else {
			if (registerTimerReceiver) {
				try {
					unregisterReceiver(timerReceiver);
				} catch (IllegalArgumentException e) {
				}
				registerTimerReceiver = false;
			}
		}
	}

	private boolean presenceReceiverRegister = false;
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The presence is read on the receiving thread and handed to the second panel through
			// runOnUiThread.
			final Presence presence = (Presence) intent.getSerializableExtra("presence");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MenuSecondPanel_1.onPresence(presence);
				}
			});
		}
	};

	private void registerOrCancelPresenceReceiver(boolean isReg) {
		if (isReg) {
			if (!presenceReceiverRegister) {
				registerReceiver(presenceReceiver, ValravikAction.RECEIVED_PRESENCE_FILTER);
				presenceReceiverRegister = true;
			}
		} else {
			if (presenceReceiverRegister) {
				try {
					unregisterReceiver(presenceReceiver);
				} catch (Exception e) {
				}
				presenceReceiverRegister = false;
			}
		}
	}

	@Override
	public void onCropImage(String filePath) {
		// Cropped image paths are handled by the fourth panel only.
		MenuFourPanel.onCropImage(filePath);
	}

	@Override
	protected void onFourthPanelLostFocus() {
		MenuFourPanel.onLoseFocus(this);
	}

	// 跳转到推荐
	public void toRecommendPanel() {
		// Index 2 is the first panel under the mapping used in onResume.
		toView(2, false);
	}

	/**
	 * Delegates to the second panel, which holds the message list.
	 */
	public boolean justSystemMessage() {
		return MenuSecondPanel_1.justSystemMessage();
	}

	public void refreshMenuSecondPanel_1() {
		MenuSecondPanel_1.refresh();
	}
}
