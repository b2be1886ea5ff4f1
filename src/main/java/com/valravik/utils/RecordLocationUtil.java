/*
 * Tracks device location through one shared LocationListener and uploads positions for the
 * logged-in account via NetAccess.recordLocation. startRecord registers the listener for GPS and
 * network updates; when neither provider is on, it instead shows a dialog offering the location
 * settings. stopRecord unregisters the listener and drops the cached LocationManager. Each fix the
 * listener receives is cached in lastLoc and passed to record. record uploads on a background
 * thread only when the user changed or the fix moved more than UPD_INSTANCE metres from the last
 * uploaded one, while forceRecord skips that filter.
 */
package com.valravik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.dalranix.core.utils.LogUtils;
import com.valravik.R;
import com.valravik.activity.LoginOrRegisterActivity;
import com.valravik.activity.MainActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;

public class RecordLocationUtil {
	/**
	 * Created lazily by getLocationManager and reset to null by stopRecord.
	 */
	private static LocationManager locationManager;
	/**
	 * Last location actually uploaded by record, read and written only under mLock.
	 */
	private static Location lastRecLoc;
	/**
	 * Newest fix seen by the listener or primed in startRecord; returned by getCurrentLocation and
	 * preferred by getLastKnownLocation.
	 */
	private static Location lastLoc;
	private static final int UPD_INSTANCE = 80;	// 需要更新坐标的最小距离
	/**
	 * User id seen by the previous record run; starts at -1 so the first run counts as a user
	 * change.
	 */
	private static Integer lastUsrId = -1;
	/**
	 * Set false by the "don't alert" button; nothing here sets it back, so the warning stays off
	 * from then on.
	 */
	private static boolean alert = true;
	/**
	 * Kept so a warning still on screen can be cancelled before a new one is shown.
	 */
	private static Dialog dialog = null;
	
	/**
	 * Guards lastRecLoc and lastUsrId across the upload threads that record starts.
	 */
	public static final Object mLock = new Object(); 
	
	private static LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if(location != null) {
				LogUtils.log("get location ["+location+"]");
				final Account session = AppFactory.getSession();
				if(session.isAvailable()){
					LogUtils.log("onLocationChanged:"+location);
					record(session, location);
				}
				// lastLoc is updated even without an available session, so getCurrentLocation
				// still gives the newest fix.
				lastLoc = location;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	};
	
	public static synchronized void startRecord(final Activity content) {
		getLastKnownLocation(content);	// 提前取一个
		LocationManager locationManager = getLocationManager(content);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			try {
				LogUtils.log("start record location.");
				// The GPS request has its own try so that a failure there still lets the network
				// request run; the 0 m minimum distance leaves distance filtering to record.
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
				} catch(Exception e) {
					e.printStackTrace();
				}
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListener);
				// getLastKnownLocation returns lastLoc when it is set, so this only fills lastLoc
				// from the providers when it was null.
				lastLoc = getLastKnownLocation(content);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}else if(!((content instanceof MainActivity) || (content instanceof LoginOrRegisterActivity)) && alert) {
			final Context temp = content; 
			try {
				// Cancel a still-visible warning so two dialogs are not stacked.
				if(dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				dialog = new AlertDialog.Builder(content).setTitle(R.string.valravik_warn).setMessage(R.string.no_location_service_warn)
					.setPositiveButton(R.string.open_location, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							temp.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							dialog.cancel();
						}
					}).setNeutralButton(R.string.donot_alert, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert = false;
							dialog.cancel();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
				dialog.show();
			}catch(Exception ex) { }
		}
	}
	
	public static synchronized void stopRecord(final Activity content) {
		LocationManager locationManager = getLocationManager(content);
		locationManager.removeUpdates(locationListener);
		locationManager.removeUpdates(locationListener);
		// The next getLocationManager call fetches a fresh manager from whatever Context it is
		// given.
		RecordLocationUtil.locationManager = null;
	}
	
	public static void clearLastLoc() {
		lastLoc = null;
	}
	
	/**
	 * The distance is measured from the last uploaded fix, not the last seen one. For example,
	 * with a fix 50 m from lastRecLoc, 50 > 80 is false and nothing uploads. Further small moves
	 * then add up until a fix passes 80 m, uploads, and becomes the new reference.
	 */
	public static void record(final Account session, final Location location) {
		if (session == null || !session.isAvailable() || location == null) return;
		
		// Session values are read on the calling thread before the upload thread starts.
		final Integer usrId = session.getUsrId();
		final String password = session.getPassword();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					// A different user id discards the previous reference, so that user's first
					// fix always uploads.
					if(lastUsrId.equals(usrId) == false) {
						lastRecLoc = null;
					}
					
					if (lastRecLoc == null) {
						LogUtils.log("ReRecordLocationUtil.record : last location is null");
						NetAccess.recordLocation(usrId, password, location.getLongitude(), location.getLatitude(), location.getAltitude());
						lastRecLoc = location;
					} else {
						if(getDistance(lastRecLoc, location) > UPD_INSTANCE) {
							LogUtils.log("ReRecordLocationUtil.record : last location more than current "+UPD_INSTANCE);
							NetAccess.recordLocation(usrId, password, location.getLongitude(), location.getLatitude(), location.getAltitude());
							lastRecLoc = location;
						}
					}
					
					lastUsrId = usrId;
				}
			}
		}).start();
	}
	
	/**
	 * Uploads on every call and leaves lastRecLoc and lastUsrId untouched, so record keeps
	 * comparing against its own reference.
	 */
	public synchronized static void forceRecord(final Account session, final Location location) {
		if(session == null || session.isAvailable() == false || location == null) return;
		
		final Integer usrId = session.getUsrId();
		final String password = session.getPassword();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				android.util.Log.i("ReRecordLocationUtil.forceRecord", location.toString());
				NetAccess.recordLocation(usrId, password, location.getLongitude(), location.getLatitude(), location.getAltitude());
			}
		}).start();
	}
	
	/**
	 * Order of preference is the cached lastLoc, then the GPS last-known fix, then the network
	 * one. Provider exceptions are swallowed, and null comes back when all fail or content is
	 * null.
	 */
	public static Location getLastKnownLocation(Context content) {
		Location loc = null;
		if(lastLoc != null) loc = lastLoc;
		else if(null != content) {
			LocationManager lm = getLocationManager(content);
			try {
				loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
			}
			if(loc == null) {
				try {
					loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (Exception e) {
				}
			}
		}
		return loc;
	}
	
	public static Location getCurrentLocation() {
		return lastLoc;
	}
	
	/* 
     * 计算两点之间距离 
     * @param l1 
     * @param l2 
     * @return 米 
     * 
     */ 
	public static double getDistance(Location l1, Location l2) { 
		double lon1 = l1.getLongitude(), lat1 = l1.getLatitude(), lon2 = l2.getLongitude(), lat2 = l2.getLatitude();
        double EARTH_RADIUS = 6378.137; 
        double radLat1 = (lat1 * Math.PI / 180.0); 
        double radLat2 = (lat2 * Math.PI / 180.0); 
        double a = radLat1 - radLat2; 
        double b = (lon1 * Math.PI / 180.0) - (lon2 * Math.PI / 180.0); 
        // Haversine formula; s is the central angle in radians, scaled by the radius in km. For
        // two points 0.001° of latitude apart on one meridian, s = 1.745e-5 rad, times 6378.137
        // gives 0.1113 km, so 111.3 m is returned.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + 
        		Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))); 
        s = s * EARTH_RADIUS; 
        return s * 1000; 
	}
	
	/**
	 * The first manager obtained is cached, and later Context arguments are ignored until
	 * stopRecord resets it.
	 */
	public static LocationManager getLocationManager(Context content) {
		if(locationManager == null)
			locationManager = (LocationManager) content.getSystemService(Context.LOCATION_SERVICE);
		return locationManager;
	}
}
