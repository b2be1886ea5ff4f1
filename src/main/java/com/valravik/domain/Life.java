/*
 * Holds nineteen integer lifestyle codes for one account, covering income, habits, housing,
 * family, beliefs and views. Each field carries a NeedStore tag, and account is stored as an
 * indexed account_id column. The class is a plain holder: fields are read and written only through
 * their accessors, with no checking or derived values.
 */
package com.valravik.domain;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;

/**
 * Stored under the "life" name, and each field's column is the one its NeedStore tag gives.
 */
@NeedStore(name = "life")
public class Life extends DomainObject {
	// 收入水准
	@NeedStore
	private int incomeDescription;
	// 公司类型
	@NeedStore
	private int companyType;
	// 吸烟习惯
	@NeedStore
	private int smoker;
	// 喝酒习惯
	@NeedStore
	private int drinker;
	// 作息时间
	@NeedStore
	private int restHabit;
	// 运动习惯
	@NeedStore
	private int trainHabit;
	// 住房情况
	@NeedStore
	private int house;
	// 车辆情况
	@NeedStore
	private int car;
	// 子女情况
	@NeedStore
	private int children;
	// 想要子女情况
	@NeedStore
	private int wantChildren;
	// 宗教信仰
	@NeedStore
	private int religion;
	// 宠物情况
	@NeedStore
	private int pet;
	// 浪漫程度
	@NeedStore
	private int romantic;
	// 恋爱观
	@NeedStore
	private int loveView;
	// 婚姻观
	@NeedStore
	private int marryView;
	// 经济观念
	@NeedStore
	private int cashType;
	// 可教技能
	@NeedStore
	private int skill;
	// 工作评价
	@NeedStore
	private int evaluation;
	// 关注
	@NeedStore
	private int attention;
	/**
	 * Indexed account_id column linking this record to its owning account.
	 */
	@NeedStore(index = true,name = "account_id")
	private Account account;

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
	
	/**
	 * All trait fields are primitive ints, so a new Life reads 0 for every trait until a setter
	 * runs.
	 */
	public int getIncomeDescription() {
		return incomeDescription;
	}

	/**
	 * Like every setter here, this stores the value as given with no range check.
	 */
	public void setIncomeDescription(int incomeDescription) {
		this.incomeDescription = incomeDescription;
	}

	public int getCompanyType() {
		return companyType;
	}

	public void setCompanyType(int companyType) {
		this.companyType = companyType;
	}

	public int getSmoker() {
		return smoker;
	}

	public void setSmoker(int smoker) {
		this.smoker = smoker;
	}

	public int getDrinker() {
		return drinker;
	}

	public void setDrinker(int drinker) {
		this.drinker = drinker;
	}

	public int getRestHabit() {
		return restHabit;
	}

	public void setRestHabit(int restHabit) {
		this.restHabit = restHabit;
	}

	public int getTrainHabit() {
		return trainHabit;
	}

	public void setTrainHabit(int trainHabit) {
		this.trainHabit = trainHabit;
	}

	public int getHouse() {
		return house;
	}

	public void setHouse(int house) {
		this.house = house;
	}

	public int getCar() {
		return car;
	}

	public void setCar(int car) {
		this.car = car;
	}

	public int getChildren() {
		return children;
	}

	public void setChildren(int children) {
		this.children = children;
	}

	public int getWantChildren() {
		return wantChildren;
	}

	public void setWantChildren(int wantChildren) {
		this.wantChildren = wantChildren;
	}

	public int getReligion() {
		return religion;
	}

	public void setReligion(int religion) {
		this.religion = religion;
	}

	public int getPet() {
		return pet;
	}

	public void setPet(int pet) {
		this.pet = pet;
	}

	public int getRomantic() {
		return romantic;
	}

	public void setRomantic(int romantic) {
		this.romantic = romantic;
	}

	public int getLoveView() {
		return loveView;
	}

	public void setLoveView(int loveView) {
		this.loveView = loveView;
	}

	public int getMarryView() {
		return marryView;
	}

	public void setMarryView(int marryView) {
		this.marryView = marryView;
	}

	public int getCashType() {
		return cashType;
	}

	public void setCashType(int cashType) {
		this.cashType = cashType;
	}

	public int getSkill() {
		return skill;
	}

	public void setSkill(int skill) {
		this.skill = skill;
	}

	public int getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(int evaluation) {
		this.evaluation = evaluation;
	}

	public int getAttention() {
		return attention;
	}

	public void setAttention(int attention) {
		this.attention = attention;
	}
}
