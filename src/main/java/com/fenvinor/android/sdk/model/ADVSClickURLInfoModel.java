package com.fenvinor.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/** An ad's click and impression URLs, and the package of the app it advertises. */
public class ADVSClickURLInfoModel {

	private final String redirectUrl;
	private final String impUrl;
	private final String packageName;

	/**
	 * redirect_url and imp_url are required and throw JSONException when missing; package_name is
	 * optional and becomes "", which turns off install tracking.
	 */
	public ADVSClickURLInfoModel(JSONObject json) throws JSONException {
		redirectUrl = json.getString("redirect_url");
		impUrl = json.getString("imp_url");
		packageName = json.optString("package_name");
	}

	public String redirect_url() {
		return redirectUrl;
	}

	public String impUrl() {
		return impUrl;
	}

	public String packageName() {
		return packageName;
	}
}
