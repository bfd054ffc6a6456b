/*
 * Links clicks on ads to later installs of the advertised apps and reports each match once to the
 * ad server. A click records the ad by package name, replacing any earlier click on the same
 * package. The first time an application context is seen, a package-added receiver is registered
 * on it. When a package is installed, the receiver removes its entry and, if one existed, sends
 * the install request on a background thread. A repeated broadcast for the same package finds
 * nothing and sends nothing.
 */
package com.fenvinor.android.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.HashMap;
import java.util.Map;

/** Reports the install of an app whose ad was clicked. */
public class AppInstallationMonitor {

	private static final AppInstallationMonitor instance = new AppInstallationMonitor();
	private final Map<String, ADVSClickURLInfoModel> clickedApps = new HashMap<String, ADVSClickURLInfoModel>();
	private Context registeredContext;

	public static AppInstallationMonitor getInstance() {
		return instance;
	}

	public void addMonitorAppClickInfo(Context context, ADVSClickURLInfoModel model) {
		// Ads without a package name are never tracked and never cause the receiver to be
		// registered.
		if (TextUtils.isEmpty(model.packageName())) {
			return;
		}
		clickedApps.put(model.packageName(), model);

		Context appContext = context.getApplicationContext();
		// One receiver for the application
		if (registeredContext != appContext) {
			registeredContext = appContext;
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			appContext.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					ADVSClickURLInfoModel installed =
						clickedApps.remove(intent.getData().getSchemeSpecificPart());
					if (installed != null) {
						new BaseAsyncTask<ADVSClickURLInfoModel, Void, Void>() {
							@Override
							protected Void doInBackground(ADVSClickURLInfoModel ... models) {
								try {
									new HttpRequest().installRequest(appContext, models[0]);
								} catch (HttpRequestException e) {
									e.printStackTrace();
								}
								return null;
							}
						}.execute(installed);
					}
				}
			}, filter);
		}
	}
}
