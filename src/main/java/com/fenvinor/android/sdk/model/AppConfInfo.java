/*
 * Holds the configuration the ad server sends. Built-in defaults apply until a fetch succeeds: a
 * retry interval of 2, and for icon ads a refresh default of 30, bounds of 10 and 60, and at most
 * 4 ads. parseJson fills a fresh instance only when every key is present and parsable. A single
 * missing key throws JSONException, and no partial result is returned.
 */
package com.fenvinor.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The app configuration sent by the ad server. */
public class AppConfInfo {

	private float appconfRetryInterval = 2;
	private final IconAdConf iconAdConf = new IconAdConf();

	public static class IconAdConf {
		private float refreshDefault = 30;
		private int refreshMin = 10;
		private int refreshMax = 60;
		private int maxNum = 4;

		public float getRefreshDefault() {
			return refreshDefault;
		}

		public int getRefreshMin() {
			return refreshMin;
		}

		public int getRefreshMax() {
			return refreshMax;
		}

		public int getMaxNum() {
			return maxNum;
		}
	}

	public static AppConfInfo parseJson(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		JSONObject icon = root.getJSONObject("icon_ad_conf");
		AppConfInfo info = new AppConfInfo();
		info.appconfRetryInterval = (float)root.getDouble("appconf_retry_interval");
		info.iconAdConf.refreshDefault = (float)icon.getDouble("refresh_default");
		info.iconAdConf.refreshMin = icon.getInt("refresh_min");
		info.iconAdConf.refreshMax = icon.getInt("refresh_max");
		info.iconAdConf.maxNum = icon.getInt("max_num");
		return info;
	}

	public float getAppconfRetryInterval() {
		return appconfRetryInterval;
	}

	public IconAdConf getIconAdConf() {
		return iconAdConf;
	}
}
