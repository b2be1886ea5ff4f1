/*
 * Drives the payment dialogs for an Activity. A channel picker routes to SMS billing (handed to
 * Util.smsPay), to a WAP flow, or to a prepaid-card flow. The card flow runs in order:
 * showCardPaySelect picks the face value and card type, showPayEnter collects the card fields and
 * asks for confirmation, sureToPay submits the recharge off the UI thread, and checkCardOrderInfo
 * polls the order until it settles and then calls Payment.Callback.afterPay. The static
 * ActivityGlobal.showing flag is shared across the guarded steps so only one of those dialogs
 * opens at a time, and most cancel paths finish the Activity.
 */
package com.valravik.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.factory.AppDaoImpl;
import com.valravik.net.NetResult;
import com.valravik.net.PayNetAccess;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.HttpUtils;
import com.valravik.utils.PullXMLReader;
import com.valravik.utils.StringUtil;

import java.util.ArrayList;

/**
 * Static-only helper; each entry point takes the Activity that hosts its dialogs and the callback
 * that receives the outcome.
 */
public final class Ui {
	public static void showCardPaySelect(final Payment payment,
			final Activity activity, final Account account,
			final Payment.Callback callback) {
		// Returns silently when another guarded dialog is already up; the flag is set before
		// building and cleared on cancel or OK, so a missed reset would block every later call.
		if (ActivityGlobal.showing) {
			return;
		}
		ActivityGlobal.showing = true;
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.pay);
		builder.setIcon(R.drawable.logo);
		builder.setCancelable(true);

		LayoutInflater inflater = LayoutInflater.from(activity); // 获取布局填充器(or获取getLayoutInflate())
		final View view = inflater.inflate(R.layout.pay_select, null);
		TextView msgV = (TextView) view.findViewById(R.id.alert_dialog_msg);

		msgV.setText(activity.getString(R.string.pay_select_tips, account.getDisplayName()));
		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.itemGroup);

		builder.setView(view);
		// Cancelling (back key or outside touch, since the dialog is cancelable) clears the flag
		// and ends the whole Activity, not just the dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ActivityGlobal.showing = false;
				activity.finish();
			}
		});
		final AlertDialog dialog = builder.create();
		// The dialog is only shown while the Activity is still active; the button listeners below
		// are wired either way.
		if (ActivityGlobal.isActive(activity)) {
			dialog.show();
		}
		// The OK button belongs to the inflated layout rather than being a builder button, so the
		// dialog has to be dismissed by hand in its handler.
		Button okButton = (Button) view.findViewById(R.id.alert_dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityGlobal.showing = false;
				dialog.dismiss();
				// Pay types are read again on each click and their names become the list entries
				// in the same order, so the chosen index maps straight back into payTypes.
				final ArrayList<PayType> payTypes = PullXMLReader.readAllPayTypes();
				int size = payTypes.size();
				CharSequence[] items = new CharSequence[size];
				for (int i = 0; i < size; i++) {
					items[i] = payTypes.get(i).getName();
				}
				ActivityGlobal.select(activity, R.string.select_pay_type, items, new ActivityGlobal.SelectCallback() {
					@Override
					public void do_something(int which) {
						PayType payType = payTypes.get(which);
						// Defaults to 100 when no radio button matches. For example, with money50
						// checked the switch yields 50, which is stored on the payment and passed
						// on to showPayEnter.
						int cardValue = 100;
						int selected = radioGroup
								.getCheckedRadioButtonId();
						switch (selected) {
						case R.id.money30:
							cardValue = 30;
							break;
						case R.id.money50:
							cardValue = 50;
							break;
						case R.id.money100:
							cardValue = 100;
							break;
						}
						payment.setCardValue(cardValue);
						Ui.showPayEnter(activity, account, payType, cardValue,
								callback);
					}

					@Override
					public void onCancel() {
						// Backing out of the type list ends the Activity.
						activity.finish();
					}
				});
			}
		});
	}

	/**
	 * Shows the card-entry dialog for the chosen type and value; its OK button asks for
	 * confirmation before sureToPay submits the fields typed into this same view.
	 */
	private static void showPayEnter(final Activity activity,
			final Account account, final PayType type, final int cardValue,
			final Payment.Callback callback) {
		if (ActivityGlobal.showing) {
			return;
		}
		ActivityGlobal.showing = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.pay) + "("
				+ account.getDisplayName() + ")");
		builder.setIcon(R.drawable.logo);
		builder.setCancelable(true);

		// Maps the face value to its display string: 30 and 50 get their own strings, and any
		// other value, including 100, falls back to money100.
		String money = activity.getString(R.string.money100);
		switch (cardValue) {
		case 30:
			money = activity.getString(R.string.money30);
			break;
		case 50:
			money = activity.getString(R.string.money50);
			break;
		}
		LayoutInflater inflater = LayoutInflater.from(activity); // 获取布局填充器(or获取getLayoutInflate())
		final View inflate = inflater.inflate(R.layout.pay_enter, null);
		TextView msgV = (TextView) inflate.findViewById(R.id.alert_dialog_msg);
		msgV.setText(activity.getString(R.string.pay_enter_detail,
				account.getLogin(), account.getUsrId(), money, type.getName(),
				cardValue));

		builder.setView(inflate);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				ActivityGlobal.showing = false;
				activity.finish();
			}
		});
		final AlertDialog dialog = builder.create();
		if (ActivityGlobal.isActive(activity)) {
			dialog.show();
		}
		Button okButton = (Button) inflate.findViewById(R.id.alert_dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared before the confirmation alert. Declining the confirmation
				// does nothing, which leaves this entry dialog open for another try.
				ActivityGlobal.showing = false;
				ActivityGlobal.alert(
						activity,
						activity.getString(R.string.sure_to_pay_title),
						activity.getString(R.string.sure_to_pay_tips),
						true,
						R.string.sure_to_pay,
						R.string.cancel,
						new ActivityGlobal.AlertCallback() {
							@Override
							public void do_something() {

								// The inflated view and this dialog are handed on, so sureToPay
								// can read the fields and the poller can dismiss the dialog once
								// payment succeeds.
								Ui.sureToPay(inflate, activity, account, type,
										cardValue, dialog, callback);
							}

							@Override
							public void onCancel() {
							}
						});
			}
		});
		Button cancelButton = (Button) inflate
				.findViewById(R.id.alert_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ActivityGlobal.showing = false;
				activity.finish();
			}
		});
	}

	/**
	 * Reads card number, password and value as typed, shows a cancellable spinner and runs the
	 * recharge on a background task. The result of a successful response is taken as the order id
	 * to poll.
	 */
	private static void sureToPay(View inflate, final Activity activity,
			final Account account, final PayType type, final int cardValue,
			final AlertDialog dialog, final Payment.Callback callback) {
		final String number = ((EditText) inflate.findViewById(R.id.number)).getText().toString();
		final String password = ((EditText) inflate.findViewById(R.id.password)).getText().toString();
		final String value = ((EditText) inflate.findViewById(R.id.value)).getText().toString();
		final ProgressDialog progressDialog = Ui.getPayProgressDialog(activity,
				activity.getString(R.string.pay_card_submiting));
		progressDialog.show();
		@SuppressWarnings("unchecked")
		AsyncTask<Void, Void, NetResult> recharge = new AsyncTask<Void, Void, NetResult>() {
			@Override
			protected NetResult doInBackground(Void... params) {
				NetResult recharge = PayNetAccess.recharge(account, type,
						new PayCard(number, password, value), cardValue);
				return recharge;
			}

			@Override
			protected void onPostExecute(final NetResult result) {
				// Any failure hides the spinner and leaves the entry dialog open. An error toast
				// appears only when a response came back, so a null result shows nothing.
				if (result == null || !result.isSuccess()
						|| result.getResult() == null) {
					if (progressDialog.isShowing()) {
						progressDialog.hide();
					}
					if (result != null) {
						Toast.makeText(activity,
								NetResult.getErrString(activity, result.getCode()),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// The same spinner is reused for polling; only its message changes.
					progressDialog.setMessage(activity
							.getString(R.string.pay_card_waiting));
					Ui.checkCardOrderInfo(account, (String) result.getResult(),
							dialog, progressDialog, activity, callback);
				}
			}
		};
		recharge.execute();
		// Cleared right after the task starts, not when it finishes, so another guarded dialog may
		// open while the recharge is still running.
		ActivityGlobal.showing = false;
	}

	/**
	 * Polls the order status. Each round is a new task that sleeps five seconds off the UI thread,
	 * fetches the order, and calls this method again when the response is null or the order is
	 * still waiting, repeating until the order settles or the request fails.
	 */
	private static void checkCardOrderInfo(final Account account,
			final String orderId, final AlertDialog dialog,
			final ProgressDialog progressDialog, final Activity activity,
			final Payment.Callback callback) {
		@SuppressWarnings("unchecked")
		AsyncTask<Void, Void, NetResult<Order>> getOrderInfo = new AsyncTask<Void, Void, NetResult<Order>>() {
			@Override
			protected NetResult<Order> doInBackground(Void... params) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// orderId must be a decimal integer string, otherwise Integer.parseInt throws.
				return PayNetAccess.getOrderInfo(account,
						Integer.parseInt(orderId));
			}

			@Override
			protected void onPostExecute(NetResult<Order> result) {
				if (result == null) {
					checkCardOrderInfo(account, orderId, dialog,
							progressDialog, activity, callback);
				} else if (result.isSuccess()) {
					Order order = result.getResult();
					if (order.isWaiting()) {
						checkCardOrderInfo(account, orderId, dialog,
								progressDialog, activity, callback);
					} else if (order.isSuccess()) {
						// Success closes both the entry dialog and the spinner before reporting
						// true. The failed branch only hides the spinner and toasts the card
						// status, leaving the entry dialog open and not calling the callback.
						dialog.dismiss();
						progressDialog.hide();
						callback.afterPay(true);
					} else if (order.isFailed()) {
						progressDialog.hide();
						Toast.makeText(
								activity,
								order.getCard_status()
										+ activity
												.getString(R.string.pay_card_error_suffix),
								Toast.LENGTH_LONG).show();
					}
				} else {
					// A response that is not a success stops polling and shows an error toast.
					progressDialog.hide();
					Toast.makeText(activity,
							NetResult.getErrString(activity, result.getCode()),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		getOrderInfo.execute();
	}

	public static void showSmsPay(Payment payment, Activity activity,
			Payment.Callback callback) {
		Util.smsPay(activity, payment, callback);
	}

	/**
	 * Offers two channels: index 0 (SMS) and index 1 (card) match the order of items, so
	 * reordering the array needs the switch changed too.
	 */
	public static void showSelectPayChannel(final Payment payment,
			final Activity activity, final Account account,
			final Payment.Callback callback) {
		CharSequence[] items = { activity.getString(R.string.sms_pay_channel),
				activity.getString(R.string.card_pay_channel) };
		ActivityGlobal
				.select(activity, R.string.select_pay_channel, items, new ActivityGlobal.SelectCallback() {
					@Override
					public void do_something(int which) {
						switch (which) {
						case 0:
							showSmsPay(payment, activity, callback);
							break;
						case 1:
							showCardPaySelect(payment, activity, account,
									callback);
							break;
						}
					}

					@Override
					public void onCancel() {
						activity.finish();
					}
				});
	}

	/**
	 * Asks the user to confirm certification, choosing the message by whether the payment is new.
	 * On confirm, a new payment is saved first so it exists before SMS billing runs.
	 */
	public static void showAuthCert(final Payment payment,
			final Activity activity, final Payment.Callback callback) {
		ActivityGlobal.alert(
				activity,
				activity.getString(payment.isNew() ? R.string.auth_cert_alert
						: R.string.auth_cert_half), true,
				new ActivityGlobal.AlertCallback() {
					@Override
					public void do_something() {
						if (payment.isNew()) {
							AppDaoImpl.get().save(payment);
						}
						showSmsPay(payment, activity, callback);
					}

					@Override
					public void onCancel() {
						activity.finish();
					}
				});
	}

	/**
	 * Logs SMS send, delivery and incoming-message broadcasts to standard output. The result code
	 * comes from getResultCode(), so each known code prints its own line and any other code prints
	 * nothing.
	 */
	public class SMSReceiver extends BroadcastReceiver {
		private static final String ACTION_SMS_RECEIVER = "android.provider.Telephony.SMS_RECEIVED";
		private static final String ACTION_SMS_SEND = "lab.demo.sms.send";
		private static final String ACTION_SMS_DELIVERY = "lab.demo.sms.delivery";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int result = getResultCode();
			if (ACTION_SMS_SEND.equals(action)) {
				switch (result) {
				case -1:
					System.out.println("[Send]SMS Send:Successed!");
					break;
				case 1:
					System.out.println("[Send]SMS Send:RESULT_ERROR_GENERIC_FAILURE!");
					break;

				case 3:
					System.out.println("[Send]SMS Send:RESULT_ERROR_NULL_PDU!");
					break;

				case 4:
					System.out.println("[Send]SMS Send:RESULT_ERROR_NO_SERVICE!");
					break;

				default:
					break;
				}

			} else if (ACTION_SMS_DELIVERY.equals(action)) {

				switch (result) {
				case -1:
					System.out.println("[Delivery]SMS Delivery:Successed!");
					break;
				case 1:
					System.out.println("[Delivery]SMS Delivery:RESULT_ERROR_GENERIC_FAILURE!");
					break;

				case 2:
					System.out.println("[Delivery]SMS Delivery:RESULT_ERROR_RADIO_OFF!");
					break;

				case 3:
					System.out.println("[Delivery]SMS Delivery:RESULT_ERROR_NULL_PDU!");
					break;

				case 4:
					System.out.println("[Delivery]SMS Delivery:RESULT_ERROR_NO_SERVICE!");
					break;

				default:
					break;
				}
				System.out.println("正在等待下行短信...");
			} else if (ACTION_SMS_RECEIVER.equals(action)) {
				System.out.println("[Demo]result = " + result);
				// Builds one SmsMessage per PDU in the pdus extra, but only the service centre of
				// the first message is logged.
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// 获取信息
					Object[] myOBJpdus = (Object[]) bundle.get("pdus");
					// 构建信息数组
					SmsMessage[] messages = new SmsMessage[myOBJpdus.length];
					for (int i = 0; i < myOBJpdus.length; i++) {
						messages[i] = SmsMessage
								.createFromPdu((byte[]) myOBJpdus[i]);
					}
					SmsMessage currentMessage = messages[0];
					System.out.println("message.getServiceCenterAddress:" + currentMessage.getServiceCenterAddress());
				}
			}
		}
	}

	/**
	 * Fetches payment info on a background task, with a spinner shown before and hidden after,
	 * then hands the parsed response to handleQzldPayInfo on the UI thread.
	 */
	public static void showWapPay(final Payment payment,
			final Activity activity, final Payment.Callback callback) {
		final ProgressDialog progressDialog = getPayProgressDialog(activity,
				activity.getString(R.string.request_wap_pay_info));
		@SuppressWarnings("unchecked")
		AsyncTask<Void, Void, QZLDDemo> task = new AsyncTask<Void, Void, QZLDDemo>() {
			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected QZLDDemo doInBackground(Void... params) {
				String response = HttpUtils.get("http://pay.example/corpmanage/np/fee.php?serviceid=234565&mobile=123456&ver=1.0&smsc=2345676543&imei=23456543&imsi=345654&ua=45676543");
				// The response body goes straight into the QZLDDemo constructor for parsing.
				QZLDDemo qzldDemo = new QZLDDemo(response);
				return qzldDemo;
			}

			@Override
			protected void onPostExecute(QZLDDemo qzldDemo) {
				System.out.println(qzldDemo);
				handleQzldPayInfo(qzldDemo, activity, payment, callback);
				progressDialog.hide();
			}
		};
		task.execute();
	}

	/**
	 * A pay value of 0 reports success; otherwise a die value of 1 reports failure; in any other
	 * case the callback is not called here.
	 */
	private static void handleQzldPayInfo(QZLDDemo qzldDemo,
			final Activity activity, Payment payment, Payment.Callback callback) {
		if (qzldDemo.getPay() == 0) {
			callback.afterPay(true);
		} else if (qzldDemo.getDie() == 1) {
			callback.afterPay(false);
		} else if (!StringUtil.isEmpty(qzldDemo.getGet_user_info(), false)) {
		}
	}

	private static String getLocalInfo(Activity activity) {
		TelephonyManager telephonyManyager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManyager.getSubscriberId();
		telephonyManyager.getDeviceId();
		return "";
	}

	/**
	 * Builds a cancellable spinner but does not show it. Cancelling it finishes the Activity,
	 * while hide() and dismiss() calls elsewhere do not trigger this listener.
	 */
	public static ProgressDialog getPayProgressDialog(final Activity activity,
			String msg) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		return progressDialog;
	}

	/**
	 * The same two-entry picker as showSelectPayChannel, except that index 0 starts the WAP flow
	 * instead of SMS billing.
	 */
	public static void showQzldPayChannel(final Payment payment,
			final Activity activity, final Account account,
			final Payment.Callback callback) {
		CharSequence[] items = { activity.getString(R.string.sms_pay_channel),
				activity.getString(R.string.card_pay_channel) };
		ActivityGlobal
				.select(activity, R.string.select_pay_channel, items, new ActivityGlobal.SelectCallback() {
					@Override
					public void do_something(int which) {
						switch (which) {
						case 0:
							showWapPay(payment, activity, callback);
							break;
						case 1:
							showCardPaySelect(payment, activity, account,
									callback);
							break;
						}
					}

					@Override
					public void onCancel() {
						activity.finish();
					}
				});
	}
}
