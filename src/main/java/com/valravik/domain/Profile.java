package com.valravik.domain;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;

/**
 * 用户资料; every field is stored in a column tn_<field>.
 */
@NeedStore(name = "profile")
public class Profile extends DomainObject {
	@NeedStore
	private String netname;
	@NeedStore
	private String netnamepy; // 拼音, 用于排序
	@NeedStore
	private Integer gender; // 1 女, 2 男, 3 未知
	@NeedStore
	private String headurl;
	@NeedStore
	private Integer headState; // 头像审核状态
	@NeedStore
	private String mainurl;
	@NeedStore
	private String mobile;
	@NeedStore
	private String birthday; // yyyy-M-d
	@NeedStore
	private Integer height; // cm
	@NeedStore
	private Integer weight; // kg
	@NeedStore
	private Integer stateId;
	@NeedStore
	private String state;
	@NeedStore
	private Integer cityId;
	@NeedStore
	private String city;
	@NeedStore
	private Integer occupation; // 职业id
	@NeedStore
	private String occupationName;
	@NeedStore
	private String incomeStr;
	@NeedStore
	private Integer marital;
	@NeedStore
	private String miniblog; // 心情
	@NeedStore
	private String miniblogId;
	@NeedStore
	private String about; // 内心独白
	@NeedStore
	private Integer zidou; // 1 为VIP
	@NeedStore
	private Integer chat; // 1 在聊天列表中

	public Profile() {
		super();
	}

	public String getNetname() {
		return netname;
	}

	public void setNetname(String netname) {
		this.netname = netname;
	}

	public String getNetnamepy() {
		return netnamepy;
	}

	public void setNetnamepy(String netnamepy) {
		this.netnamepy = netnamepy;
	}

	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getHeadurl() {
		return headurl;
	}

	public void setHeadurl(String headurl) {
		this.headurl = headurl;
	}

	public Integer getHeadState() {
		return headState;
	}

	public void setHeadState(Integer headState) {
		this.headState = headState;
	}

	public String getMainurl() {
		return mainurl;
	}

	public void setMainurl(String mainurl) {
		this.mainurl = mainurl;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public Integer getStateId() {
		return stateId;
	}

	public void setStateId(Integer stateId) {
		this.stateId = stateId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Integer getCityId() {
		return cityId;
	}

	public void setCityId(Integer cityId) {
		this.cityId = cityId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Integer getOccupation() {
		return occupation;
	}

	public void setOccupation(Integer occupation) {
		this.occupation = occupation;
	}

	public String getOccupationName() {
		return occupationName;
	}

	public void setOccupationName(String occupationName) {
		this.occupationName = occupationName;
	}

	public String getIncomeStr() {
		return incomeStr;
	}

	public void setIncomeStr(String incomeStr) {
		this.incomeStr = incomeStr;
	}

	public Integer getMarital() {
		return marital;
	}

	public void setMarital(Integer marital) {
		this.marital = marital;
	}

	public String getMiniblog() {
		return miniblog;
	}

	public void setMiniblog(String miniblog) {
		this.miniblog = miniblog;
	}

	public String getMiniblogId() {
		return miniblogId;
	}

	public void setMiniblogId(String miniblogId) {
		this.miniblogId = miniblogId;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public Integer getZidou() {
		return zidou;
	}

	public void setZidou(Integer zidou) {
		this.zidou = zidou;
	}

	public Integer getChat() {
		return chat;
	}

	public void setChat(Integer chat) {
		this.chat = chat;
	}

	public String getGenderString() {
		if (gender == null) {
			return "保密";
		}
		switch (gender) {
		case Contact.GENDER_WOMAN:
			return "女";
		case Contact.GENDER_MAN:
			return "男";
		default:
			return "保密";
		}
	}

	public boolean canChat() {
		return chat != null && chat == 1;
	}

	public Profile copy() {
		return (Profile) clone();
	}
}
