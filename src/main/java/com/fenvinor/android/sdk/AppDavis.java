/*
 * Holds the SDK's process-wide state: the media id given to init, and the app configuration
 * fetched once in the background. init stores the id, resets the status and error, then runs a
 * BaseAsyncTask that requests the configuration through HttpRequest and parses it. HttpRequest
 * reads the id back through getMediaId, so init must run before any request. Until a fetch
 * succeeds, getAppConfInfo returns the default-valued AppConfInfo.
 */
package com.fenvinor.android.sdk;

import android.content.Context;

import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.model.AppConfInfo;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

import org.json.JSONException;

/** The start of the SDK: keeps the media id and fetches the app configuration. */
public class AppDavis {

	public enum ADVSInitStatusType {
		ADVSInitStatusTypeNotDone,
		ADVSInitStatusTypeDone
	}

	/**
	 * Becomes Done only after a successful parse; on failure it stays NotDone and
	 * ADVSInitException holds the cause.
	 */
	public static volatile ADVSInitStatusType ADVSInitStatus = ADVSInitStatusType.ADVSInitStatusTypeNotDone;
	public static volatile Exception ADVSInitException;
	// Defaults until the server's configuration arrives
	private static volatile AppConfInfo appConfInfo = new AppConfInfo();
	private static String mediaId;

	public static void init(Context context, String mediaId) {
		Context appContext = context.getApplicationContext();
		AppDavis.mediaId = mediaId;
		ADVSInitException = null;
		ADVSInitStatus = ADVSInitStatusType.ADVSInitStatusTypeNotDone;

		new BaseAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void ... params) {
				try {
					appConfInfo = AppConfInfo.parseJson(new HttpRequest().appConfRequest(appContext));
					ADVSInitStatus = ADVSInitStatusType.ADVSInitStatusTypeDone;
				} catch (HttpRequestException e) {
					ADVSInitException = e;
				} catch (JSONException e) {
					ADVSInitException = e;
				}
				return null;
			}
		}.execute();
	}

	public static String getMediaId() {
		return mediaId;
	}

	public static AppConfInfo getAppConfInfo() {
		return appConfInfo;
	}
}
