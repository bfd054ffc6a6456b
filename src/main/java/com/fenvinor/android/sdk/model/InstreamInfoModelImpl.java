/*
 * An in-stream ad parsed from the server's JSON, carrying the list position it asks for, its
 * visual format, the native fields and optional html. Every field except html and package_name is
 * required, so even a web-view ad needs title, text and icon_url. parseJson fails the whole batch
 * when any entry lacks one. position is the only mutable field and can be changed after parsing
 * through setPosition.
 */
package com.fenvinor.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An in-stream ad: shown natively (title, text, icon) or as html in a web view. */
public class InstreamInfoModelImpl extends ADVSClickURLInfoModel implements ADVSInstreamInfoModel {

	private int position;
	private final String visualFormat;
	private final String title;
	private final String text;
	private final String iconUrl;
	private final String html;

	public InstreamInfoModelImpl(JSONObject json) throws JSONException {
		super(json);
		position = json.getInt("position");
		visualFormat = json.getString("visual_format");
		title = json.getString("title");
		text = json.getString("text");
		iconUrl = json.getString("icon_url");
		html = json.optString("html");
	}

	public static List<InstreamInfoModelImpl> parseJson(String json) throws JSONException {
		JSONArray ads = new JSONObject(json).getJSONArray("ads");
		List<InstreamInfoModelImpl> list = new ArrayList<InstreamInfoModelImpl>();
		for (int i = 0; i < ads.length(); i++) {
			list.add(new InstreamInfoModelImpl(ads.getJSONObject(i)));
		}
		return list;
	}

	public int position() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String visualFormat() {
		return visualFormat;
	}

	public String title() {
		return title;
	}

	public String text() {
		return text;
	}

	public String iconUrl() {
		return iconUrl;
	}

	public String html() {
		return html;
	}
}
