/*
 * An icon ad parsed from the server's JSON. The click, impression and package fields come from the
 * parent class, and the title and icon URL are added here. parseJson turns the "ads" array into
 * models in array order and fails the whole batch if any entry lacks a required field.
 */
package com.fenvinor.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An icon ad. */
public class IconInfoModelImpl extends ADVSClickURLInfoModel {

	private final String title;
	private final String iconUrl;

	public IconInfoModelImpl(JSONObject json) throws JSONException {
		super(json);
		title = json.getString("title");
		iconUrl = json.getString("icon_url");
	}

	public static List<ADVSClickURLInfoModel> parseJson(String json) throws JSONException {
		JSONArray ads = new JSONObject(json).getJSONArray("ads");
		List<ADVSClickURLInfoModel> list = new ArrayList<ADVSClickURLInfoModel>();
		for (int i = 0; i < ads.length(); i++) {
			list.add(new IconInfoModelImpl(ads.getJSONObject(i)));
		}
		return list;
	}

	public String title() {
		return title;
	}

	public String iconUrl() {
		return iconUrl;
	}
}
