/*
 * Launch screen that checks the device and network, then signs the user in and moves on to the
 * next screen. onResume gates startup on a SIM card (when paying by SMS or ALL), a live network
 * and a photo-compression choice, then calls initializeSystem. That method first handles requests
 * passed in by other apps and otherwise starts initThread once; the thread logs in with the saved
 * session and reports back through uiHandler. The handler picks the next activity, and
 * startNewActivity keeps this screen up for at least 2000 ms after onResume. The pay service
 * binding in onCreate fills the static payService.
 */
package com.valravik.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalranix.core.remote.JsonUtil;
import com.szcs.mcs.one.IMcsService;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.NotificationConfig;
import com.valravik.dto.SearchCondition;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetAccessImpl;
import com.valravik.net.NetResult;
import com.valravik.pay.Mode;
import com.valravik.service.ValravikPushService;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.AndroidUtil;
import com.valravik.utils.ValravikUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity of the Application
 *
 */
public class MainActivity extends TnActivity{

	/**
	 * Message codes posted from initThread to uiHandler; WHAT_FOR_INIT_ERROR carries the error
	 * code in arg1.
	 */
	private static final int WHAT_FOR_INIT = 1;
	private static final int WHAT_FOR_INIT_ERROR = 2;
	/**
	 * Set by SC once the bind made in onCreate connects, and cleared on disconnect; it stays null
	 * unless Config.NEED_PAY is set and PAY_MODE is SMS.
	 */
	public static IMcsService payService = null;
	private ServiceConnection conn = new SC();

	/**
	 * Set on every onResume and read by startNewActivity to work out how long the screen has been
	 * shown.
	 */
	private long showStartTime = 0;
	/**
	 * Guards initThread, which is a single Thread object and can be started only once; a second
	 * start would throw IllegalThreadStateException.
	 */
	private boolean initsystem = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//layout
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(R.string.app_name);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Binds only when paying is enabled, using the interface's class name as the action and
		// its package name as the target package.
		if(Config.NEED_PAY){
			Intent service = new Intent(
					IMcsService.class.getName()).setPackage(IMcsService.class.getPackage().getName());
			bindService(service, conn,
					BIND_AUTO_CREATE);
		}
		
		//marking label
		TextView txtVi = (TextView)findViewById(R.id.version_mark);
		// An empty VERSION_NAME leaves the label blank; a value x is shown as "V x".
		txtVi.setText(!"".equals(Config.VERSION_NAME)? "V "+Config.VERSION_NAME:"");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts the minimum display time.
		showStartTime = System.currentTimeMillis();
		
		// The SIM check applies only to the SMS and ALL pay modes; confirming the alert finishes
		// the activity.
		if(Config.NEED_PAY && (Mode.SMS.equals(Config.PAY_MODE)||Mode.ALL.equals(Config.PAY_MODE))){
			if (!AndroidUtil.hasSim()) {
				ActivityGlobal.alert(this, getString(R.string.no_sim_card_to_allow_use_valravik), false, new ActivityGlobal.AlertCallback() {
					@Override
					public void do_something() {
						MainActivity.this.finish();
					}
					
					@Override
					public void onCancel() {
					}
				});
				// Stops startup here, so nothing is initialised without a SIM.
				return;
			}
		}
		
		NetworkInfo nw = ActivityGlobal.networkAvailable();
		// A null NetworkInfo means no connection; the alert offers wireless settings or exits, and
		// startup does not go on.
		if(nw == null) {
			//network is not available
			ActivityGlobal.alert(this,getString(R.string.app_name), getString(R.string.network_unavailable), true, R.string.set_network, R.string.exit_app, new ActivityGlobal.AlertCallback() {
				@Override
				public void do_something() {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}

				@Override
				public void onCancel() {
					sendIntentExitApplication(false);
				}
			});
			return;
		}
		
		final boolean wifi = ActivityGlobal.isWIFI(nw);
		
		final String pcom = AppFactory.getPhotoCompress();
		// True when the stored compression already matches the current network, either HIGH on
		// Wi-Fi or LOW off it; otherwise the user is asked, and both answers continue to
		// initializeSystem.
		boolean alted = (wifi && Config.PHOTO_COMPRESS_HIGH.equals(pcom)) ||
			(!wifi && Config.PHOTO_COMPRESS_LOW.equals(pcom));
		
		if(!alted){
			//not selected photo compress option of network, alert for selecting
			ActivityGlobal.alert(this, getString(wifi?R.string.wifi_compress:R.string.no_wifi_compress), true, new ActivityGlobal.AlertCallback() {
				@Override
				public void do_something() {
					// Accepting stores the level that matches the network type, so the prompt does
					// not come back on the same network type.
					AppFactory.setPhotoCompress(Integer.valueOf(wifi?Config.PHOTO_COMPRESS_HIGH:Config.PHOTO_COMPRESS_LOW));
					initializeSystem();
				}
				
				@Override
				public void onCancel() {
					initializeSystem();
				}
			});
		}else{
			String nt = nw.getExtraInfo();
			if(nt!=null) nt = nt.toLowerCase();
			// The extra info is lowercased first, so "CMWAP" also sets the flag, while a null
			// value clears it.
			NetAccessImpl.isCmwap = "cmwap".equals(nt);
			initializeSystem();
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
			// The bind only happens when NEED_PAY is set, and unbinding a connection that was
			// never bound throws, so the exception is swallowed.
			unbindService(conn);
		}catch(Exception e){}
		super.onDestroy();
	}
	
	/**
	 * process the request from apps of other developers
	 */
	public int dealOtherAppRequest() {
		// Returns 1 so normal startup goes on, or 0 after it has forwarded to ChatActivity or
		// EditViewProfileActivity and finished this activity.
		String action = null;
		int mark = 1;
		getIntent().getStringExtra("from");

		// restore the session passed by the calling app if not logged in
		Account account = AppFactory.getSession();
		// When no one is logged in, a "login.session" JSON extra with a nested "profile" object is
		// turned into an Account and saved; malformed JSON is ignored.
		if (!account.isLogined()) {
			String sessionStr = getIntent().getStringExtra("login.session");
			if (sessionStr != null) {
				try {
					JSONObject jo = new JSONObject(sessionStr);
					account = JsonUtil.fromJsonObject(Account.class, jo).get(0);
					Profile profile = JsonUtil.fromJsonObject(Profile.class,jo.getJSONObject("profile")).get(0);
					account.setProfile(profile);
					AppFactory.saveSession(account);
				} catch (JSONException e) {

				}
			}
		}

		// Only the "chat" and "view_profile" actions are handled; any other or missing action
		// leaves mark at 1.
		if (account.isLogined()) {
			action = getIntent().getStringExtra("action");
			if (action != null) {
				if (action.equals("chat")) {
					Contact ct = getContactFromIntent(getIntent());
					Intent i = new Intent();
					i.setClass(getTnActivity(), ChatActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("contact", ct);
					i.putExtras(b);
					startActivity(i);
					finish();
					mark = 0;
				} else if (action.equals("view_profile")) {
					Contact ct = getContactFromIntent(getIntent());
					Intent i = new Intent();

					Bundle b = new Bundle();
					b.putSerializable("contact", ct);
					i.putExtras(b);

					i.setClass(getExActivity(), EditViewProfileActivity.class);
					startActivity(i);
					finish();
					mark = 0;

				}
				
			}
		}

		return mark;
	}

	/**
	 * Builds a Contact from the "contact" JSON extra; "profile" is required, "account" is
	 * optional, and a JSON error is rethrown unchecked.
	 */
	private static Contact getContactFromIntent(Intent intent) {
		Contact contact;
		try {

			JSONObject jo = new JSONObject(intent.getStringExtra("contact"));
			contact = JsonUtil.fromJsonObject(Contact.class, jo).get(0);
			Profile p = JsonUtil.fromJsonObject(Profile.class,jo.getJSONObject("profile")).get(0);
			contact.setProfile(p);
			if(jo.has("account")){
				Account a = JsonUtil.fromJsonObject(Account.class,jo.getJSONObject("account")).get(0);
				contact.setAccount(a);
			}
			return contact;

		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * initialize the system. Start the thread for system initialization
	 */
	synchronized private void initializeSystem() {
		// Synchronized because onResume and the alert callbacks can both reach here; forwarding to
		// another app's request skips init entirely.
		int mark = dealOtherAppRequest();
		if (1 == mark) {
			if (!initsystem) {
				initsystem = true;
				initThread.setPriority(Thread.MAX_PRIORITY);
				initThread.start();
			}
		}
	}

	/**
	 * Runs off the UI thread and hands all results to uiHandler, so it never touches views
	 * directly.
	 */
	private Thread initThread = new Thread(new Runnable() {
		public void run() {
			AppFactory.init();
			initNotificationConfig();
			startValravikService();
			// check if values saved in AppFactory's memory session
			Account account = AppFactory.getSession();
			// A non-null, non-zero id means a session was saved before, so its stored login and
			// password are sent again.
			if (account.getId()!=null && account.getId() != 0) {
				// login
				NetResult<Account> nr = NetAccess.login(account.getLogin(), account.getPassword());
				if (nr.isSuccess()) {
					account = nr.getResult();
					// The account goes to the UI before the match-info request, so moving on to
					// the next screen does not wait for it.
					Message msg = uiHandler.obtainMessage(WHAT_FOR_INIT);
					Bundle b = new Bundle();
					b.putSerializable("account", account);
					msg.setData(b);
					uiHandler.sendMessage(msg);
					// to update SearchCondition
					NetResult<SearchCondition> nr_searchCondition = NetAccess.getMatchInfo(account);
					if (nr_searchCondition != null && nr_searchCondition.isSuccess()) {
						AppFactory.saveSearchCondition(account,(nr_searchCondition.getResult()));
					}
				} else {
					Message msg = uiHandler.obtainMessage(WHAT_FOR_INIT_ERROR);
					msg.arg1 = nr.getCode();
					uiHandler.sendMessage(msg);
				}
			} else {
				// no saved session: login needed
				Message msg = uiHandler.obtainMessage(WHAT_FOR_INIT_ERROR);
				// 20022 is used here for "no saved session"; uiHandler treats it as a fresh,
				// logged-out start.
				msg.arg1 = 20022;
				uiHandler.sendMessage(msg);
			}
		}

		private void initNotificationConfig() {
			SharedPreferences sp = AppFactory.getTNSharedPreferences();
			// Writes the default NotificationConfig only when no value exists, keeping any saved
			// settings.
			String nc = sp.getString("notification_config", null);
			if (nc == null) {
				sp.edit()
						.putString("notification_config",
								new NotificationConfig().toString()).commit();
			}
		}

		private void startValravikService() {
			startService(new Intent(MainActivity.this, ValravikPushService.class));
		}
	});

	private AlertDialog dialog = null;
	/**
	 * Created while the activity is constructed, so messages are handled on the main thread and
	 * can show dialogs and start activities.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// if this activity is finished no need to handle the Message.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case WHAT_FOR_INIT:
				Account account = (Account) msg.getData().getSerializable(
						"account");
				AppFactory.saveSession((account));
				afterInitSystem(account);
				break;
			case WHAT_FOR_INIT_ERROR:
				int errCode = msg.arg1;
				// 20022 and 20028 both go on with a fresh Account (20028 after a toast), 20015
				// opens IndexActivity with "login" set, and any other code shows a retry/exit
				// dialog.
				if (errCode == 20022) {
					afterInitSystem(new Account());
					break;
				} else if (errCode == 20015) {
					Intent itt = new Intent();
					itt.setClass(MainActivity.this, IndexActivity.class);
					itt.putExtra("login", true);
					startNewActivity(itt, true);
				}else if(errCode == 20028){
					Toast.makeText(MainActivity.this, ":自动登陆错误，帐号异常,错误码:20028", Toast.LENGTH_LONG).show();
					afterInitSystem(new Account());
					break;
				} else {

					final Context context = MainActivity.this;
					// Cancels a dialog still showing, so a repeated error leaves only one dialog
					// on screen.
					if (dialog != null
							&& (dialog != null && dialog.isShowing())) {
						dialog.cancel();
						dialog = null;
					}
					dialog = new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.timeout_err))
							.setTitle(context.getString(R.string.valravik_error))

							.setPositiveButton(R.string.retry,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int whichButton) {
											Intent intent = new Intent();
											intent.setClass(
													getApplicationContext(),
													MainActivity.class);
											// Retry relaunches MainActivity and finishes this one,
											// so the new instance runs the whole startup again.
											startNewActivity(intent, true);
										}
									})

							.setNegativeButton(R.string.exit_app,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int whichButton) {
											Intent intent = new Intent();
											intent.putExtra(
													"exit_dont_rev_message",
													true);
											intent.setClass(
													getApplicationContext(),
													ExitActivity.class);
											startActivity(intent);
										}
									}).create();
					dialog.show();
				}
			default:
				break;
			}
		}
	};

	/**
	 * A non-new account goes to MobileCertificationActivity when a certification mobile exists, is
	 * not yet verified and the account is not authCert; otherwise it goes to MenuActivity. A new
	 * account goes to IndexActivity.
	 */
	private void afterInitSystem(Account account) {
		Intent intent = new Intent();
		if (!account.isNew()) {
			// 登陆时增加是否有补填手机验证或密保讯问
			ValravikUtil.beforeInMenu(this);
			if (ValravikUtil.getCertificationMobile(account.getUsrId())!=null && !ValravikUtil.getCertificationMobileStatus(account.getUsrId()) && !account.isAuthCert()) {
				intent.setClass(this, MobileCertificationActivity.class);
				intent.putExtra("register", true);
				intent.putExtra("review", true);
			} else {
				intent.setClass(this, MenuActivity.class);
			}

		} else {
			intent.setClass(this, IndexActivity.class);
		}
		startNewActivity(intent, true);
	}

	/**
	 * Keeps the launch screen up for at least 2000 ms; for example, 500 ms after onResume it
	 * sleeps 1500 ms on a new thread, then starts the intent.
	 */
	private void startNewActivity(final Intent intent, final boolean finishThis) {
		long detainTime = System.currentTimeMillis() - showStartTime;
		if (detainTime < 2000) {
			//delay dispose
			final long sheepTime = 2000 - detainTime;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						// An interrupted sleep just continues to the activity switch early.
						Thread.sleep(sheepTime);
					} catch (InterruptedException e) {
					}
					startActivity(intent);
					if (finishThis)
						finish();
				}
			};
			new Thread(r).start();
		} else {
			//show at once
			startActivity(intent);
			if (finishThis)
				finish();
		}
	}
	
	class SC implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// In ALL mode the binder is dropped, so payService is set only for pure SMS mode.
			if(Config.NEED_PAY && Mode.SMS.equals(Config.PAY_MODE))
				payService = IMcsService.Stub.asInterface(service);
			else
				payService = null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			payService = null;
		}

	}
}
