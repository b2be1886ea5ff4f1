/*
 * Static facade over the network layer: each method except dealException hands its arguments to
 * the matching NetAccessImpl method and returns its result, mostly wrapped in NetResult. A few
 * methods add small steps of their own, such as unpacking id and password from an Account,
 * skipping visit for an account that is not logged in, logging a search condition, or locking
 * setChatList. dealException turns a caught exception into a NetResult holding an error code
 * instead of a payload.
 */
package com.valravik.net;

import android.util.Log;

import com.valravik.domain.Account;
import com.valravik.domain.Address;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.domain.Occupation;
import com.valravik.domain.Photo;
import com.valravik.domain.Profile;
import com.valravik.dto.Count;
import com.valravik.dto.InviteRule;
import com.valravik.dto.Mood;
import com.valravik.dto.MoodReply;
import com.valravik.dto.SearchCondition;
import com.valravik.dto.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class NetAccess {
	/**
	 * This overload takes a username and password; the one-String overload below takes a machine
	 * code instead.
	 */
	public static NetResult<Account> login(String username,String password) {
		return NetAccessImpl.login(username, password);
	}
	
	public static NetResult<Boolean> bindMachineCode(String username, String password, String machineCode) {
		return NetAccessImpl.bindMachineCode(username, password, machineCode);
	}
	
	/**
	 * Takes only the machine code, with no username or password.
	 */
	public static NetResult<Account> login(String machineCode) {
		return NetAccessImpl.login(machineCode);
	}
	
	/**
	 * gender travels as a String and is passed through unchanged.
	 */
	public static NetResult<Account> register(String username,String password, String gender) {
		return NetAccessImpl.register(username, password, gender);
	}
	
	/**
	 * Sends the whole Account, and the result reports success only as a Boolean.
	 */
	public static NetResult<Boolean> editProfile(Account account) {
		return NetAccessImpl.editProfile(account);
	}

	public static NetResult<Profile> getUsrInfo(Account account,
			Integer w,Integer h,Integer txtlen) {
		return NetAccessImpl.getUsrInfo(account,w, h);
	}
	
	/**
	 * Sends a set of user ids and gets back a set of Integer ids.
	 */
	public static NetResult<HashSet<Integer>> checkOnlineUser(HashSet<Integer> uids) {
		return NetAccessImpl.checkOnlineUser(uids);
	}
	
	public static NetResult<ArrayList<Contact>> getCollectionList(Account account,
			Integer w,Integer h,Integer p,Integer p2){
		return NetAccessImpl.getCollectionList(account, w, h, p, p2);
	}
	
	/**
	 * Only the account's id and password reach the request, and a null account fails here with
	 * NullPointerException before any request.
	 */
	public static NetResult<Boolean> setCollection(Account account,Integer toUid,Integer type){
		return NetAccessImpl.setCollection(account.getUsrId(), account.getPassword(),
				toUid, type);
	}
	
	/**
	 * The payload is typed Object, so callers cast it themselves.
	 */
	public static NetResult<Object> getBlackList(Account account,boolean due,
			Integer w,Integer h,Integer p,Integer p2){
		return NetAccessImpl.getBlackList(account, due, w, h, p, p2);
	}
	
	/**
	 * Unpacks the account the same way as setCollection, passing only id and password.
	 */
	public static NetResult<Boolean> setBlack(Account account,Integer toUid,Integer type){
		return NetAccessImpl.setBlack(account.getUsrId(), account.getPassword(),
				toUid, type);
	}
	
	/**
	 * Identified by uid and a changelog string rather than by an Account.
	 */
	public static NetResult<List<Integer>> getWhoBlackList(Integer uid, String changelog){
		return NetAccessImpl.getWhoBlackList(uid, changelog);
	}
	
	public static NetResult<ArrayList<Contact>> getRecommendList(Account account,
			String ip,Integer w,Integer h,Integer p,Integer p2,Integer flag,Integer txtlen){
		return NetAccessImpl.getRecommendList(account, ip, w, h, p, p2, flag);
	}
	
	/**
	 * Unlike the list calls around it, this one takes no image size.
	 */
	public static NetResult<ArrayList<Contact>> getChatList(Account account,
			Integer p,Integer p2) {
		return NetAccessImpl.getChatList(account, p, p2);
	}
	
    public static NetResult<ArrayList<Contact>> getContactsWithProfile(Account account,Integer w,Integer h, Integer p,  
            Integer p2, boolean controlMatched) {
        return NetAccessImpl.getContactsWithProfile(account,w,h,p,p2,controlMatched);
    }
    /**
     * Synchronized on the NetAccess class; no other method here is synchronized, so this only
     * serializes concurrent setChatList calls.
     */
    public static synchronized NetResult<Boolean> setChatList(Integer uid, 
    		String changelog, Integer usrid, Integer act) {
    	return NetAccessImpl.setChatList(uid, changelog, usrid, act);
    }
    
	public static NetResult<List<Address>> getStates() {
		return NetAccessImpl.getStates();
	}

	public static NetResult<List<Address>> getCities() {
		return NetAccessImpl.getCities();
	}
	
	public static NetResult<List<Occupation>> getOccupation() {
		return NetAccessImpl.getOccupation();
	}

	public static NetResult<List<String>> getBlockWords(Integer usrid, String changelog, Integer p2) {
		return NetAccessImpl.getBlockWords(usrid, changelog, p2);
	}

	public static NetResult<Boolean> saveBadWords(Integer usrid, String changelog, Integer type, String msg) {
		return NetAccessImpl.saveBadWords(usrid, changelog, type, msg);
	}

	/**
	 * Coordinates go as doubles in the order log, latitude, height.
	 */
	public static NetResult<Boolean> recordLocation(Integer usrid, 
			String changelog,double log,double latitude,double height) {
		return NetAccessImpl.recordLocation(usrid, changelog, log, latitude, height);
	}

	/**
	 * Keyed by from_uid and changelog, with content sent unchanged.
	 */
	public static NetResult<Boolean> sendEmail(Integer from_uid, String changelog, Integer to_uid, String content) {
		return NetAccessImpl.sendEmail(from_uid, changelog, to_uid, content);
	}

	public static NetResult<List<Message>> getEmail(Integer uid, String changelog,
			Integer type, Integer page_num, Integer push, Integer ack) {
		return NetAccessImpl.getEmail(uid, changelog, type, page_num, push, ack);
	}

	/**
	 * Returns an ArrayList rather than the List that getEmail returns.
	 */
	public static NetResult<ArrayList<Message>> getEmailFromNginx(Integer uid, String chang) {
		return NetAccessImpl.getEmailFromNginx(uid, chang);
	}

    public static NetResult<ArrayList<Message>> getOfflineMessage(Integer uid, String changelog,
    		Integer number) {
		return NetAccessImpl.getOfflineMessage(uid, changelog, number);
	}

	public static NetResult<Boolean> recordPay(Integer usrid, Integer type, Integer money) {
		return NetAccessImpl.recordPay(usrid, type, money);
	}

	/**
	 * Unpacks the account into id and password before passing the file path.
	 */
	public static NetResult<String> updatAvatar(Account account, String path) {
		return NetAccessImpl.updatAvatar(account.getUsrId(),
				account.getPassword(), path);
	}

	/**
	 * contacts is varargs, so a call with no contacts passes an empty array.
	 */
	public static NetResult<ArrayList<Contact>> getMemberInfo(Account account,
			Integer p1,Integer p2,Contact... contacts) {
		return NetAccessImpl.getMemberInfo(account,p1,p2, contacts);
	}

	public static NetResult<Boolean> sendWink(Account account, Integer uid) {
		return NetAccessImpl.sendWink(account, uid);
	}

	/**
	 * accept is forwarded as a boolean and picks between the two outcomes.
	 */
	public static NetResult<Boolean> dealWink(Account account, Integer uid,boolean accept) {
		return NetAccessImpl.dealWink(account, uid, accept);
	}
	
	/**
	 * With no uids, an empty array is forwarded.
	 */
	public static NetResult<Boolean> deleteWink(Account account,Integer... uids){
		return NetAccessImpl.deleteWink(account, uids);
	}

	public static NetResult<ArrayList<Contact>> getWinkList(Account account,
			Integer w,Integer h,Integer page,Integer pageCount, Integer show){
		return NetAccessImpl.getWinkList(account, w, h, page, pageCount, show);
	}

	public static NetResult<Boolean> deleteVisit(Account account,Integer... uids){
		return NetAccessImpl.deleteVisit(account, uids);
	}

	/**
	 * Returns null, not a NetResult, when the account is not logged in, and no request is made;
	 * callers must check for null.
	 */
	public static NetResult<Boolean> visit(Account account,Integer profid){
		if(!account.isLogined())
			return null;
		return NetAccessImpl.visit(account, profid);
	}
	
	public static NetResult<ArrayList<Contact>> getVisitList(Account account,
			Integer w,Integer h,Integer p1, Integer p2){
		return NetAccessImpl.getVisitList(account, w, h,p1,p2);
	}
	
	/**
	 * Takes two width and height pairs, sw/sh and w/h, plus p1 and p2.
	 */
	public static NetResult<ArrayList<Photo>> getAllPhoto(Account account,
			Integer profId,Integer sw,Integer sh,Integer w,Integer h, Integer p1,Integer p2){
		return NetAccessImpl.getAllPhoto(account, profId, sw, sh, w, h, p1, p2);
	}
	
	/**
	 * Returns a raw double, not a NetResult.
	 */
	public static double getSpeed(){
		return NetAccessImpl.getSpeed();
	}
	
	/**
	 * Takes a file path and returns a Photo result.
	 */
	public static NetResult<Photo> uploadPhoto(Account account,String path){
		return NetAccessImpl.uploadPhoto(account, path);
	}

	public static NetResult<Boolean> deletePhoto(Account account,Integer pid){
		return NetAccessImpl.deletePhoto(account, pid);
	}
	public static NetResult<ArrayList<Contact>> search(Account account,
			Integer imageWidth, Integer imageHeight,
			Integer index, Integer num, SearchCondition condition) {
		// condition.toString() runs before the request, so a null condition throws
		// NullPointerException here.
		Log.v("MemberList", condition.toString());
		return NetAccessImpl.search(account, imageWidth, imageHeight, index, num, condition);
	}

	public static NetResult<Count> getCount(Account account) {
		return NetAccessImpl.getCount(account);
	}

	public static NetResult<Version> checkNewVersion() {
		return NetAccessImpl.checkNewVersion();
	}

	public static NetResult<InviteRule> getInviteRewardRules(Integer id, String changelog) {
		return NetAccessImpl.getInviteRewardRules(id, changelog);
	}
	
	public static NetResult<Boolean> recordSentCount(Integer id, String changelog, Integer cnt) {
		return NetAccessImpl.recordSentCount(id, changelog, cnt);
	}
	
	/**
	 * codes is varargs, so a call with none forwards an empty array.
	 */
	public static NetResult<Boolean> recordInviteCodes(int userId, String password, String... codes) {
		return NetAccessImpl.recordInviteCodes(userId, password, codes);
	}

	public static NetResult<String> getPromotionSysmsg(int userId, String password) {
		return NetAccessImpl.getPromotionSysmsg(userId, password);
	}
	
	/**
	 * cnt is forwarded as an int, and the result is a list of code strings.
	 */
	public static NetResult<ArrayList<String>> getInviteCode(int userId, String password, int cnt) {
		return NetAccessImpl.getInviteCode(userId, password, cnt);
	}

	/**
	 * Returns nothing, so the caller gets no result from this layer.
	 */
	public static void recordMobileContacts(Integer userId, String password,
			ArrayList<Contact> mModel) {
		NetAccessImpl.recordMobileContacts(userId, password, mModel);
	}

	/**
	 * The Account overload returns a SearchCondition; the overload below takes id, password, names
	 * and faked_id and returns a String map.
	 */
	public static NetResult<SearchCondition> getMatchInfo(Account account) {
        return NetAccessImpl.getMatchInfo(account);
    }
	
    public static NetResult<HashMap<String, String>> getMatchInfo(int userId, String password,
            String names, int faked_id) {
	    return NetAccessImpl.getMatchInfo(userId, password, names, faked_id);
    }

	public static NetResult<Boolean> editMatchInfo(Account account,
			SearchCondition condition) {
		return NetAccessImpl.editMatchInfo(account, condition);
	}

	/**
	 * Returns void, so nothing reports whether the submission went through.
	 */
	public static void submitBug(String bug) {
		NetAccessImpl.submitBug(bug);
	}

	/**
	 * Needs only the user id, with no password.
	 */
	public static NetResult<Boolean> sendFeedBack(Integer usrId, String suggestions) {
		return NetAccessImpl.sendFeedBack(usrId, suggestions);
	}

    public static NetResult<HashMap<String, String>> getProfileMore(Integer profId,
            String components, String profileStat) {
        return NetAccessImpl.getProfileMore(profId, components, profileStat);
    }

    /**
     * Properties go as a String map alongside the Account.
     */
    public static NetResult<Boolean> editProfileMore(Account account, HashMap<String, String> properties) {
        return NetAccessImpl.editProfileMore(account, properties);
    }

	/**
	 * Prints the stack trace, then maps JSONException to 60004, IOException to 60005 and anything
	 * else to -4. A SocketTimeoutException is an IOException, so it gives 60005. The type
	 * parameter M lets one mapping serve any result type.
	 */
	public static <M> NetResult<M> dealException(Exception e) {
		e.printStackTrace();
		return (e instanceof JSONException) ? new NetResult<M>(
				60004)
				: (e instanceof IOException) ? new NetResult<M>(
						60005) : new NetResult<M>(
						-4);
	}

	/**
	 * page and pageSize are primitive ints, so they cannot be null here.
	 */
	public static NetResult<List<Mood>> getAnyMoodList(Account account, int page, int pageSize) {
		return NetAccessImpl.getAnyMoodList(account, page, pageSize);
	}

	public static NetResult<List<Mood>> getMineMoodList(Account account, int page, int pageSize) {
		return NetAccessImpl.getMineMoodList(account, page, pageSize);
	}
	
	public static NetResult<List<MoodReply>> getMoodReplyList(Account account,
			String moodId, int page, int pageSize) {
		return NetAccessImpl.getMoodReplyList(account, moodId, page, pageSize);
	}

	/**
	 * moodId and moodUserId are strings, passed through unchanged.
	 */
	public static NetResult<MoodReply> replyMood(Account account,
			String moodId, String moodUserId, String content) {
		return NetAccessImpl.replyMood(account, moodId, moodUserId, content);
	}

	/**
	 * Needs no Account, only the numeric mood id.
	 */
	public static NetResult<Mood> loadMoodWithId(int moodId) {
		return NetAccessImpl.loadMoodWithId(moodId);
	}

	public static NetResult<Account> registerQWeibo(String username,
			String password, String gender, String qweiboToken) {
		return NetAccessImpl.registerQWeibo(username, password, gender, qweiboToken);
	}

	/**
	 * Logs in with a token alone, with no username or password.
	 */
	public static NetResult<Account> loginByQQWeiboToken(String qweiboToken) {
		return NetAccessImpl.loginByQQWeiboToken(qweiboToken); 
	}

    /**
     * Returns a String map whose keys come from NetAccessImpl.
     */
    public static NetResult<Map<String, String>> checkedItemsStatus(Account account) {
        return NetAccessImpl.checkedItemsStatus(account);
    }

    /**
     * The payload is an Integer.
     */
    public static NetResult<Integer> postMiniblog(Account account, String content) {
        return NetAccessImpl.postMiniblog(account, content);
    }
    /**
     * Takes the full Account, unlike setBlack, which unpacks it.
     */
    public static NetResult<Boolean> reportAbuse(Account account,
    		Integer toUid,Integer type,String content) {
        return NetAccessImpl.reportAbuse(account, toUid, type,content);
    }
}
