/*
 * Holds one user's login record (numeric user id, login, password and linked Profile) and derives
 * login state, display name, VIP status and data completeness from it. Each stored field is tagged
 * with a NeedStore column name. Apart from getDisplayName and getDbProfile, the profile-based
 * methods dereference profile directly, so a profile must be set first.
 */
package com.valravik.domain;

import com.valravik.R;
import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.StringUtil;

@NeedStore(name = "account")
public class Account extends DomainObject{
	@NeedStore(index = true,name = "userid")
	public Integer usrId;

	@NeedStore(name = "login")
	public String login;

	@NeedStore(name="password")
	public String password;

	@NeedStore(name = "profile_id")
	public Profile profile;

	/**
	 * 用户是否已经登陆
	 * 
	 * @return -- true：已登陆，反之false
	 */
	public boolean isLogined() {
		// A null usrId reads as logged out; besides null, 0 is the only id treated as absent.
		return (usrId != null) && (usrId != 0) && (login != null) && (password != null);
	}

	public Account() {
		super();
	}

	/**
	 * True only when StringUtil.isEmpty reports the profile's mobile as not empty.
	 */
	public boolean isAuthCert() {
		return !StringUtil.isEmpty(getProfile().getMobile(), true);
	}

	public Account(Integer usrId, String login, String password) {
		super();
		this.usrId = usrId;
		this.login = login;
		this.password = password;
	}

	public Integer getUsrId() {
		return usrId;
	}

	public void setUsrId(Integer usrId) {
		this.usrId = usrId;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public boolean isFemale() {
		return Contact.GENDER_WOMAN == getProfile().getGender();
	}

	public String getDisplayName() {
		String str;
		// A blank net name counts as missing, so "  " falls back to usrId, and a null usrId then
		// yields the text "null".
		if (profile != null && profile.getNetname()!=null && !"".equals(profile.getNetname().trim())) {
			str = profile.getNetname().trim();
		} else {
			str = String.valueOf(usrId);
		}
		return str;
	}
	
	public boolean isVip(){
		// True only when the profile's zidou value equals 1.
		return profile.getZidou()==1;
	}
	
	public Profile getDbProfile(){
		// A profile that has no id yet is reported as null.
		return (profile==null || profile.getId()==null)?null:profile;
	}
	
	public int isFullData() {
		// 数据不完整检测
		String defheadurl = ActivityGlobal.getContext().getString(
				R.string.def_headurl_contains); 
		// 用户默认图相关的字符串
		String taoshou = ActivityGlobal.getContext().getString(
				R.string.def_netname_taoshou); // 淘手昵称相关的字符串
		String baobei = ActivityGlobal.getContext().getString(
				R.string.def_netname_baobei); // 宝贝昵称相关的字符串
		// Order matters. A null head URL, or one containing the default marker, returns -1 for
		// head state 0 and -2 for head state 2; other head states go on to the nickname test. That
		// test returns -3 for a null net name or one starting with either default prefix. Anything
		// else returns 1.
		if (profile.getHeadurl() == null
				|| profile.getHeadurl().contains(defheadurl)) // 没头像的情况下
		{
			if (profile.getHeadState() == 0) {
				return -1;
			} else if (profile.getHeadState() == 2) {
				return -2;
			}
		}
		if (profile.getNetname() == null
				|| profile.getNetname().trim().startsWith(taoshou)
				|| profile.getNetname().trim().startsWith(baobei)) // 没昵称的情况下
		{
			return -3;
		}
		return 1;
	}
	
	public Integer getGender(){
		return profile.getGender();
	}
	public boolean isAvailable() {
		// Null, zero and negative store ids all count as unavailable.
		return this.id!=null && this.id>0;
	}

	public Account copy() {
		Account temp=new Account();
		temp.setId(id);
		temp.setLogin(login);
		temp.setPassword(password);
		temp.setUsrId(usrId);
		// The profile goes through its own copy and must be non-null; the other fields are
		// assigned as they are.
		temp.setProfile(profile.copy());
		return temp;
	}	
}
