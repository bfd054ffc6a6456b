package com.fenvinor.android.sdk.http;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.os.Build;
import android.text.TextUtils;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.constants.CommonParameterConstants;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * The requests to the ad server.
 *
 */
public class HttpRequest {

	public String appConfRequest(final Context context) throws HttpRequestException {
		return get(serverUrl(context, "appconf").toString());
	}

	public String adIconRequest(final Context context, final int count, final int sequence)
			throws HttpRequestException {
		return get(serverUrl(context, "ad/icon")
			.appendQueryParameter("count", String.valueOf(count))
			.appendQueryParameter("sequence", String.valueOf(sequence)).toString());
	}

	public String adInstreamRequest(
		final Context context, final String adSpotId, final int count,
		final List<Integer> positions, final int sequence
	) throws HttpRequestException {
		return get(serverUrl(context, "ad/instream")
			.appendQueryParameter("ad_spot_id", adSpotId)
			.appendQueryParameter("count", String.valueOf(count))
			.appendQueryParameter("positions", TextUtils.join(",", positions))
			.appendQueryParameter("sequence", String.valueOf(sequence)).toString());
	}

	public void impRequest(final Context context, final ADVSClickURLInfoModel model)
			throws HttpRequestException {
		get(model.impUrl());
	}

	public void installRequest(final Context context, final ADVSClickURLInfoModel model)
			throws HttpRequestException {
		get(serverUrl(context, "install").appendQueryParameter("package_name", model.packageName()).toString());
	}

	// The server URL with the parameters every request carries
	private Uri.Builder serverUrl(final Context context, final String path) {
		final String audienceId =
			Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final Locale locale = Locale.getDefault();
		return Uri.parse(context.getString(R.string.appdavis_server_url) + path).buildUpon()
			.appendQueryParameter(CommonParameterConstants.SDK_VERSION, CommonParameterConstants.SDK_VERSION_CODE)
			.appendQueryParameter(CommonParameterConstants.MEDIA_ID, AppDavis.getMediaId())
			.appendQueryParameter(CommonParameterConstants.OS, "android")
			.appendQueryParameter(CommonParameterConstants.OS_VERSION, Build.VERSION.RELEASE)
			.appendQueryParameter(CommonParameterConstants.LANGUAGE, locale.getLanguage())
			.appendQueryParameter(CommonParameterConstants.COUNTRY, locale.getCountry())
			.appendQueryParameter(CommonParameterConstants.DEVICE, Build.MODEL)
			.appendQueryParameter(CommonParameterConstants.AUDIENCE_TYPE, "android_id")
			.appendQueryParameter(CommonParameterConstants.AUDIENCE_ID, (audienceId == null) ? "" : audienceId);
	}

	private String get(final String url) throws HttpRequestException {
		try {
			final HttpURLConnection connection =
				(HttpURLConnection)new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new HttpRequestException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				final InputStream in = connection.getInputStream();
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			throw new HttpRequestException(e.toString());
		}
	}
}
