/*
 * Static helpers: one splits a semicolon-separated key=value string into a HashMap, and the other
 * reads this package's versionName from PackageManager.
 */
package com.smile.ssxcforstudent;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class Tools {

	/**
	 * 把"key1=value1;key2=value2"形式的字符串转为Map
	 */
	public static Map<String, String> transStringToMap(String str) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : str.split(";")) {
			int index = pair.indexOf('=');
			// index > 0 drops pieces with no '=' or an empty key, and only the first '=' splits,
			// so "a=b=c" gives a → "b=c"; a repeated key keeps its last value.
			if (index > 0) {
				map.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}
		return map;
	}

	/**
	 * 获取版本名
	 */
	public static String getCurrentVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A package that is not found yields an empty string, never null.
			return "";
		}
	}
}
