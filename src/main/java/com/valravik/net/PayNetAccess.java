/*
 * Sends payment requests to the server: card recharge, reading and changing the user's taoyuan
 * balance, and fetching or checking an order. Each public method builds a list of name/value pairs
 * that starts with the account's user id and password. It passes that list and one Method constant
 * to NetAccessImpl.request, parses the JSON reply and wraps the outcome in a NetResult. A reply
 * with a non-zero err_code becomes a NetResult carrying that code, and caught IO or JSON failures
 * go through NetAccess.dealException. When the reply is null, every method returns null, so
 * callers must check for null before calling isSuccess.
 */
package com.valravik.net;

import com.valravik.domain.Account;
import com.valravik.factory.Permission;
import com.valravik.pay.Order;
import com.valravik.pay.PayCard;
import com.valravik.pay.PayResult;
import com.valravik.pay.PayType;
import com.valravik.utils.ValravikUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付相关网络访问
 * 
 */
public final class PayNetAccess {
	/** URL请求类型 */
	enum Method implements NetMethod {
		/**
		 * 获取用户桃源值
		 */
		GET_TAO_YUAN {
			// Each constant's toString is the server method name that NetAccessImpl.request
			// receives; isCacheable returns false for all five constants.
			public String toString() {
				return "taoyuan.getUserTaoyuan";
			}
			public boolean isCacheable(){
				return false;
			}
		},
		/**
		 * 支付之后，系统返回桃园值
		 */
		PAY_TAO_YUAN {
			public String toString() {
				return "taoyuan.taoyuanChange";
			}
			public boolean isCacheable(){
				return false;
			}
		},
		/**
		 * 充值
		 */
		RECHARGE {
			public String toString() {
				return "mobilePay.pay";
			}
			public boolean isCacheable(){
				return false;
			}
		},
		/**
		 * 获取订单信息
		 */
		GET_ORDER {
			public String toString() {
				return "mobilePay.getOrderInfo";
			}
			
			public boolean isCacheable(){
				return false;
			}
		},
		/**
		 * 检查订单信息
		 */
		CHECK_ORDER {
			public String toString() {
				return "mobileSmsPay.checkOrder";
			}
			
			public boolean isCacheable(){
				return false;
			}
		};
	}
	
	/*************************************************************/
	/*************************充值相关********************************/
	/*************************************************************/
	/**
	 * 卡充值
	 * @param account		账户信息，必须是已登录信息
	 * @param type			支付卡类型
	 * @param card			支付卡信息
	 * @param total_pay		充值总额
	 * @return	NetResult<PayResult>，PayResult中包含了订单id
	 */
	public static NetResult recharge(Account account, PayType type, PayCard card, int total_pay){
		// Declared raw because it holds either a PayResult built here or whatever
		// NetAccess.dealException returns; it stays null when the server gives no response.
		NetResult result = null;
		
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("usr_id", String.valueOf(account.getUsrId())));
		paramList.add(new BasicNameValuePair("password", account.getPassword()));
		paramList.add(new BasicNameValuePair("card_num", card.getNumber()));
		paramList.add(new BasicNameValuePair("card_pass", card.getPassword()));
		paramList.add(new BasicNameValuePair("card_amout", card.getValue()));
		paramList.add(new BasicNameValuePair("total_pay", String.valueOf(total_pay)));
		paramList.add(new BasicNameValuePair("card_type", String.valueOf(type.getId())));
		
		try {
			String response = NetAccessImpl.request(Method.RECHARGE, paramList);
			if (response != null) {
				JSONObject obj = new JSONObject(response);
				// A reply without err_code counts as code 0.
				int errCode = 0;
				
				if(obj.has("err_code")){
					errCode = obj.getInt("err_code");
				}
				
				// Success needs both err_code 0 and an order_id; for example {"err_code":0} with
				// no order_id still returns early with PayResult(null, 0).
				if(errCode != 0 || !obj.has("order_id")){
					result = new PayResult(null, errCode);
					return result;
				}
				
				String orderId = obj.getString("order_id");
				
				result = new PayResult(orderId, errCode);
			}
		} catch (Exception e) {
			// Unlike the other methods, this catches every Exception, runtime ones included.
			result = NetAccess.dealException(e);
		}
		return result;
	}
	
	/*************************************************************/
	/*************************桃源币相关    **************************/
	/*************************************************************/
	/**
	 * 得到用户当前桃源币
	 * @param account 用户，原理上说，该用户此时已经是登录状态
	 * @return 桃源币
	 */
	public static NetResult<Integer> getTaoYuan(Account account){
		NetResult<Integer> result = null;
		
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("usr_id", String.valueOf(account.getUsrId())));
		paramList.add(new BasicNameValuePair("password", account.getPassword()));
		
		try {
			String response = NetAccessImpl.request(Method.GET_TAO_YUAN, paramList);
			// No response returns null rather than a NetResult.
			if (response == null) {
				return null;
			}
			
			JSONObject obj = new JSONObject(response);
			int errCode = 0;
			if(obj.has("err_code")){
				errCode = obj.getInt("err_code");
			}
			
			if(errCode == 0){
				result = new NetResult<Integer>();
				// On success the reply must contain remain; if it is missing, getInt throws
				// JSONException and the dealException path is taken.
				result.setResult(obj.getInt("remain"));
			}else{
				result = new NetResult<Integer>(errCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		}
		
		return result;
	}
	
	/**
	 * 支付，支出或者收入
	 * @param account 用户，原理上说，该用户此时已经是登录状态
	 * @param taoyuan 桃源币
	 * @param isIncome 是否是收入
	 * @return 是否成功支付或者收入
	 */
	public static NetResult<Boolean> pay(Account account, int taoyuan, boolean isIncome){
		NetResult<Boolean> result = null;
		
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("usr_id", String.valueOf(account.getUsrId())));
		paramList.add(new BasicNameValuePair("password", account.getPassword()));
		paramList.add(new BasicNameValuePair("taoyuan", String.valueOf(taoyuan)));
		// type tells the server to add ('add') or deduct ('dec') the amount, and get_remain=1 asks
		// for the new balance in the reply, which the success branch reads as remain.
		paramList.add(new BasicNameValuePair("type", isIncome ? "add":"dec"));
		paramList.add(new BasicNameValuePair("get_remain", "1"));
		
		try {
			String response = NetAccessImpl.request(Method.PAY_TAO_YUAN, paramList);
			if (response == null) {
				return null;
			}
			
			JSONObject obj = new JSONObject(response);
			int errCode = 0;
			if(obj.has("err_code")){
				errCode = obj.getInt("err_code");
			}
			
			if(errCode == 0){
				// The new balance is pushed into Permission before the success result is built; if
				// remain is missing, JSONException is thrown first and the local balance is left
				// unchanged.
				Permission.updateTaoYuan(account.getUsrId(), obj.getInt("remain"));
				result = new NetResult<Boolean>(Boolean.TRUE);
			}else{
				result = new NetResult<Boolean>(errCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		}
		
		return result;
	}
	
	/*************************************************************/
	/*************************订单相关    **************************/
	/*************************************************************/
	/**
	 * 获取订单信息
	 * @param account 用户，原理上说，该用户此时已经是登录状态
	 * @param orderId	订单id
	 * @return 订单信息，NetResult.setResult()的参数的类型为{@link Order}
	 */
	public static NetResult<Order> getOrderInfo(Account account, int orderId){
		NetResult<Order> result = null;
		
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("usr_id", String.valueOf(account.getUsrId())));
		paramList.add(new BasicNameValuePair("password", account.getPassword()));
		paramList.add(new BasicNameValuePair("order_id", String.valueOf(orderId)));
		
		try {
			String response = NetAccessImpl.request(Method.GET_ORDER, paramList);
			if (response == null) {
				return null;
			}
			
			JSONObject obj = new JSONObject(response);
			int errCode = 0;
			if(obj.has("err_code")){
				errCode = obj.getInt("err_code");
			}
			
			if(errCode == 0){
				// json2Order always returns a success NetResult, even when some order fields are
				// absent.
				result = json2Order(obj);
			}else{
				result = new NetResult<Order>(errCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		}
		
		return result;
	}

	/**
	 * 获取订单信息
	 * @param obj
	 * @return	订单信息
	 */
	private static NetResult<Order> json2Order(JSONObject obj) {
		// Copies only the keys present in the reply, with the key names exactly as the server
		// sends them; absent keys leave Order's defaults. A JSONException here, such as a
		// non-numeric active, is printed and the partly filled Order is still returned as a
		// success.
		Order order = new Order();
		try{
			if(obj.has("active")){
				order.setActive(obj.getInt("active"));
			}
			
			if(obj.has("real_card_amout")){
				order.setReal_card_amount(obj.getDouble("real_card_amout"));
			}
			
			if(obj.has("real_total_pay")){
				order.setReal_total_pay(obj.getDouble("real_total_pay"));
			}
			
			if(obj.has("cardstatus")){
				order.setCard_status(obj.getString("cardstatus"));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return new NetResult<Order>(order);
	}
	
	/**
	 * 校验订单信息
	 * @param account
	 * @param order_id	订单号
	 * @param amount		充值总额
	 * @return	true：验证有效；false：验证无效
	 */
	public static NetResult<Boolean> checkOrder(Account account, String order_id, int amount){
		NetResult<Boolean> result = null;
		
		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("usr_id", String.valueOf(account.getUsrId())));
		paramList.add(new BasicNameValuePair("password", account.getPassword()));
		paramList.add(new BasicNameValuePair("order_id", String.valueOf(order_id)));
		paramList.add(new BasicNameValuePair("amount", String.valueOf(amount)));
		// md5str is the MD5 of order_id, amount and a fixed suffix joined by '|'; for example
		// order_id "1001" with amount 50 hashes "1001|50|" followed by the suffix.
		String plain = order_id + "|" + amount + "|SALT_PLACEHOLDER";
		paramList.add(new BasicNameValuePair("md5str", ValravikUtil.md5(plain)));
		
		try {
			String response = NetAccessImpl.request(Method.CHECK_ORDER, paramList);
			if (response == null) {
				return null;
			}
			
			JSONObject obj = new JSONObject(response);
			int errCode = 0;
			if(obj.has("err_code")){
				errCode = obj.getInt("err_code");
			}
			
			// Only err_code 0, or no err_code at all, counts as a valid order; other codes are
			// returned for the caller, which can turn them into text with NetResult.getErrString.
			if(errCode == 0){
				result = new NetResult<Boolean>(Boolean.TRUE);
			}else{
				result = new NetResult<Boolean>(errCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			result = NetAccess.dealException(e);
		}
		
		return result;
	}
}
