/*
 * Models one person as seen from an account: user id, profile, presence, distance, group and a
 * relation property. It formats these for display, for example as a distance label or an age,
 * height and occupation line. When no profile is in memory, tryAllWayToGetProfile falls back first
 * to the local store and then to a network fetch, and caches the first profile found in the
 * profile field.
 */
package com.valravik.domain;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;
import com.valravik.factory.AccountDao;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.ProfileDao;
import com.valravik.net.NetAccess;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.utils.ValravikUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;

@com.valravik.dao.annotation.NeedStore(name = "member")
public class Contact extends DomainObject {
	/**
	 * <code>Contact</code>元素输入中表示好友
	 */
	public static final int PROPERTY_MY_FRIEND = 1;
	
	/**
	 * <code>Contact</code>元素输入中表示通讯录
	 */
	public static final int PROPERTY_MY_PHONE = 2;
	
	/**
	 * <code>Contact</code>元素输入中表示见过面的人
	 */
	public static final int PROPERTY_MY_SEEN = 3;
	
	/**
	 * <code>Contact</code>元素输入中表示最近
	 */
	public static final int PROPERTY_RECENT = 4;
	
	/**
	 * <code>Contact</code>元素输入中表示其他
	 */
	public static final int PROPERTY_OTHER = 5;
	
	/**
	 * <code>Contact</code>元素输入中最大type值
	 */
	public static final int PROPERTY_MAX = 6;
	
	public static final int GENDER_WOMAN=1;
	public static final int GENDER_MAN=2;
	public static final int GENDER_UNKNOW=3;

	@NeedStore(index = true,name = "account_id")
	public Account account;

	@NeedStore(index = true,name = "userid")
	public Integer usrId;

	@NeedStore(name = "profile_id")
	public Profile profile;

	@NeedStore(name="pre_status")
	public String preStatus;

	@NeedStore(name="pre_type")
	public Integer preType = 2;//2 离线，1 在线

	@NeedStore(name="pre_mode")
	public Integer preMode = 2;

	@NeedStore
	public String customurl;
	
	@NeedStore
	public Boolean favorite=false;
	
	@NeedStore(name = "update_time")
	public Long updateTime;
	
	@NeedStore(index = true,name = "group_id")
	public ContactGroup group;
	
	/**
	 * Starts at 0, and setDistance ignores null, so getKm can always unbox it.
	 */
	@NeedStore
	public Integer distance=0;
	
	/**
	 * Unlike its neighbours, this field carries no NeedStore tag; hasMsg treats a wink of 0 as a
	 * pending message.
	 */
	public Integer wink;
	
	@NeedStore(name="property")
	public Integer property=PROPERTY_MY_SEEN;

	public Contact() {
		super();
	}

	public Contact(Account account, Integer usrId) {
		super();
		this.account = account;
		this.usrId = usrId;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getKm() {
		String km;
		// Under 50 metres the label reads "50米内" and under 1000 it reads "约<n>米". Beyond that it
		// shows kilometres with at most two decimals: 1234 gives "约1.23公里" and 1500 gives
		// "约1.5公里".
		if(distance<50){
			km = "50米内";
		}else if(distance<1000){
			km = "约"+distance+"米";
		}else{
			NumberFormat df = new DecimalFormat("#.##");
			km = "约"+df.format(distance*1.0/1000)+"公里";
		}
		return km;
	}

	public Integer getDistance() {
		return distance;
	}

	public void setDistance(Integer distance) {
		// A null distance is ignored so the field stays unboxable for getKm.
		if(distance!=null){
			this.distance = distance;
		}
	}

	public Integer getUsrId() {
		return usrId;
	}

	public void setUsrId(Integer usrId) {
		this.usrId = usrId;
	}

	public String getNetname() {
		return profile.getNetname();
	}

	public String getCustomurl() {
		// With no custom URL the profile's head URL is used, and that path needs a profile.
		if (customurl == null) {
			return profile.getHeadurl();
		}
		return customurl;
	}

	public void setCustomurl(String customurl) {
		this.customurl = customurl;
	}

	public Integer getPreType() {
		return preType;
	}

	public void setPreType(Integer preType) {
		this.preType = preType;
	}

	public Integer getPreMode() {
		return preMode;
	}

	public void setPreMode(Integer preMode) {
		this.preMode = preMode;
	}

	public String getPreStatus() {
		return preStatus;
	}

	public void setPreStatus(String preStatus) {
		this.preStatus = preStatus;
	}

	public Profile getProfile() {
		return this.profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	
	public ContactGroup getGroup() {
		return this.group;
	}

	public void setGroup(ContactGroup group) {
		this.group = group;
	}
	
	public Integer getProperty() {
		return this.property;
	}

	public void setProperty(Integer property) {
		this.property = property;
	}
	
	public boolean isFriend(){
		// Compares by unboxing property, so a null property throws NullPointerException.
		return property==PROPERTY_MY_FRIEND;
	}
	
	public Boolean getFavorite() {
		return this.favorite;
	}

	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}
	public Profile getDbProfile(){
		// Reloads the profile by id through ProfileDao and overwrites the field with whatever
		// findById returns. It is null when there is no profile or it has no id.
		return (profile==null || profile.getId()==null)?null:(profile = (Profile) ProfileDao.get().findById(profile.getId(), Profile.class));
	}
	public Account getDbAccount(){
		// Reloads the account by id through AccountDao and overwrites the field with the result.
		// It is null when there is no account or it has no id.
		return (account==null || account.getId()==null)?null:(account = (Account) AccountDao.get().findById(account.getId(), Account.class));
	}
	public Integer getWink() {
		return wink;
	}

	public void setWink(Integer wink) {
		this.wink = wink;
	}
	public boolean isValravikMember(){
		// Only a positive usrId counts as a member.
		return usrId!=null && usrId>0;
	}
	public boolean isFemale(){
		return Contact.GENDER_WOMAN == getProfile().getGender();
	}
	public boolean isOnline(){
		// Only a preType of 1 counts as online, and a null preType throws on unboxing.
		return (1==preType);
	}
	public boolean canChat(){
		return profile.canChat();
	}
	public boolean hasMsg(){
		// A pending message is either a wink equal to 0 or a message that GlobalData reports for
		// this usrId.
		return Integer.valueOf(0).equals(getWink()) || GlobalData.hasMessage(getUsrId());
	}
	public Integer getTotalOfMsg(){
		// The count comes from GlobalData, keyed by this contact's usrId.
		return GlobalData.get(getUsrId());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null || !(obj instanceof Contact)) {
			return false;
		}
		
		// Equality rests on usrId alone; a null usrId on this side throws. hashCode is
		// derived from usrId as well, so hashed collections agree with equals.
		return this.usrId.equals(((Contact)obj).getUsrId());
	}
	
	@Override
	public int hashCode() {
		return usrId == null ? 0 : usrId.hashCode();
	}
	
	public Long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}
	
	public Integer getGender(){
		return profile.getGender();
	}
	
	public Profile tryAllWayToGetProfile() {
		Profile temp = null;
		if (profile != null)
		{
			temp = profile;
		} else {
			temp = getDbProfile();
			if (temp == null) { // 本地库中没有时，按usrId查找联系人，再从网络获取
				if (usrId != null)
			    {
					// Second fallback: look up a stored contact with the same usrId and reuse its
					// stored profile.
					Contact tc = ContactDao.get().findContactByUsrId(this.usrId);
					if (tc != null) {
						temp = tc.getDbProfile();
						if (temp != null) {
							profile = temp; // 存储到内存里
							return temp;
						}
					}
					// Last fallback: a throwaway contact carrying only usrId is passed to
					// NetAccess.getMemberInfo, and its profile is read back afterwards.
					tc = new Contact();
					tc.setUsrId(usrId);
					NetAccess.getMemberInfo(AppFactory.getSession(), Config.ITEM_PHOTO_WIDTH, Config.ITEM_PHOTO_HEIGHT, tc);
					temp = tc.getProfile();
					if (temp != null) {
						profile = temp;
						return temp;
					}
			    }
				// Reached when usrId is null or neither lookup produced a profile.
				return null;
			}
			return temp;
		}
		return temp;
	}

	//获得整条线的信息
	public String getInfo(){
		// Builds "<age>岁|<height>cm|<weight>kg|<occupation>", with age derived from the birthday
		// by ValravikUtil. A profile is required.
		StringBuffer sb=new StringBuffer();
		sb.append(ValravikUtil.formatAgeWithBirthday(profile.getBirthday())).append("岁|");
		sb.append(profile.getHeight()).append("cm|").append(profile.getWeight()).append("kg|");
		sb.append(profile.getOccupationName());
		return sb.toString();
	}
	
	public String getAddressAndDistance(){
		StringBuffer sb=new StringBuffer();
		// State and city are joined without a separator, then a space and the getKm label follow.
		sb.append(profile.getState()).append(profile.getCity());
		sb.append(" ").append(getKm());
		return sb.toString();
	}
	@Override
	public DomainObject clone() {
	    // Delegates to DomainObject.clone; copy casts the result back to Contact.
	    return super.clone();
	}
	
	public Contact copy() {
		return (Contact)clone();
	}
	
}
