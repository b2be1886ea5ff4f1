/*
 * Singleton DAO over the app database that fills a profile's netnamepy from its netname before
 * saving. get creates the instance on first use, and clearValravikMobileContacts nulls tn_mobile
 * on rows that have a tn_birthday.
 */
package com.valravik.factory;

import com.valravik.dao.domain.DomainObject;
import com.valravik.dao.impl.DaoImpl;
import com.valravik.domain.Profile;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

public class ProfileDao extends DaoImpl {
	private static ProfileDao dao = null;

	private ProfileDao() {
		super(ActivityGlobal.getContext(), Config.DB_NAME,
				Config.DB_VERSION);
	}

	public static ProfileDao get() {
		if (dao == null)
			dao = new ProfileDao();
		return dao;
	}

	@Override
	public boolean save(DomainObject obj) {
		Profile profile = (Profile) obj;
		String name = profile.getNetname();
		// Runs only for a non-blank name with no pinyin set yet.
		if (name != null && name.trim().length() > 0
				&& profile.getNetnamepy() == null) {
			String npy = FilePinyinDao.toPinyin(name.trim());
			if (npy.length() > 0)
				profile.setNetnamepy(npy);
			else {
				// All-ASCII names fall back to lowercase with the digits removed, so Abc12 gives
				// abc; other names get the empty result.
				if (name.matches("[a-zA-Z0-9]+")) {
					name = name.toLowerCase().replaceAll("[0-9]", "");
					profile.setNetnamepy(name);
				} else
					profile.setNetnamepy(npy);
			}
		}
		super.save(profile);
		return true;
	}
	
	public void clearValravikMobileContacts(){
		String sql = "update profile set tn_mobile=null where tn_birthday is not null";
		db = openDatabase();
		db.execSQL(sql);
	}
}
