// Stand-in for the outside SMS-billing service's AIDL interface (com.szcs.mcs.one.IMcsService).
// A binder that is not a local IMcsService gets StandIn, which answers UNPAID; only a test may call setPaid.
package com.szcs.mcs.one;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMcsService extends IInterface {

	int into4g_csd_api_charge_begin(String appId, String chargeId, int attr, int price) throws RemoteException;

	int into4g_csd_api_get_charge_info(String appId, String chargeId, String desc, String[] usrMsg, int attr,
			int price) throws RemoteException;

	int into4g_csd_api_send_charge(String appId, String chargeId, int attr, int price) throws RemoteException;

	int into4g_csd_api_charge_finish(String appId, String chargeId, int attr, int price) throws RemoteException;

	abstract class Stub extends Binder implements IMcsService {
		private static final String DESCRIPTOR = "com.szcs.mcs.one.IMcsService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMcsService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return iin instanceof IMcsService ? (IMcsService) iin : new StandIn();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	class StandIn extends Stub {
		public static final int OK = 0;
		public static final int PAID = 301;
		public static final int UNPAID = 300;
		private static boolean paid = false;

		/** Tests only. */
		public static void setPaid(boolean p) {
			paid = p;
		}

		@Override
		public int into4g_csd_api_charge_begin(String appId, String chargeId, int attr, int price) {
			return OK;
		}

		@Override
		public int into4g_csd_api_get_charge_info(String appId, String chargeId, String desc, String[] usrMsg,
				int attr, int price) {
			usrMsg[0] = desc + "：" + (price / 100) + "元";
			return OK;
		}

		@Override
		public int into4g_csd_api_send_charge(String appId, String chargeId, int attr, int price) {
			return paid ? PAID : UNPAID;
		}

		@Override
		public int into4g_csd_api_charge_finish(String appId, String chargeId, int attr, int price) {
			return OK;
		}
	}
}
