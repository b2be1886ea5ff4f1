/*
 * Lets the user choose how three groups, cvs, nfc and uool, signal new messages; each group is a
 * radio set of clickable rows. onCreate loads a NotificationConfig, checks the buttons that match
 * it, and wires every row to onItemClick, which moves the check mark and changes the in-memory
 * config. Nothing is stored until the left top-bar button or the back key calls
 * saveNotificationConfig, which writes the config's toString form to shared preferences under
 * notification_config. Exclusivity is kept by hand: clearChecked walks the group recursively and
 * reaches buttons inside nested layouts, which RadioGroup alone does not make exclusive.
 */
package com.valravik.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.valravik.R;
import com.valravik.dto.NotificationConfig;
import com.valravik.factory.AppFactory;
import com.valravik.ui.TopBarView;

public class SettingMessageNotificationActivity extends TnActivity {
    
    /**
     * Loaded once in onCreate and changed by every row click. It is the only thing
     * saveNotificationConfig writes.
     */
    private NotificationConfig config;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_message_notification);

        TopBarView.addTopBarLogic(this, topBarListener, new int[] { View.VISIBLE, View.GONE, View.GONE, View.VISIBLE });
        TopBarView.setCenterText(this, getString(R.string.setting_message_notification));
        TopBarView.setLeftText(this, getString(R.string.done));
        
        // Must be loaded before initForActivity, which reads it.
        config = NotificationConfig.get();
        initForActivity();
        setOnItemPressedBackground(this);
    }
    
    /**
     * For each group, first unchecks every button, then checks the button for each flag the config
     * reports as set. The checks are independent, so what is shown mirrors the config's flags
     * exactly.
     */
    private void initForActivity() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.cvs_nfc_radio_group);
        clearChecked(radioGroup);
        if (config.isCvsNothing()) {
            ((RadioButton) findViewById(R.id.cvs_nfc_nothing_checkbox)).setChecked(true);
        }
        if (config.isCvsVibrate()) {
            ((RadioButton) findViewById(R.id.cvs_nfc_vibrate_checkbox)).setChecked(true);
        }
        if (config.isCvsAudio()) {
            ((RadioButton) findViewById(R.id.cvs_nfc_audio_checkbox)).setChecked(true);
        }
        if (config.isCvsAudioVibrate()) {
            ((RadioButton) findViewById(R.id.cvs_nfc_audio_vibrate_checkbox)).setChecked(true);
        }
        
        radioGroup = (RadioGroup) findViewById(R.id.nfc_nfc_radio_group);
        clearChecked(radioGroup);
        if (config.isNfcNothing()) {
            ((RadioButton) findViewById(R.id.nfc_nfc_nothing_checkbox)).setChecked(true);
        }
        if (config.isNfcVibrate()) {
            ((RadioButton) findViewById(R.id.nfc_nfc_vibrate_checkbox)).setChecked(true);
        }
        if (config.isNfcAudio()) {
            ((RadioButton) findViewById(R.id.nfc_nfc_audio_checkbox)).setChecked(true);
        }
        if (config.isNfcAudioVibrate()) {
            ((RadioButton) findViewById(R.id.nfc_nfc_audio_vibrate_checkbox)).setChecked(true);
        }

        // The uool group offers only two choices, nothing or notification.
        radioGroup = (RadioGroup) findViewById(R.id.uool_nfc_radio_group);
        clearChecked(radioGroup);
        if (config.isUoolNothing()) {
            ((RadioButton) findViewById(R.id.uool_nfc_nothing_checkbox)).setChecked(true);
        }
        if (config.isUoolNotification()) {
            ((RadioButton) findViewById(R.id.uool_nfc_notification_checkbox)).setChecked(true);
        }
    }
    
    /**
     * Each case updates the view first and then the config; unlisted ids are ignored. The changes
     * reach storage only when the screen is left through the left button or the back key.
     */
    private void onItemClick(View view) {
        switch (view.getId()) {
        case R.id.cvs_nfc_nothing_item:
            switchCheckBox(R.id.cvs_nfc_radio_group, R.id.cvs_nfc_nothing_checkbox);
            config.makeUseCvsNothing();
            break;
        case R.id.cvs_nfc_vibrate_item:
            switchCheckBox(R.id.cvs_nfc_radio_group, R.id.cvs_nfc_vibrate_checkbox);
            config.makeUseCvsVibrate();
            break;
        case R.id.cvs_nfc_audio_item:
            switchCheckBox(R.id.cvs_nfc_radio_group, R.id.cvs_nfc_audio_checkbox);
            config.makeUseCvsAudio();
            break;
        case R.id.cvs_nfc_audio_vibrate_item:
            switchCheckBox(R.id.cvs_nfc_radio_group, R.id.cvs_nfc_audio_vibrate_checkbox);
            config.makeUseCvsAudioVibrate();
            break;
            
        case R.id.nfc_nfc_nothing_item:
            switchCheckBox(R.id.nfc_nfc_radio_group, R.id.nfc_nfc_nothing_checkbox);
            config.makeUseNfcNothing();
            break;
        case R.id.nfc_nfc_vibrate_item:
            switchCheckBox(R.id.nfc_nfc_radio_group, R.id.nfc_nfc_vibrate_checkbox);
            config.makeUseNfcVibrate();
            break;
        case R.id.nfc_nfc_audio_item:
            switchCheckBox(R.id.nfc_nfc_radio_group, R.id.nfc_nfc_audio_checkbox);
            config.makeUseNfcAudio();
            break;
        case R.id.nfc_nfc_audio_vibrate_item:
            switchCheckBox(R.id.nfc_nfc_radio_group, R.id.nfc_nfc_audio_vibrate_checkbox);
            config.makeUseNfcAudioVibrate();
            break;
            
        case R.id.uool_nfc_notification_item:
            switchCheckBox(R.id.uool_nfc_radio_group, R.id.uool_nfc_notification_checkbox);
            config.makeUseUoolNotification();
            break;
        case R.id.uool_nfc_nothing_item:
            switchCheckBox(R.id.uool_nfc_radio_group, R.id.uool_nfc_nothing_checkbox);
            config.makeUseUoolNothing();
            break;
        }
    }

    /* OnClickListeners */
    /**
     * 完成设置
     */
    private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {
        public void onTopBarRightButtonClicked() {
        }
        // Saves before finishing, so the left button, labelled with the done text, keeps the
        // choices.
        public void onTopBarLeftButtonClicked() {
            saveNotificationConfig();
            SettingMessageNotificationActivity.this.finish();
        }
    };

    /* private methods */
    private void saveNotificationConfig() {
        // commit() writes synchronously on the UI thread. The stored string's format is whatever
        // NotificationConfig.toString produces.
        AppFactory.getTNSharedPreferences().edit().putString("notification_config", config.toString()).commit();
    }

    /**
     * Clears the whole group, nested buttons included, before checking the target, so the target
     * ends up the only checked button in the group.
     */
    private void switchCheckBox(int radioGroupID, int checkId) {
        RadioGroup radioGroup = (RadioGroup) findViewById(radioGroupID);
        clearChecked(radioGroup);
        ((RadioButton) findViewById(checkId)).setChecked(true);
    }

    /**
     * Depth-first walk that unchecks RadioButtons at any depth and descends into every other
     * ViewGroup; plain views are skipped.
     */
    private void clearChecked(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof RadioButton) {
                ((RadioButton)view).setChecked(false);
            } else if (view instanceof ViewGroup) {
                clearChecked((ViewGroup) view);
            }
        }
    }

    /**
     * Static helper that takes the activity explicitly and hands the container's rows to the
     * recursive wiring below.
     */
    private static void setOnItemPressedBackground(final SettingMessageNotificationActivity activity) {
        View.OnClickListener onItemClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                activity.onItemClick(v);
            }
        };
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.setting_msg_nfc_items_container);
        setItemClickedListener(linearLayout, onItemClickListener);
    }
    
    /**
     * Descends into RadioGroup children; casting them to LinearLayout is valid because RadioGroup
     * extends LinearLayout. Only RelativeLayout rows get the listener, so rows under any other
     * container type are never reached.
     */
    private static void setItemClickedListener(LinearLayout linearLayout, View.OnClickListener onItemClickListener) {
        int childCount = linearLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = linearLayout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                view.setOnClickListener(onItemClickListener);
            } else if (view instanceof RadioGroup) {
                setItemClickedListener((LinearLayout)view, onItemClickListener);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saves on back before passing the key to the default handling; all other keys go straight
        // through unchanged.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            saveNotificationConfig();
        }
        return super.onKeyDown(keyCode, event);
    }

}
