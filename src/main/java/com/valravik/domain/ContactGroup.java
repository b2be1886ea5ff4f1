/*
 * A contact group saved per account in the contactgroup table, with a name, a sort value and a
 * flag marking the default group.
 */
package com.valravik.domain;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;

/**
 * 联系人分组
 */
@NeedStore(name = "contactgroup")
public class ContactGroup extends DomainObject {

	@NeedStore(index = true, name = "account_id")
	private Account account;

	@NeedStore(name = "name")
	private String name;

	@NeedStore(name = "sort")
	private Integer sort;

	/**
	 * 1 为默认分组
	 */
	@NeedStore(name = "def_group")
	private Integer defGroup;

	public ContactGroup() {
		super();
	}

	/**
	 * Builds a group that carries only its id, with every other field null.
	 */
	public ContactGroup(Integer id) {
		super();
		this.id = id;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public Integer getDefGroup() {
		return defGroup;
	}

	public void setDefGroup(Integer defGroup) {
		this.defGroup = defGroup;
	}

	/**
	 * Sets defGroup to 1, the value that marks the default group; nothing here clears the flag on
	 * the account's other groups.
	 */
	public void mkDefGroup() {
		this.defGroup = 1;
	}
}
