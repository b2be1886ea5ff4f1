/*
 * Carries out SMS billing through the IMcsService held by MainActivity. smsPay opens a charge
 * session once, fetches the user notice and shows it for confirmation, and executePayAction sends
 * the charge and acts on its return code. The static begin flag records across calls, such as the
 * successive steps of one payment, whether a session is open. It is reset on cancel, on code 301
 * and on any code other than 302. Every call passes the amount as total times 100, so a total of 3
 * becomes 300.
 */
package com.valravik.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.Toast;

import com.szcs.mcs.one.IMcsService;
import com.valravik.R;
import com.valravik.activity.MainActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppDaoImpl;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetResult;
import com.valravik.net.PayNetAccess;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.ValravikUtil;

public final class Util {
	/**
	 * True from charge_begin until a sequence ends; while it is set, later smsPay calls skip
	 * charge_begin and go straight to fetching charge info.
	 */
	private static boolean begin = false;

	public static void smsPay(final Activity activity, final Payment payment,
			final Payment.Callback callback) {
		final IMcsService service = MainActivity.payService;
		// Without the service nothing can be charged, so the Activity is closed and the callback
		// is not called.
		if (service == null) {
			Toast.makeText(activity, R.string.no_pay_soft, Toast.LENGTH_SHORT)
					.show();
			activity.finish();
			return;
		}
		try {
			final String appId = payment.getAppId();
			final String charge_id = payment.getWhere();
			// 适用对象要求
			int charge_id_attr = 0;
			// Steps after the first mark the charge with attribute 1; the first step uses 0.
			if (payment.getStep() > 1) {
				charge_id_attr = 1;
			}
			if (!begin) {
				begin = true;
				service.into4g_csd_api_charge_begin(
				// 1、Application ID
						appId,
						// 2、计费代码
						charge_id,
						// 3、适用对象要求
						charge_id_attr,
						// 4、业务单价
						payment.getTotal() * 100);
			}
			// Passed as an array so the service can fill in the notice shown below; it starts with
			// the local fallback text.
			String[] usr_msg = { activity.getString(R.string.no_return_charge_info) };
			int rc = service.into4g_csd_api_get_charge_info(
			// 1、Application ID
					appId,
					// 2、计费代码
					charge_id,
					// 3、计费描述
					payment.getDescription(),
					// 4、用户须知
					usr_msg,
					// 5、适用对象要求
					charge_id_attr,
					// 6、业务单价
					payment.getTotal() * 100);
			// Code 101 ends the flow and the Activity without calling the callback; code 102 only
			// shows a toast, and the confirmation still follows.
			switch (rc) {
			case 101:
				Toast.makeText(activity,
						activity.getString(R.string.no_sim_card_to_send_message),
						Toast.LENGTH_SHORT).show();
				activity.finish();
				return;
			case 102:
				Toast.makeText(activity, R.string.no_return_charge_info,
						Toast.LENGTH_SHORT).show();
			}
			final int finalCharge_id_attr = charge_id_attr;
			// Literal backslash-n pairs in the notice become real line breaks; the attribute is
			// copied to a final local so the anonymous callback can use it.
			ActivityGlobal.alert(activity, usr_msg[0].replace("\\n", "\n"), true,
					new ActivityGlobal.AlertCallback() {
						@Override
						public void do_something() {
							executePayAction(service, appId, charge_id,
									finalCharge_id_attr, payment, activity,
									callback);
						}

						@Override
						public void onCancel() {
							begin = false;
							callback.afterPay(false);
						}
					});
		} catch (RemoteException e) {
			begin = false;
			e.printStackTrace();
			callback.afterPay(false);
		}
	}

	private static void executePayAction(IMcsService service, String appId,
			String charge_id, int charge_id_attr, final Payment payment,
			final Activity activity, final Payment.Callback callback) {
		try {
			int rc = service.into4g_csd_api_send_charge(
			// 1、Application ID
					appId,
					// 2、计费代码
					charge_id,
					// 3、适用对象要求
					charge_id_attr,
					// 4、业务单价
					payment.getTotal() * 100);
			// Code 302 moves on to the payment's next step with begin still set, so that step
			// reuses the open session; code 301 completes the session.
			if (rc == 302) {
				payment.next(activity, callback);
			} else if (rc == 301) {
				begin = false;
				payment.setSuccess(true);
				AppDaoImpl.get().update(payment);
				service.into4g_csd_api_charge_finish(
				// 1、Application ID
						appId,
						// 2、计费代码
						charge_id,
						// 3、适用对象要求
						charge_id_attr,
						// 4、业务单价
						payment.getTotal() * 100);
				// Unless this is an auth-cert payment, success is checked with the server before
				// it is reported. The dialog is held in a one-element array because the anonymous
				// task must assign it after the array is created.
				if (!payment.isAuthCert()) {
					final ProgressDialog[] progressDialog = new ProgressDialog[1];
					new AsyncTask<Payment, Void, NetResult<Boolean>>() {
						@Override
						protected void onPreExecute() {
							progressDialog[0] = ValravikUtil.getRrogressDialog(
									activity,
									activity.getString(R.string.pay_sms_waiting));
							progressDialog[0].show();
						}

						@Override
						protected NetResult<Boolean> doInBackground(
								Payment... params) {
							Payment p = params[0];
							// Sends the current Unix time in seconds along with the amount in
							// hundredths. Only a successful response whose result is true counts
							// as paid; null or error responses report false.
							return PayNetAccess.checkOrder(AppFactory
									.getSession(), String
									.valueOf(System.currentTimeMillis() / 1000),
									p.getTotal() * 100);
						}

						@Override
						protected void onPostExecute(NetResult<Boolean> result) {
							progressDialog[0].dismiss();
							if (result != null && result.isSuccess()
									&& result.getResult()) {
								callback.afterPay(true);
							} else {
								callback.afterPay(false);
							}
						}
					}.execute(payment);
				} else {
					callback.afterPay(true);
				}
			} else {
				begin = false;
				callback.afterPay(false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			callback.afterPay(false);
		}
	}

	/**
	 * Posts the value to the server on a background task and discards the result, so the caller
	 * gets no outcome.
	 */
	public static void updateTaoYuanToServer(final Account account, final int cardValue,
			final boolean add) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				PayNetAccess.pay(account, cardValue, add);
				return null;
			}
		}.execute();
	}
}
