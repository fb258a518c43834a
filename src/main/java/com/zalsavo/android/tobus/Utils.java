/*
 * Records the app's version code in the default shared preferences to detect upgrades between
 * launches. It also formats the current local time as text. isVersionUp must run before
 * getLastVersion returns anything other than 0.
 */
package com.zalsavo.android.tobus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Utils {

	final static String TAG = "ToBus";
	/**
	 * Holds the stored version code that the most recent isVersionUp read, before it was
	 * overwritten.
	 */
	private static int mVersionCode = 0;

	/**
	 * If the stored code is 5 and the installed code is 6, this returns true and stores 6, so the
	 * next call returns false. On first run the stored value is 0, so it returns false but still
	 * saves the current code.
	 */
	static boolean isVersionUp(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		// 前回保存した Version コードを取得
		mVersionCode = pref.getInt("VersionCode", 0);
		boolean result = false;

		// 現在の Version を取得
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(packageInfo == null) {
				// These early returns skip the save, so the stored code stays unchanged.
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		// 判定処理
		if (mVersionCode != 0 && packageInfo.versionCode > mVersionCode) {
			result = true;
		}
		editor.putInt("VersionCode", packageInfo.versionCode);
		editor.apply();
		return result;
	}

	static int getLastVersion() {
		return mVersionCode;
	}

	static String getNowDateTime() {
		// Pattern gives year/month/day and a 24-hour time with seconds, using the device's default
		// time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
		Date date = new Date();
		return format.format(date);
	}

}
