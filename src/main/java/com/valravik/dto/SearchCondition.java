/*
 * Holds optional member-search filters, each null when unused, and turns them into form parameters
 * for a POST request. getDefaultCondition seeds only the gender from an account, setters add
 * further filters, and getPostData emits one name-value pair for each non-null filter, with uid
 * overriding all the others. equals, hashCode and toString cover the same nine fields and leave
 * out online.
 */
package com.valravik.dto;

import com.valravik.domain.Account;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class SearchCondition implements Serializable {

	private Integer uid;
	private String netName;
	/**
	 * A Boolean, so null and false both mean no filter; only true adds is_online.
	 */
	private Boolean online;
	private Integer gender;
	private Integer stateId;
	private Integer cityId;
	private Integer minAge;
	private Integer maxAge;
	private Integer minHeight;
	private Integer maxHeight;

	public static SearchCondition getDefaultCondition(Account account) {
		// Gender code 1 when account.isFemale() is false and 2 when it is true; every other filter
		// stays null.
		return new SearchCondition(!account.isFemale() ? 1 : 2);
	}

	public SearchCondition() {
	}

	public SearchCondition(Integer gender) {//创建时仅设置性别
		this.gender = gender;
	}

	/**
	 * Leaves uid, netName and online null; any argument may be null to skip that filter.
	 */
	public SearchCondition(Integer gender, Integer stateId, Integer cityId,
			Integer minAge, Integer maxAge, Integer minHeight, Integer maxHeight) {
		this.gender = gender;
		this.stateId = stateId;
		this.cityId = cityId;
		this.minAge = minAge;
		this.maxAge = maxAge;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
	}

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public Integer getStateId() {
		return stateId;
	}

	public void setStateId(Integer stateId) {
		this.stateId = stateId;
	}

	public Integer getCityId() {
		return cityId;
	}

	public void setCityId(Integer cityId) {
		this.cityId = cityId;
	}

	public Integer getMinAge() {
		return minAge;
	}

	public void setMinAge(Integer minAge) {
		this.minAge = minAge;
	}

	public Integer getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(Integer maxAge) {
		this.maxAge = maxAge;
	}

	public Integer getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(Integer minHeight) {
		this.minHeight = minHeight;
	}

	public Integer getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(Integer maxHeight) {
		this.maxHeight = maxHeight;
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getNetName() {
		return netName;
	}

	public void setNetName(String netName) {
		this.netName = netName;
	}

	/**
	 * These checks test for null only, so a value of 0 still counts as set.
	 */
	public boolean hasMinAge() {
		return minAge != null;
	}

	public boolean hasMaxAge() {
		return maxAge != null;
	}

	public boolean hasMinHeight() {
		return minHeight != null;
	}

	public boolean hasMaxHeight() {
		return maxHeight != null;
	}

	public boolean hasState() {
		return stateId != null;
	}

	public boolean hasCity() {
		return cityId != null;
	}

	public boolean hasGender() {
		return gender != null;
	}

	public ArrayList<? extends BasicNameValuePair> getPostData() {
		ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
		// A uid turns the request into a single-member lookup: only match_uid is sent and every
		// other field is ignored even if set, so uid 42 with gender 2 sends just match_uid=42.
		if (getUid() != null) {
			data.add(new BasicNameValuePair("match_uid", String.valueOf(getUid())));
		} else {
			// Only true sends is_online=1; false and null both send nothing.
			if (getOnline() != null && getOnline())
				data.add(new BasicNameValuePair("is_online", "1"));
			if (getNetName() != null)
				data.add(new BasicNameValuePair("match_netname", getNetName()));
			if (getGender() != null)
				data.add(new BasicNameValuePair("match_gender", String.valueOf(getGender())));
			if (getStateId() != null)
				data.add(new BasicNameValuePair("match_r_state_id", String.valueOf(getStateId())));
			if (getCityId() != null)
				data.add(new BasicNameValuePair("match_r_city_id", String.valueOf(getCityId())));
			// Min and max values are sent independently and never checked against each other, so
			// minAge 30 with maxAge 20 goes out as it is.
			if (getMinAge() != null)
				data.add(new BasicNameValuePair("match_age_min", String.valueOf(getMinAge())));
			if (getMaxAge() != null)
				data.add(new BasicNameValuePair("match_age_max", String.valueOf(getMaxAge())));
			if (getMinHeight() != null)
				data.add(new BasicNameValuePair("match_height_min",
						String.valueOf(getMinHeight())));
			if (getMaxHeight() != null)
				data.add(new BasicNameValuePair("match_height_max",
						String.valueOf(getMaxHeight())));

		}
		return data;
	}

	/**
	 * online is not compared, so two conditions that differ only in online are equal; hashCode
	 * skips it too, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SearchCondition)) return false;

		SearchCondition that = (SearchCondition) o;

		if (cityId != null ? !cityId.equals(that.cityId) : that.cityId != null) return false;
		if (gender != null ? !gender.equals(that.gender) : that.gender != null) return false;
		if (maxAge != null ? !maxAge.equals(that.maxAge) : that.maxAge != null) return false;
		if (maxHeight != null ? !maxHeight.equals(that.maxHeight) : that.maxHeight != null)
			return false;
		if (minAge != null ? !minAge.equals(that.minAge) : that.minAge != null) return false;
		if (minHeight != null ? !minHeight.equals(that.minHeight) : that.minHeight != null)
			return false;
		if (netName != null ? !netName.equals(that.netName) : that.netName != null) return false;
		if (stateId != null ? !stateId.equals(that.stateId) : that.stateId != null) return false;
		if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the nine compared fields with the usual multiplier of 31, a null field adding
		// 0; the order differs from equals, but consistency only needs the same set of fields.
		int result = uid != null ? uid.hashCode() : 0;
		result = 31 * result + (netName != null ? netName.hashCode() : 0);
		result = 31 * result + (gender != null ? gender.hashCode() : 0);
		result = 31 * result + (stateId != null ? stateId.hashCode() : 0);
		result = 31 * result + (cityId != null ? cityId.hashCode() : 0);
		result = 31 * result + (minAge != null ? minAge.hashCode() : 0);
		result = 31 * result + (maxAge != null ? maxAge.hashCode() : 0);
		result = 31 * result + (minHeight != null ? minHeight.hashCode() : 0);
		result = 31 * result + (maxHeight != null ? maxHeight.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Omits online, matching equals and hashCode.
		return "SearchCondition{" + "uid=" + uid + ", netName='" + netName + '\'' + ", gender="
				+ gender + ", stateId=" + stateId + ", cityId=" + cityId + ", minAge=" + minAge
				+ ", maxAge=" + maxAge + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight
				+ '}';
	}
}
