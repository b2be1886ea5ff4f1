package com.valravik.net;

import android.content.Context;

import com.valravik.R;

import java.lang.reflect.Field;

/**
 * 通用网络访问返回类
 * 
 * @param <M>
 */
public class NetResult<M> {
	/**
	 * 无错误
	 */
	private static final int NO_ERROR = 0;

	/**
	 * 返回对象
	 */
	private M obj = null;					// 返回对象.

	/**
	 * 错误码
	 */
	private int code = NO_ERROR;			// 错误代码

	/**
	 * 无参构造函数
	 */
	public NetResult() {
	}

	/**
	 * 构造函数，传入错误码
	 * @param errCode 错误码
	 */
	public NetResult(int errCode) {
		this.code = errCode;
	}

	/**
	 * 构造函数，传入对象
	 * @param obj 对象
	 */
	public NetResult(M obj) {
		this.obj = obj;
	}

	/**
	 * 设置对象
	 * @param result 对象
	 */
	public void setResult(M result) {
		this.obj = result;
	}

	/**
	 * 是否成功
	 * @return 是：true；否：false
	 */
	public boolean isSuccess() {
		// Success depends only on the code. A result that holds an object still counts as success,
		// and a non-zero code counts as failure even if an object is set.
		return code == NO_ERROR;
	}

	/**
	 * 对象
	 * @return 对象
	 */
	public M getResult() {
		return obj;
	}

	/**
	 * 获取错误代码
	 * @return 错误代码
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 设置错误代码
	 * @param code 错误代码
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * 根据代码，得到错误描述
	 * @param context
	 * @param code
	 * @return	错误描述
	 */
	public static String getErrString(Context context, int code){
		String net_errCode = null;
		try {
			// Looks up the string resource named "net_error_" plus the code by reflection; code 5
			// reads R.string.net_error_5.
			Field field = R.string.class.getDeclaredField("net_error_" + code);
			// The field is static, so the instance argument to getInt is ignored.
			int resourceId = field.getInt("");
			net_errCode = context.getString(resourceId);
		} catch (Exception e) {
			// Any lookup failure, such as an unknown code, gives the generic text followed by the
			// number, e.g. the unknow_error text then "7".
			net_errCode = context.getString(R.string.unknow_error) + code;
		}
		return net_errCode;
	}
}
