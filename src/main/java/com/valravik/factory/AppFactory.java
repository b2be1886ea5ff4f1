/*
 * Keeps the process-wide login session and app settings in one shared cached Account. saveSession
 * writes the account and its profile through AccountDao and ProfileDao and copies key fields into
 * a private SharedPreferences file. It then empties the cache and notifies listeners if the user
 * or password changed. getSession refills the cache lazily from those preferences and the stored
 * profile. The same file holds per-user search conditions and flags, a second file counts expiry
 * notices, and init creates app folders on external storage.
 */
package com.valravik.factory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.valravik.domain.Account;
import com.valravik.domain.Profile;
import com.valravik.dto.SearchCondition;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AppFactory {

    /**
     * Called by onAccountChanged with the newly saved account, on the thread that called
     * saveSession, after its lock is released.
     */
    public static interface OnAccountChangedListener {

        void onChanged(Account account);
    }

    private static AppDao appDao;

    /**
     * A single instance that is never replaced; getSession hands out this same object. A null or 0
     * id marks the cache as empty, and the object also serves as the lock for the session readers
     * and clearSession.
     */
    private final static Account account = new Account();

    /**
     * Guarded by locking on the list itself; onAccountChanged iterates over a copy.
     */
    private final static LinkedList<OnAccountChangedListener> onAccountChangedListeners = new LinkedList<OnAccountChangedListener>();

    /**
     * saveSession holds this lock across its database and preference writes and takes the account
     * lock inside it through clearSession, so the order is mLock first, then account.
     */
    public final static Object mLock = new Object();

    public static void init() {
        initializeApplicationTempFolder();
    }

    /**
     * The parameter shadows the static cached account, so every use of account in this method
     * refers to the caller's object.
     */
    public static void saveSession(Account account) {
        // This is the shared cached object, not a copy. clearSession later nulls only its id, and
        // onAccountChanged compares its user id and password with the new account's.
        Account oldAccount = getSession();
        synchronized (mLock) {
            Profile profile = null;
            // A new account is matched against stored rows by user id, so logging in again as a
            // known user reuses that row instead of inserting a second one.
            if (account.isNew()) {
                Account lastAccount = AccountDao.get().findAccountByUid(account.getUsrId());
                if (lastAccount == null) {
                    if (account.getProfile() == null) {
                        account.setProfile(new Profile());
                    }
                    if (null != account.getProfile()) {
                        ProfileDao.get().save(account.getProfile());
                    }
                    AccountDao.get().save(account);
                } else {
                    // Known user: a supplied profile takes the stored profile's id and is updated
                    // in place, a missing profile is replaced by the stored one, and the account
                    // takes the stored row id.
                    profile = account.getProfile();
                    if (null != profile) {
                        profile.setId(lastAccount.getProfile().getId());
                        ProfileDao.get().update(profile);
                    } else {
                        profile = lastAccount.getProfile();
                    }
                    account.setProfile(profile);
                    account.setId(lastAccount.getId());
                }
            }
            // Accounts that are not new also reach this pass. A profile without an id is resolved
            // from the stored account with the same user id; if that account is absent, a
            // RuntimeException is thrown before any preference is written.
            profile = account.getProfile();
            // 若当前登录账户的profile id为空, 说明是新用户或者是参数传的profile有问题
            if (null == profile || null == profile.getId()) {
                Account lastAcct = AccountDao.get().findAccountByUid(account.getUsrId());
                if (null == lastAcct) {
                    throw new RuntimeException("the profile is not exists.");
                }
                if (null == profile) {
                    profile = lastAcct.getProfile();
                } else {
                    profile.setId(lastAcct.getProfile().getId());
                    ProfileDao.get().update(profile);
                }
                account.setProfile(profile);
            }
            // getSession rebuilds the session from exactly these eight keys.
            SharedPreferences sharedData = getTNSharedPreferences();
            SharedPreferences.Editor editor = sharedData.edit();
            editor.putInt("id", account.getId());
            editor.putInt("userid", account.getUsrId());
            editor.putString("login", account.getLogin());
            editor.putString("password", account.getPassword());
            editor.putInt("profile_id", account.getProfile().getId());
            editor.putInt("sex", account.getProfile().getGender());
            editor.putString("netname", account.getProfile().getNetname());
            editor.putString("avatar_url", account.getProfile().getHeadurl());
            editor.commit();
            // 使下次getSession重新从存储读取
            clearSession();
        }
        onAccountChanged(oldAccount, account);
    }

    /**
     * 清空Session缓存, 下次getSession时重新读取
     */
    public static void clearSession() {
        // Only the id is reset; login, user id, password and profile keep their old values until
        // getSession reloads them.
        synchronized (account) {
            account.setId(null);
        }
    }

    public static Account getSession() {

        synchronized (account) {
            // If NEED_ENTER_TO_LOGIN is true, or nothing was saved yet, the id comes back as 0,
            // the cache stays empty and each call re-reads the preferences.
            if ((null == account.getId()) || (account.getId() == 0)) {
                SharedPreferences sharedData = getTNSharedPreferences();
                boolean isEnterToLogin = sharedData.getBoolean("NEED_ENTER_TO_LOGIN", false);
                account.setId(isEnterToLogin ? 0 : sharedData.getInt("id", 0));// 切换用户时在登录界面未输入之前不能获取缓存中旧用户的数据
                account.setUsrId(isEnterToLogin ? 0 : sharedData.getInt("userid", 0));
                account.setLogin(isEnterToLogin ? null : sharedData.getString("login", null));
                account.setPassword(isEnterToLogin ? null : sharedData.getString("password", null));

                if (!isEnterToLogin) {
                    // The profile is loaded from the database by the stored profile_id, which is 0
                    // if absent; the preference copies of gender, netname and avatar are used only
                    // when that lookup returns null.
                    Profile profile = (Profile) ProfileDao.get().findById(sharedData.getInt("profile_id", 0), Profile.class);
                    // 数据库中没有profile时, 从sharedData恢复
                    if (null == profile) {
                        profile = new Profile();
                        profile.setGender(sharedData.getInt("sex", 0));
                        profile.setNetname(sharedData.getString("netname", null));
                        profile.setHeadurl(sharedData.getString("avatar_url", null));
                    }
                    account.setProfile(profile);
                }
            }
            return account;
        }
    }

    /**
     * 获取当前登录用户的id
     */
    public static int getLoginUsrId() {
        synchronized (account) {
            // With an empty cache the user id is read straight from the preferences and the cache
            // is not refilled; unlike getSession, this path does not check NEED_ENTER_TO_LOGIN.
            if ((null == account.getId()) || (account.getId() == 0)) {
                return getTNSharedPreferences().getInt("userid", 0);
            } else {
                return account.getUsrId();
            }
        }
    }

    /**
     * 获取当前用户显示用的名字
     */
    public static String getLoginUsrName() {
        synchronized (account) {
            // Same rule as getLoginUsrId: an empty cache falls back to the stored netname, or an
            // empty string; otherwise the account's display name is used.
            if ((null == account.getId()) || (account.getId() == 0)) {
                return getTNSharedPreferences().getString("netname", "");
            } else {
                return account.getDisplayName();
            }
        }
    }

    /**
     * 保存搜索条件
     *
     * @param account 用户
     * @param searchCondition 搜索条件
     */
    public static void saveSearchCondition(Account account, SearchCondition searchCondition) {
        SharedPreferences sharedData = getTNSharedPreferences();
        // Each key joins the user id, Config.SEARCH_KEY and a field name as strings; for example,
        // user id 42 gives "42" + SEARCH_KEY + "min_age".
        String accountKey = account.getUsrId() + Config.SEARCH_KEY;

        // Each field is removed and then written only when non-null, so a null field erases an
        // earlier value; every edit commits on its own, which gives 7 to 14 commits per call.
        sharedData.edit().remove(accountKey + "sex").commit();
        if (null != searchCondition.getGender())
            sharedData.edit().putInt(accountKey + "sex", searchCondition.getGender()).commit();
        sharedData.edit().remove(accountKey + "state").commit();
        if (null != searchCondition.getStateId())
            sharedData.edit().putInt(accountKey + "state", searchCondition.getStateId()).commit();
        sharedData.edit().remove(accountKey + "city").commit();
        if (null != searchCondition.getCityId())
            sharedData.edit().putInt(accountKey + "city", searchCondition.getCityId()).commit();

        sharedData.edit().remove(accountKey + "min_age").commit();
        if (null != searchCondition.getMinAge())
            sharedData.edit().putInt(accountKey + "min_age", searchCondition.getMinAge()).commit();
        sharedData.edit().remove(accountKey + "max_age").commit();
        if (null != searchCondition.getMaxAge())
            sharedData.edit().putInt(accountKey + "max_age", searchCondition.getMaxAge()).commit();
        sharedData.edit().remove(accountKey + "min_height").commit();
        if (null != searchCondition.getMinHeight())
            sharedData.edit().putInt(accountKey + "min_height", searchCondition.getMinHeight()).commit();
        sharedData.edit().remove(accountKey + "max_height").commit();
        if (null != searchCondition.getMaxHeight())
            sharedData.edit().putInt(accountKey + "max_height", searchCondition.getMaxHeight()).commit();
    }

    /**
     * 获取搜索条件
     *
     * @param account 用户
     * @return 搜索条件
     */
    public static SearchCondition getSearchCondition(Account account) {
        SearchCondition searchCondition = null;
        // A null account gives null. Missing keys and stored zeros both read back as null, so
        // saving min_age 0 returns a null min age here.
        if (null != account) {
            searchCondition = new SearchCondition();
            SharedPreferences sharedData = getTNSharedPreferences();
            String accountKey = account.getUsrId() + Config.SEARCH_KEY;

            int sex = sharedData.getInt(accountKey + "sex", 0);
            searchCondition.setGender(0 == sex ? null : sex);
            int provinceId = sharedData.getInt(accountKey + "state", 0);
            searchCondition.setStateId(0 == provinceId ? null : provinceId);
            int cityId = sharedData.getInt(accountKey + "city", 0);
            searchCondition.setCityId(0 == cityId ? null : cityId);

            int minAge = sharedData.getInt(accountKey + "min_age", 0);
            searchCondition.setMinAge(0 == minAge ? null : minAge);
            int maxAge = sharedData.getInt(accountKey + "max_age", 0);
            searchCondition.setMaxAge(0 == maxAge ? null : maxAge);
            int minHeight = sharedData.getInt(accountKey + "min_height", 0);
            searchCondition.setMinHeight(0 == minHeight ? null : minHeight);
            int maxHeight = sharedData.getInt(accountKey + "max_height", 0);
            searchCondition.setMaxHeight(0 == maxHeight ? null : maxHeight);
        }
        return searchCondition;
    }

    private static void initializeApplicationTempFolder() {
        String state = Environment.getExternalStorageState();
        // Folders are made only when external storage is mounted; mkdir creates a single level,
        // and its boolean result is not checked.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File appFolder = new File(Config.APP_FOLDER);
            if (!appFolder.exists()) appFolder.mkdir();
            File dbFolder = new File(Config.DB_FOLDER);
            if (!dbFolder.exists()) dbFolder.mkdir();
            File audioFolder = new File(Config.AUDIO_FOLDER);
            if (!audioFolder.exists()) audioFolder.mkdir();
            File headFolder = new File(Config.HEAD_FOLDER);
            if (!headFolder.exists()) headFolder.mkdir();
            File bigPicFolder = new File(Config.BIG_PIC_FOLDER);
            if (!bigPicFolder.exists()) bigPicFolder.mkdir();
        }
    }

    /**
     * All session, search and setting keys in this class live in the file named by
     * Config.SHARED_DATA_NAME.
     */
    public static SharedPreferences getTNSharedPreferences() {
        return ActivityGlobal.getContext().getSharedPreferences(Config.SHARED_DATA_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getTNDontDelSharedPreferences() {
        return ActivityGlobal.getContext().getSharedPreferences(Config.DONT_DEL_SHARED_DATA_NAME,
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getTNSharedPreferences(String keySet) {
        return ActivityGlobal.getContext().getSharedPreferences(keySet, Context.MODE_PRIVATE);
    }

    public static AppDao getAppDao() {
        if (appDao == null) {
            appDao = new AppDaoImpl(ActivityGlobal.getContext(), Config.DB_NAME, Config.DB_VERSION);
        }
        return appDao;
    }

    public static String getPhotoCompress() {
        SharedPreferences sharedData = getTNSharedPreferences();
        // The value is stored as a string, since setPhotoCompress writes String.valueOf(selected);
        // for example, 2 becomes "2". Config.PHOTO_COMPRESS_HIGH is returned when nothing was set.
        return sharedData.getString("PHOTO_COMPRESS_", Config.PHOTO_COMPRESS_HIGH);
    }

    public static void setPhotoCompress(int selected) {
        SharedPreferences sharedData = getTNSharedPreferences();
        sharedData.edit().putString("PHOTO_COMPRESS_", String.valueOf(selected)).commit();
    }

    /**
     * 检查是否需要弹出到期提示, 每个用户最多提示两次
     *
     * @param account
     */
    public static boolean isExpiredCheckNotice(Account account) {
        boolean need = false;
        SharedPreferences sharedData = getTNDontDelSharedPreferences();
        String key = account.getUsrId() + "";
        // The counter is keyed by user id. Each call that returns true also increments it: 0 gives
        // true and stores 1, 1 gives true and stores 2, and from 2 on the result is false and
        // nothing is written.
        int times = sharedData.getInt(key, 0);
        if (times < 2) {// 如果已经提醒过2次, 将不再提醒
            SharedPreferences.Editor editor = sharedData.edit();
            times = times + 1;
            editor.putInt(key, times).commit();
            need = true;
        }
        return need;
    }

    /**
     * 设置是否微博登陆
     * 
     * @param status
     */
    public static void setWeiboLoginStatus(boolean status) {
        SharedPreferences sharedData = getTNSharedPreferences();
        sharedData.edit().putBoolean("WEI_BO_LOGIN", status).commit();
    }

    /**
     * 是否微博登陆
     */
    public static boolean getWeiboLoginStatus() {
        return getTNSharedPreferences().getBoolean("WEI_BO_LOGIN", false);
    }

    /**
     * 是否绘制推荐状态倾向标记
     */
    public static boolean getRecommendStatusMark() {
        return getTNSharedPreferences().getBoolean("RECOMMEND_STATUS_MARK", false);
    }

    /**
     * 切换绘制推荐状态倾向标记
     */
    public static void toggleRecommendStatusMark() {
        SharedPreferences sharedData = getTNSharedPreferences();
        // Reads the current flag from the same file and stores its negation; with no stored value
        // the default false makes the first call store true.
        sharedData.edit().putBoolean("RECOMMEND_STATUS_MARK", !getRecommendStatusMark())
                .commit();
    }

    /**
     * 强制提示之前是否需要登录
     * 
     * @param status
     */
    public static void setNeedEnterToLogin(boolean status) {
        SharedPreferences sharedData = getTNSharedPreferences();
        // getSession reads this flag only while its cache is empty, so setting it affects the
        // session only after clearSession or before the first load.
        sharedData.edit().putBoolean("NEED_ENTER_TO_LOGIN", status).commit();
    }

    /**
     * 添加账户变更监听
     * 
     * @param onAccountChangedListener
     */
    public static void addOnAccountChangedListener(OnAccountChangedListener onAccountChangedListener) {
        synchronized (onAccountChangedListeners) {
            // Duplicates are not rejected; a listener added twice is called twice, and remove
            // takes out only its first occurrence.
            onAccountChangedListeners.add(onAccountChangedListener);
        }
    }

    /**
     * 移除账户变更监听
     * 
     * @param onAccountChangedListener
     */
    public static void removeOnAccountChangedListener(OnAccountChangedListener onAccountChangedListener) {
        synchronized (onAccountChangedListeners) {
            onAccountChangedListeners.remove(onAccountChangedListener);
        }
    }

    private static void onAccountChanged(Account oldAccount, Account newAccount) {
        boolean result = false;
        // Notify when nobody was logged in before, or when the user id or password differs; the
        // same user with the same password notifies nobody.
        if (!oldAccount.isLogined()) {// 当前是第一次登录
            result = true;
        }
        if (oldAccount.isLogined()) {
            Integer oldUsrId = oldAccount.getUsrId();
            Integer newUsrId = newAccount.getUsrId();
            String oldPassword = oldAccount.getPassword();
            String newPassword = newAccount.getPassword();
            // 切换账号登录
            if ((!oldUsrId.equals(newUsrId)) || (!oldPassword.equals(newPassword))) {
                result = true;
            }
        }

        // The size check runs without the lock; listeners are copied under the lock and called
        // outside it, so a callback can add or remove listeners without disturbing the loop.
        if (result && onAccountChangedListeners.size() > 0) {
            List<OnAccountChangedListener> actualOnAccountChangedListeners = new ArrayList<OnAccountChangedListener>();
            synchronized (onAccountChangedListeners) {
                for (OnAccountChangedListener mOnAccountChangedListener : onAccountChangedListeners) {
                    actualOnAccountChangedListeners.add(mOnAccountChangedListener);
                }
            }
            for (OnAccountChangedListener mOnAccountChangedListener : actualOnAccountChangedListeners) {
                mOnAccountChangedListener.onChanged(newAccount);
            }
        }
    }
}
