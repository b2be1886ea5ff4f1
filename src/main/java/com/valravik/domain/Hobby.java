/*
 * Holds seven integer interest codes for one account, each tagged NeedStore under its own name,
 * and links them to that account through an indexed account_id column. The class only holds and
 * exposes these values.
 */
package com.valravik.domain;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;

/**
 * 实体类，用户兴趣爱好
 * 
 */
@NeedStore(name = "hobby")
public class Hobby extends DomainObject {
	
	/**
	 * 运动
	 */
	@NeedStore
	private int activities;
	
	/**
	 * 动感
	 */
	@NeedStore
	private int sports;
	
	/**
	 * 音乐
	 */
	@NeedStore
	private int musics;
	
	/**
	 * 影视
	 */
	@NeedStore
	private int tvs;
	
	/**
	 * 美食
	 */
	@NeedStore
	private int foods;
	
	/**
	 * 异域
	 */
	@NeedStore
	private int places;
	
	/**
	 * 休闲
	 */
	@NeedStore
	private int entertainments;
	
	
	/**
	 * Indexed account_id column tying this hobby record to its owner.
	 */
	@NeedStore(index = true,name = "account_id")
	private Account account;
	
	/**
	 * Every code is a primitive int, so an unset field reads 0, and the setters store values
	 * without any range check.
	 */
	public int getActivities() {
		return activities;
	}

	public void setActivities(int activities) {
		this.activities = activities;
	}
	
	public int getSports() {
		return sports;
	}

	public void setSports(int sports) {
		this.sports = sports;
	}
	
	public int getMusics() {
		return musics;
	}

	public void setMusics(int musics) {
		this.musics = musics;
	}
	
	public int getTvs() {
		return tvs;
	}

	public void setTvs(int tvs) {
		this.tvs = tvs;
	}
	
	public int getFoods() {
		return foods;
	}

	public void setFoods(int foods) {
		this.foods = foods;
	}
	
	public int getPlaces() {
		return places;
	}

	public void setPlaces(int places) {
		this.places = places;
	}
	
	public int getEntertainments() {
		return entertainments;
	}

	public void setEntertainments(int entertainments) {
		this.entertainments = entertainments;
	}
	
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

}
