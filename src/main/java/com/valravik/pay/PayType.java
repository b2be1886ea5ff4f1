/*
 * Plain bean for one card type entry with an id, a display name and an alias; each field stays
 * null until set.
 */
package com.valravik.pay;

/**
 * 点卡类型(res/xml/pay_types.xml)
 */
public class PayType {
	private Integer id;
	private String name;
	private String alias;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
