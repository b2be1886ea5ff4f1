/*
 * Carries one charge's total, per, step, mode, app id, description, where code, account and
 * contact id, and starts its payment flow. startPay hands the object to a Ui entry chosen by mode,
 * startAuthCert to the certification entry, and next advances a step-wise SMS charge by raising
 * step, saving it and calling Util.smsPay. Fields marked @NeedStore are the ones mapped for
 * storage, which lets an unfinished step charge resume later; cardValue is the one instance field
 * left unannotated.
 */
package com.valravik.pay;

import android.app.Activity;

import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;
import com.valravik.domain.Account;
import com.valravik.factory.AppDaoImpl;
import com.valravik.factory.AppFactory;

/**
 * 一笔支付(聊天费"001"、认证费"002"), 存库以便未完成的分步短信计费继续
 */
@NeedStore(name = "payment")
public class Payment extends DomainObject {
	private static final String AUTH_CERT = "002";

	@NeedStore
	private int total;
	@NeedStore
	private int per;
	/**
	 * Step counting starts at 1; next() increments it before anything else, so its first call
	 * moves to step 2.
	 */
	@NeedStore
	private int step = 1;
	@NeedStore
	private Mode mode;
	@NeedStore
	private String appId;
	@NeedStore
	private String description;
	@NeedStore
	private String where;
	@NeedStore
	private boolean success;
	@NeedStore(name = "account_id")
	private Account account;
	@NeedStore(name = "contact_user_id")
	private int contactUserId;
	private int cardValue;

	public interface Callback {
		void afterPay(boolean success);
	}

	/**
	 * Leaves every field at its default (mode null, step 1), so the setters must fill it before
	 * startPay, whose switch on mode needs a non-null value.
	 */
	public Payment() {
	}

	public Payment(int total, int per, Mode mode, String appId, String description, String where,
			Account account, int contactUserId) {
		this.total = total;
		this.per = per;
		this.mode = mode;
		this.appId = appId;
		this.description = description;
		this.where = where;
		this.account = account;
		this.contactUserId = contactUserId;
	}

	public void startPay(Activity activity, Callback callback) {
		// Each Mode constant has its own branch: SMS goes straight to the SMS entry, while CARD
		// and ALL also pass the current session from AppFactory.
		switch (mode) {
		case SMS:
			Ui.showSmsPay(this, activity, callback);
			break;
		case CARD:
			Ui.showCardPaySelect(this, activity, AppFactory.getSession(), callback);
			break;
		case ALL:
			Ui.showSelectPayChannel(this, activity, AppFactory.getSession(), callback);
			break;
		}
	}

	public void startAuthCert(Activity activity, Callback callback) {
		Ui.showAuthCert(this, activity, callback);
	}

	/**
	 * 分步计费的下一步
	 */
	public void next(Activity activity, Callback callback) {
		// The step is raised before saving so the stored copy holds the step about to be charged;
		// a payment for which isNew() is true is not updated.
		step++;
		if (!isNew()) {
			AppDaoImpl.get().update(this);
		}
		Util.smsPay(activity, this, callback);
	}

	public boolean isAuthCert() {
		// Calling equals on the constant makes a null where yield false instead of throwing.
		return AUTH_CERT.equals(where);
	}

	public void setCardValue(int cardValue) {
		this.cardValue = cardValue;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getPer() {
		return per;
	}

	public void setPer(int per) {
		this.per = per;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public int getContactUserId() {
		return contactUserId;
	}

	public void setContactUserId(int contactUserId) {
		this.contactUserId = contactUserId;
	}
}
