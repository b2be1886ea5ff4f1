/*
 * Shows the settings screen, whose rows sit in one container and are routed by view id to other
 * screens, the system locale settings, a feedback prompt or an exit confirmation. onCreate sets up
 * the layout and top bar, wires each direct RelativeLayout row to onItemClick, and registers the
 * presence receiver, which onDestroy unregisters. Feedback is guarded by a static flag. The flag
 * blocks a second prompt until the current one is cancelled or its upload task reaches
 * onPostExecute.
 */
package com.valravik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.service.ValravikAction;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;

public class SettingActivity extends TnActivity {
    /**
     * Records whether presenceReceiver is registered, so registering and unregistering each happen
     * at most once per pairing; Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    private boolean presenceReceiverRegister = false;
    /**
     * Static, so every SettingActivity instance shares it. It is set when the feedback prompt
     * opens and cleared when the prompt is cancelled or the upload finishes.
     */
    private static boolean submitFeedBacking = false;

    private BroadcastReceiver presenceReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws; the custom top
        // bar takes the place of the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);

        // The first and last entries are VISIBLE and the middle two GONE. Of the listener's two
        // callbacks, only the left one acts.
        TopBarView.addTopBarLogic(this, topBarListener, new int[] { View.VISIBLE, View.GONE, View.GONE, View.VISIBLE });
        TopBarView.setCenterText(this, getString(R.string.settings));
        // Has to follow setContentView, because it looks up the item container in the inflated
        // layout.
        setOnItemPressedBackground(this);
        registerPresenceReceiver();
    }

    /**
     * Dispatches on the clicked row's id, and unlisted ids do nothing. One Intent is built up
     * front and filled in only by the branches that need it.
     */
    private void onItemClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.modify_account:
                MobclickAgent.onEvent(getTnActivity(), "tn_setting", "修改账户");
                intent.setClass(this, EditAccountActivity.class);
                startActivity(intent);
                break;
            case R.id.account_setting_item:
                // This row launches from the static menuActivity rather than from this activity;
                // when that is null the click does nothing and logs no event either.
                if (MenuFivePanel_MoreList.menuActivity != null) {
                    MobclickAgent.onEvent(getTnActivity(), "tn_setting", "账户设置");
                    intent.setClass(MenuFivePanel_MoreList.menuActivity, AccountSettingsActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.setting_message_notify_item:
                MobclickAgent.onEvent(getTnActivity(), "tn_setting", "消息提醒");
                intent.setClass(this, SettingMessageNotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_item:
                feedBack();
                break;
            case R.id.setting_language_item:
               // Opens the system locale settings instead of an in-app screen, and logs no
               // MobclickAgent event.
               startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
               break;
            case R.id.setting_exit_system_item:
                MobclickAgent.onEvent(getTnActivity(), "tn_setting", "退出系统");
                onExitSystemClicked();
                break;
        }
    }

    private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {
        public void onTopBarRightButtonClicked() {
        }
        public void onTopBarLeftButtonClicked() {
            SettingActivity.this.finish();
        }
    };

    private void registerPresenceReceiver() {
        if (!presenceReceiverRegister) {
            registerReceiver(presenceReceiver, ValravikAction.RECEIVED_PRESENCE_FILTER);
            presenceReceiverRegister = true;
        }
    }
    
    private void unregisterPresenceReceiver() {
        if (presenceReceiverRegister) {
            unregisterReceiver(presenceReceiver);
            presenceReceiverRegister = false;
        }
    }

    private void onExitSystemClicked() {
        // Only the confirm callback acts, by starting ExitActivity; cancelling leaves this screen
        // as it is.
        ActivityGlobal.alert(this, getString(R.string.sure_to_exit), true,
                new ActivityGlobal.AlertCallback() {
                    public void do_something() {
                        Intent i = new Intent();
                        i.setClass(SettingActivity.this, ExitActivity.class);
                        startActivity(i);
                    }
                    public void onCancel() {
                    }
                });
    }
    
    /**
     * Static helper that takes the activity explicitly. Only direct RelativeLayout children of the
     * container get the listener, so other child types and rows nested deeper stay unclickable.
     */
    private static void setOnItemPressedBackground(final SettingActivity activity) {
        View.OnClickListener onItemClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                activity.onItemClick(v);
            }
        };
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.setting_items_container);
        int childCount = linearLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = linearLayout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                view.setOnClickListener(onItemClickListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy(); the flag check turns it into a no-op when registration
        // never happened.
        unregisterPresenceReceiver();
    }
    
    private void feedBack() {
        MobclickAgent.onEvent(getTnActivity(), "tn_setting", "问题反馈");
        // The event above is logged on every tap, but the prompt opens only while the static flag
        // is clear, so repeated taps cannot stack prompts.
        if (!submitFeedBacking) {
            submitFeedBacking = true;
            ActivityGlobal.prompt(this, R.string.feedback_title, R.string.feedback_title, "", true, true, new ActivityGlobal.PromptCallback() {
                @Override
                public void do_something(final String value) {
                    // The session is read on the UI thread when the user submits. Its user id
                    // travels to the task as a decimal string, next to the entered text.
                    Account account = AppFactory.getSession();
                    new AsyncTask<String, Void, Boolean>() {
        
                        @Override
                        protected void onPreExecute() {
                            showProgressDialog("正在提交反馈...");
                        }
        
                        @Override
                        protected Boolean doInBackground(String... params) {
                            // Runs off the UI thread. params[0] is the user id string, turned back
                            // into an Integer by Integer.decode, and params[1] is the feedback
                            // text, in the order given to execute below.
                            return NetAccess.sendFeedBack(Integer.decode(params[0]), params[1]).getResult();
                        }
        
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            // The success event and flag reset run whatever result came back,
                            // including false; the toast tells which.
                            MobclickAgent.onEvent(getTnActivity(), "tn_setting", "反馈成功");
                            closeProgressDialog();
                            SettingActivity.submitFeedBacking = false;
                            // Boolean.TRUE.equals treats a null result like false, with no
                            // unboxing NullPointerException.
                            if (Boolean.TRUE.equals(aBoolean)) {
                                Toast.makeText(SettingActivity.this, R.string.feedback_ok, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingActivity.this, "反馈提交失败，请稍后再试。", Toast.LENGTH_SHORT).show();
                            }
                        }
        
                    }.execute(String.valueOf(account.getUsrId()), value);
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Without this reset, a cancelled prompt would leave the static flag set, and
                    // the feedback row would stay dead for as long as the class stays loaded.
                    submitFeedBacking = false;
                }
            }, 0);
        }
    }

}
