/*
 * Builds and sends the GET requests the SDK makes to the ad server and returns each response body
 * as a string. Server requests start from serverUrl, which joins the base URL from the
 * appdavis_server_url resource with a path and appends the common device and media parameters.
 * Callers then append their own parameters, so these come after the common ones in the query. The
 * impression request differs: it fetches the ad's own imp_url unchanged. Every request goes
 * through get, which turns a non-200 status or an I/O error into an HttpRequestException.
 */
package com.fenvinor.android.sdk.http;

import static com.fenvinor.android.sdk.constants.CommonParameterConstants.*;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.os.Build;
import android.text.TextUtils;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/** The requests to the ad server. */
public class HttpRequest {

	public String appConfRequest(Context context) throws HttpRequestException {
		return get(serverUrl(context, "appconf").toString());
	}

	public String adIconRequest(Context context, int count, int sequence)
			throws HttpRequestException {
		return get(serverUrl(context, "ad/icon")
			.appendQueryParameter("count", String.valueOf(count))
			.appendQueryParameter("sequence", String.valueOf(sequence)).toString());
	}

	public String adInstreamRequest(
		Context context, String adSpotId, int count,
		List<Integer> positions, int sequence
	) throws HttpRequestException {
		// positions is joined with commas, so 2 and 7 become "2,7", which the builder encodes as
		// 2%2C7.
		return get(serverUrl(context, "ad/instream")
			.appendQueryParameter("ad_spot_id", adSpotId)
			.appendQueryParameter("count", String.valueOf(count))
			.appendQueryParameter("positions", TextUtils.join(",", positions))
			.appendQueryParameter("sequence", String.valueOf(sequence)).toString());
	}

	public void impRequest(Context context, ADVSClickURLInfoModel model)
			throws HttpRequestException {
		get(model.impUrl());
	}

	public void installRequest(Context context, ADVSClickURLInfoModel model)
			throws HttpRequestException {
		get(serverUrl(context, "install").appendQueryParameter("package_name", model.packageName()).toString());
	}

	// The server URL with the parameters every request carries
	private Uri.Builder serverUrl(Context context, String path) {
		// ANDROID_ID can be null; it is then sent as an empty audience_id rather than left out.
		String audienceId =
			Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Locale locale = Locale.getDefault();
		// The path is appended by plain concatenation, so the base URL resource has to end with a
		// slash for base plus "ad/icon" to form a valid path.
		return Uri.parse(context.getString(R.string.appdavis_server_url) + path).buildUpon()
			.appendQueryParameter(SDK_VERSION, SDK_VERSION_CODE)
			.appendQueryParameter(MEDIA_ID, AppDavis.getMediaId())
			.appendQueryParameter(OS, "android")
			.appendQueryParameter(OS_VERSION, Build.VERSION.RELEASE)
			.appendQueryParameter(LANGUAGE, locale.getLanguage())
			.appendQueryParameter(COUNTRY, locale.getCountry())
			.appendQueryParameter(DEVICE, Build.MODEL)
			.appendQueryParameter(AUDIENCE_TYPE, "android_id")
			.appendQueryParameter(AUDIENCE_ID, (audienceId == null) ? "" : audienceId);
	}

	private String get(String url) throws HttpRequestException {
		try {
			HttpURLConnection connection =
				(HttpURLConnection)new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new HttpRequestException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// body as one token; an empty body has no token and yields "".
				Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				return body.hasNext() ? body.next() : "";
			} finally {
				// Releases the connection both after the body is read and when the status check
				// throws.
				connection.disconnect();
			}
		} catch (IOException e) {
			// The message is the IOException's toString, so the text of a refused connection
			// reaches whoever reports this error.
			throw new HttpRequestException(e.toString());
		}
	}
}
