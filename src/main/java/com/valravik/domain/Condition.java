/*
 * Search conditions saved per account in the condition table. Each NeedStore name gives the column
 * a field maps to, and the id comes from DomainObject. Every criterion is a boxed type, so each
 * one can be left null.
 */
package com.valravik.domain;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;

/**
 * 搜索条件 (stored form, table condition)
 */
@NeedStore(name = "condition")
public class Condition extends DomainObject {

	/**
	 * Stored in the indexed column account_id, although the field holds the Account object rather
	 * than a number.
	 */
	@NeedStore(index = true, name = "account_id")
	private Account account;

	@NeedStore(name = "sex")
	private Integer sex;

	@NeedStore(name = "state")
	private Integer state;

	@NeedStore(name = "city")
	private Integer city;

	/**
	 * Age and height each have separate min and max fields; nothing here checks that min does not
	 * exceed max or that both are set.
	 */
	@NeedStore(name = "min_age")
	private Integer minAge;

	@NeedStore(name = "max_age")
	private Integer maxAge;

	@NeedStore(name = "min_height")
	private Integer minHeight;

	@NeedStore(name = "max_height")
	private Integer maxHeight;

	/**
	 * Boxed Boolean, so online can be true, false or null.
	 */
	@NeedStore(name = "online")
	private Boolean online;

	public Condition() {
		super();
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getCity() {
		return city;
	}

	public void setCity(Integer city) {
		this.city = city;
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

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}
}
