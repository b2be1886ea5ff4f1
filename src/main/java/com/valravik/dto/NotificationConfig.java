/*
 * Keeps the user's notification choices in one lazily loaded shared instance. get reads it once
 * from shared preferences under "notification_config" and falls back to defaults when that value
 * is missing or malformed. The flags form three groups, and each makeUse method clears its group
 * before setting one flag, leaving exactly one flag true in that group. toString and
 * toNotificationConfig define the comma-separated text form, and the static onCvs, onNfc and
 * isUoolNotify read the shared instance to decide how to alert.
 */
package com.valravik.dto;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.valravik.R;
import com.valravik.factory.AppFactory;

/**
 * 通知提醒方式的配置，首次使用时从preferences中读取
 */
public class NotificationConfig {
    private static Vibrator vibrator;

    // CVS notification

    private boolean cvsNothing = false;
    /**
     * With these defaults, the cvs group uses vibrate, the nfc group uses audio and the uool group
     * uses nothing.
     */
    private boolean cvsVibrate = true;
    private boolean cvsAudio = false;
    private boolean cvsAudioVibrate = false;

    // NFC notification
    private boolean nfcNothing = false;
    private boolean nfcVibrate = false;
    private boolean nfcAudio = true;
    private boolean nfcAudioVibrate = false;

    // UOOL notification
    private boolean uoolNothing = true;
    private boolean uoolNotification = false;

    /**
     * Shared instance created by get; later changes made through the makeUse methods are seen by
     * every caller of get.
     */
    private static NotificationConfig config;

    public static NotificationConfig get() {
        if (null == config) {
            // An empty stored value splits into one element, so reading temps[1] throws and
            // toNotificationConfig returns null, which leads to a default instance.
            config = toNotificationConfig(AppFactory.getTNSharedPreferences().getString("notification_config", ""));
            if (null == config) {
                config = new NotificationConfig();
            }
        }
        return config;
    }

    private void clearCvs() {
        cvsNothing = false;
        cvsVibrate = false;
        cvsAudio = false;
        cvsAudioVibrate = false;
    }

    private void clearNfc() {
        nfcNothing = false;
        nfcVibrate = false;
        nfcAudio = false;
        nfcAudioVibrate = false;
    }

    private void clearUool() {
        uoolNothing = false;
        uoolNotification = false;
    }

    public boolean isCvsNothing() {
        return cvsNothing;
    }

    public void makeUseCvsNothing() {
        clearCvs();
        cvsNothing = true;
    }

    public boolean isCvsVibrate() {
        return cvsVibrate;
    }

    public void makeUseCvsVibrate() {
        clearCvs();
        cvsVibrate = true;
    }

    public boolean isCvsAudio() {
        return cvsAudio;
    }

    public void makeUseCvsAudio() {
        clearCvs();
        cvsAudio = true;
    }

    public boolean isCvsAudioVibrate() {
        return cvsAudioVibrate;
    }

    public void makeUseCvsAudioVibrate() {
        clearCvs();
        cvsAudioVibrate = true;
    }

    public boolean isNfcNothing() {
        return nfcNothing;
    }

    public void makeUseNfcNothing() {
        clearNfc();
        nfcNothing = true;
    }

    public boolean isNfcVibrate() {
        return nfcVibrate;
    }

    public void makeUseNfcVibrate() {
        clearNfc();
        nfcVibrate = true;
    }

    public boolean isNfcAudio() {
        return nfcAudio;
    }

    public void makeUseNfcAudio() {
        clearNfc();
        nfcAudio = true;
    }

    public boolean isNfcAudioVibrate() {
        return nfcAudioVibrate;
    }

    public void makeUseNfcAudioVibrate() {
        clearNfc();
        nfcAudioVibrate = true;
    }

    public boolean isUoolNothing() {
        return uoolNothing;
    }

    public void makeUseUoolNothing() {
        clearUool();
        uoolNothing = true;
    }

    public boolean isUoolNotification() {
        return uoolNotification;
    }

    public void makeUseUoolNotification() {
        clearUool();
        uoolNotification = true;
    }

    @Override
    public String toString() {
        // Writes ten booleans in a fixed order; the defaults give
        // "false,true,false,false,false,false,true,false,true,false", and toNotificationConfig
        // reads them back by the same positions.
        return new StringBuffer().append(cvsNothing).append(',').append(cvsVibrate).append(',').append(cvsAudio).append(',').append(cvsAudioVibrate).append(',')
                .append(nfcNothing).append(',').append(nfcVibrate).append(',').append(nfcAudio).append(',').append(nfcAudioVibrate).append(',')
                .append(uoolNothing).append(',').append(uoolNotification).toString();
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so any other token reads as
     * false; fewer than ten fields, or a null source, throws and the method returns null.
     */
    public static NotificationConfig toNotificationConfig(String source) {
        NotificationConfig config = null;
        try {
            String[] temps = source.split(",");
            config = new NotificationConfig();
            config.cvsNothing = Boolean.valueOf(temps[0]);
            config.cvsVibrate = Boolean.valueOf(temps[1]);
            config.cvsAudio = Boolean.valueOf(temps[2]);
            config.cvsAudioVibrate = Boolean.valueOf(temps[3]);
            config.nfcNothing = Boolean.valueOf(temps[4]);
            config.nfcVibrate = Boolean.valueOf(temps[5]);
            config.nfcAudio = Boolean.valueOf(temps[6]);
            config.nfcAudioVibrate = Boolean.valueOf(temps[7]);
            config.uoolNothing = Boolean.valueOf(temps[8]);
            config.uoolNotification = Boolean.valueOf(temps[9]);
        } catch (Exception e) {
            config = null;
        }
        return config;
    }

    /**
     * Posts an empty notification whose defaults carry the chosen sound or vibration, under the id
     * R.layout.chat, so a new alert replaces the previous one with that id; nothing is posted when
     * cvsNothing is set.
     */
    public static void onCvs(Context context) {
        NotificationConfig nc = NotificationConfig.get();
        if (!nc.isCvsNothing()) {
            android.app.Notification nfc = new android.app.Notification();
            nfc.defaults = 0;
            // The checks run from the combined option down, so audio plus vibrate wins if more
            // than one flag is true, as can happen after parsing a stored string.
            if (nc.isCvsAudioVibrate()) {
                nfc.defaults = android.app.Notification.DEFAULT_ALL;
            } else if (nc.isCvsVibrate()) {
                nfc.defaults = android.app.Notification.DEFAULT_VIBRATE;
            } else if (nc.isCvsAudio()) {
                nfc.defaults = android.app.Notification.DEFAULT_SOUND;
            } else {
                nfc.defaults = 0;
            }
            System.out.println("ddddddddddddddddddd: onCvs   " + nfc.defaults);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.layout.chat, nfc);
        }
    }

    /**
     * Plays the default sound alone, regardless of the stored choice, by posting under the same id
     * as onCvs.
     */
    public static void playAudio(Context context) {
        android.app.Notification nfc = new android.app.Notification();
        nfc.defaults = android.app.Notification.DEFAULT_SOUND;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.layout.chat, nfc);
    }

    /**
     * Returns the defaults flags for the nfc group instead of posting anything; 0 means no sound
     * or vibration, as when nfcNothing is set or no flag is true.
     */
    public static int onNfc() {
        int i = 0;
        NotificationConfig nc = NotificationConfig.get();
        if (!nc.isNfcNothing()) {
            if (nc.isNfcAudioVibrate()) {
                i = android.app.Notification.DEFAULT_ALL;
            } else if (nc.isNfcVibrate()) {
                i = android.app.Notification.DEFAULT_VIBRATE;
            } else if (nc.isNfcAudio()) {
                i = android.app.Notification.DEFAULT_SOUND;
            }
        }
        return i;
    }

    public static boolean isUoolNotify() {
        NotificationConfig nc = NotificationConfig.get();
        return nc.isUoolNotification();
    }

    /**
     * Looks up the vibrator service once and caches it in the static field for later calls.
     */
    private static Vibrator getVibrator(Context context) {
        if (null == vibrator) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }
}
