package com.valravik.dto;

/**
 * 精品推荐中的一个应用
 */
public class Boutique {

	private String name;

	/**
	 * "0" when unknown
	 */
	private String size;

	private String desc;

	private String logo;

	private String url;

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getDesc() {
		return desc;
	}

	public String getLogo() {
		return logo;
	}

	public String getUrl() {
		return url;
	}
}
